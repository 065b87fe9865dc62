/*
 * Shows a dialog listing options, each row built from an IconSpinnerOptionsItem's icon, title and
 * subtitle, and reports the user's choice to a listener. The caller sets the title, items,
 * listener and checked item before the dialog is created. onCreateDialog inflates one row per
 * item, and tapping a row sends that item's id to onConfirmed and dismisses the dialog. Items,
 * title and checked item survive recreation through the saved Bundle, but the listener does not.
 */
package com.motorola.dtv.activity.player.customsettings.dialog

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.motorola.dtv.R
import com.motorola.dtv.activity.player.customsettings.model.settings.IconSpinnerOptionsItem

class SettingsIconSpinnerDialog : DialogFragment() {
    private var title: String? = null
    /**
     * Keyed by option id; rows are added in the map's iteration order.
     */
    private var items: Map<Int, IconSpinnerOptionsItem>? = null
    private var listener: SettingsSpinnerInterface? = null

    fun setListener(listener: SettingsSpinnerInterface) {
        this.listener = listener
    }

    fun setItems(items: Map<Int, IconSpinnerOptionsItem>) {
        this.items = items
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun setCheckedItem(checkedItem: Int) {
        this.checkedItem = checkedItem
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        savedInstanceState?.run {
            // The saved list is turned back into a map keyed by each item's id, so if an id
            // repeats, only the last item with that id is kept.
            items = getParcelableArrayList<IconSpinnerOptionsItem>(KEY_ITEMS)?.map { it.id to it }?.toMap()
            title = getString(KEY_TITLE)
            checkedItem = getInt(KEY_CHECKED_ITEM)
        }

        // With no attached activity there is nothing to inflate from, so the base DialogFragment
        // dialog is returned instead.
        activity?.let {
            val builder = AlertDialog.Builder(it)
            val view = it.layoutInflater.inflate(R.layout.settings_dialog_icon_options, null)
            val layout = view.findViewById<LinearLayout>(R.id.settings_icon_options)
            items?.values?.forEach { value ->
                val valueView = it.layoutInflater.inflate(R.layout.settings_dialog_icon_item, null)
                valueView.findViewById<ImageView>(R.id.settings_icon)?.setImageResource(value.iconResId)
                valueView.findViewById<TextView>(R.id.settings_title)?.setText(value.textResId)
                valueView.findViewById<TextView>(R.id.settings_subtitle)?.setText(value.subtitleResId)
                // The id is stored in the row's tag so the shared click handler can read which
                // option was picked.
                valueView.tag = value.id
                valueView.setOnClickListener { v ->
                    listener?.onConfirmed(v.tag as Int)
                    dismiss()
                }
                layout?.addView(valueView)
            }

            builder.setTitle(title)
            builder.setView(view)
            // The cancel button dismisses without going through onCancel, so onCancelled is
            // reported here; a back press or a touch outside reaches onCancel below instead.
            builder.setNegativeButton(android.R.string.cancel) { _, _ ->
                listener?.onCancelled()
            }

            return builder.create()
        }

        return super.onCreateDialog(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // With no items an empty list is saved, which restores as an empty map.
        outState.putParcelableArrayList(KEY_ITEMS, ArrayList(items?.values ?: emptyList()))
        outState.putString(KEY_TITLE, title)
        outState.putInt(KEY_CHECKED_ITEM, checkedItem)
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onCancelled()
    }

    private var checkedItem = 0
    companion object {
        private const val KEY_ITEMS = "items"
        private const val KEY_TITLE = "title"
        private const val KEY_CHECKED_ITEM = "checkedItem"
    }
}
