/*
 * Shows, hides and re-shows one overlay message on the player, filling the given container, text,
 * button and image from a fixed per-type table. showMessage looks up the type's config, applies
 * the text, size, margin, button and image, then records the type and listener. hideMessage clears
 * that record, and refreshMessage replays it so a new talkback setting takes effect.
 */
package com.motorola.dtv.activity.player

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.motorola.dtv.R

class PlayerMessageHelper(
    val container: View,
    val text: TextView,
    val button: Button,
    val image: ImageView
) {

    /**
     * Last shown type and listener; both are null while hidden, which makes refreshMessage do
     * nothing.
     */
    private var currentType: MessageType? = null
    private var currentListener: View.OnClickListener? = null

    enum class MessageType {
        LOW_TV_SIGNAL,
        CHANNEL_NOT_AVAILABLE,
        PARENTAL_BLOCKED,
        USB_CONFLICT
    }

    fun showMessage(
        context: Context,
        type: MessageType,
        talkbackOn: Boolean,
        listener: View.OnClickListener? = null
    ) {

        // Every MessageType has an entry below, so this return only guards the nullable map
        // lookup.
        val messageConfig = messageTypeMap[type] ?: return
        container.visibility = View.VISIBLE

        messageConfig.textResId?.let { text.setText(it) }
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            context.resources.getDimension(R.dimen.message_text_size))
        // Fix margin
        val llp = text.layoutParams as LinearLayout.LayoutParams
        // The same top margin is applied for every message type.
        llp.topMargin = context.resources.getDimension(R.dimen.margin_top_low_signal).toInt()
        text.layoutParams = llp

        messageConfig.btnTextResId?.let {
            // With talkback on, the button is hidden even when the type defines one.
            button.visibility = if (talkbackOn) View.GONE else View.VISIBLE
            button.setText(it)
            button.setOnClickListener(listener)
        } ?: {
            button.visibility = View.GONE
        }()

        image.setImageResource(messageConfig.imgResId)

        // Save current type and listener
        currentType = type
        currentListener = listener
    }

    fun hideMessage() {
        container.visibility = View.GONE
        currentType = null
        currentListener = null
    }

    /**
     * Passes the saved listener back in, so the button's visibility is recomputed while its
     * original click handler is kept.
     */
    fun refreshMessage(context: Context, talkbackOn: Boolean) {
        currentType?.let { type ->
            showMessage(context, type, talkbackOn, currentListener)
        }
    }

    /**
     * A null textResId leaves whatever text the view already shows; a null btnTextResId hides the
     * button.
     */
    private data class MessageConfig(
        val textResId: Int?,
        val btnTextResId: Int?,
        val imgResId: Int
    )

    private val messageTypeMap = mapOf(
        MessageType.LOW_TV_SIGNAL to MessageConfig(
            textResId = R.string.low_tv_signal,
            btnTextResId = R.string.bt_retry,
            imgResId = R.drawable.ic_player_msg_signal
        ),
        MessageType.CHANNEL_NOT_AVAILABLE to MessageConfig(
            textResId = R.string.channel_not_available,
            btnTextResId = null,
            imgResId = R.drawable.ic_player_msg_program
        ),
        MessageType.PARENTAL_BLOCKED to MessageConfig(
            textResId = R.string.age_restriction,
            btnTextResId = R.string.bt_enter_password,
            imgResId = R.drawable.ic_player_msg_age
        ),
        MessageType.USB_CONFLICT to MessageConfig(
            textResId = R.string.tuner_usb_conflict,
            btnTextResId = null,
            imgResId = R.drawable.ic_player_msg_usb
        )
    )
}
