/*
 * Shows the stored TV services in a list with a channels tab and a favorites tab, loading rows
 * through ChannelListLoader and passing them to ChannelListAdapter. The fragment is the adapter's
 * click listener and also ChannelController's player-status, EPG and parental listener. Controller
 * callbacks are forwarded to the adapter inside runOnUiThread. onStart registers the listeners and
 * the scheduling receiver, and onStop removes them. Two flags set between those calls decide on
 * stop whether the selection is reset and whether decoding is paused behind a playing
 * notification. EPG events cached from the controller are looked up by program index when
 * scheduling or saving an event.
 */
package com.motorola.dtv.activity.channellist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.epg.ProgramGuideActivity;
import com.motorola.dtv.activity.epg.ProgramGuideScheduleDialog;
import com.motorola.dtv.activity.epg.ProgramGuideUtil;
import com.motorola.dtv.activity.scan.ScanActivity;
import com.motorola.dtv.db.ServiceDBHelper;
import com.motorola.dtv.db.ServiceEntry;
import com.motorola.dtv.notification.NotificationController;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.player.EPGData;
import com.motorola.dtv.player.EPGNotifierListener;
import com.motorola.dtv.player.OnPlayerStatusListener;
import com.motorola.dtv.player.ParentalControlDialogs;
import com.motorola.dtv.player.ParentalControlListener;
import com.motorola.dtv.util.DTVPreference;

import java.util.ArrayList;
import java.util.List;

public class ChannelListFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<List<ServiceEntry>>, ChannelListAdapter.ChannelListClickListener,
        EPGNotifierListener, OnPlayerStatusListener, ParentalControlListener {

    /**
     * Created in onActivityCreated, so the tab clicks and callbacks that use it without a null
     * check rely on that having run; onEPGEventUpdate is the only one that checks.
     */
    public ChannelListAdapter mAdapter;
    private ImageView mFavoriteTabIcon;
    private ImageView mChannelTabIcon;

    private View mNoFavorites;
    private TextView mDBEmpty;
    private BroadcastReceiver mSchedulingReceiver;

    /**
     * Set true only when the scan button launches a scan. onStart clears it only when services
     * exist. If it is still true in onStop, the selected channel is reset and the channels tab is
     * shown again.
     */
    private boolean mShouldResetChannel;
    /**
     * True after a non-empty onStart and false once the user leaves for a scan or full screen.
     * onStop therefore pauses decoding and posts the playing notification only when the screen is
     * being left some other way.
     */
    private boolean mWillReleaseSurface;
    /**
     * Tuned state that gates stopDecoding. onStart sets it from whether the controller is already
     * streaming, and tune or video-start callbacks set it true.
     */
    private boolean mIsTuned;

    /**
     * Null until the first EPG update and replaced whole on each update; positions are program
     * indexes, bounds-checked before every get.
     */
    private ArrayList<EPGData> mEPGData;
    private View mUnderlineFavorite;
    private View mUnderlineChannel;
    /**
     * Kept only so notifyChannelUnblocked can dismiss them; the references are not cleared
     * afterwards.
     */
    private AlertDialog mParentalDialog;
    private AlertDialog mParentalPasswordDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_channel_list, container, false);
        mDBEmpty = (TextView) v.findViewById(R.id.no_channels);
        mNoFavorites = v.findViewById(R.id.no_favorites);
        mUnderlineChannel = (View) v.findViewById(R.id.underline_channel);
        mUnderlineFavorite = (View) v.findViewById(R.id.underline_favorite);
        mFavoriteTabIcon = (ImageView) v.findViewById(R.id.favorites_icon);
        mChannelTabIcon = (ImageView) v.findViewById(R.id.channels_icon);
        mFavoriteTabIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches only when the other tab is active, so clicking the current tab skips
                // the database query in setCurrentTab.
                if (mAdapter.getIsFavoriteTab() == false) {
                    setCurrentTab(true);
                }
            }
        });

        mChannelTabIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mAdapter.getIsFavoriteTab() == true) {
                    setCurrentTab(false);
                }
            }
        });
        FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            // Preparing the Scan activity for launch
            public void onClick(View view) {
                // Does nothing under the automated monkey test driver, so random taps during a
                // test run never release the tuner or start a scan.
                boolean isMonkey = ActivityManager.isUserAMonkey();
                if (!isMonkey) {
                    // Set before leaving: the selection is reset on stop, and decoding is not
                    // paused, because the tuner is released just below.
                    mShouldResetChannel = true;
                    mWillReleaseSurface = false;
                    ChannelController.getInstance().releaseTuner();
                    Intent scan = new Intent(getActivity().getApplicationContext(),
                            ScanActivity.class);
                    scan.putExtra("first_time", false);
                    startActivity(scan);
                }
            }
        });
        return v;
    }

    @SuppressLint("InflateParams")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        mAdapter = new ChannelListAdapter(getActivity(), this);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // The footer is added with isSelectable false, while the header uses the default overload.
        // Both are added before setListAdapter so the list wraps the adapter with them.
        getListView().addFooterView(
                inflater.inflate(R.layout.card_list_footer, null, false), null, false);
        getListView().addHeaderView(
                inflater.inflate(R.layout.card_list_header, null, false));

        getListView().setDrawingCacheEnabled(true);
        mAdapter.setListView(getListView());
        setListAdapter(mAdapter);

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Only the fling state counts as scrolling; both idle and touch scrolling pass
                // false.
                mAdapter.setIsScrolling(i == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // do nothing
            }
        });

        // Loader id 0 is the only loader; onStart restarts the same id.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();

        registerSchedulingReceiver();

        // With zero services only the empty message is shown. The loader is not restarted and no
        // controller listeners are registered, although onStop still removes them.
        long count = DTVPreference.getServicesCount(this.getContext());
        if (count == 0) {
            mDBEmpty.setVisibility(View.VISIBLE);
        } else {
            mDBEmpty.setVisibility(View.GONE);
            // Reloading on every start picks up services added by a scan that ran while the
            // fragment was stopped.
            getLoaderManager().restartLoader(0, null, this);
            mAdapter.setEPGData(null);
            mShouldResetChannel = false;
            mAdapter.setShouldScroll(true);
            // By default the adapter is told to tune. If the controller is already streaming, the
            // fragment marks itself tuned and the adapter does not tune again.
            mIsTuned = false;
            mAdapter.setShouldTune(true);
            mAdapter.setActivityStarted();
            if (ChannelController.getInstance().isStreaming()) {
                mIsTuned = true;
                mAdapter.setShouldTune(false);
            }
            mAdapter.hideChannelNotAvailable();

            // Re-armed on every non-empty start so a plain stop pauses decoding again.
            mWillReleaseSurface = true;

            ChannelController.getInstance().registerParentalListener(this);
            ChannelController.getInstance().setPlayerStatusListener(this);
            ChannelController.getInstance().setEPGListener(this);

            final NotificationController notificationController = NotificationController
                .getInstance();
            // Removes the playing notification that onStop may have posted.
            notificationController.hideNotification(getActivity().getApplicationContext());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterSchedulingReceiver();
        ChannelController.getInstance().unregisterParentalListener(this);
        ChannelController.getInstance().removePlayerStatusListener(this);
        ChannelController.getInstance().removeEPGListener(this);
        if (mShouldResetChannel) {
            mAdapter.resetSelectedChannel();
            setCurrentTab(false);
            mAdapter.setIsFavoriteTab(false);
        }
        // Decoding is paused only if the controller is still decoding, so a stop after playback
        // ended posts no notification.
        if (mWillReleaseSurface && ChannelController.getInstance().isDecoding()) {
            ChannelController.getInstance().pauseVideoDecoding(true);
            final NotificationController notificationController = NotificationController
                .getInstance();
            notificationController.showPlayingNotification(
                    getActivity().getApplicationContext());
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Rows are redrawn only when entering multi-window mode; leaving it triggers no refresh.
        if (isInMultiWindowMode) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void registerSchedulingReceiver() {
        mSchedulingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // onStartFullScreen calls getActivity().finish(), so the broadcast is acted on
                // only while the fragment is attached.
                if (isAdded()) {
                    onStartFullScreen();
                }
            }
        };
        // A new receiver is created on every start and registered with the local broadcast
        // manager. unregisterSchedulingReceiver drops it and nulls the field, so a second
        // unregister does nothing.
        IntentFilter intentFilter = new IntentFilter("com.motorola.dtv.SCHEDULING_PLAYER");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSchedulingReceiver,
                intentFilter);
    }

    private void unregisterSchedulingReceiver() {
        if (mSchedulingReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                    mSchedulingReceiver);
            mSchedulingReceiver = null;
        }
    }

    @Override
    public Loader<List<ServiceEntry>> onCreateLoader(int id, Bundle args) {
        // The application context is used, so the background loader does not hold the activity.
        return new ChannelListLoader(getActivity().getApplicationContext());
    }

    @Override
    public void onLoadFinished(Loader<List<ServiceEntry>> loader, List<ServiceEntry> data) {
        mAdapter.setData(data);
    }

    @Override
    public void onLoaderReset(Loader<List<ServiceEntry>> loader) {
        // Clears the adapter's rows when the loader is reset.
        mAdapter.setData(null);
    }

    /**
     * true selects favorites and false selects channels. Each switch runs a synchronous
     * service-list query to decide the empty views. The favorites branch always hides the
     * no-channels text. The channels branch only ever shows that text when the list is empty and
     * never hides it.
     */
    public void setCurrentTab(boolean state) {
        if (state) {
            mUnderlineFavorite.setBackgroundResource(R.color.accent);
            mUnderlineChannel.setBackgroundResource(R.color.primary);
            mAdapter.setIsFavoriteTab(true);
            mChannelTabIcon.setImageResource(R.drawable.ic_home_white);
            mFavoriteTabIcon.setImageResource(R.drawable.ic_favorite_selected);
            if (ServiceDBHelper.getInstance().getServiceList(getContext(), true)
                    .size() < 1) {
                mNoFavorites.setVisibility(View.VISIBLE);
                mDBEmpty.setVisibility(View.GONE);
            } else {
                mNoFavorites.setVisibility(View.GONE);
            }
        } else {
            mUnderlineFavorite.setBackgroundResource(R.color.primary);
            mUnderlineChannel.setBackgroundResource(R.color.accent);
            mAdapter.setIsFavoriteTab(false);
            mChannelTabIcon.setImageResource(R.drawable.ic_home_selected);
            mFavoriteTabIcon.setImageResource(R.drawable.ic_favorite_white);
            mNoFavorites.setVisibility(View.GONE);
            if (ServiceDBHelper.getInstance().getServiceList(getContext(), false)
                    .size() < 1) {
                mDBEmpty.setVisibility(View.VISIBLE);
            }
        }
    }

    public void onBackPressed() {
        // The press is forwarded to the adapter's startFullScreen rather than finishing here.
        mAdapter.startFullScreen();
    }

    @Override
    public void onFavoriteRemoved() {
        // The no-favorites message appears only when the last favorite is gone and the favorites
        // tab is showing; on the channels tab nothing changes.
        if (ServiceDBHelper.getInstance().getServiceList(getContext(), true)
                .size() < 1 && mAdapter.getIsFavoriteTab()) {
            mNoFavorites.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStartFullScreen() {
        // Cleared before finish so the onStop that follows leaves decoding running and posts no
        // notification.
        mWillReleaseSurface = false;
        getActivity().finish();
    }

    @Override
    public void onVideoStarted(int videoWidth, int videoHeight) {
        // Player callbacks may arrive after the fragment detaches, so the activity is captured
        // once and null-checked. mIsTuned is set on the UI thread together with the adapter
        // update.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mIsTuned = true;
                    mAdapter.hideLoading();
                    mAdapter.setVideoPlaying(true);
                }
            });
        }
    }

    @Override
    public void onVideoFrozen() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.showLoading();
                    mAdapter.onVideoFrozen();
                    mAdapter.setVideoPlaying(false);
                }
            });
        }
    }

    @Override
    public void onVideoTimeout() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.onVideoTimeout();
                }
            });
        }
    }

    @Override
    public void onTuneSuccess() {
        // Unlike the video callbacks, mIsTuned is set on the calling thread. The listeners are
        // registered again on every successful tune, before the adapter is told on the UI thread.
        mIsTuned = true;
        ChannelController.getInstance().setEPGListener(this);
        ChannelController.getInstance().setPlayerStatusListener(this);
        ChannelController.getInstance().registerParentalListener(this);
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.onTuneSuccess();
                }
            });
        }
    }

    @Override
    public void onTuneFail() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.onTuneFail();
                }
            });
        }
    }

    @Override
    public void onTuneStopped() {
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.onTuneStopped();
                }
            });
        }
    }

    @Override
    public void onAutoSwitchChannel(final ServiceEntry serviceEntry) {
        // Unlike the other callbacks, this one does not check getActivity() for null.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.autoSwitchToChannel(serviceEntry);
            }
        });
    }

    @Override
    public void onStartProgramGuide(String serviceName, ArrayList<EPGData> epgData,
             ServiceEntry serviceEntry) {

        // The channel name, EPG list and service travel as the extras channel_name, epg_data_extra
        // and epg_service_extra.
        final Intent programGuideIntent = new Intent(
                getActivity().getApplicationContext(), ProgramGuideActivity.class);
        programGuideIntent.putExtra("channel_name", serviceName);
        programGuideIntent.putParcelableArrayListExtra(
                "epg_data_extra",
                epgData);
        programGuideIntent.putExtra(
                "epg_service_extra", serviceEntry);
        startActivity(programGuideIntent);
    }

    @Override
    public void onCreateSchedulingEvent(int programIndex,
            ServiceEntry serviceEntry) {
        // Returns silently when no EPG is cached, the index is out of range, or there is no
        // service. For example, index 3 with 3 cached events returns.
        if (mEPGData == null || programIndex < 0 || programIndex >= mEPGData.size()
                || serviceEntry == null) {
            return;
        }
        EPGData epgData = mEPGData.get(programIndex);
        // The schedule dialog opens only when ProgramGuideUtil.validateDates accepts the event's
        // start and end times.
        if (ProgramGuideUtil.validateDates(getActivity(), epgData.getStartTime(), epgData
                .getEndTime())) {

            ProgramGuideScheduleDialog dialog = new ProgramGuideScheduleDialog();
            dialog.setProgramName(epgData.getEventName());
            dialog.setProgramIndex(programIndex);
            dialog.setCurrentService(serviceEntry);
            dialog.show(getFragmentManager(), "EPGSchedule");
        }
    }

    @Override
    public void stopDecoding() {
        // Decoding is stopped only after a tune or video start has been seen.
        if (mIsTuned) {
            ChannelController.getInstance().stopDecoding();
        }
    }

    @Override
    public void tuneChannel(ServiceEntry serviceEntry) {
        // Tunes with the flag true and does not change mIsTuned; that waits for onTuneSuccess or
        // onVideoStarted.
        ChannelController.getInstance().tuneChannel(serviceEntry, true);
    }

    @Override
    public void onEPGEventUpdate() {
        // The cache is replaced even before onActivityCreated, which is why the adapter is
        // null-checked here.
        mEPGData = ChannelController.getInstance().getEPGEvents();
        if (mAdapter != null) {
            mAdapter.setEPGData(mEPGData);
        }
    }

    @Override
    public void notifyChannelBlocked() {
        // Streams are blocked on the calling thread before any dialog appears. The dialog steps
        // then run on the UI thread, and each step fetches getActivity() again because the
        // fragment may detach between the callback, the block dialog and its button press.
        blockService();
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Activity passwordActivity = getActivity();
                    if (passwordActivity != null) {
                        DialogInterface.OnClickListener onPasswordClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Activity activity = getActivity();
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            final Activity passwordFragmentActivity = getActivity();
                                            if (passwordFragmentActivity != null) {
                                                mParentalPasswordDialog = ParentalControlDialogs.showPasswordDialog(
                                                                passwordFragmentActivity);
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        mParentalDialog = ParentalControlDialogs
                                .showParentalBlockDialog(passwordActivity, onPasswordClickListener);
                    }
                }
            });
        }
    }

    @Override
    public void notifyChannelUnblocked() {
        // Streams are unblocked first, then whichever parental dialogs exist are dismissed.
        ChannelController.getInstance().unblockStreamsContent();
        if (mParentalDialog != null) {
            mParentalDialog.dismiss();
        }
        if (mParentalPasswordDialog != null) {
            mParentalPasswordDialog.dismiss();
        }
    }

    private void blockService() {
        ChannelController.getInstance().blockStreams();
    }

    void saveEvent(int programIndex, int reason, ServiceEntry serviceEntry) {
        // Does nothing when the fragment is detached or the index lies outside the cached EPG
        // list. reason is passed unchanged to ProgramGuideUtil.saveEvent.
        if (!isAdded() || mEPGData == null || programIndex < 0
                || programIndex >= mEPGData.size()) {
            return;
        }
        final EPGData epgData = mEPGData.get(programIndex);
        ProgramGuideUtil.saveEvent(getActivity(),
                epgData, serviceEntry, reason);
    }
}
