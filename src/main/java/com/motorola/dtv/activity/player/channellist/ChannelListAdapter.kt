/*
 * Adapts a list of ServiceEntry channels for a ListView, showing the channel being watched as an
 * expanded row with a horizontal EPG carousel and every other channel as a compressed row. setData
 * loads entries on the main looper and finds the stored current channel through DTVPreference; if
 * no channel is stored, it switches to the first entry. Taps on compressed rows go through
 * changeChannel, and playback changes made elsewhere arrive through channelChangedByPlayer. Both
 * mark the new current row and request a scroll. getView reads currentChannelPosition to pick the
 * row type, and it clears the scroll request when it binds the expanded row. listView must be set
 * by the caller, or scrolling does nothing and the EPG spacing is computed from a width of 0.
 */
package com.motorola.dtv.activity.player.channellist

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.motorola.dtv.R
import com.motorola.dtv.db.ServiceEntry
import com.motorola.dtv.util.DTVPreference

class ChannelListAdapter(
    context: Context,
    private val listener: ChannelListClickListener,
    private val epgAdapter: ChannelListEpgAdapter
) : ArrayAdapter<ServiceEntry>(context, R.layout.fragment_channel_list) {

    companion object {
        private const val EXPANDED_VIEW = 0
        private const val COMPRESSED_VIEW = 1
        private const val NO_POSITION = -1
    }

    var listView: ListView? = null
    private val inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Set by changeChannel, channelChangedByPlayer and at construction, and cleared once getView
     * binds the expanded row, so the list auto-scrolls once per change rather than on every
     * rebind.
     */
    private var shouldScroll: Boolean = true

    /**
     * Position in channel list of the current channel that is being watched
     * It;s initial value of -1 means we don;t have a current channel - player hasn't autoswitched to it yet
     */
    private var currentChannelPosition: Int = NO_POSITION

    fun setData(data: List<ServiceEntry>?) {
        // Posting to the main looper lets callers pass data from any thread; notifications are
        // switched off so clear and addAll do not each redraw, and a single notifyDataSetChanged
        // follows.
        Handler(context.mainLooper).post {
            setNotifyOnChange(false)
            clear()
            val currentChannelId = DTVPreference.getChannelId(context)
            currentChannelPosition = NO_POSITION

            // Null data leaves the adapter empty and only notifies.
            data?.let { list ->
                // Find position of current channel
                currentChannelPosition =
                    list.withIndex().firstOrNull { it.value.id == currentChannelId }?.index
                        ?: NO_POSITION
                addAll(list)
                notifyDataSetChanged()
                // A stored id of -1 with a non-empty list plays the first entry, which also makes
                // position 0 the expanded row.
                if (currentChannelId == -1 && !list.isNullOrEmpty()) {
                    // channel list loaded, but video is still not playing,
                    changeChannel(0,list[0])
                }
                // Jumps without animation to the current row, or to the top when none was found.
                scrollView()
            } ?: notifyDataSetChanged()
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Show expanded view for current channel in channel list
        return if (currentChannelPosition == position) {
            EXPANDED_VIEW
        } else {
            COMPRESSED_VIEW
        }
    }

    override fun getItemId(position: Int): Long {
        // Returns the channel id, not the position; a position at or past count yields -1, e.g.
        // count 5 and position 7 give -1.
        return position.takeIf { it < count }?.let { getItem(it) }?.id?.toLong() ?: NO_POSITION.toLong()
    }

    override fun getViewTypeCount(): Int {
        // Must cover both constants 0 and 1, since ListView uses getItemViewType to choose the
        // recycling pool.
        return 2
    }

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, recycledView: View?, parent: ViewGroup): View {
        // ListView recycles views only within the same view type, so a reused view already has the
        // right layout.
        val view = recycledView ?: inflateViewForPosition(position, parent)
        // The holder is built once per inflated view and cached in its tag, so its subtype matches
        // the layout inflated for it.
        val viewHolder = (view.tag as ViewHolder?) ?: createViewHolderForPosition(position, view)
        view.tag = viewHolder

        if (position in 0 until count) {
            getItem(position)?.let { item ->
                viewHolder.channelName?.text = item.displayName
                viewHolder.channelName?.isSelected = true
                viewHolder.channelNumber?.text = item.formattedChannelServiceNumber
                setFavIcon(viewHolder.favorite, item.isFavorite)
                // Set on every bind because recycled views keep the previous item's listener; the
                // entry is mutated in place before the listener is told.
                viewHolder.favorite?.setOnClickListener {
                    item.isFavorite = !(item.isFavorite)
                    listener.onFavoriteUpdated(item)
                    setFavIcon(viewHolder.favorite, item.isFavorite)
                }
                // Only compressed rows switch channel; tapping the expanded row does nothing.
                if (getItemViewType(position) == COMPRESSED_VIEW) {
                    viewHolder.layoutParent?.setOnClickListener {
                        if (listener.isChannelSwitchAllowed()) {
                            changeChannel(position, item)
                        } else {
                            Toast.makeText(
                                it.context,
                                R.string.recording_switch_channel_not_allowed,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
                // Hides the divider on the last row only, e.g. with count 5, positions 0 to 3 show
                // it.
                viewHolder.divider?.visibility =
                    if (position < count - 1) View.VISIBLE else View.GONE
                if (viewHolder is ExpandedViewHolder &&
                    shouldScroll
                ) {
                    listView?.smoothScrollToPositionFromTop(position, 0)
                    shouldScroll = false
                }
            }
        }
        return view
    }

    private fun createViewHolderForPosition(position: Int, view: View): ViewHolder {
        if (getItemViewType(position) == EXPANDED_VIEW) {
            // The list width centers the EPG cards; it is 0 if listView is unset.
            return ExpandedViewHolder(view, epgAdapter, listView?.width ?: 0)
        }
        return ViewHolder(view)
    }

    private fun inflateViewForPosition(position: Int, parent: ViewGroup): View {
        val view: View
        if (getItemViewType(position) == EXPANDED_VIEW) {
            view = inflater.inflate(R.layout.channel_list_expanded_item, parent, false)
        } else {
            view = inflater.inflate(R.layout.channel_list_compressed_item, parent, false)
        }
        return view
    }

    private fun setFavIcon(favoriteView: ImageView?, isFavorite: Boolean) {
        favoriteView?.apply {
            if (isFavorite) {
                contentDescription = context.getString(R.string.talkback_favorite_remove)
                setImageResource(R.drawable.ic_fav_on_dtv)
            } else {
                contentDescription = context.getString(R.string.talkback_favorite)
                setImageResource(R.drawable.dtv_icons_ic_favorite_add)
            }
        }
    }

    private fun changeChannel(position: Int, item: ServiceEntry) {
        // Marks the new row, requests one scroll, rebinds so the row types swap, then asks the
        // listener to play the channel.
        currentChannelPosition = position
        shouldScroll = true
        notifyDataSetChanged()
        listener.onChangeChannel(item.id)
    }

    fun channelChangedByPlayer(channelId: Int) {
        // Acts only when the list has rows and the current row does not already hold this id, so
        // repeated calls for the same channel cause no rebinds.
        if (count > 0 && (currentChannelPosition == NO_POSITION || getItemId(currentChannelPosition) != channelId.toLong())) {
            currentChannelPosition =
                    // Find position of current channel
                (0 until count).lastOrNull { getItemId(it) == channelId.toLong() } ?: NO_POSITION
            currentChannelPosition.takeIf { it != NO_POSITION }?.apply {
                listView?.smoothScrollToPositionFromTop(this, 0)
            }
            // The scroll is also requested in getView, because the expanded row may be rebound
            // after the smooth scroll starts.
            shouldScroll = true
            notifyDataSetChanged()
        }
    }

    private fun scrollView() {
        if (count > 0 ) {
            val position = currentChannelPosition.takeIf { it != NO_POSITION } ?: 0
            listView?.setSelectionFromTop(position, 0)
        }
    }

    private open class ViewHolder(view: View) {
        var channelName: TextView? = view.findViewById(R.id.channelName)
        var channelNumber: TextView? = view.findViewById(R.id.channel_list_channel_number)
        var favorite: ImageView? = view.findViewById(R.id.favorite)
        var layoutParent: View? = view.findViewById(R.id.channel_list_item)
        var divider: View? = view.findViewById(R.id.channel_list_item_divider)
    }

    private class ExpandedViewHolder(
        view: View, epgAdapter: ChannelListEpgAdapter,
        listViewWidth: Int
    ) : ViewHolder(view) {
        var epgList: RecyclerView? = view.findViewById(R.id.rv_epg)

        init {
            epgList?.apply {
                adapter = epgAdapter
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                LinearSnapHelper().attachToRecyclerView(this)
                // The side offset centers a card: a 1080 px list and a 360 px card give (1080 -
                // 360) / 2 = 360 px on each side.
                addItemDecoration(
                    ChannelListEpgDecoration(
                        (listViewWidth -
                                context.resources.getDimension(R.dimen.epg_card_width_with_padding).toInt())
                                / 2
                    )
                )
                // With the animator removed, card changes appear immediately instead of animating.
                itemAnimator = null
            }
        }
    }

    interface ChannelListClickListener {
        /**
         * Checked on each tap of a compressed row; false shows a toast and leaves the channel
         * unchanged.
         */
        fun isChannelSwitchAllowed(): Boolean
        fun onChangeChannel(id: Int)
        fun onFavoriteUpdated(item: ServiceEntry)
    }
}
