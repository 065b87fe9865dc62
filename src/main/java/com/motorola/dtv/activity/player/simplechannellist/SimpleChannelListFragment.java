package com.motorola.dtv.activity.player.simplechannellist;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.dtv.R;
import com.motorola.dtv.activity.epg.ProgramGuideActivity;
import com.motorola.dtv.activity.epg.ProgramGuideScheduleDialog;
import com.motorola.dtv.activity.epg.ProgramGuideUtil;
import com.motorola.dtv.activity.scan.ScanActivity;
import com.motorola.dtv.db.ServiceDBHelper;
import com.motorola.dtv.db.ServiceEntry;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.player.EPGData;
import com.motorola.dtv.util.DTVPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * Channel list screen with channels and favorites tabs. Adapter callbacks are forwarded to the
 * host activity through ChannelListener.
 */
public class SimpleChannelListFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<List<ServiceEntry>>,
        SimpleChannelListAdapter.ChannelListClickListener {

    /*
     * Adapter for the custom list view
     */
    private SimpleChannelListAdapter mAdapter;

    // This is a handle so that we can call methods on our service listener
    private ChannelListener mListener;

    // Text displayed when database is empty
    private TextView mDBEmpty;

    // Text displayed when favorites tab is selected and there is no favorite service set
    private View mNoFavorites;

    // Boolean flag to know if current activity has performed a scan
    private boolean mScanStarted;

    // Underline used to display when current tab is channels
    private View mUnderlineChannel;

    // Underline used to display when current tab is favorites
    private View mUnderlineFavorite;

    // Favorites tab icon
    private ImageView mFavoriteTabIcon;

    // Channel tab icon
    private ImageView mChannelTabIcon;

    // Program Guide scheduling dialog
    private ProgramGuideScheduleDialog mSchedulingDialog;

    // ArrayList to store all the current program guide events
    private ArrayList<EPGData> mEPGData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_channel_list, container, false);

        mDBEmpty = (TextView) rootView.findViewById(R.id.no_channels);
        mNoFavorites = rootView.findViewById(R.id.no_favorites);

        mUnderlineChannel = rootView.findViewById(R.id.underline_channel);
        mUnderlineFavorite = rootView.findViewById(R.id.underline_favorite);
        mFavoriteTabIcon = (ImageView) rootView.findViewById(R.id.favorites_icon);
        mChannelTabIcon = (ImageView) rootView.findViewById(R.id.channels_icon);

        mFavoriteTabIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the tab that is already active does nothing.
                if (!mAdapter.getIsFavoriteTab()) {
                    setCurrentTab(true);
                }
            }
        });

        mChannelTabIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapter.getIsFavoriteTab()) {
                    setCurrentTab(false);
                }
            }
        });

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scans are not started when the UI is driven by the monkey test tool.
                if (!ActivityManager.isUserAMonkey()) {
                    mListener.onScanStarted();
                    // Lets onResume switch back to the channels tab after returning from the scan.
                    mScanStarted = true;
                    Intent intent = new Intent(getActivity().getApplicationContext(), ScanActivity.class);
                    intent.putExtra("first_time", false);
                    startActivity(intent);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The host activity must implement ChannelListener, otherwise attaching fails.
            mListener = (ChannelListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ChannelListener");
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Create the array adapter that will hold the list of channels
        mAdapter = new SimpleChannelListAdapter(getActivity(), this);

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The footer is not selectable. The header occupies list position 0, so every adapter
        // index is offset by one, which the adapter adds when scrolling.
        getListView().addFooterView(inflater.inflate(R.layout.card_list_footer, null, false), null, false);

        // Headers are added before setListAdapter, as older platform versions require.
        getListView().addHeaderView(inflater.inflate(R.layout.card_list_header, null, false));

        getListView().setDrawingCacheEnabled(true);

        // Must be set before the loader delivers data, because setData calls scrollView on
        // mListView.
        mAdapter.setListView(getListView());

        // Update the list
        setListAdapter(mAdapter);

        // Make sure we have loaded all channels
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onFavoriteRemoved() {
        // Counts favorites from the database rather than from the adapter.
        int favoritesme = ServiceDBHelper.getInstance().getServiceList(getContext(), true).size();
        if (favoritesme < 1 && mAdapter.getIsFavoriteTab()) {
            mNoFavorites.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isChannelSwitchAllowed() {
        return mListener.isChannelSwitchAllowed();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A finished scan always returns the list to the channels tab.
        if (mScanStarted) {
            mScanStarted = false;
            setCurrentTab(false);
            mAdapter.setIsFavoriteTab(false);
        }

        long servicesCount = DTVPreference.getServicesCount(getContext());
        // With no services stored, the empty message is shown and no reload happens.
        if (servicesCount == 0) {
            mDBEmpty.setVisibility(View.VISIBLE);
        } else {
            mDBEmpty.setVisibility(View.GONE);

            // Do the reload
            getLoaderManager().restartLoader(0, null, this);
            // Passing null has no effect, because setEPGData ignores null and empty lists.
            mAdapter.setEPGData(null);
            mAdapter.setShouldScroll(true);
            mAdapter.notifyDataSetChanged();
            updateEPG();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissed so the dialog does not outlive the fragment.
        if (mSchedulingDialog != null) {
            mSchedulingDialog.dismiss();
            mSchedulingDialog = null;
        }
    }

    @Override
    public Loader<List<ServiceEntry>> onCreateLoader(int i, Bundle bundle) {
        // Uses the application context so the loader does not hold on to the activity.
        return new SimpleChannelListLoader(getActivity().getApplicationContext());
    }

    @Override
    public void onLoadFinished(Loader<List<ServiceEntry>> listLoader, List<ServiceEntry> serviceEntries) {
        // setData posts its work to the main thread itself.
        mAdapter.setData(serviceEntries);
    }

    @Override
    public void onLoaderReset(Loader<List<ServiceEntry>> listLoader) {
    }

    /**
     * It configures the current tab with isFavorite param to change the underline, text color, icon status
     * and add or remove info of favorites.
     * @param isFavorite value to know if is favorite or not.
     */
    public void setCurrentTab(boolean isFavorite) {
        if (isFavorite) {
            mUnderlineFavorite.setBackgroundResource(R.color.accent);
            mUnderlineChannel.setBackgroundResource(R.color.primary);
            mAdapter.setIsFavoriteTab(true);
            mChannelTabIcon.setImageResource(R.drawable.ic_home_white);
            mFavoriteTabIcon.setImageResource(R.drawable.ic_favorite_selected);
            int favoritesme = ServiceDBHelper.getInstance().getServiceList(getContext(), true).size();
            if (favoritesme < 1) {
                mNoFavorites.setVisibility(View.VISIBLE);
                // Only one empty-state message is shown at a time.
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
            int serviceCountPositive = ServiceDBHelper.getInstance().getServiceList(getContext(), false).size();
            if (serviceCountPositive < 1) {
                mDBEmpty.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreateSchedulingEvent(int programIndex, ServiceEntry item) {
        // The index comes from the adapter but is checked against this fragment's list. Both lists
        // are filled from the same getEPGEvents result in updateEPG.
        if ((mEPGData != null) && (programIndex >= 0)
                && (programIndex < mEPGData.size()) && (item != null) ) {

            EPGData currentEvent = mEPGData.get(programIndex);
            // The dialog opens only when validateDates accepts the event's start and end times.
            if (ProgramGuideUtil.validateDates(getActivity(), currentEvent.getStartTime(), currentEvent.getEndTime())) {
                mSchedulingDialog = new ProgramGuideScheduleDialog();
                mSchedulingDialog.setProgramName(currentEvent.getEventName());
                mSchedulingDialog.setProgramIndex(programIndex);
                mSchedulingDialog.setCurrentService(item);
                mSchedulingDialog.show(((androidx.fragment.app.FragmentActivity) getActivity()).getSupportFragmentManager(), "EPGSchedule");
            }
        }
    }

    @Override
    public void onChangeChannel(int newChannelID) {
        mListener.changeChannel(newChannelID);
    }

    @Override
    public void onStartProgramGuide(String channelName, ArrayList<EPGData> epgData, ServiceEntry item) {
        Intent intent = new Intent(getActivity().getApplicationContext(), ProgramGuideActivity.class);
        intent.putExtra("channel_name", channelName);
        // EPGData entries travel as Parcelables in the intent.
        intent.putParcelableArrayListExtra("epg_data_extra", epgData);
        intent.putExtra("epg_service_extra", item);
        startActivity(intent);
    }

    public void updateEPG() {
        // Refreshes both this fragment's list and the adapter's copy, keeping scheduling indices
        // in step.
        mEPGData = ChannelController.getInstance().getEPGEvents();
        if (mAdapter != null) {
            mAdapter.setEPGData(mEPGData);
        }
    }

    public void saveEvent(int programIndex, int recordingType, ServiceEntry service) {

        // isAdded guards against getActivity returning null after the fragment is detached.
        if (isAdded() && (mEPGData != null) && (programIndex >= 0)
                && (programIndex < mEPGData.size())) {

            EPGData currentEvent = mEPGData.get(programIndex);
            ProgramGuideUtil.saveEvent(getActivity(), currentEvent, service, recordingType);
        }

        // The dialog is dismissed even when the event could not be saved.
        if (mSchedulingDialog != null) {
            mSchedulingDialog.dismiss();
            mSchedulingDialog = null;
        }
    }

    public void schedulingCancelled() {
        // The dialog closes itself on cancel, so only the reference is dropped.
        mSchedulingDialog  = null;
    }

    /*
     * This method is called when the activity has changed the channel id, we need to do any necessary changes to our UI
     */
    public void channelChangedOnPlayer(int position) {
        mAdapter.channelChangedByPlayer(position);
    }

    /**
     * Interface to communicate the fragment to the activity
     */
    public interface ChannelListener {

        /*
         * This is invoked when a new scan is started
         */
        void onScanStarted();

        /**
         * This is invoked when the user wants to change the channel.
         * @param newChannelID new channel id to configure.
         */
        void changeChannel(int newChannelID);

        /**
         * This is invoked to know if the channel switch is allowed.
         * @return true in case of to know that the channel switch is allowed.
         */
        boolean isChannelSwitchAllowed();

    }
}
