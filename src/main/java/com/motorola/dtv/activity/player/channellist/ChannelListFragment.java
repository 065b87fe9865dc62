/*
 * Shows the channel list on the player screen, paired with an EPG adapter for the current
 * channel's program events. From onResume the helper reloads the list and then calls onListLoaded,
 * which moves to the main thread, creates both adapters on the first load, fills them and sets the
 * empty-state views. Program time and scheduling listeners are registered in onStart and removed
 * in onStop. Channel switches and program guide launches go to the host activity, which must
 * implement ChannelListener. Player status calls made from outside are passed to the EPG adapter
 * once it exists.
 */
package com.motorola.dtv.activity.player.channellist;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.epg.ProgramGuideActivity;
import com.motorola.dtv.activity.epg.ProgramGuideUtil;
import com.motorola.dtv.activity.player.ChannelListHelper;
import com.motorola.dtv.db.SchedulingDBHelper;
import com.motorola.dtv.db.SchedulingEntry;
import com.motorola.dtv.db.ServiceEntry;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.player.EPGData;
import com.motorola.dtv.player.ProgramTimeListener;
import com.motorola.dtv.service.scheduling.SchedulingService;

import java.util.ArrayList;

public class ChannelListFragment extends ListFragment
        implements ChannelListHelper.ChannelListHelperCallback, ChannelListAdapter.ChannelListClickListener,
        ChannelListEpgAdapter.ChannelListEpgClickListener,
        SchedulingDBHelper.SchedulingDBListener, ProgramTimeListener {
    /**
     * Holds the loaded channel list, the favorites-only browsing flag and favorite updates for
     * this fragment.
     */
    private ChannelListHelper mHelper = ChannelListHelper.INSTANCE;
    /**
     * Both adapters stay null until the first onListLoaded, so every method that uses them checks
     * for null first.
     */
    private ChannelListAdapter mAdapter;
    private ChannelListEpgAdapter mEpgAdapter;
    /**
     * Last events fetched by updateEPG, kept so an adapter created later can still get them and so
     * onCreateSchedulingEvent can map a row position to an event.
     */
    private ArrayList<EPGData> mEPGData;
    private View mDBEmpty;
    private View mNoFavorites;
    /**
     * Set by onListLoaded; until then updateCurrentTab does nothing.
     */
    private boolean mIsDataLoaded = false;
    private ChannelListener mListener;

    /**
     * The host activity must implement this; onAttach throws otherwise.
     */
    public interface ChannelListener {
        void changeChannel(int newChannel);
        void blockPip();
        boolean isChannelSwitchAllowed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_channel_list, container, false);

        mDBEmpty = rootView.findViewById(R.id.no_channels);
        mNoFavorites = rootView.findViewById(R.id.no_favorites);

        return rootView ;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (ChannelListFragment.ChannelListener)context;
        } catch(ClassCastException e) {
            // Rethrown with a message that names the context, so the failing host is visible in
            // the crash.
            throw new ClassCastException(context.toString() + " must implement ChannelListener");
        }
    }

    /**
     * Only matters in favorites mode: the removed channel must leave the shown list, and the
     * no-favorites message appears once the last favorite is gone.
     */
    private void onFavoriteRemoved() {
        if (mAdapter != null && mHelper.getBrowseByFavorites()) {
            mAdapter.setData(mHelper.getCurrentList());
            if (!mHelper.hasFavorites()) {
                mNoFavorites.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onFavoriteUpdated(ServiceEntry channel) {
        Context context = getContext();
        if (context != null) {
            // The helper is updated before onFavoriteRemoved rereads its current list.
            mHelper.updateFavorite(context, channel);
        }
        if (!channel.getIsFavorite()) {
            onFavoriteRemoved();
        }
    }

    @Override
    public boolean isChannelSwitchAllowed() {
        return mListener.isChannelSwitchAllowed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removals in onStop, so no callbacks reach the fragment while it is
        // stopped.
        ChannelController.getInstance().addProgramTimeListener(this);
        SchedulingDBHelper.getInstance().addListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume this does nothing, because the list has not been loaded yet.
        updateCurrentTab();
        Context context = getContext();
        if (context == null) {
            return;
        }
        /* reload the channel list */
        mHelper.loadList(context, this);

        // The EPG adapter is emptied first and then refilled by updateEPG with the controller's
        // current events.
        ChannelListEpgAdapter eventAdapter = mEpgAdapter;
        if (eventAdapter != null) {
            eventAdapter.changeEpgList(null);
        }
        updateEPG();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateCurrentTab();
    }

    @Override
    public void onStop() {
        super.onStop();
        ChannelController.getInstance().removeProgramTimeListener(this);
        SchedulingDBHelper.getInstance().removeListener(this);
    }

    @Override
    public void onListLoaded() {
        // Posted to the main looper because adapters and views are touched here; if the fragment
        // has lost its activity by the time this runs, the work is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                ChannelListAdapter adapter = mAdapter;
                // First load only: the EPG adapter is built first because the channel adapter
                // takes it in its constructor.
                if (adapter == null) {
                    mEpgAdapter = new ChannelListEpgAdapter(activity, ChannelListFragment.this);
                    mAdapter = new ChannelListAdapter(activity, ChannelListFragment.this, mEpgAdapter);
                    mAdapter.setListView(getListView());
                    setListAdapter(mAdapter);
                    /* provide EPG data if it was already loaded */
                    ArrayList<EPGData> epg = mEPGData;
                    // updateEPG may have run in onResume before this adapter existed, so its saved
                    // events are handed over now.
                    if (epg != null) {
                        mEpgAdapter.changeEpgList(epg);
                    }
                }
                // Read again because the field may have just been assigned above.
                adapter = mAdapter;
                if (adapter != null) {
                    adapter.setData(mHelper.getCurrentList());
                }
                // From now on updateCurrentTab and configuration changes refresh the list.
                mIsDataLoaded = true;
                setEmptyView();
            }
        });
    }

    /**
     * Reloads the adapter from the helper's current list and resets the empty-state views, for
     * example after a configuration change.
     */
    public void updateCurrentTab() {
        if (mIsDataLoaded) {
            setEmptyView();
            ChannelListAdapter adapter = mAdapter;
            if (adapter != null) {
                adapter.setData(mHelper.getCurrentList());
            }
        }
    }

    public void resetChannel() {
        updateCurrentTab();
    }

    /**
     * In favorites mode only the no-favorites message can show, and otherwise only the no-channels
     * message; nothing changes before the adapter exists.
     */
    private void setEmptyView() {
        if (mAdapter != null) {
            if (mHelper.getBrowseByFavorites()) {
                mDBEmpty.setVisibility(View.GONE);
                if (mHelper.hasFavorites()) {
                    mNoFavorites.setVisibility(View.GONE);
                } else {
                    mNoFavorites.setVisibility(View.VISIBLE);
                }
            } else {
                mNoFavorites.setVisibility(View.GONE);
                if (mHelper.isListEmpty()) {
                    mDBEmpty.setVisibility(View.VISIBLE);
                } else {
                    mDBEmpty.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onCreateSchedulingEvent(int position, int type) {
        FragmentActivity activity = getActivity();
        ServiceEntry currentService = ChannelController.getInstance().getCurrentServiceEntry();
        if (activity == null || currentService == null) {
            return false;
        }
        ArrayList<EPGData> data = mEPGData;
        if (data == null || position < 0 || position >= data.size()) {
            return false;
        }
        EPGData epg = data.get(position);
        if (!ProgramGuideUtil.INSTANCE.validateDates(activity, epg.getStartTime(), epg.getEndTime())) {
            return false;
        }

        return ProgramGuideUtil.INSTANCE.saveEvent(activity, epg, currentService, type);
    }

    @Override
    public SchedulingEntry getProgramScheduled(long start, long end) {
        Context context = getContext();
        ServiceEntry currentService = ChannelController.getInstance().getCurrentServiceEntry();
        if (context != null && currentService != null) {
            return SchedulingDBHelper.getInstance().getProgramScheduled(context, start, end,
                    currentService.getServiceId());
        }

        return null;
    }

    @Override
    public void deleteSchedule(int eventId) {
        Context context = getContext();
        if (context != null) {
            SchedulingDBHelper.getInstance().deleteEvent(context, eventId);
            SchedulingService.eventDeleted(context, eventId);
            Toast.makeText(context, R.string.scheduling_add_event_deleted, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onChangeChannel(int channel) {
        // The EPG adapter is reset before the host switches channel, so the old channel's events
        // are not left on screen.
        ChannelListEpgAdapter localEpgAdapter = mEpgAdapter;
        if (localEpgAdapter != null) {
            localEpgAdapter.reset();
        }
        mListener.changeChannel(channel);
    }

    @Override
    public void onStartProgramGuide(int position) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // PiP is blocked before the program guide activity starts.
            mListener.blockPip();
            ProgramGuideActivity.startForPosition(activity, position);
        }
    }

    @Override
    public void onTimeUpdated(long time) {
        ChannelListEpgAdapter eventAdapter = mEpgAdapter;
        if (eventAdapter != null) {
            eventAdapter.onTimeUpdated(time);
        }
    }

    /**
     * The events are saved even when no EPG adapter exists yet, so onListLoaded can supply them
     * later.
     */
    public void updateEPG() {
        mEPGData = ChannelController.getInstance().getEPGEvents();
        ChannelListEpgAdapter eventAdapter = mEpgAdapter;
        if (eventAdapter != null) {
            eventAdapter.changeEpgList(mEPGData);
        }
    }

    /**
     * Used when the player changes channel by itself: the EPG adapter is reset and the new service
     * id is passed to the channel adapter.
     */
    public void channelChangedOnPlayer(int serviceId) {
        ChannelListEpgAdapter localEpgAdapter = mEpgAdapter;
        if (localEpgAdapter != null) {
            localEpgAdapter.reset();
        }
        ChannelListAdapter localAdapter = mAdapter;
        if (localAdapter != null) {
            localAdapter.channelChangedByPlayer(serviceId);
        }
    }

    /**
     * This and the status methods below only forward to the EPG adapter, so they have no effect
     * before the first load.
     */
    public void lowTVSignal() {
        ChannelListEpgAdapter eventAdapter = mEpgAdapter;
        if (eventAdapter != null) {
            eventAdapter.lowTvSignal();
        }
    }

    public void channelNotAvailable() {
        ChannelListEpgAdapter eventAdapter = mEpgAdapter;
        if (eventAdapter != null) {
            eventAdapter.channelNotAvailable();
        }
    }

    public void channelOk() {
        ChannelListEpgAdapter eventAdapter = mEpgAdapter;
        if (eventAdapter != null) {
            eventAdapter.channelOk();
        }
    }

    public void channelBlocked() {
        ChannelListEpgAdapter eventAdapter = mEpgAdapter;
        if (eventAdapter != null) {
            eventAdapter.parentalBlocked();
        }
    }

    public void channelUnblocked() {
        ChannelListEpgAdapter eventAdapter = mEpgAdapter;
        if (eventAdapter != null) {
            eventAdapter.parentalUnblocked();
        }
    }

    public void displayUSBConflictView() {
        ChannelListEpgAdapter eventAdapter = mEpgAdapter;
        if (eventAdapter != null) {
            eventAdapter.modUsbConflict();
        }
    }

    @Override
    public void onEventRemoved() {
        ChannelListEpgAdapter eventAdapter = mEpgAdapter;
        if (eventAdapter != null) {
            eventAdapter.schedulingUpdated();
        }
    }
}
