/*
 * Debug screen that tunes a physical channel picked from a spinner, plays the first service found,
 * and starts or stops raw TS and MP4 recordings. onCreate registers with TunerController, and a
 * tune click calls tuneChannel. A TUNE_OK response subscribes the fragment to service lists, and
 * the first non-empty list starts playback and enables the recording and analyser buttons.
 * Stopping tears down both recordings and the tuner, and TUNER_STOPPED clears the playback flag.
 * Tuner and recording callbacks post their UI work to the activity's UI thread.
 */
package com.motorola.dtv.tool;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.motorola.dtv.R;
import com.motorola.dtv.player.ChannelController;
import com.motorola.dtv.player.TunerController;
import com.motorola.dtv.player.service.Service;
import com.motorola.dtv.player.service.ServiceListListener;
import com.motorola.dtv.recording.RecordingStatusListener;
import com.motorola.dtv.tool.emulator.TSAnalyzerActivity;
import com.motorola.dtv.util.Logger;

import java.util.List;
import java.util.Locale;

public class DebugTunerFragment extends Fragment
    implements
        View.OnClickListener,
        TunerController.TunerResponseListener,
        ServiceListListener,
        RecordingStatusListener {
    private static final String LOG_TAG = DebugTunerFragment.class.getSimpleName();

    /**
     * The spinner covers channels 7 to 69 inclusive, 63 entries, and spinner position p maps to
     * channel p + 7.
     */
    private static final int FIRST_CHANNEL = 7;
    private static final int LAST_CHANNEL = 69;
    private static final int DEFAULT_CHANNEL = 28;

    /**
     * Stays -1 until the first tune click; it is then sent to the analyser as the "tuner:" start
     * message.
     */
    private int mChannelNumber = -1;
    /**
     * Makes onListUpdated start playback only once per tune; it is reset when the tuner reports it
     * has stopped.
     */
    private boolean mPlaying = false;

    Button mBtnControllerTune;
    Button mBtnControllerStop;
    Button mBtnTSAnalyser;
    Button mBtnStartRecording;
    Button mBtnStopRecording;
    Button mBtnStartMP4Recording;
    Button mBtnStopMP4Recording;
    Spinner mSpnChannel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_debug_tuner, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View v = getView();
        // Without an inflated view nothing is wired, so no button will respond.
        if (v == null) {
            return;
        }
        mBtnControllerTune = v.findViewById(R.id.btn_controller_tune);
        mBtnControllerTune.setOnClickListener(this);

        mBtnControllerStop = v.findViewById(R.id.btn_controller_stop);
        mBtnControllerStop.setOnClickListener(this);

        mBtnTSAnalyser = v.findViewById(R.id.btn_ts_analyser);
        mBtnTSAnalyser.setOnClickListener(this);

        mBtnStartRecording = v.findViewById(R.id.btn_start_recording);
        mBtnStartRecording.setOnClickListener(this);

        mBtnStopRecording = v.findViewById(R.id.btn_stop_recording);
        mBtnStopRecording.setOnClickListener(this);

        mBtnStartMP4Recording = v.findViewById(R.id.btn_start_mp4_recording);
        mBtnStartMP4Recording.setOnClickListener(this);

        mBtnStopMP4Recording = v.findViewById(R.id.btn_stop_mp4_recording);
        mBtnStopMP4Recording.setOnClickListener(this);

        mSpnChannel = v.findViewById(R.id.spn_channel_number);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item);
        for (int i = FIRST_CHANNEL; i <= LAST_CHANNEL; i++) {
            // Labels are zero-padded with an English locale, so channel 7 shows as "07" whatever
            // the device language.
            dataAdapter.add(String.format(Locale.ENGLISH, "%02d", i));
        }
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpnChannel.setAdapter(dataAdapter);
        // Preselects the default channel: 28 - 7 = 21 is the spinner position of "28".
        mSpnChannel.setSelection(DEFAULT_CHANNEL - FIRST_CHANNEL);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister call in onDestroy so the tuner stops calling back into a
        // destroyed fragment.
        TunerController.getInstance().registerResponseListener(this);
        // Points the channel controller at the external storage directory.
        ChannelController.getInstance().setDir(Environment.getExternalStorageDirectory());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TunerController.getInstance().unregisterResponseListener(this);
        // Also drops the service-list subscription, since the fragment may be destroyed before any
        // TUNER_STOPPED response removes it.
        ChannelController.getInstance().removeServiceListListener(this);
    }

    @Override
    public void onClick(View v) {
        String string;
        if (v == mBtnControllerTune){
            // Spinner position 21 gives channel 28; the spinner is then disabled so later reads
            // keep that value until stop.
            mChannelNumber = mSpnChannel.getSelectedItemPosition() + FIRST_CHANNEL;
            TunerController.getInstance().tuneChannel(getActivity().getApplicationContext(), mChannelNumber);
            string = "Controller tuneChannel returned, channel=" + mChannelNumber;
            mBtnControllerStop.setEnabled(true);
            mSpnChannel.setEnabled(false);
            mBtnControllerTune.setEnabled(false);
        } else if (v == mBtnControllerStop) {
            // Stops the tuner, then the TS recording, then the MP4 recording. It returns every
            // button to the untuned state, where only tune and the spinner are enabled.
            TunerController.getInstance().stopTuner();
            mBtnStartRecording.setEnabled(false);
            mBtnStopRecording.setEnabled(false);
            TunerController.getInstance().stopTSRecording();
            mBtnStartMP4Recording.setEnabled(false);
            mBtnStopMP4Recording.setEnabled(false);
            ChannelController.getInstance().stopRecording();
            mBtnControllerStop.setEnabled(false);
            mBtnTSAnalyser.setEnabled(false);
            mSpnChannel.setEnabled(true);
            mBtnControllerTune.setEnabled(true);
            string = "Controller stopTuner returned";
        } else if (v == mBtnTSAnalyser) {
            Intent intent = new Intent(getActivity(), TSAnalyzerActivity.class);
            // The analyser receives the channel last tuned here, not the current spinner
            // selection.
            intent.putExtra("start_message", "tuner:" + mChannelNumber);
            startActivity(intent);
            string = "Invalid command";
        } else if (v == mBtnStartRecording) {
            // Matches mChannelNumber while tuned, because the spinner is disabled between tune and
            // stop.
            int channelNumber = mSpnChannel.getSelectedItemPosition() + FIRST_CHANNEL;
            // The channel is passed as a string, and the returned file name is only logged.
            String name = TunerController.getInstance().startTSRecording("" + channelNumber);
            string = "Starting recording on file " + name;
            mBtnStopRecording.setEnabled(true);
            mBtnStartRecording.setEnabled(false);
        } else if (v == mBtnStopRecording){
            TunerController.getInstance().stopTSRecording();
            mBtnStartRecording.setEnabled(true);
            mBtnStopRecording.setEnabled(false);
            string = "Stop recording";
        } else if (v == mBtnStartMP4Recording) {
            mBtnStopMP4Recording.setEnabled(true);
            mBtnStartMP4Recording.setEnabled(false);
            // Needs a current service, which exists once onListUpdated has started playback; that
            // is also when this button is enabled. This fragment receives the recording callbacks
            // below.
            ChannelController.getInstance().startRecording(getActivity().getApplicationContext(),
                    ChannelController.getInstance().getCurrentService().getServiceName(), this);
            string = "Starting MP4 recording";
        } else if (v == mBtnStopMP4Recording){
            mBtnStartMP4Recording.setEnabled(true);
            mBtnStopMP4Recording.setEnabled(false);
            ChannelController.getInstance().stopRecording();
            string = "Stopping MP4 recording";
        } else {
            string = "Invalid command";
        }
        Logger.d(LOG_TAG, string);
    }

    @Override
    public void onOperationFinished(final TunerController.TunerResponseListener.TunerResponse response, int value) {
        Logger.d(LOG_TAG, "Tuner response=" + response);
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (response) {
                        case TUNER_RESPONSE_TUNE_OK:
                            // Subscribing only after a successful tune makes onListUpdated fire
                            // for the newly tuned channel.
                            ChannelController.getInstance().setServiceListListener(DebugTunerFragment.this);
                            break;
                        case TUNER_RESPONSE_TUNER_STOPPED:
                            // Clearing the flag lets the next tune start playback again.
                            mPlaying = false;
                            ChannelController.getInstance().removeServiceListListener(DebugTunerFragment.this);
                            ChannelController.getInstance().stopStreams();
                            break;
                        case TUNER_RESPONSE_ERROR:
                            // After an error only tune and the spinner are enabled, the same state
                            // a stop click leaves.
                            mBtnControllerTune.setEnabled(true);
                            mBtnControllerStop.setEnabled(false);
                            mBtnTSAnalyser.setEnabled(false);
                            mSpnChannel.setEnabled(true);
                            mBtnStartRecording.setEnabled(false);
                            mBtnStopRecording.setEnabled(false);
                            mBtnStartMP4Recording.setEnabled(false);
                            mBtnStopMP4Recording.setEnabled(false);
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void onListUpdated(List<Service> list) {
        // Ignores null or empty lists and any update after playback started, so only the first
        // service of the first non-empty list is played.
        if ( (list != null) && (list.size() > 0) && ! mPlaying) {
            Logger.d(LOG_TAG, "Playing first service");
            ChannelController.getInstance().playService(list.get(0), -1);
            mPlaying = true;
            // Button changes are posted to the UI thread because this callback's work is handed
            // off like the tuner responses.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBtnStartRecording.setEnabled(true);
                    mBtnStartMP4Recording.setEnabled(true);
                    mBtnTSAnalyser.setEnabled(true);
                }
            });
        }
    }

    @Override
    public boolean onListenerDetached() {
        // Returns true unconditionally to the channel controller.
        return true;
    }

    @Override
    public void onRecordingStarted() {}

    @Override
    public void onRecordingProgress(long milliseconds) {}

    @Override
    public void onRecordingFinished(final boolean outOfSpace) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(outOfSpace) {
                    Toast.makeText(activity, R.string.recording_stopped_out_of_space, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, R.string.recording_saved, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onOutOfSpaceError() {
        // Reports an out-of-space error with a short toast, and only while the fragment is
        // attached.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, R.string.recording_error_out_of_space, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onRecordingError() {

    }

    @Override
    public void onRecordingStorageError() {

    }
}
