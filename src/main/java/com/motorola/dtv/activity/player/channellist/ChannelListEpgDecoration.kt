package com.motorola.dtv.activity.player.channellist

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Adds sidePx before the first card and after the last one of the EPG strip, so that the snapping
 * strip can bring the end cards to the centre too.
 */
class ChannelListEpgDecoration(private val sidePx: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == 0) {
            outRect.left = sidePx
        }
        if (position == state.itemCount - 1) {
            outRect.right = sidePx
        }
    }
}
