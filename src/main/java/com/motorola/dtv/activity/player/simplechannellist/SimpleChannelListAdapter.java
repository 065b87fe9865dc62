package com.motorola.dtv.activity.player.simplechannellist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.dtv.R;
import com.motorola.dtv.db.ServiceDBHelper;
import com.motorola.dtv.db.ServiceEntry;
import com.motorola.dtv.player.EPGData;
import com.motorola.dtv.util.DTVPreference;
import com.motorola.dtv.util.UserUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for the channel list. Rows of the tuned channel expand to show its program guide
 * controls, and rows hidden by the favorites tab are replaced with placeholders.
 */
public class SimpleChannelListAdapter extends ArrayAdapter<ServiceEntry> {

    // constant to know the current item in the list is the expanded one.
    private static final int EXPANDED_VIEW = 0;

    // constant to know the current item in the list is the compressed one.
    private static final int COMPRESSED_VIEW = 1;

    // constant to know the current item in the list is a inflated null one.
    private static final int NULL_VIEW = 2;

    /**
     * Activity that will be populated
     */
    private Activity mContext;

    /*
     * Inflater to load layout xml's
     */
    private final LayoutInflater mInflater;

    /*
     * Listener for SimpleChannelListAdapter
     */
    private ChannelListClickListener mListener;

    // Boolean flag to know if selected tab is favorite one
    private boolean mIsFavoriteTab = false;

    // Boolean flag to indicate when the list view should scroll
    private boolean mShouldScroll = true;

    // View to display the current EPG program name
    private TextView mProgramName;

    // View to display the current EPG program time
    private TextView mProgramTime;

    // View to go to the next program
    private ImageView mNextProgram;

    // View to go to the previous program
    private ImageView mPreviousProgram;

    // View to schedule a recording of the current program
    private ImageView mScheduling;

    // View to start the program guide activity
    private ImageView mProgramGuide;

    // List view from simple channel list fragment
    private ListView mListView;

    // ArrayList containing the program guide entries of the current channel
    private ArrayList<EPGData> mEPGData;

    /**
     * Adapter index of the selected channel, used for scrolling and view types. It falls back to 0
     * when the stored channel is not in the list.
     */
    private int mListViewPosition;

    /**
     * Index into mEPGData of the event being shown. It is -1 until guide data arrives and after a
     * channel change.
     */
    private int mCurrentEPGPosition;

    public SimpleChannelListAdapter(Activity context, ChannelListClickListener listener) {
        super(context, R.layout.fragment_channel_list);
        this.mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mListener = listener;
        mCurrentEPGPosition = -1;
    }

    /**
     * It will create and add all the ui components to complete the current item on the custom list view.
     * @param data : list will be included and processed on the current ui.
     */
    public void setData(final List<ServiceEntry> data) {
        // Posted to the main looper because the list is cleared and refilled here, and adapter
        // changes must happen on the UI thread.
        Handler handler = new Handler(mContext.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                clear();
                int selectedService = DTVPreference.getChannelId(getContext());
                mListViewPosition = 0;

                if (data != null) {
                    for (int i = 0; i < data.size(); i++) {
                        if (data.get(i).getId() == selectedService) {
                            mListViewPosition = i;
                            break;
                        }
                    }
                    addAll(data);

                    // A stored id of -1 means no channel has been chosen yet, so the first entry
                    // is tuned automatically.
                    if (selectedService == -1 && data.size() > 0) {
                        changeChannel(0, data.get(0));
                    }

                    // Runs only when data is non-null, and needs setListView to have been called
                    // first.
                    scrollView();
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // In the favorites tab, non-favorite rows become placeholders instead of being removed.
        // This keeps adapter positions aligned with the full channel list.
        if (!this.getItem(position).getIsFavorite() && getIsFavoriteTab()) {
            return NULL_VIEW;
        }

        if (mListViewPosition == position) {
            return EXPANDED_VIEW;
        }

        return COMPRESSED_VIEW;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover the three type constants (0, 1, 2), since ListView recycles views separately
        // per type.
        return 3;
    }

    @Override
    @SuppressLint({"InflateParams", "SetTextI18n"})
    public View getView(final int position, View view, ViewGroup parent) {
        int type = getItemViewType(position);
        if (type == NULL_VIEW) {
            // Placeholder rows are never bound, so a recycled placeholder is returned unchanged.
            return view == null ? mInflater.inflate(R.layout.null_item, null) : view;
        }

        if (view == null) {
            view = mInflater.inflate(R.layout.simple_channel_list_item, parent, false);
        }

        if (position < 0 || position >= getCount()) {
            return view;
        }

        final ServiceEntry item = getItem(position);

        TextView channelName = (TextView) view.findViewById(R.id.channelName);
        channelName.setText(item.getServiceName());
        channelName.setSelected(true);

        TextView channelNumber = (TextView) view.findViewById(R.id.channel_list_channel_number);
        channelNumber.setText(String.valueOf(item.getVirtualChannelNumber()));

        final ImageView favorite = (ImageView) view.findViewById(R.id.favorite);

        final ImageView scheduling = (ImageView) view.findViewById(R.id.scheduling);

        final ImageView programGuide = (ImageView) view.findViewById(R.id.program_guide);

        final ImageView nextProgram = (ImageView) view.findViewById(R.id.next_program);

        final ImageView previousProgram = (ImageView) view.findViewById(R.id.previous_program);

        final TextView programTime = (TextView) view.findViewById(R.id.program_time);

        final TextView programName = (TextView) view.findViewById(R.id.program_name);

        final View expandedLayout = view.findViewById(R.id.channel_expanded);

        final View firstRow = view.findViewById(R.id.channel_list_item_first_row);

        if (item.getIsFavorite()) {
            favorite.setImageResource(R.drawable.ic_fav_on);
        } else {
            favorite.setImageResource(R.drawable.dtv_icons_ic_favorite_add);
        }

        // Expansion follows the stored channel id, not the view type. The tuned row's guide views
        // are kept in fields so updateProgramGuideInformation can refresh them without rebinding.
        if (DTVPreference.getChannelId(mContext) == item.getId()) {

            mProgramName = programName;
            mProgramTime = programTime;
            mNextProgram = nextProgram;
            mPreviousProgram = previousProgram;
            mScheduling = scheduling;
            mProgramGuide = programGuide;
            updateProgramGuideInformation();

            // Position + 1 skips the header view the fragment adds. Clearing the flag stops every
            // later rebind from scrolling again.
            if (mShouldScroll && mListView != null) {
                mListView.smoothScrollToPositionFromTop(position + 1, 0);
                mShouldScroll = false;
            }

            if (mEPGData != null && mEPGData.size() > 0) {
                scheduling.setVisibility(View.VISIBLE);
                programGuide.setVisibility(View.VISIBLE);
            } else {
                scheduling.setVisibility(View.GONE);
                programGuide.setVisibility(View.GONE);
            }
            expandedLayout.setVisibility(View.VISIBLE);
        } else {
            expandedLayout.setVisibility(View.GONE);
            scheduling.setVisibility(View.GONE);
            programGuide.setVisibility(View.GONE);
        }

        favorite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggled in memory and persisted in the background.
                item.setIsFavorite(!item.getIsFavorite());
                ServiceDBHelper.getInstance().updateFavoriteAsync(getContext(), item);

                if (!item.getIsFavorite()) {
                    mListener.onFavoriteRemoved();
                }

                // Rebinding lets a row unfavorited in the favorites tab turn into a placeholder.
                notifyDataSetChanged();
            }
        });

        scheduling.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (UserUtil.isCurrentUserPrimary(mContext)) {
                    // Scheduling is limited to the primary user and needs a selected event inside
                    // the current guide list.
                    if ((mListener != null) && (mEPGData != null) && (mCurrentEPGPosition >= 0)
                            && (mCurrentEPGPosition < mEPGData.size())) {
                        mListener.onCreateSchedulingEvent(mCurrentEPGPosition, item);
                    }
                }
            }
        });

        programGuide.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onStartProgramGuide(item.getChannelName(), mEPGData, item);
                }
            }
        });

        firstRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the channel that is already tuned does nothing.
                if (DTVPreference.getChannelId(mContext) != item.getId()) {
                    if (mListener != null && !mListener.isChannelSwitchAllowed()) {
                        Toast.makeText(v.getContext(), R.string.recording_switch_channel_not_allowed,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        changeChannel(position, item);
                    }
                }
            }
        });

        nextProgram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps forward only while a next event exists. For example, with 3 events index 1
                // can move to 2, but 2 stays put.
                if (mEPGData != null && mEPGData.size() > mCurrentEPGPosition + 1) {
                    mCurrentEPGPosition++;
                    notifyDataSetChanged();
                }
            }
        });

        previousProgram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at the first event.
                if (mEPGData != null && mEPGData.size() > 0 && mCurrentEPGPosition != 0) {
                    mCurrentEPGPosition--;
                    notifyDataSetChanged();
                }
            }
        });
        return view;
    }

    /**
     * It will run the necessary changes to change channel to the selected one.
     * @param position position of the selected channel in the list.
     * @param item selected channel element.
     */
    private void changeChannel(int position, ServiceEntry item) {
        // Drops the old channel's guide so it is not shown against the new one until setEPGData
        // supplies fresh events.
        mEPGData = null;
        mCurrentEPGPosition = -1;
        mListViewPosition = position;
        mShouldScroll = true;
        notifyDataSetChanged();

        if (mListener != null) {
            mListener.onChangeChannel(item.getId());
        }
    }

    /**
     * Invoked from SimpleChannelListFragment, when the channel has been changed by the player.
     * @param position : the position where the list view will scroll.
     */
    void channelChangedByPlayer(int position) {
        // Requires setListView to have been called. Position + 1 accounts for the header view.
        mListView.smoothScrollToPositionFromTop(position + 1, 0);
        mEPGData = null;
        mCurrentEPGPosition = -1;
        mListViewPosition = position;
        mShouldScroll = true;
        notifyDataSetChanged();
    }

    /**
     * It will set mIsFavoriteTab to true or false
     * @param isFavoriteTab value to know the selected tab.
     */
    public void setIsFavoriteTab(boolean isFavoriteTab) {
        mIsFavoriteTab = isFavoriteTab;
        notifyDataSetChanged();
        // Needs mListView to be set, since scrollView dereferences it.
        scrollView();
    }

    /**
     * It will return true if the selected tab is favorite one or false otherwise.
     * @return true if the selected tab is favorite one or false otherwise.
     */
    public boolean getIsFavoriteTab() {
        return mIsFavoriteTab;
    }

    /**
     * It will set a list view that will be used to do the smooth scrolling.
     * @param listView view to configure
     */
    public void setListView(ListView listView) {
        mListView = listView;
    }

    /**
     * It will set program guide data information
     */
    @SuppressLint("StringFormatInvalid")
    public void updateProgramGuideInformation() {
        // Returns until the tuned row has been bound at least once and its views captured.
        if ((mNextProgram == null) || (mPreviousProgram == null) || (mProgramName == null)
                || (mScheduling == null) || (mProgramGuide == null)) {
            return;
        }

        mNextProgram.setBackgroundResource(R.drawable.dtv_icons_ic_next);
        mPreviousProgram.setBackgroundResource(R.drawable.dtv_icons_ic_prev);

        if (mEPGData == null || mEPGData.size() == 0) {
            mProgramName.setText(R.string.no_information);
            mProgramTime.setText(R.string.no_time);
            mScheduling.setVisibility(View.GONE);
            mProgramGuide.setVisibility(View.GONE);
        } else {
            // mCurrentEPGPosition must be a valid index here. setEPGData assigns it before calling
            // this method.
            EPGData currentEvent = mEPGData.get(mCurrentEPGPosition);
            // Fixed 24-hour pattern in Locale.US, independent of the device locale. Event times
            // are passed to Date as epoch milliseconds.
            DateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
            String startTime = sdf.format(new Date(currentEvent.getStartTime()));
            String endTime = sdf.format(new Date(currentEvent.getEndTime()));
            mProgramName.setText(currentEvent.getEventName());
            String formattedString = mContext.getString(R.string.program_time, startTime, endTime);
            mProgramTime.setText(formattedString);
            mScheduling.setVisibility(View.VISIBLE);
            mProgramGuide.setVisibility(View.VISIBLE);


            // With a single event neither arrow is greyed. Otherwise the arrow pointing past the
            // first or last event is greyed.
            if (mEPGData.size() > 1) {
                if (mEPGData.size() - 1 == mCurrentEPGPosition) {
                    mNextProgram.setBackgroundResource(R.drawable.dtv_icons_ic_next_gray);
                } else if (mCurrentEPGPosition == 0) {
                    mPreviousProgram.setBackgroundResource(R.drawable.dtv_icons_ic_prev_gray);
                }
            }
        }
    }

    /**
     * It configure the mEPGData with the given list param.
     * @param data list to include into the mEPGData list.
     */
    public void setEPGData(final ArrayList<EPGData> data) {
        // Null or empty data is ignored, and the previous guide stays in place.
        if (data != null && data.size() > 0) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When the user had browsed past the first event, the same event is looked up
                    // by name and description in the new list. If it is not found, or the user was
                    // on the first event, the index resets to 0.
                    int position = 0;
                    if (mEPGData != null && mEPGData.size() > 0) {
                        String currEventName = mEPGData.get(mCurrentEPGPosition).getEventName();
                        String currEventDescription =
                                mEPGData.get(mCurrentEPGPosition).getDescription();
                        if (mCurrentEPGPosition != 0) {
                            for (int i = 0; i < data.size(); i++) {
                                if (currEventDescription.equals(data.get(i).getDescription())
                                        && currEventName.equals(data.get(i).getEventName())) {
                                    position = i;
                                    break;
                                }
                            }
                        }
                    }

                    mCurrentEPGPosition = position;
                    // Copied, so later changes to the caller's list do not alter what the adapter
                    // shows.
                    mEPGData = new ArrayList<>(data);
                    updateProgramGuideInformation();
                }
            });
        }
    }

    /**
     * It will configure the ListView to scroll and show the current selected channel.
     */
    public void scrollView() {
        // + 1 skips the header view that occupies list position 0.
        mListView.setSelectionFromTop(mListViewPosition + 1, 0);
    }

    /**
     * It will set mShouldScroll flag value to the respective param.
     * @param flag value.
     */
    public void setShouldScroll(boolean flag) {
        mShouldScroll = flag;
    }

    /**
     * Interface to communicate the adapter to the fragment.
     */
    interface ChannelListClickListener {

        /*
         * This is invoked when the favorite item in the custom list has been changed to false.
         */
        void onFavoriteRemoved();

        /**
         * This is invoked when the user wants to start the recording dialog.
         * @param programIndex current selected record event position.
         * @param item current selected channel element.
         */
        void onCreateSchedulingEvent(int programIndex, ServiceEntry item);

        /**
         * This is invoked when the user wants to change the channel.
         * @param newChannelID : new channel id to configure.
         */
        void onChangeChannel(int newChannelID);

        /**
         * This is invoked when the user wants to open the program guide activity.
         * @param channelName current selected channel name.
         * @param epgData current epg events array list.
         * @param item current selected channel element.
         */
        void onStartProgramGuide(String channelName, ArrayList<EPGData> epgData,
                                 ServiceEntry item);

        /**
         * This is invoked to know if the channel switch is allowed.
         * @return true in case of to know that the channel switch is allowed.
         */
        boolean isChannelSwitchAllowed();
    }
}
