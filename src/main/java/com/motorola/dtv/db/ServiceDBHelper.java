/*
 * Loads, caches and edits the DTV channel and service tables through DatabaseHelper, behind one
 * shared instance. getServiceList reads the current preset's rows from service_view and groups
 * them by channel through addChannelToLists, which picks and links One Seg services. It keeps the
 * result and its favorite subset in mServices and mFavorites. Inserts, deletes and preset changes
 * drop that cache with clearLists so the next read rebuilds it, while a favorite toggle writes the
 * row and patches mFavorites in place. Preset changes copy the chosen preset's channels, services
 * and preset row data into preset code 0, and the methods that touch the cache are synchronized on
 * the instance.
 */
package com.motorola.dtv.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.motorola.dtv.util.AppData;
import com.motorola.dtv.util.DTVPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

/**
 * Helper class for DTV service database
 */
public class ServiceDBHelper {
    
    /**
     * Cached lists for the current preset. Both are null until getServiceList fills them, and they
     * are set and cleared together, so one being null means both must be rebuilt; mFavorites is
     * built from the same entry objects added to mServices.
     */
    private List<ServiceEntry> mServices = null, mFavorites = null;

    /**
     * Orders entries by ServiceEntry.compareTo (virtual number, then channel number, then service
     * id), the same order as the ORDER BY in getServiceList, which the binary search in
     * updateFavoriteInternal depends on.
     */
    private Comparator<ServiceEntry> mEntryComparator = new Comparator<ServiceEntry>() {
        
        @Override
        public int compare(ServiceEntry lhs, ServiceEntry rhs) {
            return lhs.compareTo(rhs);
        }
    };
    
    /**
     * Created eagerly when the class loads; with the constructor private, getInstance is the only
     * way to reach it.
     */
    private static final ServiceDBHelper INSTANCE = new ServiceDBHelper();
    
    private ServiceDBHelper() {
        
    }

    /**
     * Singleton static method to get the ServiceDBHelper instance
     */
    public static ServiceDBHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Retrieve the list of services on the current preset
     * @param context
     * @param favorites When true retrieves only favorites lists
     * @return
     */
    public synchronized List<ServiceEntry> getServiceList(final Context context, final boolean favorites) {
        
        // Rebuilds only when the cache was dropped; otherwise the same list objects are returned
        // again, so callers share them and see them emptied when clearLists runs.
        if (mServices == null || mFavorites == null) {
            final DatabaseHelper dbh = new DatabaseHelper(context);
            SQLiteDatabase db = dbh.getReadableDatabase();
            // Rows are filtered by the preset id stored in preferences, passed below as a bound
            // argument.
            final int presetCode = DTVPreference.getPresetId(context);
            final String[] columns = new String[] {
                    "_id", "channel_number", "channel_name", "virtual_number", "service_id", 
                    "service_name", "is_oneseg", "service_number", "is_favorite"};
            final String[] whereArgs = new String[] { String.valueOf(presetCode) };
    
            List<ServiceEntry> servicesList = new ArrayList<ServiceEntry>();
            List<ServiceEntry> favoritesList = new ArrayList<ServiceEntry>();
            List<ServiceEntry> channelsList = new ArrayList<ServiceEntry>();
            // Sorting by virtual number and then channel number puts rows that share both values
            // in one run, which the grouping loop below relies on; within such a run rows come by
            // service id.
            Cursor cursor = db.query("service_view", columns, "preset_code=?", whereArgs, null, null,
                    "virtual_number, channel_number, service_id ASC");
            // An empty result skips the loop and leaves both lists empty rather than null, so an
            // empty preset is cached and not queried again on each call.
            if (cursor != null && cursor.getCount() > 0) {
    
                ServiceEntry service;
                int channelNumber;
                // Starts at -1 so the first row normally triggers a flush, which does nothing
                // because channelsList is still empty then.
                int lastChannel = -1;
    
                final int colChannelNumber = cursor.getColumnIndex("channel_number");
                final int colChannelName = cursor.getColumnIndex("channel_name");
                final int colVirtualNumber = cursor.getColumnIndex("virtual_number");
                final int colId = cursor.getColumnIndex("_id");
                final int colServiceId = cursor.getColumnIndex("service_id");
                final int colServiceName = cursor.getColumnIndex("service_name");
                final int colServiceNumber = cursor.getColumnIndex("service_number");
                final int colIsOneSeg = cursor.getColumnIndex("is_oneseg");
                final int colIsFavorites = cursor.getColumnIndex("is_favorite");
    
                // getCount() > 0 was checked, so moveToFirst lands on a row and the do-while reads
                // it before calling moveToNext.
                cursor.moveToFirst();                
                do {                    
    
                    service = new ServiceEntry();
    
                    service.setId(cursor.getInt(colId))
                    .setChannelNumber(cursor.getInt(colChannelNumber))
                    .setChannelName(cursor.getString(colChannelName))
                    .setVirtualChannelNumber(cursor.getInt(colVirtualNumber))
                    .setServiceId(cursor.getInt(colServiceId))
                    .setServiceName(cursor.getString(colServiceName))
                    .setServiceNumber(cursor.getInt(colServiceNumber))
                    .setIsOneSeg(cursor.getInt(colIsOneSeg) == 1)
                    .setIsFavorite(cursor.getInt(colIsFavorites) == 1);
                    
                    channelNumber = service.getChannelNumber();  
                    
                    // A change of channel number closes the previous group. For example, rows on
                    // channels 14, 14, 20 flush the two channel-14 services when the 20 row
                    // arrives, and the 20 group is flushed after the loop.
                    if (channelNumber != lastChannel)
                    {
                        addChannelToLists(servicesList, favoritesList, channelsList);
                        lastChannel = channelNumber;
                    }
                   
                    // The row joins the current channel's group; it reaches the output lists only
                    // when that group is flushed.
                    channelsList.add(service);
    
                } while (cursor.moveToNext());
            }
            
            if (cursor != null) {
                cursor.close();
            }
            
            // Flushes the last channel's group, which no following row could close; with no rows
            // it adds nothing.
            addChannelToLists(servicesList, favoritesList, channelsList);
    
            mServices = servicesList;
            mFavorites = favoritesList;
    
            db.close();
        }
        
        return  favorites ? mFavorites : mServices;
    }

    /**
     * Perform on background the update of the favorite state on database and keep the service list
     * updated
     *
     * @param context
     * @param serviceEntry
     */
    public void updateFavoriteAsync(final Context context, final ServiceEntry serviceEntry) {
        
        Runnable runnable = new Runnable() {
            
            @Override
            public void run() {
                updateFavoriteInternal(context, serviceEntry);
            }
        };
        
        // Runs the database write off the calling thread. Because updateFavoriteInternal is
        // synchronized, the thread waits for any other synchronized helper call to finish, and no
        // result is reported back.
        new Thread(runnable).start();
    }

    /**
     * Update the is_favorite field on services database and keep the service list updated 
     * @param entry 
     */
    private synchronized void updateFavoriteInternal(Context context, ServiceEntry entry) {

        // The desired state is read from the entry itself, so the caller sets the flag on the
        // entry before calling updateFavoriteAsync.
        final boolean favorite = entry.getIsFavorite();
        
        // Loads the lists first so mFavorites is not null for the binary search below; both lists
        // are assigned together.
        if (mServices == null) {
            getServiceList(context, false);
        }

        final DatabaseHelper dbh = new DatabaseHelper(context);
        final SQLiteDatabase db = dbh.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("is_favorite", favorite ? 1 : 0);

        // Matches the row by its database _id given as a bound argument; the cache is changed only
        // if a row was written.
        final int rowsAffected = db.update("service_v2", cv, "_id LIKE ?",
                new String[] { String.valueOf(entry.getId()) });

        db.close();

        if (rowsAffected > 0) {
            // Relies on mFavorites being in mEntryComparator order. A negative result encodes the
            // insertion point: pos -3 means the entry belongs at index 2, so -pos - 1 inserts it
            // there.
            final int pos = Collections.binarySearch(mFavorites, entry, mEntryComparator);
            
            // Adds only when the entry is missing and is now a favorite, and removes only when it
            // is present and no longer one; other cases leave the list alone, and mServices is not
            // changed here.
            if (pos< 0 && favorite) {
                mFavorites.add(-pos - 1, entry);
            } else if (pos >= 0 && !favorite) {
                mFavorites.remove(pos);
            }
        }
    }

    /**
     * Insert a new channel to the channels table
     * @param context
     * @param channelNumber
     * @param channelName
     * @param virtualNumber
     * @return
     */
    public synchronized boolean addChannel(Context context, int channelNumber, String channelName,
            int virtualNumber) {

        final DatabaseHelper dbh = new DatabaseHelper(context);
        SQLiteDatabase db = dbh.getWritableDatabase();

        final ContentValues cv = new ContentValues();

        cv.put("channel_number", channelNumber);
        cv.put("channel_name", channelName);
        cv.put("virtual_number", virtualNumber);
        // New rows get preset code 0, the preset that changePreset refills with a copy of the
        // chosen preset.
        cv.put("preset_code", 0);

        // insert returns -1 on failure, which the boolean result reports.
        long rowId = db.insert("channel_v2", null, cv);

        db.close();

        // Drops the cache so the next getServiceList reloads, even when the insert failed.
        clearLists();

        return rowId != -1;
    }

    /**
     * Insert a new service to the services table
     * @param context
     * @param channelNumber
     * @param serviceId
     * @param serviceName
     * @param isOneSeg
     * @param serviceNumber
     * @param favorite
     * @return
     */
    public synchronized boolean addService(Context context, int channelNumber, int serviceId,
            String serviceName, boolean isOneSeg, int serviceNumber, boolean favorite) {

        final DatabaseHelper dbh = new DatabaseHelper(context);
        SQLiteDatabase db = dbh.getWritableDatabase();

        final ContentValues cv = new ContentValues();
        cv.put("channel_number", channelNumber);
        cv.put("service_id", serviceId);
        cv.put("service_name", serviceName);
        cv.put("is_oneseg", isOneSeg ? 1 : 0);
        cv.put("service_number", serviceNumber);
        cv.put("is_favorite", favorite ? 1 : 0);
        // As in addChannel, the service goes into preset 0 and is tied to its channel by
        // channel_number; flags are stored as 1 or 0 to match how getServiceList reads them back.
        cv.put("preset_code", 0);

        long rowId = db.insert("service_v2", null, cv);

        db.close();

        clearLists();

        return rowId != -1;
    }

    /**
     * Remove all channels and services from database using preset 0
     * @param context
     */
    public synchronized void deleteServices(Context context) {
        // Clears preset 0 only, not the preset currently selected in preferences.
        deleteServices(context, 0);
    }

    /**
     * Count the number of services on the current preset
     * @param context
     * @return
     */
    public synchronized int getServicesCount(Context context) {
        
        // Without a cache, counts the rows in service_view for the current preset instead of
        // building the lists. With a cache it returns the size after grouping, where One Seg
        // entries may have been left out, so the two paths can give different numbers for the same
        // data.
        if (mServices == null) {
            int presetId = DTVPreference.getPresetId(context);
            final DatabaseHelper dbh = new DatabaseHelper(context);
            SQLiteDatabase db = dbh.getReadableDatabase();
            int result = (int) DatabaseUtils.queryNumEntries(db, "service_view", 
                    "preset_code = " + presetId);
            db.close();
            return result;
        } else {
            return mServices.size();
        }
        
    }

    /**
     * Clear the lists storing favorites and all channels
     */
    private void clearLists() {
        // Each list is emptied before being dropped, so a caller still holding a list returned by
        // getServiceList sees it become empty.
        if (mServices != null) {
            mServices.clear();
            mServices = null;
        }
        
        if (mFavorites != null) {
            mFavorites.clear();
            mFavorites = null;
        }
    }
    
    /**
     * Copy the channels, services and preset information of one preset to another
     * @param context
     * @param fromPreset
     * @param toPreset
     */
    void newPreset(Context context, long fromPreset, long toPreset) {
    
        final DatabaseHelper dbh = new DatabaseHelper(context);
        SQLiteDatabase db = dbh.getWritableDatabase();
        
        // The two copies and the preset row update share one transaction, so a failure leaves the
        // target preset unchanged. The method is not synchronized itself; changePreset calls it
        // while holding the lock.
        db.beginTransaction();
        
        try {
            // INSERT ... SELECT duplicates every channel of fromPreset with toPreset written in as
            // the literal preset code; the copies get new ids, and services attach to channels by
            // channel_number, not by id.
            db.execSQL("INSERT INTO channel_v2 (channel_number, channel_name, virtual_number, "
                    + "preset_code) " + "SELECT channel_number, channel_name, virtual_number, "
                    + toPreset + " FROM channel_v2 WHERE preset_code = "
                    + fromPreset + ";");
    
            db.execSQL("INSERT INTO service_v2 (channel_number, service_id, service_name, is_oneseg, "
                    + "service_number, is_favorite, preset_code) SELECT channel_number, service_id, "
                    + "service_name, is_oneseg, service_number, is_favorite, "
                    + toPreset + " FROM service_v2 WHERE preset_code = " + fromPreset
                    + ";");
    
            // Copies area_code and channels_count from the source preset row onto the target row;
            // if either column is missing or the source row does not exist, the target row keeps
            // its values.
            Cursor c = db.query(true, "preset", new String[] {
                    "channels_count", "area_code" }, "_id = ?", new String[] { String
                    .valueOf(fromPreset) }, null, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    final int channels_count = c.getColumnIndex("channels_count");
                    final int area_code = c.getColumnIndex("area_code");
    
                    if (channels_count != -1 && area_code != -1) {
    
                        final int countChannel = c.getInt(channels_count);
                        final int areaCode = c.getInt(area_code);
    
                        ContentValues cv = new ContentValues();
                        cv.put("area_code", areaCode);
                        cv.put("channels_count", countChannel);
    
                        db.update("preset", cv, "_id = ?", new String[] { String
                                .valueOf(toPreset) });
                    }
                }
                c.close();
            }
            // Reached only when every step succeeded. An exception skips it, and the empty catch
            // lets endTransaction roll all copies back while the method returns normally.
            db.setTransactionSuccessful();
        } catch (Throwable t) {

        } finally {
            db.endTransaction();
        }
        
        db.close();
    }
    
    /**
     * Remove all services and channels from the preset passed on parameter
     * @param context
     * @param preset
     */
    synchronized void deleteServices(Context context, long preset) {
        // The preset code is concatenated into the statement; services are deleted before
        // channels.
        final String deleteServices = "DELETE FROM service_v2 WHERE preset_code = " + preset
                + ";";
    
        final String deleteChannels = "DELETE FROM channel_v2 WHERE preset_code = " + preset
                + ";";
    
        final DatabaseHelper dbh = new DatabaseHelper(context);
        SQLiteDatabase db = dbh.getWritableDatabase();
        db.execSQL(deleteServices);
        db.execSQL(deleteChannels);

        // Drops the cache whatever preset was deleted, including one that is not being shown.
        clearLists();
                
        db.close();
    }

    /**
     * Change the selected preset
     * @param context
     * @param preset
     */
    public synchronized void changePreset(Context context, int preset) {
        
        // The new id is stored first, so later getServiceList and getServicesCount calls read this
        // preset.
        DTVPreference.setPresetId(context, preset);
    
        // For a non-zero preset, preset 0 is emptied and refilled with a copy of it:
        // changePreset(ctx, 3) deletes all preset-0 rows, then copies preset 3's channels,
        // services, area code and channel count into preset 0. Choosing preset 0 leaves the rows
        // untouched.
        if (preset != 0) {
            deleteServices(context, 0L);
            newPreset(context, preset, 0L);
        }
        
        // Needed for preset 0 as well, since deleteServices is not called then and the cache still
        // holds the previous preset.
        clearLists();
    }

    /**
     * Add a channel and its services to the lists passes on parameters
     * @param services
     * @param favorites
     * @param channelServices
     */
    private void addChannelToLists(final List<ServiceEntry> services, List<ServiceEntry> favorites,
            List<ServiceEntry> channelServices) {
        // An empty group, as on the first row or when the query returned nothing, adds nothing.
        if (channelServices.size() > 0) {
    
            // At most one One Seg entry per channel is used, the last one in the group.
            ServiceEntry oneSeg = getOneSegService(channelServices);
    
            // When HD is supported, every One Seg entry is skipped in the loop below and can only
            // come back through the fallback.
            final boolean supportsILI2001 = AppData.getInstance().supportsHD();
            // Becomes true once any entry of this channel is added, One Seg or not.
            boolean oneSegAdded = false;
    
            if (oneSeg != null) {
                processLinkedService(channelServices, oneSeg);
            }
    
            for (ServiceEntry e : channelServices) {
    
                // Example: a channel with a regular service and a One Seg service adds only the
                // regular one when HD is supported and both otherwise; a channel whose only
                // service is One Seg gets it back from the fallback below.
                if (supportsILI2001 && e.isOneSeg()) {
                    continue;
                }
                services.add(e);
                oneSegAdded = true;
                if (e.getIsFavorite()) {
                    favorites.add(e);
                }
            }
            
            // Fall back to the One Seg service when no other service of the channel was added
            if (!oneSegAdded && oneSeg != null) {
                services.add(oneSeg);
                if (oneSeg.getIsFavorite()) {
                    favorites.add(oneSeg);
                }
            }
            
            // Emptied so the caller can reuse the same list for the next channel's group; the
            // entries stay referenced by the output lists.
            channelServices.clear();
        }
    }

    /**
     * Get the One Seg service from services list passed on parameter
     * @param channelServices
     * @return
     */
    private ServiceEntry getOneSegService(List<ServiceEntry> channelServices) {
        // Walks backwards from the end, so with several One Seg entries the last one in the group
        // is returned; null when the group has none.
        for (ListIterator<ServiceEntry> i = channelServices.listIterator(channelServices.size()); 
                i.hasPrevious();) {
            
            ServiceEntry e = i.previous();
            
            if (e.isOneSeg()) {
                return e;
            }
        }
        
        return null;
    }

    /**
     * Look in the services list passed on parameter for a service of the same channel to link with
     * the One Seg service.
     * @param channelServices
     * @param oneSeg
     */
    private void processLinkedService(List<ServiceEntry> channelServices, ServiceEntry oneSeg) {
        // The first pass links the One Seg entry to the first regular entry whose id matches it
        // apart from bits 3 and 4, then stops. Example: service 0x0400 and One Seg 0x0418 give
        // 0x0418 & 0x0018 = 0x0018 and both ids & 0xFFE7 = 0x0400, so they link.
        for (ServiceEntry service : channelServices) {
    
            if (service.isOneSeg()) {
                continue;
            }
    
            // The service has bits 3 and 4 of its service id cleared, the One Seg service has
            // them set, and both ids are equal apart from these bits
            if (((service.getServiceId() & 0x0018) == 0)
                    && (oneSeg.getChannelNumber() == service.getChannelNumber() 
                    && (oneSeg.getServiceId() & 0x0018) == 0x0018
                    && (service.getServiceId() & 0xFFE7) == (oneSeg.getServiceId() & 0xFFE7))) {
                // The link is set both ways, so both entries' getDisplayName returns the channel
                // name when one is set.
                service.setLinkedService(oneSeg);
                oneSeg.setLinkedService(service);
                return;
            }
        }
        
        // With exactly two services, link them when the upper bits of the service ids match
        if (channelServices.size() == 2) {
            // Reached only when the first pass found no match. Masking with 0xFFE0 ignores the low
            // five bits, so 0x0400 and 0x0419 match because both mask to 0x0400; since the group
            // includes the One Seg entry, at most one other entry can link.
            for (ServiceEntry service : channelServices) {
                if (!service.isOneSeg() && oneSeg.getChannelNumber() == service.getChannelNumber() 
                        && (service.getServiceId() & 0xFFE0) == (oneSeg.getServiceId() & 0xFFE0)) {
                    service.setLinkedService(oneSeg);
                    oneSeg.setLinkedService(service);
                }
            }
        }
    }

}
