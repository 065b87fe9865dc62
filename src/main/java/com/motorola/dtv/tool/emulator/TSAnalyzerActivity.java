/*
 * Shows the analysis of a transport stream being decoded, either from a tuner or from a file whose
 * path follows the emulator prefix in the start extra. onCreate builds the views, registers data
 * and service list listeners on the ChannelController singleton, tunes the file when the prefix is
 * present, and starts decoding onto a SurfaceView created in setupView. Listener callbacks are
 * posted to the UI thread before they touch views. Picking a service, audio or video stream stops
 * decoding, applies the choice and restarts it. onPause stops the emulator and finishes the
 * activity, so onDestroy then unregisters the service listener and stops decoding.
 */
package com.motorola.dtv.tool.emulator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.motorola.dtv.R;
import com.motorola.dtv.isdbt.si.data.StreamData;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.player.TunerController;
import com.motorola.dtv.player.service.Service;
import com.motorola.dtv.player.service.ServiceListListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TSAnalyzerActivity extends Activity {

    /**
     * Intent extra key for the source string; for a file it holds the emulator prefix followed by
     * the path.
     */
    public static final String START_MESSAGE = "start_message";
    public static final String TUNER_PREFIX = "tuner:";
    /**
     * Marks a file source: the rest of the extra is a path to replay, and the status line shows
     * file progress instead of signal quality.
     */
    public static final String EMULATOR_PREFIX = "emulator:";

    private TextView mTitle;
    private TextView mHasError;
    private TextView mHasGinga;
    private TextView mTunerStatus;
    private TextView mDownloadProgress;
    private ListView mDataList;
    private SurfaceView mSurfaceView;
    private FrameLayout mSurfaceLayout;

    private String mFileName;
    private Spinner mSpnService;
    private ArrayAdapter<String> mServiceAdapter;
    private List<String> mServiceList;
    private List<Service> mServices;
    private Spinner mSpnAudioStreams;
    private ArrayAdapter<String> mAudioStreamsAdapter;
    private List<String> mAudioStreamsList;
    private List<StreamData> mAudioStreams;
    private Spinner mSpnVideoStreams;
    private ArrayAdapter<String> mVideoStreamsAdapter;
    private List<String> mVideoStreamsList;
    private List<StreamData> mVideoStreams;
    /**
     * Last spinner positions acted on. -1 means no callback has been handled yet, and the first
     * callback only records its position instead of retuning.
     */
    private int mLastServiceSelected = -1;
    private int mLastVideoSelected = -1;
    private int mLastAudioSelected = -1;

    private ServiceListListener mServiceListListener;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tsanalyzer);
        // Later code calls startsWith on this value with no null check, so the activity must be
        // started with this extra set.
        mFileName = getIntent().getStringExtra(START_MESSAGE);

        // Runs before the listeners are registered and before startDecoding, because the callbacks
        // update the views it finds and decoding needs the SurfaceView it creates.
        setupView();

        //Register on Channel Controller to get callbacks
        ChannelController controller = ChannelController.getInstance();
        controller.setTSDataListener(new TSDataListener() {
            @Override
            public void notifyNewData(DataAnalyserData data) {
                //update UI on UI thread
                updateViewRunnable(data);
            }
        });

        //Register service list listener
        mServiceListListener = new ServiceListListener() {
            @Override
            public void onListUpdated(List<Service> serviceList) {
                // May be called off the UI thread; updateServiceList posts the work to it.
                updateServiceList(serviceList);
            }
        };

        controller.setServiceListListener(mServiceListListener);

        // Only a file source is tuned here, with the prefix removed to leave the bare path.
        if (mFileName.startsWith(EMULATOR_PREFIX)) {
            TunerController.getInstance().tuneFile(
                    mFileName.substring(EMULATOR_PREFIX.length()));
        }

        //Start/Prepare decoding
        if (controller.isDecoding()) {
            // Stops any decoding left running so that it restarts on this activity's new surface.
            controller.stopDecoding();
        }

        controller.startDecoding(mSurfaceView);
    }

    private void setupView() {
        mTitle = findViewById(R.id.channel_name);
        // The title shows the bare path for a file source and the raw extra otherwise.
        mTitle.setText(mFileName.startsWith(EMULATOR_PREFIX) ?
                mFileName.substring(EMULATOR_PREFIX.length()) : mFileName);
        mHasError = findViewById(R.id.parser_indicator);
        mHasGinga = findViewById(R.id.ginga_indicator);
        mTunerStatus = findViewById(R.id.tuner_status);
        mDownloadProgress = findViewById(R.id.download_progress);
        mDataList = findViewById(R.id.data_list);

        mSpnService = findViewById(R.id.spn_service);
        mServiceList = new ArrayList<>();
        // The adapter wraps mServiceList itself; updateServiceList edits that same list in place
        // and then notifies the adapter, so the list object must never be replaced.
        mServiceAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, mServiceList);
        mSpnService.setAdapter(mServiceAdapter);
        mSpnService.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The first callback only records its position, so the service shown at first is
                // not requested again.
                if (mLastServiceSelected == -1) {
                    mLastServiceSelected = position;
                }

                // request only if a different item was selected
                if ((position != mLastServiceSelected) && (position < mServices.size())) {

                    // Stop current decoding
                    ChannelController.getInstance().stopDecoding();
                    // Request the new service
                    ChannelController.getInstance().playService(mServices.get(position),-1);
                    // Restart decoding
                    ChannelController.getInstance().startDecoding(mSurfaceView);
                    // update last service selected
                    mLastServiceSelected = position;
                }

                // Stream spinners are refreshed after every service callback, including the first
                // one and reselection of the same item.
                updateStreamsList();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        mSpnAudioStreams = findViewById(R.id.spn_audio);

        //create the surface view and attach it to layout
        mSurfaceView = new SurfaceView(this);
        // The surface is added to the container here, and the same instance is passed to every
        // startDecoding call.
        mSurfaceLayout = findViewById(R.id.surfaceViewContainer);
        mSurfaceLayout.addView(mSurfaceView);

        mAudioStreamsList = new ArrayList<>();
        // Backed by mAudioStreamsList, which updateStreamsList clears and refills before notifying
        // this adapter.
        mAudioStreamsAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, mAudioStreamsList);
        mSpnAudioStreams.setAdapter(mAudioStreamsAdapter);
        mSpnAudioStreams.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Same first-callback rule as for services: the initial audio position is recorded
                // without switching audio.
                if (mLastAudioSelected == -1) {
                    mLastAudioSelected = position;
                }

                // request only if a different item was selected
                if ((position != mLastAudioSelected) && (position < mAudioStreams.size())) {

                    // Stop current decoding
                    ChannelController.getInstance().stopDecoding();
                    // Request the new audio
                    ChannelController.getInstance().setAudio(mAudioStreams.get(position));
                    // Restart decoding
                    ChannelController.getInstance().startDecoding(mSurfaceView);
                    // update last audio selected
                    mLastAudioSelected = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        mSpnVideoStreams = findViewById(R.id.spn_video);

        mVideoStreamsList = new ArrayList<>();
        // Backed by mVideoStreamsList, which updateStreamsList clears and refills before notifying
        // this adapter.
        mVideoStreamsAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, mVideoStreamsList);
        mSpnVideoStreams.setAdapter(mVideoStreamsAdapter);
        mSpnVideoStreams.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Same first-callback rule: the initial video position is recorded without
                // switching video.
                if (mLastVideoSelected == -1) {
                    mLastVideoSelected = position;
                }

                // request only if a different item was selected
                if ((mLastVideoSelected != position) && (position < mVideoStreams.size())) {

                    // Stop current decoding
                    ChannelController.getInstance().stopDecoding();
                    // Request the new video
                    ChannelController.getInstance().setVideo(mVideoStreams.get(position));
                    // Restart decoding
                    ChannelController.getInstance().startDecoding(mSurfaceView);
                    // update last video selected
                    mLastVideoSelected = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        //get current data and update view.
        updateView(ChannelController.getInstance().getCurrentTSData());
    }

    /**
     * Listener callbacks go through here so that every view update runs on the UI thread.
     */
    private void updateViewRunnable(final DataAnalyserData data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateView(data);
            }
        });
    }

    // TODO: i18n
    @SuppressLint("SetTextI18n")
    private void updateView(DataAnalyserData data) {
        // For example, when the controller has no current data yet.
        if (data == null) {
            return;
        }

        data.hasError();
        //indicate if error occurred
        if (data.hasError()) {
            mHasError.setTextColor(Color.RED);
            mHasError.setText("Error: true");
        } else {
            mHasError.setTextColor(Color.BLACK);
            mHasError.setText("Error: false");
        }

        //indicate if ginga is active
        if (data.hasGinga()) {
            mHasGinga.setTextColor(Color.GREEN);
            mHasGinga.setText("Ginga: true");
        } else {
            mHasGinga.setTextColor(Color.BLACK);
            mHasGinga.setText("Ginga: false");
        }

        // Locks the same map that DataAnalyserData.notifyDownloadProgress locks, so iterating it
        // here cannot overlap a progress update made on another thread.
        synchronized (data.getDownloadProgress()) {
            // The progress line is hidden until at least one PID has reported progress.
            if (data.getDownloadProgress().isEmpty()) {
                mDownloadProgress.setVisibility(View.GONE);
            } else {
                StringBuilder format = new StringBuilder();
                format.append("Download progress: ");
                boolean first = true;

                // For entries {100: 40, 200: 100} the text is "Download progress: PID 100: 40%,
                // PID 200: 100%"; the order follows HashMap iteration, not PID order.
                for (Map.Entry<Integer, Integer> entry : data.getDownloadProgress().entrySet()) {
                    if (!first) {
                        format.append(", ");
                    }

                    format.append("PID ");
                    format.append(String.valueOf(entry.getKey()));
                    format.append(": ");
                    format.append((String.format(Locale.US, "%d", entry.getValue())));
                    format.append("%");

                    first = false;
                }

                mDownloadProgress.setText(format.toString());
                mDownloadProgress.setVisibility(View.VISIBLE);
            }
        }

        // processData builds a new list each time rather than editing the old one, so a new
        // adapter is set on every update.
        ArrayList<String> dataList = data.getData();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, dataList);
        mDataList.setAdapter(adapter);

        // A file source shows read progress, e.g. "57%"; a tuner source shows signal quality
        // followed by " dbm".
        if (mFileName.startsWith(EMULATOR_PREFIX)) {
            mTunerStatus.setText(data.getFilePercentage() + "%");
        } else {
            mTunerStatus.setText(data.getSignalQuality() + " dbm");
        }
    }

    /**
     * Replaces mServices and rebuilds the labels as "serviceID - name", so spinner positions line
     * up with the mServices indexes used in onItemSelected.
     */
    private void updateServiceList(final List<Service> serviceList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mServices = serviceList;
                mServiceList.clear();
                for (Service service : serviceList) {
                    mServiceList.add(service.getServiceID() + " - " +
                            service.getServiceName());
                }
                mServiceAdapter.notifyDataSetChanged();
            }
        });
    }

    private void updateStreamsList() {
        // With no current service both stream spinners keep their previous contents.
        Service currentService = ChannelController.getInstance().getCurrentService();
        if (currentService == null) {
            return;
        }

        // Index of the first stream flagged as primary audio, or -1 if none is flagged.
        int primaryAudioIndex = -1;
        int counter = 0;
        mAudioStreams = currentService.getAudioStreams();
        mAudioStreamsList.clear();
        for (StreamData data: mAudioStreams) {
            // A stream with PID 0x1011 and component tag 0x10 is listed as "PID: 0x1011 - tag:
            // 0x10".
            mAudioStreamsList.add("PID: 0x" + String.format("%04x", data.getPID()) +
                    " - tag: 0x" + String.format("%02x", data.getComponentTag()));
            if ((primaryAudioIndex == -1) && data.isPrimaryAudioStream()) {
                primaryAudioIndex = counter;
            }
            counter++;
        }
        // Final copies are needed so that the Runnable below can read the indexes.
        final int primaryAudioStream = primaryAudioIndex;

        int primaryVideoIndex = -1;
        counter = 0;
        mVideoStreams = currentService.getVideoStreams();
        mVideoStreamsList.clear();
        for (StreamData data: mVideoStreams) {
            mVideoStreamsList.add("PID: 0x" + String.format("%04x", data.getPID()) +
                    " - tag: 0x" + String.format("%02x", data.getComponentTag()));
            if ((primaryVideoIndex == -1) && data.isPrimaryVideoStream()) {
                primaryVideoIndex = counter;
            }
            counter++;
        }
        final int primaryVideoStream = primaryVideoIndex;

        // refresh views
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Audio streams list
                mAudioStreamsAdapter.notifyDataSetChanged();
                // The spinner is moved only when a primary stream was found; otherwise it keeps
                // its current position.
                if (primaryAudioStream != -1) {
                    mSpnAudioStreams.setSelection(primaryAudioStream);
                }
                // Video streams list
                mVideoStreamsAdapter.notifyDataSetChanged();
                if (primaryVideoStream != -1) {
                    mSpnVideoStreams.setSelection(primaryVideoStream);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The controller gets the storage directory while the screen is in the foreground and has
        // it cleared to null in onPause.
        ChannelController.getInstance().setDir(
                Environment.getExternalStorageDirectory()
        );

        //start the tuner emulator (if one)
        TunerController.getInstance().startTunerEmulator();

        // Fills the stream spinners on resume in case a service is already current.
        updateStreamsList();
    }

    @Override
    protected void onPause() {
        super.onPause();

        ChannelController.getInstance().setDir(null);

        //stop the tuner emulator (if one)
        TunerController.getInstance().stopTunerEmulator();
        // Finishing here means that leaving the screen ends the analysis, so onDestroy follows and
        // releases the listener and the decoder.
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        // unregister the mServiceListListener
        ChannelController.getInstance().removeServiceListListener(mServiceListListener);

        // Decoding is stopped before the activity is torn down so that it no longer draws to this
        // activity's surface.
        ChannelController.getInstance().stopDecoding();
        super.onDestroy();
    }
}
