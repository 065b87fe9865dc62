/*
 * Holds app-wide channel navigation state: the full channel list, a favorites subset and the
 * current position. loadList reads both lists from the database on one background thread, then
 * calls back on that thread. Positions always index channelList, even when browsing favorites, so
 * favorites navigation steps through channelList and skips entries that are not favorites.
 * currentList follows whichever list browseByFavorites selects.
 */
package com.motorola.dtv.activity.player

import android.content.Context
import com.motorola.dtv.checkin.DTVCheckinHelper
import com.motorola.dtv.db.ServiceDBHelper
import com.motorola.dtv.db.ServiceEntry
import java.util.concurrent.Executors

object ChannelListHelper {

    const val INVALID_POSITION = -1

    /**
     * A single thread, so list loads run one at a time in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Reassigned on every load, mode change and favorite update in favorites mode, so outside
     * assignments can be overwritten.
     */
    var currentList: List<ServiceEntry>? = null
    var channelList: List<ServiceEntry>? = null
        private set
    private var favoritesList: MutableList<ServiceEntry>? = null

    /**
     * Each assignment of true records a favorites-navigation check-in, even when the flag was
     * already true.
     */
    var browseByFavorites: Boolean = false
        @Synchronized
        set(value) {
            field = value
            currentList = if (browseByFavorites) {
                favoritesList
            } else {
                channelList
            }
            if (browseByFavorites) {
                DTVCheckinHelper.addFavoritesNavigation()
            }
        }

    /**
     * Values outside channelList's range are dropped silently, except INVALID_POSITION; with 5
     * channels, setting 7 keeps the old value and -1 clears it.
     */
    var currentPosition: Int = INVALID_POSITION
        set(value) {
            if (canSetPosition(value)) {
                field = value
            }
        }

    val currentServiceEntry: ServiceEntry?
        @Synchronized
        get() {
            val listSize = channelList?.size
            // Null when no list is loaded or the position is out of range, for example after a
            // reload returned a shorter list.
            val entryPosition: Int? = if (listSize == null || listSize <= currentPosition || currentPosition < 0) {
                null
            } else {
                currentPosition
            }
            return entryPosition?.let { channelList?.get(it) }
        }

    fun loadList(context: Context, listener: ChannelListHelperCallback) {
        executor.execute { loadListBg(context, listener) }
    }

    fun goToNextChannel(): Int {
        val newPosition = if (browseByFavorites) {
            searchFavoritePosition(ChannelListHelper::getNextPosition)
        } else {
            getNextPosition(currentPosition)
        }
        // If no target is found, the position is left unchanged and returned as is.
        if (newPosition != INVALID_POSITION) {
            currentPosition = newPosition
        }
        return currentPosition
    }

    fun goToPreviousChannel(): Int {
        val newPosition = if (browseByFavorites) {
            searchFavoritePosition(ChannelListHelper::getPreviousPosition)
        } else {
            getPreviousPosition(currentPosition)
        }
        if (newPosition != INVALID_POSITION) {
            currentPosition = newPosition
        }
        return currentPosition
    }

    fun goToChannelByService(entry: ServiceEntry): Int =
        goToChannelById(entry.id)

    @Synchronized
    fun goToChannelById(id: Int): Int {
        // indexOfFirst returns -1 for an unknown id, which equals INVALID_POSITION, so the
        // position is cleared.
        currentPosition = if (channelList == null) {
            INVALID_POSITION
        } else {
            channelList!!.indexOfFirst { item -> item.id == id }
        }
        return currentPosition
    }

    @Synchronized
    fun isListEmpty(): Boolean = channelList?.isEmpty() ?: true

    fun canSwitchChannels(): Boolean =
        !isListEmpty() && (!browseByFavorites || hasFavorites())

    @Synchronized
    fun hasFavorites(): Boolean = !favoritesList.isNullOrEmpty()

    @Synchronized
    fun updateFavorite(context: Context, item: ServiceEntry) {
        // Persisting is asynchronous, while the in-memory favorites list changes at once; adding
        // re-sorts it by ServiceEntry's natural order.
        ServiceDBHelper.getInstance().updateFavoriteAsync(context, item)
        favoritesList?.let {
            if (item.isFavorite) {
                it.add(item)
                it.sort()
            } else {
                it.remove(item)
            }
        }
        favoritesList?.takeIf { browseByFavorites }?.also { currentList = it }
    }

    @Synchronized
    private fun loadListBg(context: Context, callback: ChannelListHelperCallback) {
        // Runs on the executor thread while holding the object lock, so other synchronized members
        // wait until both queries finish.
        channelList = ServiceDBHelper.getInstance().getServiceList(context, false)
        favoritesList = ServiceDBHelper.getInstance().getServiceList(context, true)
        currentList = if (browseByFavorites) {
            favoritesList
        } else {
            channelList
        }
        callback.onListLoaded()
    }

    @Synchronized
    private fun getNextPosition(belowPosition: Int): Int {
        var result = INVALID_POSITION
        // Wraps past the end, e.g. size 5, position 4 gives 0, and position -1 gives 0.
        channelList?.let { result = (belowPosition + 1) % it.size }
        return result
    }

    @Synchronized
    private fun getPreviousPosition(abovePosition: Int): Int {
        var result = INVALID_POSITION
        // Adding the size first keeps the remainder non-negative: size 5, position 0 gives
        // (0+5-1)%5 = 4.
        channelList?.let { cl -> result = (abovePosition + cl.size - 1) % cl.size }
        return result
    }

    // Steps through the channel list with searchFunction until a favorite or the start position is reached
    @Synchronized
    private fun searchFavoritePosition(searchFunction: (Int) -> Int): Int {
        // Stays INVALID_POSITION with no list, no favorites or no current position. Otherwise it
        // stops at the first favorite or back at the start; e.g. current 1, favorites {1,3}: next
        // tries 2, then returns 3.
        var result = INVALID_POSITION
        channelList?.takeIf { hasFavorites() && currentPosition != INVALID_POSITION }?.let { cl ->
            result = searchFunction(currentPosition)
            while (result != INVALID_POSITION && result != currentPosition && !cl[result].isFavorite) {
                result = searchFunction(result)
            }
        }
        return result
    }

    @Synchronized
    private fun canSetPosition(position: Int): Boolean =
        position == INVALID_POSITION ||
                (channelList?.let { position in 0..(it.size - 1) } == true)

    /**
     * Invoked on the executor thread after both lists and currentList are assigned, not on the
     * main thread.
     */
    interface ChannelListHelperCallback {
        fun onListLoaded()
    }
}
