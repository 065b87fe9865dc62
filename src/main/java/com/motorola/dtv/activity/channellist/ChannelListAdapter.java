/*
 * Shows the channel list, in which the selected channel's row expands into a live video preview
 * with program guide controls and every other row shows only its name, number and favorite toggle.
 * setData fills the adapter and finds the selected row from the stored channel id. getView binds
 * each row, and for the current service it copies that row's widgets into fields so that later
 * loading, not-available and guide updates can reach them. While a scroll to a newly selected row
 * is pending, getView builds a SurfaceView, registers a surface callback and tunes. Tune and
 * decode results come back through the listener and the onTune and onVideo methods. The flags
 * mShouldScroll, mShouldTune, mSurfaceSet and mSurfaceReady keep that sequence in step across
 * redraws.
 */
package com.motorola.dtv.activity.channellist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.dtv.R;
import com.motorola.dtv.db.ServiceDBHelper;
import com.motorola.dtv.db.ServiceEntry;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.player.EPGData;
import com.motorola.dtv.util.DTVPreference;
import com.motorola.dtv.util.Logger;
import com.motorola.dtv.util.ScreenUtil;
import com.motorola.dtv.util.UserUtil;
import com.motorola.dtv.util.VideoUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChannelListAdapter extends ArrayAdapter<ServiceEntry> {
    /**
     * View type ids returned by getItemViewType; getViewTypeCount must stay at 3 to cover them,
     * since ListView keeps a separate recycling pool per type.
     */
    public static final int VIDEO_VIEW = 0;
    public static final int ITEM_VIEW = 1;
    public static final int NULL_VIEW = 2;

    /**
     * Host activity, used for inflation, resources, preferences, toasts and the runOnUiThread call
     * in setEPGData.
     */
    private Activity mContext;
    private final LayoutInflater mInflater;
    private ChannelListClickListener mListener;
    private boolean mIsFavoriteTab;
    /**
     * When true, the next bind of the current service's row sets up a surface, scrolls to it and
     * tunes; getView clears it so later redraws of that row only refresh its contents.
     */
    private boolean mShouldScroll;
    /**
     * Chooses in tuneChannel between asking the listener to tune mCurrentService and only starting
     * decoding on the existing tune.
     */
    private boolean mShouldTune;
    /**
     * True once the decoder holds mSurfaceView, so setSurfaceOnDecoder won't hand it over twice;
     * cleared when the surface is released or full screen takes the video.
     */
    private boolean mSurfaceSet;
    /**
     * While true, a newly created surface is not given to the decoder; setIsScrolling(false) hands
     * it over afterwards.
     */
    private boolean mIsScrolling;
    /**
     * Adapter position of the selected channel; getItemViewType makes this row VIDEO_VIEW and
     * scrollView scrolls to it plus one.
     */
    private int mListViewPosition;
    private SurfaceView mSurfaceView;
    private SurfaceHolder.Callback mSurfaceCallback;
    private ServiceEntry mCurrentService;
    /**
     * Index into mEPGData of the program shown in the expanded row, -1 while no guide data is
     * loaded.
     */
    private int mCurrentEPGPosition;

    /**
     * True from surfaceCreated until surfaceDestroyed of the current mSurfaceView, letting
     * setIsScrolling know a deferred hand-over can proceed.
     */
    private boolean mSurfaceReady;

    private ListView mListView;

    /**
     * Widgets of the row last bound for the current service, captured in getView; they stay null
     * until that row is first bound.
     */
    private ProgressBar mLoading;
    private TextView mProgramName;
    private TextView mProgramTime;
    private ImageView mPreviousProgram;
    private ImageView mNextProgram;
    private FrameLayout mSurfaceContainer;
    private ImageView mChannelNotAvailable;
    private ImageView mScheduling;

    /**
     * Guide entries for the current service, replaced by setEPGData and set to null on every
     * channel switch.
     */
    private ArrayList<EPGData> mEPGData;

    private static final String TAG = ChannelListAdapter.class.getSimpleName();

    /**
     * Callbacks to the hosting screen; the adapter delegates tuning, stopping, full screen, guide
     * and scheduling to it and learns results through onTuneSuccess, onTuneFail and the like.
     */
    public interface ChannelListClickListener {
        public void onCreateSchedulingEvent(int position, ServiceEntry service);

        public void onFavoriteRemoved();

        public void tuneChannel(ServiceEntry service);

        public void stopDecoding();

        public void onStartFullScreen();

        public void onStartProgramGuide(String channel, ArrayList<EPGData> data,
                ServiceEntry currentService);
    }

    /**
     * Starts with no current service and mShouldScroll true, so the first bind of the selected row
     * sets up the video.
     */
    public ChannelListAdapter(Activity context, ChannelListClickListener listener) {
        super(context, R.layout.fragment_channel_list);
        mIsFavoriteTab = false;
        mContext = context;
        mShouldScroll = true;
        mSurfaceSet = false;
        mIsScrolling = false;
        mSurfaceReady = false;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListener = listener;
        mCurrentEPGPosition = -1;
    }

    /**
     * Rebuilds the items and finds the entry whose id equals the stored channel id; for example,
     * stored id 7 on the third entry gives position 2 and that entry as current. With no match,
     * position stays 0 and mCurrentService keeps its old value; with no stored channel (-1) the
     * first entry becomes current; null data just empties the list.
     */
    public void setData(List<ServiceEntry> data) {
        clear();
        int selectedChannelId = DTVPreference.getChannelId(getContext());
        mListViewPosition = 0;
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                add(data.get(i));
                if (data.get(i).getId() == selectedChannelId) {
                    mListViewPosition = i;
                    mCurrentService = data.get(i);
                }
            }
            if (selectedChannelId == -1 && data.size() > 0) {
                mCurrentService = data.get(0);
            }
        }
        notifyDataSetChanged();
        // Needs setListView to have been called before, since scrollView uses mListView directly.
        scrollView();
    }

    /**
     * On the favorites tab, non-favorite channels become NULL_VIEW placeholders instead of being
     * removed, so positions still match the full list. Otherwise mListViewPosition gives
     * VIDEO_VIEW and all others ITEM_VIEW; for example, with position 3 selected, row 3 returns 0
     * and row 4 returns 1.
     */
    @Override
    public int getItemViewType(int position) {
        return getItem(position).getIsFavorite() || !getIsFavoriteTab() ? mListViewPosition ==
                position ? VIDEO_VIEW : ITEM_VIEW : NULL_VIEW;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Child views of a channel row, kept in the row's tag so a recycled row skips findViewById.
     */
    private static class ViewHolder {
        TextView channelName;
        TextView channelNumber;
        ImageView favorite;
        ImageView scheduling;
        ImageView channelNotAvailable;
        ProgressBar loading;
        LinearLayout videoLayout;
        FrameLayout surfaceContainer;
        ImageView programGuide;
        ImageView nextProgram;
        ImageView previousProgram;
        TextView programTime;
        TextView programName;
        RelativeLayout videoContainer;
        View firstRow;
    }

    /**
     * Placeholders use null_item; every other row uses simple_channel_list_item, and whether its
     * video section shows depends on matching mCurrentService, not on the view type.
     */
    @Override
    @SuppressLint({"InflateParams", "SetTextI18n"})
    public View getView(final int position, View convertView, final ViewGroup parentView) {

        final View view;
        if (getItemViewType(position) == NULL_VIEW) {
            if (convertView == null) {
                view = mInflater.inflate(R.layout.null_item, null);
            } else {
                view = convertView;
            }
        } else {
            view = convertView != null ? convertView : mInflater.inflate(
                    R.layout.simple_channel_list_item, parentView, false);
            if (position >= 0 && position < getCount()) {
                final ServiceEntry item = getItem(position);
                // With nothing selected yet, the first item becomes current and its id is stored,
                // and both flags are set so this bind scrolls to it and tunes.
                if (mCurrentService == null) {
                    mCurrentService = getItem(0);
                    mListViewPosition = 0;
                    if (mCurrentService != null) {
                        DTVPreference.setChannelId(getContext(), mCurrentService.getId());
                    }
                    mShouldScroll = true;
                    mShouldTune = true;
                }
                ViewHolder holder = (ViewHolder) view.getTag();
                if (holder == null) {
                    holder = new ViewHolder();
                    holder.channelName = (TextView) view.findViewById(R.id.channelName);
                    holder.channelNumber = (TextView) view
                            .findViewById(R.id.channel_list_channel_number);
                    holder.favorite = (ImageView) view.findViewById(R.id.favorite);
                    holder.scheduling = (ImageView) view.findViewById(R.id.scheduling);
                    holder.channelNotAvailable = (ImageView) view.findViewById(R.id.not_available);
                    holder.programGuide = (ImageView) view.findViewById(R.id.program_guide);
                    holder.nextProgram = (ImageView) view.findViewById(R.id.next_program);
                    holder.previousProgram = (ImageView) view.findViewById(R.id.previous_program);
                    holder.programTime = (TextView) view.findViewById(R.id.program_time);
                    holder.programName = (TextView) view.findViewById(R.id.program_name);
                    holder.videoLayout = (LinearLayout) view.findViewById(R.id.channel_expanded);
                    holder.surfaceContainer = (FrameLayout) view
                            .findViewById(R.id.surface_container);
                    holder.loading = (ProgressBar) view.findViewById(R.id.progress_bar);
                    holder.videoContainer = (RelativeLayout) view
                            .findViewById(R.id.video_container);
                    holder.firstRow = view.findViewById(R.id.channel_list_item_first_row);
                    view.setTag(holder);
                }

                holder.channelName.setText(item.getServiceName());
                // Selection is what lets a TextView with marquee ellipsizing scroll a long name.
                holder.channelName.setSelected(true);
                holder.channelNumber.setText(String.valueOf(item.getVirtualChannelNumber()));

                if (item.getIsFavorite()) {
                    holder.favorite.setImageResource(R.drawable.ic_fav_on);
                } else {
                    holder.favorite.setImageResource(R.drawable.dtv_icons_ic_favorite_add);
                }
                // Row of the current service: its widgets go into the adapter fields so updates
                // triggered outside getView, such as guide data or tune results, land on this row.
                if (mCurrentService != null && mCurrentService.getId() == item.getId()) {
                    mProgramName = holder.programName;
                    mProgramTime = holder.programTime;
                    mNextProgram = holder.nextProgram;
                    mPreviousProgram = holder.previousProgram;
                    mSurfaceContainer = holder.surfaceContainer;
                    mLoading = holder.loading;
                    mChannelNotAvailable = holder.channelNotAvailable;
                    mScheduling = holder.scheduling;
                    updateProgramGuideInformation();
                    if (mShouldScroll) {
                        // A new SurfaceView is made when none exists or this row's container holds
                        // something else, as after recycling or changeChannel.
                        if (mSurfaceView == null
                                || mSurfaceContainer.getChildAt(0) != mSurfaceView) {
                            mSurfaceView = new SurfaceView(mContext);
                            mSurfaceContainer.removeAllViews();
                            mSurfaceContainer.addView(mSurfaceView);
                        }
                        // The previous callback is replaced on every pass through this branch.
                        // Clearing both flags makes the decoder attach again once this surface
                        // reports creation.
                        mSurfaceSet = false;
                        mSurfaceReady = false;
                        showLoading();
                        // Drops the previous callback if it was added to this same surface, so
                        // only the new one reacts to its events.
                        if (mSurfaceCallback != null) {
                            mSurfaceView.getHolder().removeCallback(mSurfaceCallback);
                        }
                        mSurfaceCallback = new SurfaceHolder.Callback() {
                            @Override
                            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                                // Only events from the current surface mark readiness; while the
                                // list scrolls, the hand-over waits for setIsScrolling(false).
                                if (surfaceHolder == mSurfaceView.getHolder()) {
                                    mSurfaceReady = true;
                                }

                                if (!mIsScrolling) {
                                    setSurfaceOnDecoder();
                                }
                            }

                            @Override
                            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                                // Destruction of a surface that is no longer mSurfaceView is
                                // ignored.
                                if (surfaceHolder == mSurfaceView.getHolder()) {
                                    // Release the surface only when no flush on pause is needed
                                    if (!VideoUtils.flushOnPauseNeeded()) {
                                        mSurfaceReady = false;
                                        if (mSurfaceSet) {
                                            Logger.d(TAG, "Releasing channel list surface");
                                            showLoading();
                                            // Decoding is paused before the surface goes away, and
                                            // the row shows the spinner on black until video
                                            // resumes.
                                            ChannelController.getInstance().pauseVideoDecoding(false);
                                            mSurfaceSet = false;
                                        }
                                    }
                                }
                            }

                            @Override
                            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1,
                                    int i2) {
                            }
                        };
                        mSurfaceView.getHolder().addCallback(mSurfaceCallback);
                        if (mListView != null) {
                            // Uses position + 1, the same offset scrollView adds to
                            // mListViewPosition.
                            mListView.smoothScrollToPositionFromTop(position + 1, 0);
                        }
                        // Cleared before tuning so later redraws of this row skip the surface
                        // setup and do not tune again.
                        mShouldScroll = false;
                        tuneChannel();
                    }
                    holder.videoLayout.setVisibility(LinearLayout.VISIBLE);

                    // In multi-window the video sits above the details; the one-shot layout
                    // listener sets the container height to 16:9 of its measured width, e.g. width
                    // 720 gives 405, then removes itself. Until that layout pass, the fixed
                    // expansion height set below applies.
                    if (ScreenUtil.isMultiWindow(mContext)) {
                        holder.videoLayout.setOrientation(LinearLayout.VERTICAL);
                        final View videoContainer = holder.videoContainer;
                        videoContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        int width = videoContainer.getWidth();
                                        int height = width * 9 / 16;
                                        LinearLayout.LayoutParams params =
                                                (LinearLayout.LayoutParams) videoContainer
                                                        .getLayoutParams();
                                        params.height = height;
                                        videoContainer.setLayoutParams(params);
                                        videoContainer.getViewTreeObserver()
                                                .removeOnGlobalLayoutListener(this);
                                    }
                                });

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) videoContainer
                                .getLayoutParams();
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        params.height = (int) mContext.getResources().getDimension(
                                R.dimen.channel_list_expansion_height);
                        videoContainer.setLayoutParams(params);
                    } else {
                        // Side by side, width and height come from fixed dimension resources.
                        holder.videoLayout.setOrientation(LinearLayout.HORIZONTAL);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.videoContainer
                                .getLayoutParams();
                        params.width = (int) mContext.getResources().getDimension(
                                R.dimen.channel_list_video_width);
                        params.height = (int) mContext.getResources().getDimension(
                                R.dimen.channel_list_expansion_height);
                        holder.videoContainer.setLayoutParams(params);
                    }

                    if (mEPGData == null || mEPGData.size() <= 0) {
                        holder.scheduling.setVisibility(View.GONE);
                    } else {
                        holder.scheduling.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.videoLayout.setVisibility(LinearLayout.GONE);
                    holder.scheduling.setVisibility(View.GONE);
                }

                // Toggles the favorite in memory and in the database; removing one notifies the
                // listener, and the redraw turns the row into a placeholder on the favorites tab.
                holder.favorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        item.setIsFavorite(!item.getIsFavorite());
                        ServiceDBHelper.getInstance().updateFavorite(getContext(),
                                item.getVirtualChannelNumber(), item.getServiceId(),
                                item.getIsFavorite());
                        if (!item.getIsFavorite()) {
                            mListener.onFavoriteRemoved();
                        }
                        notifyDataSetChanged();
                    }
                });

                // On another channel's row this switches to that channel and discards guide data;
                // on the current row, only the primary user may create a scheduling event, and
                // only when mCurrentEPGPosition indexes mEPGData.
                holder.scheduling.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCurrentService != null && mCurrentService.getId() != item.getId()) {
                            changeChannel(item);
                            mEPGData = null;
                            mCurrentEPGPosition = -1;
                            mListViewPosition = position;
                        } else if (UserUtil.isCurrentUserPrimary(mContext)) {
                            if (mListener != null && mEPGData != null
                                    && mCurrentEPGPosition >= 0
                                    && mCurrentEPGPosition < mEPGData.size()) {
                                mListener.onCreateSchedulingEvent(mCurrentEPGPosition,
                                        mCurrentService);
                            }
                        }
                    }
                });

                holder.firstRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping another channel's first row switches to it and moves
                        // mListViewPosition there so it becomes the VIDEO_VIEW row.
                        if (mCurrentService != null && mCurrentService.getId() != item.getId()) {
                            changeChannel(item);
                            mEPGData = null;
                            mCurrentEPGPosition = -1;
                            mListViewPosition = position;
                        }
                    }
                });

                holder.videoContainer.setVisibility(View.VISIBLE);
                holder.videoContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startFullScreen();
                    }
                });

                // Both flags are set so returning from the guide re-runs surface setup and tuning;
                // only the current service passes its guide data, other rows pass null data and
                // service.
                holder.programGuide.setVisibility(View.VISIBLE);
                holder.programGuide.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            mShouldTune = true;
                            mShouldScroll = true;
                            if (mCurrentService != null && mCurrentService.getId() == item.getId()) {
                                mListener.onStartProgramGuide(mCurrentService.getChannelName(),
                                        mEPGData, mCurrentService);
                            } else {
                                mListener.onStartProgramGuide(item.getChannelName(), null, null);
                            }
                        }
                    }
                });

                holder.nextProgram.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Steps forward only while an entry follows; with 3 entries, positions 0
                        // to 2 are reachable, and the redraw reaches updateProgramGuideInformation
                        // through getView.
                        if (mEPGData != null && mEPGData.size() > mCurrentEPGPosition + 1) {
                            mCurrentEPGPosition++;
                            notifyDataSetChanged();
                        }
                    }
                });

                holder.previousProgram.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Steps back unless already at the first entry.
                        if (mEPGData != null && mEPGData.size() > 0 && mCurrentEPGPosition != 0) {
                            mCurrentEPGPosition--;
                            notifyDataSetChanged();
                        }
                    }
                });
            }
        }

        return view;
    }

    /**
     * Gives mSurfaceView to the decoder only when it is not attached yet and a decode session is
     * running; otherwise tuneChannel or onTuneSuccess starts decoding with the surface.
     */
    private void setSurfaceOnDecoder() {
        if (!mSurfaceSet && ChannelController.getInstance().isDecoding()) {
            Logger.d(TAG, "Setting channel list surface");
            ChannelController.getInstance().resumeVideoDecoding(mSurfaceView);
            mSurfaceSet = true;
        }
    }

    /**
     * With mShouldTune, the listener tunes mCurrentService and the flag clears, so decoding starts
     * later in onTuneSuccess; without it, decoding is started on mSurfaceView if not already
     * running.
     */
    public void tuneChannel() {
        if (mCurrentService != null) {
            if (mShouldTune) {
                if (mListener != null) {
                    mListener.tuneChannel(mCurrentService);
                }
                mShouldTune = false;
            } else {
                if (!ChannelController.getInstance().isDecoding()) {
                    ChannelController.getInstance().startDecoding(mSurfaceView);
                    mSurfaceSet = true;
                }
            }
        }
    }

    /**
     * Only true changes the screen; false leaves the current state shown.
     */
    void setVideoPlaying(boolean isPlaying) {
        if (isPlaying) {
            hideChannelNotAvailable();
        }
    }

    /**
     * Stores the new channel id, stops decoding, restores the video area on the old current row
     * and replaces the surface with a new SurfaceView. Because mShouldScroll is true, the next
     * bind of the new current row installs that surface and tunes. It uses the captured row
     * widgets, so a current row must have been bound first.
     */
    public void changeChannel(ServiceEntry serviceEntry) {
        DTVPreference.setChannelId(mContext, serviceEntry.getId());
        mListener.stopDecoding();
        mChannelNotAvailable.setVisibility(View.GONE);
        mSurfaceContainer.setVisibility(View.VISIBLE);
        mCurrentService = serviceEntry;
        mShouldScroll = true;
        mShouldTune = true;
        mSurfaceContainer.removeView(mSurfaceView);
        mSurfaceView = new SurfaceView(mContext);
        notifyDataSetChanged();
    }

    /**
     * Redraws so rows switch between placeholder and normal types, then returns to the selected
     * row.
     */
    public void setIsFavoriteTab(boolean isFavoriteTab) {
        mIsFavoriteTab = isFavoriteTab;
        notifyDataSetChanged();
        scrollView();
    }

    public boolean getIsFavoriteTab() {
        return mIsFavoriteTab;
    }

    public void setListView(ListView listView) {
        mListView = listView;
    }

    /**
     * Clears the stored channel id and the current service, so the next getView takes the first
     * item as current and tunes it; the old surface is detached.
     */
    public void resetSelectedChannel() {
        mListViewPosition = 0;
        mCurrentService = null;
        mEPGData = null;
        mShouldScroll = true;
        mShouldTune = true;
        DTVPreference.setChannelId(getContext(), -1);
        if (mChannelNotAvailable != null) {
            mChannelNotAvailable.setVisibility(View.GONE);
        }
        if (mSurfaceContainer != null && mSurfaceView != null) {
            mSurfaceContainer.setVisibility(View.VISIBLE);
            mSurfaceContainer.removeView(mSurfaceView);
        }
    }

    /**
     * Clears mSurfaceSet and pauses decoding before full screen opens, so on return the surface is
     * handed to the decoder again.
     */
    public void startFullScreen() {
        Logger.d(TAG, "Going to full screen");
        mSurfaceSet = false;
        ChannelController.getInstance().pauseVideoDecoding(false);
        if (mListener != null) {
            mListener.onStartFullScreen();
        }
    }

    /**
     * Replaces the video area with the not-available image; uses the captured row widgets.
     */
    private void onProgramNotAvailable() {
        hideLoading();
        mChannelNotAvailable.setVisibility(View.VISIBLE);
        mSurfaceContainer.setVisibility(View.GONE);
    }

    /**
     * Transparent background lets decoded video show through the surface.
     */
    public void hideLoading() {
        if (mLoading != null) {
            mLoading.setVisibility(View.GONE);
        }
        if (mSurfaceView != null) {
            mSurfaceView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Black background covers the surface while the spinner shows.
     */
    public void showLoading() {
        if (mLoading != null) {
            mLoading.setVisibility(View.VISIBLE);
        }
        if (mSurfaceView != null) {
            mSurfaceView.setBackgroundColor(Color.BLACK);
        }
    }

    /**
     * Fills the expanded row from the entry at mCurrentEPGPosition, and returns early until the
     * row widgets are captured. Both arrows reset to normal and are then grayed at the ends: with
     * 3 entries, position 2 grays next and position 0 grays previous; a single entry grays
     * neither.
     */
    public void updateProgramGuideInformation() {
        if (mNextProgram == null || mPreviousProgram == null || mProgramName == null
                || mScheduling == null) {
            return;
        }

        mNextProgram.setBackgroundResource(R.drawable.dtv_icons_ic_next);
        mPreviousProgram.setBackgroundResource(R.drawable.dtv_icons_ic_prev);
        if (mEPGData == null || mEPGData.size() == 0) {
            mProgramName.setText(R.string.no_information);
            mProgramTime.setText(R.string.no_time);
            mScheduling.setVisibility(View.GONE);
            return;
        }

        EPGData current = mEPGData.get(mCurrentEPGPosition);
        // Times are shown as 24-hour HH:mm in the device time zone; Locale.US fixes the digits
        // used.
        DateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
        String startTime = sdf.format(new Date(current.getStartTime()));
        String endTime = sdf.format(new Date(current.getEndTime()));

        mProgramName.setText(current.getEventName());
        String timeStr = mContext.getString(R.string.program_time, startTime, endTime);
        mProgramTime.setText(timeStr);
        mScheduling.setVisibility(View.VISIBLE);

        if (mEPGData.size() > 1) {
            if (mEPGData.size() - 1 == mCurrentEPGPosition) {
                mNextProgram.setBackgroundResource(R.drawable.dtv_icons_ic_next_gray);
            } else if (mCurrentEPGPosition == 0) {
                mPreviousProgram.setBackgroundResource(R.drawable.dtv_icons_ic_prev_gray);
            }
        }
    }

    /**
     * Views are touched only on the UI thread; null or empty data is ignored and the old guide
     * stays. If the user had moved past the first entry, the same program is looked up by name and
     * description, e.g. old position 2 found at index 1 becomes 1. Otherwise, or when it is not
     * found, position resets to 0. The list is copied, so later changes to the caller's list don't
     * reach the adapter.
     */
    public void setEPGData(final ArrayList<EPGData> data) {
        if (data != null && data.size() > 0) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int newPosition = 0;
                    if (mEPGData != null && mEPGData.size() > 0) {
                        String oldEventName = mEPGData.get(mCurrentEPGPosition).getEventName();
                        String oldDescription = mEPGData.get(mCurrentEPGPosition).getDescription();
                        if (mCurrentEPGPosition != 0) {
                            for (int i = 0; i < data.size(); i++) {
                                if (oldDescription.equals(data.get(i).getDescription())
                                        && oldEventName.equals(data.get(i).getEventName())) {
                                    newPosition = i;
                                    break;
                                }
                            }
                        }
                    }
                    mCurrentEPGPosition = newPosition;

                    mEPGData = new ArrayList<EPGData>(data);
                    updateProgramGuideInformation();
                }
            });
        }
    }

    /**
     * Puts the selected row, offset by one, at the top of the list without animation.
     */
    public void scrollView() {
        mListView.setSelectionFromTop(mListViewPosition + 1, 0);
    }

    public void setShouldTune(boolean tune) {
        mShouldTune = tune;
    }

    public void setShouldScroll(boolean scroll) {
        mShouldScroll = scroll;
    }

    /**
     * Lets the next surfaceCreated or setIsScrolling(false) hand the surface to the decoder again.
     */
    public void setActivityStarted() {
        mSurfaceSet = false;
    }

    public void hideChannelNotAvailable() {
        if (mChannelNotAvailable != null) {
            mChannelNotAvailable.setVisibility(View.GONE);
        }
        if (mSurfaceContainer != null) {
            mSurfaceContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A frozen picture shows the spinner on black.
     */
    public void onVideoFrozen() {
        showLoading();
    }

    /**
     * Timeout, tune failure and tune stop all end in the not-available image.
     */
    public void onVideoTimeout() {
        onProgramNotAvailable();
    }

    public void onTuneSuccess() {
        // Tune succeeded, so decoding starts on the current surface.
        ChannelController.getInstance().startDecoding(mSurfaceView);
    }

    public void onTuneFail() {
        onProgramNotAvailable();
    }

    public void onTuneStopped() {
        onProgramNotAvailable();
    }

    /**
     * When scrolling stops, a surface created during the scroll but not yet attached goes to the
     * decoder.
     */
    public void setIsScrolling(boolean scrolling) {
        mIsScrolling = scrolling;
        if (!mIsScrolling) {
            if (mSurfaceReady && !mSurfaceSet) {
                setSurfaceOnDecoder();
            }
        }
    }

    /**
     * Switches only to a channel other than the current one; getPosition gives the new row, or -1
     * when the entry is not in the adapter, and a toast announces the switch.
     */
    public void autoSwitchToChannel(ServiceEntry serviceEntry) {
        if (mCurrentService != null && mCurrentService.getId() != serviceEntry.getId()) {
            changeChannel(serviceEntry);
            mEPGData = null;
            mCurrentEPGPosition = -1;
            mListViewPosition = getPosition(serviceEntry);
            Toast.makeText(mContext, R.string.auto_switch_toast, Toast.LENGTH_SHORT).show();
        }
    }
}
