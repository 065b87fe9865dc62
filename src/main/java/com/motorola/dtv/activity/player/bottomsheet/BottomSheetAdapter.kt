/*
 * Binds a list of BSActionBase actions to bottom sheet rows, each with an icon and a text, and
 * sends the tapped action's response to the given listener. For highlighted actions both views are
 * marked selected, and text after a bullet gets the theme's secondary color. With showRipple set,
 * at most one row carries a RippleLooper at a time; rebinding and onListDismissed stop it as rows
 * change or the sheet closes.
 */
package com.motorola.dtv.activity.player.bottomsheet

import android.content.Context
import android.text.SpannableString
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.motorola.dtv.R
import com.motorola.dtv.activity.player.bottomsheet.actions.BSActionBase
import com.motorola.dtv.discovery.RippleLooper
import com.motorola.dtv.util.ThemeUtils

class BottomSheetAdapter(
    private val context: Context,
    private var list: List<out BSActionBase>,
    private val listener: BottomSheetActionResponse,
    private val showRipple: Boolean,
) :
    RecyclerView.Adapter<BottomSheetAdapter.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * The one live looper; its view is the row now rippling, or it is null when no row is.
     */
    private var rippleLooper: RippleLooper? = null

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val iconView: ImageView = view.findViewById(R.id.bs_icon_iv)
        val textView: TextView = view.findViewById(R.id.bs_text_tv)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflater.inflate(R.layout.bottom_sheet_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Ignore positions outside the list
        if (position < 0 || position >= list.size) return

        val bsAction = list[position]
        holder.iconView.setImageResource(bsAction.iconResId)
        holder.iconView.isSelected = bsAction.isHighlighted()

        val actionText = bsAction.getText(context)
        val spannableText = SpannableString(actionText)
        val pos = actionText.indexOf("\u2022")

        // Text after the bullet is shown in the secondary color
        if (pos >= 0 && pos < actionText.length - 1) {
            val colorSpan = ForegroundColorSpan(
                ThemeUtils.getResourceFromTheme(context,
                    android.R.attr.textColorSecondary)
            )
            spannableText.setSpan(colorSpan, pos + 1, actionText.length, SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        holder.textView.text = spannableText
        holder.textView.isSelected = bsAction.isHighlighted()

        // The action is captured at each bind, so a recycled row reports the item it currently
        // shows.
        holder.view.setOnClickListener {
            listener.onResponse(bsAction.getResponse())
        }

        if (showRipple && bsAction.canShowRipple()) {
            showRippleEffect(holder.view)
        } else if (rippleLooper?.view === holder.view) {
            stopRippleEffect()
        }
    }

    private fun showRippleEffect(view: View) {
        // Starting a ripple first stops the old one, so if several actions can ripple, the last
        // one bound keeps it.
        if (rippleLooper != null) stopRippleEffect()
        rippleLooper = RippleLooper(context, view)
        view.background = context.getDrawable(R.drawable.blue_ripple)
        rippleLooper?.setView(view)
        rippleLooper?.start()
    }

    private fun stopRippleEffect() {
        // The view is read before stopping, so its background can still be reset.
        val rippleView = rippleLooper?.view
        rippleLooper?.stop()
        rippleView?.setBackgroundColor(context.getColor(R.color.transparent))
        rippleLooper = null
    }

    fun onListDismissed() {
        if (rippleLooper != null) stopRippleEffect()
    }

    fun updateData(list: List<BSActionBase>) {
        this.list = list
        // Rebinds every row, which also re-runs the ripple checks.
        notifyDataSetChanged()
    }

    interface BottomSheetActionResponse {

        fun onResponse(response: BottomSheetResponse)
    }
}
