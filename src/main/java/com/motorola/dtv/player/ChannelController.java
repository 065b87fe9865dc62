/*
 * Acts as one shared hub between the transport stream parser and the player's sub-controllers.
 * Parsed PAT, PMT, EIT, NIT, TOT, AIT and SDT tables arrive through the receiveData overloads and
 * are passed on to the service, EPG, parental, copy-control, audio-component and Ginga
 * controllers, while new PMT, AIT and carousel parsers are registered back on the current
 * TSParser. reset() destroys and recreates those per-tuning controllers and the parser, so
 * initialize(context) must run first to supply their Context, and getNewParser must run before
 * table data flows. Playback, decoding, recording, muting and audio routing calls are forwarded,
 * mostly behind null checks, to the stream selector, player controller, recording controller and
 * audio device controller, and viewing time is tracked so a checkin can be sent when the channel
 * changes or streams stop.
 */
package com.motorola.dtv.player;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.os.SystemClock;
import android.view.SurfaceView;

import com.motorola.dtv.checkin.DTVCheckinHelper;
import com.motorola.dtv.checkin.model.CheckinChannelChange;
import com.motorola.dtv.db.ServiceEntry;
import com.motorola.dtv.isdbt.ParserListener;
import com.motorola.dtv.isdbt.TSParser;
import com.motorola.dtv.isdbt.dsmcc.Carousel;
import com.motorola.dtv.isdbt.dsmcc.CarouselUtils;
import com.motorola.dtv.isdbt.pes.PES;
import com.motorola.dtv.isdbt.si.AIT;
import com.motorola.dtv.isdbt.si.PMT;
import com.motorola.dtv.isdbt.si.SITable;
import com.motorola.dtv.isdbt.si.data.AITData;
import com.motorola.dtv.isdbt.si.data.EITData;
import com.motorola.dtv.isdbt.si.data.NITData;
import com.motorola.dtv.isdbt.si.data.PATData;
import com.motorola.dtv.isdbt.si.data.PMTData;
import com.motorola.dtv.isdbt.si.data.SDTData;
import com.motorola.dtv.isdbt.si.data.StreamData;
import com.motorola.dtv.isdbt.si.data.TOTData;
import com.motorola.dtv.isdbt.si.descriptor.AudioComponentDescriptor;
import com.motorola.dtv.isdbt.si.descriptor.ParentalRatingDescriptor;
import com.motorola.dtv.model.Signal;
import com.motorola.dtv.notification.NotificationController;
import com.motorola.dtv.player.service.Service;
import com.motorola.dtv.player.service.ServiceListListener;
import com.motorola.dtv.recording.RecordingController;
import com.motorola.dtv.recording.RecordingHelper;
import com.motorola.dtv.recording.RecordingListener;
import com.motorola.dtv.recording.RecordingStatusListener;
import com.motorola.dtv.recording.RecordingStopListener;
import com.motorola.dtv.service.external.ExternalMediaListener;
import com.motorola.dtv.tool.emulator.DataAnalyserData;
import com.motorola.dtv.tool.emulator.DataBuilder;
import com.motorola.dtv.tool.emulator.TSDataListener;
import com.motorola.dtv.util.AppData;
import com.motorola.dtv.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The implemented interfaces let this class receive EPG event updates and Ginga download progress,
 * the audio-started signal from the StreamSelector it creates, and stop callbacks from the
 * RecordingController it starts.
 */
public class ChannelController implements EPGNotifierListener,
        GingaUpdateListener, StreamController.AudioStatusListener,
        RecordingStopListener {

    private static final String TAG = "ChannelController";
    /**
     * Both directory suffixes are appended to the base path handed to setDir.
     */
    private static final String LOG_ERROR_DIR = "/packets";
    private static final String TS_RECORDING_DIR = "/ts";
    /**
     * Used by the tuneChannel overload that takes no audio tag; the same value -1 is what
     * getCurrentAudioTag returns when no stream selector exists.
     */
    public static final int PRIMARY_AUDIO_TAG = -1;

    /**
     * Eager singleton; with the private constructor this is the only instance, reached through
     * getInstance().
     */
    private static final ChannelController INSTANCE = new ChannelController();
    /**
     * Guards only mAudioOutputListeners, in the add, remove and notify methods for audio output
     * listeners.
     */
    private final Object mLocker = new Object();
    /**
     * This field and the controller fields below it are replaced with fresh objects by reset()
     * each time a new parser is requested.
     */
    private EPGController mEPGController;
    private DataBuilder mDataBuilder;
    private StreamSelector mStreamSelector;
    private GingaController mGingaController;
    private ParserListener mParserListener;
    private ServiceController mServiceController;
    private AudioComponentController mAudioComponentController;
    private List<ServiceListListener> mServiceListeners = new ArrayList<>();
    private List<ProgramTimeListener> mTimeListeners = new ArrayList<>();
    private NITData mNITData;
    private long mCurrentTime;
    /**
     * -1 means no viewing session is being timed; checkinPlayStarted sets it from the
     * elapsed-realtime clock and sendCheckinData puts it back to -1.
     */
    private long mPlayStartTime = -1;
    /**
     * Read by reset(), which passes it to the TSParser constructor, so it must be set before reset
     * runs.
     */
    private boolean mIsScan;
    private TSParser mParser;
    /**
     * Holds the first PMT whose PID appears in TSParser.PMT_ONE_SEG_PID; later matching PMTs do
     * not replace it until reset() clears it.
     */
    private PMTData mOneSegPMTData;
    private RecordingController mRecordingController;
    private TSDataListener mTSDataListener;
    private File mLogDir;
    private File mTSDir;
    private File mFilesDir;
    private ParentalControlController mParentalControlController;
    private CopyControlController mCopyControlController;
    /**
     * Converts the adjusted time of each TOT into mCurrentTime for the program time listeners.
     */
    private TimeHelper mTimeHelper = new TimeHelper();
    private PlayerController mPlayerController;
    private AudioLanguageListener mAudioLanguageListener;

    private Context mContext;
    private List<AudioOutputListener> mAudioOutputListeners = new ArrayList<>();
    private AudioDeviceInfo mLastAudioOutputDevice;
    /**
     * Starts at 0, so setPreferredAudioOutputDevice stores and applies a device only once it is
     * called with a type other than the one stored.
     */
    private int mLastAudioOutputType;
    /**
     * Remembers which age rating has already been unlocked per channel; cleared when tuning to a
     * different channel number or when the tuner closes with clearing requested.
     */
    private UnblockedServices mUnblockedServices = new UnblockedServices();
    /**
     * -1 until the first tuneChannel call, so that first call always clears the unblocked
     * services.
     */
    private int mLastChannelNumber = -1;
    private AudioDeviceController mAudioDeviceController;
    private MuteStatus mMuteStatus = MuteStatus.MUTE_STATUS_UNMUTED;

    /**
     * MUTE_STATUS_MUTE_REQUESTED_BY_USER is sticky: a later automatic mute cannot replace it, and
     * only an unmute made by the user clears it.
     */
    private enum MuteStatus {
        MUTE_STATUS_UNMUTED,
        MUTE_STATUS_MUTE,
        MUTE_STATUS_MUTE_REQUESTED_BY_USER

    }


    private ChannelController() {
    }

    public static ChannelController getInstance() {
        return INSTANCE;
    }

    /**
     * Gets a new parser to play channels
     *
     * @param isScan
     * @return a new parser
     */
    /* package */TSParser getNewParser(boolean isScan) {
        // The flag must be stored before reset() because reset builds the new TSParser from it;
        // the returned parser is the one reset just created.
        mIsScan = isScan;
        reset();
        return mParser;
    }

    /**
     * add parser in case of streams is changed or player should stop receiving
     * data
     *
     * @param pid
     * @param parser
     */
    public void addParser(int pid, SITable parser) {
        // Before the first reset no parser exists, and the registration is silently dropped.
        if (mParser != null) {
            mParser.addParser(pid, parser);
        }
    }

    /**
     * Starts a parser.
     *
     * @param pid
     * @param parser
     */
    /* package */void addParser(int pid, PES parser) {
        // Same null guard as the SITable overload; PES parsers are registered on the same
        // TSParser.
        if (mParser != null) {
            mParser.addParser(pid, parser);
        }
    }

    /**
     * Set base directory for the log and TS recording directories
     *
     * @param dir
     */
    public void setDir(File dir) {
        // A null directory leaves both fields unchanged; mkdir creates only the last path level,
        // and a failure is just logged while the field still points at the missing directory.
        if (null != dir) {
            mLogDir = new File(dir.getPath() + LOG_ERROR_DIR);
            if (!mLogDir.exists() && !mLogDir.mkdir()) {
                Logger.e(TAG, "Error directory not created");
            }

            mTSDir = new File(dir.getPath() + TS_RECORDING_DIR);
            if (!mTSDir.exists() && !mTSDir.mkdir()) {
                Logger.e(TAG, "Error directory not created");
            }
        }
    }

    /**
     * Set files directory
     *
     * @param dir
     */
    public void setFilesDir(File dir) {
        mFilesDir = dir;
    }

    public File getFilesDir() {
        return mFilesDir;
    }

    /**
     * Gets logDir.
     *
     * @return logDir
     */
    public File getLogDir() {
        return mLogDir;
    }

    /**
     * Gets tsDir.
     *
     * @return tsDir
     */
    public File getTSDir() {
        return mTSDir;
    }

    /**
     * Available program listener
     *
     * @param data
     */
    public void receiveData(PATData data) {
        // Every PMT PID listed in the PAT gets its own PMT parser, so the PMTs of all programs are
        // parsed, not only the current one.
        for (Integer pid : data.getPMTPids()) {
            addParser(pid, new PMT(pid));
        }

        if (null != mServiceController) {
            mServiceController.receiveData(data);
        }
    }

    /**
     * Program map listener
     *
     * @param data
     */
    public void receiveData(PMTData data) {
        // The raw parser listener sees the PMT first, before any controller state changes.
        if (mParserListener != null) {
            mParserListener.notify(data);
        }

        // Each AIT parser is bound to the program number of the PMT that announced it.
        for (Integer aitPid : data.getAITPids()) {
            addParser(aitPid, new AIT(aitPid, data.getProgramNumber()));
        }

        if (null != mServiceController) {
            mServiceController.receiveData(data);
            // Carousels are only parsed for PMTs in the one-seg PID range
            if ((mGingaController != null)
                    && (data.getPMTPID() >= 8136)
                    && (data.getPMTPID() <= 8143)) {
                // The hasParser check keeps a repeated PMT from creating a second carousel for a
                // PID already being parsed; each new carousel is registered with both the TSParser
                // and the Ginga controller.
                for (StreamData stream : data.getCarouselList()) {
                    if (!mParser.hasParser(stream.getPID())) {

                        Carousel carousel = new Carousel(stream.getPID(),
                                mGingaController, stream.getComponentTag());
                        addParser(stream.getPID(), carousel);
                        mGingaController.addCarousel(carousel);
                    }
                }

            }
        }

        // Parental and copy-control data are forwarded per program number only when the PMT
        // carries them, so a PMT without a rating leaves the earlier value in place.
        if (mParentalControlController != null) {
            if (data.getAgeRating() != null) {
                mParentalControlController.setPMTRating(
                        data.getProgramNumber(), data.getAgeRating());
            }
        }

        if (mCopyControlController != null) {
            if (data.getCopyControlInfo() != null) {
                mCopyControlController.setPMTCopyControlInfo(
                        data.getProgramNumber(), data.getCopyControlInfo());
            }
        }

        // Only the first PMT that matches a one-seg PID is kept; the null check stops later tables
        // from replacing it.
        for (int pid : TSParser.PMT_ONE_SEG_PID) {
            if ((mOneSegPMTData == null) && (data.getPMTPID() == pid)) {
                mOneSegPMTData = data;
            }
        }

    }

    /**
     * Event Information Table listener
     *
     * @param data
     */
    public void receiveData(EITData data) {
        if (mParserListener != null) {
            mParserListener.notify(data);
        }

        // The DataBuilder turns each table into analyser data, which goes to the TSDataListener if
        // one is set.
        if (mDataBuilder != null) {
            notifyTSAnalyser(mDataBuilder.notify(data));
        }

        if (null != mEPGController) {
            // The EIT is stored first so the rating, copy-control info and audio components read
            // back below come from the EPG controller's updated state rather than from this EIT
            // alone.
            mEPGController.addEITData(data);

            if ((null != mParentalControlController)
                    && (null != mEPGController
                    .getAgeRating(data.getServiceID()))) {
                mParentalControlController.setEITRating(data.getServiceID(),
                        mEPGController.getAgeRating(data.getServiceID()));
            }

            if ((null != mCopyControlController)
                    && (null != mEPGController.getCopyControlInfo(data
                    .getServiceID()))) {
                mCopyControlController.setEITCopyControlInfo(
                        data.getServiceID(),
                        mEPGController.getCopyControlInfo(data.getServiceID()));
            }

            // Audio components are keyed by the EIT's service ID and handed over only when the EPG
            // controller has a list for that service.
            if (mAudioComponentController != null) {
                int serviceID = data.getServiceID();
                List<AudioComponentDescriptor> components =
                        mEPGController.getAudioComponents(serviceID);
                if (components != null) {
                    mAudioComponentController.addAudioList(
                            serviceID, components);
                }
            }
        }

    }

    /**
     * Network Information Table listener
     *
     * @param data
     */
    public void receiveData(NITData data) {
        if (mParserListener != null) {
            mParserListener.notify(data);
        }

        if (mDataBuilder != null) {
            notifyTSAnalyser(mDataBuilder.notify(data));
        }

        // The latest NIT is kept for sendCheckinData, which reads the virtual channel number, area
        // code and prefix from it; reset() clears it.
        mNITData = data;
    }

    /**
     * Time Offset Table listener
     *
     * @param data
     */
    public void receiveData(TOTData data) {
        if (mParserListener != null) {
            mParserListener.notify(data);
        }
        // The EPG time offset is adjusted before the current time is computed, and the new time is
        // then pushed to every registered program time listener.
        mEPGController.adjustTotOffset(data);
        mCurrentTime = mTimeHelper.getCurrentTime(
                data.getAdjustedTime().getTimeInMillis());

        for (ProgramTimeListener listener : mTimeListeners) {
            listener.onTimeUpdated(mCurrentTime);
        }
    }

    /**
     * Application Information Table listener
     *
     * @param pid
     * @param data
     */
    public void receiveData(int pid, AITData data) {

        // Unlike the other tables, the AIT is passed on with the PID it arrived on.
        if (mParserListener != null) {
            mParserListener.notify(pid, data);
        }

        if (mDataBuilder != null) {
            notifyTSAnalyser(mDataBuilder.notify(pid, data));
        }

        // The application list of each AIT replaces or extends what the Ginga controller knows;
        // how it merges is up to that controller.
        if (mGingaController != null) {
            mGingaController.notifyNewAppList(data.getApplications());
        }
    }

    /**
     * Service Description Table listener
     *
     * @param data
     */
    public void receiveData(SDTData data) {
        if (mParserListener != null) {
            mParserListener.notify(data);
        }

        // The SDT always goes to the service controller; copy-control info is then set per service
        // only for services that carry it.
        mServiceController.receiveData(data);

        if (null != mCopyControlController) {
            for (Service serice : data.getServices()) {
                if (serice.getCopyControlInfo() != null) {
                    mCopyControlController.setSDTCopyControlInfo(
                            serice.getServiceID(),
                            serice.getCopyControlInfo());

                }
            }
        }
    }

    @Override
    public void onEPGEventUpdate() {
        // Only the currently selected service has its EIT rating refreshed when the EPG changes;
        // other services wait for their next EIT.
        Service service = getCurrentService();
        if (service != null) {
            int serviceId = service.getServiceID();
            // Update parental controls
            if ((null != mParentalControlController)
                    && (null != mEPGController.getAgeRating(serviceId))) {
                mParentalControlController.setEITRating(serviceId,
                        mEPGController.getAgeRating(serviceId));
            }
        }

    }

    /**
     * File progress, download progress, signal level and parser errors all go the same way:
     * converted by the DataBuilder, then sent to the TS analyser listener.
     */
    public void notifyFilePercentage(int percentage) {
        if (mDataBuilder != null) {
            notifyTSAnalyser(mDataBuilder.notifyFilePercentage(percentage));
        }
    }

    @Override
    public void updateDownloadPercentage(int packageId, int percentage) {
        if (mDataBuilder != null) {
            notifyTSAnalyser(mDataBuilder.notifyDownloadProgress(packageId,
                    percentage));
        }
    }

    /**
     * A completed Ginga download triggers no action in this class.
     */
    @Override
    public void notifyDownloadCompleted(int packageId, String fileLocation) {

    }

    void notifySignalLevel(Signal signal) {
        if (mDataBuilder != null) {
            // Only the RSSI of the signal is reported as signal quality.
            notifyTSAnalyser(mDataBuilder.notifySignalQuality(signal.getRssi()));
        }
    }

    public void notifyParserError() {
        if (mDataBuilder != null) {
            notifyTSAnalyser(mDataBuilder.notifyError());
        }
    }

    /**
     * Set a Parse listener
     *
     * @param parserListener
     */
    /* package */void setParserListener(ParserListener parserListener) {
        mParserListener = parserListener;
    }

    /**
     * Set a TSDataListener
     *
     * @param listener
     */
    public void setTSDataListener(TSDataListener listener) {
        mTSDataListener = listener;
    }

    /**
     * Notify to listener
     *
     * @param data
     */
    private void notifyTSAnalyser(DataAnalyserData data) {
        // Without a TSDataListener, built analyser data is dropped.
        if (mTSDataListener != null) {
            mTSDataListener.notifyNewData(data);
        }
    }

    /**
     * Get current Data
     *
     * @return Current data
     */
    public DataAnalyserData getCurrentTSData() {
        // Returns null only before the first reset, since reset always creates a DataBuilder.
        if (mDataBuilder != null) {
            return mDataBuilder.getData();
        } else
            return null;
    }

    /**
     * Reset listeners and remove parsers
     */
    public void reset() {
        // Cached NIT and one-seg PMT are dropped first so no data from the previous tuning
        // survives into the new session.
        mNITData = null;
        mOneSegPMTData = null;
        /* destroy the old caches that are not needed anymore */
        if (mParser != null) {
            // The old parser and controllers are destroyed before being replaced, and any
            // recording is stopped, so nothing keeps consuming the previous stream.
            mParser.destroy();
        }

        if (mEPGController != null) {
            mEPGController.destroy();
        }

        if (mGingaController != null) {
            mGingaController.destroy();
        }

        if (mParentalControlController != null) {
            mParentalControlController.destroy();
        }

        if (mServiceController != null) {
            mServiceController.destroy();
        }

        if (mStreamSelector != null) {
            mStreamSelector.destroy();
        }

        if (mAudioComponentController != null) {
            mAudioComponentController.destroy();
        }

        stopRecording();

        // New controllers are built with mContext, so initialize() must have been called or they
        // receive a null Context.
        mParentalControlController = new ParentalControlController(mContext);
        mCopyControlController = new CopyControlController();
        mAudioComponentController = new AudioComponentController();
        mEPGController = new EPGController();
        // This class listens to its own EPG controller so onEPGEventUpdate can refresh the
        // parental rating.
        mEPGController.setEPGListener(this);
        mDataBuilder = new DataBuilder();
        mStreamSelector = new StreamSelector(mContext);
        // The StreamSelector reports audio start here, which is forwarded to the PlayerController
        // in onAudioStarted.
        mStreamSelector.setAudioStatusListener(this);
        mServiceController = new ServiceController();
        mGingaController = new GingaController(mContext);
        mGingaController.registerForGingaUpdates(this);
        // The parser is created last, after the controllers that receive its tables exist.
        mParser = new TSParser(mIsScan);
        // Carousel directories on disk are removed so a new carousel does not mix with files from
        // the previous channel.
        CarouselUtils.deleteCarouselDirs();
        // Sends the empty data of the fresh DataBuilder so the analyser view is cleared.
        notifyTSAnalyser(mDataBuilder.getData());
    }

    /**
     * Sends one viewing report per timed session. Example: start at elapsed time 10000 ms and call
     * at 75000 ms gives 65000 ms, which passes the 60000 ms (one minute) minimum; calling at 50000
     * ms gives 40000 ms and the session is dropped.
     */
    private void sendCheckinData() {
        Logger.d(TAG, "sendCheckinData() called");
        if (mPlayStartTime == -1) {
            return;
        }

        int playTimeMs = (int) (SystemClock.elapsedRealtime() -
                mPlayStartTime);
        // The start time is cleared before any check, so a short session or missing NIT, service
        // or entry discards the session rather than leaving it to be reported later.
        mPlayStartTime = -1;
        if (playTimeMs < 60000) {
            Logger.d(DTVCheckinHelper.class.getSimpleName(),
                    "Checkin data not sent, not enough recorded time: " +
                            playTimeMs);
            return;
        }

        Service service = getCurrentService();
        ServiceEntry serviceEntry = getCurrentServiceEntry();

        // A local copy of the NIT is checked and used, so all fields in the report come from one
        // table.
        NITData nitData = mNITData;
        if (nitData == null ||
                service == null ||
                serviceEntry == null ||
                mStreamSelector == null) {
            return;
        }

        boolean isOneSeg = mStreamSelector.isCurrentOneSeg();
        boolean isTv = service.isTVService();
        // The channel number string combines the service number with the NIT's virtual channel
        // number, and depends on whether the stream is one-seg and whether the service is TV.
        String channelNumber = DTVCheckinHelper.getChannelNumber(
                service.getServiceNumber(), nitData.getChannelVirtualNumber(),
                isOneSeg, isTv);
        String serviceName = serviceEntry.getDisplayName();
        int country = nitData.getAreaCode();
        String dimension = nitData.getPrefix();
        // The freeze count reported is whatever the stream selector has counted for the current
        // session.
        int freezeCount = mStreamSelector.getFreezeCount();

        DTVCheckinHelper.sendChannelViewedAndInfo(channelNumber, playTimeMs,
                freezeCount,
                serviceName, country, dimension);
    }

    private void checkinPlayStarted() {
        // Repeated play requests keep the earliest start time until sendCheckinData ends the
        // session.
        if (mPlayStartTime == -1) {
            mPlayStartTime = SystemClock.elapsedRealtime();
        }
    }


    void notifyServiceListChanged(List<Service> list) {
        List<Service> iteratedList = list;
        // Every registered listener gets the same list object.
        for (ServiceListListener listener : mServiceListeners) {
            listener.onListUpdated((iteratedList));
        }
    }

    /**
     * Removes parser, for example, in case of streams is changed or Decoder
     * should stop receiving data
     *
     * @param pid
     */
    /* package */void removeParser(int pid) {
        if (mParser != null) {
            mParser.removeParser(pid);
        }
    }

    /**
     * Start play a service
     *
     * @param service
     * @param lastServiceEntry
     */
    public void playService(Service service, int lastServiceEntry) {
        // Timing starts before playback is requested, so the session also covers the tuning time.
        checkinPlayStarted();
        mStreamSelector.playService(service, lastServiceEntry);
    }

    /**
     * Play one seg service
     *
     * @param service
     * @param pidData
     */
    /* package */void playOneSegService(Service service, int pidData) {
        checkinPlayStarted();
        mStreamSelector.playOneSegService(service, pidData);
    }

    /**
     * Add Listener for get services list
     *
     * @param listener
     */
    public void setServiceListListener(ServiceListListener listener) {
        // Duplicate registrations are ignored, but the listener is still given the current list
        // right away whenever a service controller exists.
        if (!mServiceListeners.contains(listener)) {
            mServiceListeners.add(listener);
        }
        if (mServiceController != null) {
            listener.onListUpdated(mServiceController.getServices());
        }
    }

    /**
     * Remove ServiceListListener
     *
     * @param listener
     */
    public void removeServiceListListener(ServiceListListener listener) {
        mServiceListeners.remove(listener);
    }

    public void addProgramTimeListener(ProgramTimeListener listener) {
        // The listener is always called at once with the last known time, which is 0 before any
        // TOT has arrived.
        if (!mTimeListeners.contains(listener)) {
            mTimeListeners.add(listener);
        }
        listener.onTimeUpdated(mCurrentTime);
    }

    public void removeProgramTimeListener(ProgramTimeListener listener) {
        mTimeListeners.remove(listener);
    }

    /**
     * Selects audio stream
     *
     * @param stream
     */
    public void setAudio(StreamData stream) {
        // No null check here: these stream selection calls require reset() to have created the
        // selector.
        mStreamSelector.setAudio(stream);
    }

    /**
     * Selects video stream
     *
     * @param stream
     */
    public void setVideo(StreamData stream) {
        mStreamSelector.setVideo(stream);
    }

    /**
     * Get Current Service
     *
     * @return Current Service
     */
    public Service getCurrentService() {
        // Null only before the first reset; afterwards the service controller decides.
        if (mServiceController != null) {
            return mServiceController.getCurrentService();
        }
        return null;
    }

    /**
     * Entries come from the PlayerController, which exists only after initialize().
     */
    public ServiceEntry getCurrentServiceEntry() {
        if (mPlayerController != null) {
            return mPlayerController.getCurrentServiceEntry();
        }
        return null;
    }

    public ServiceEntry getLastServiceEntry() {
        if (mPlayerController != null) {
            return mPlayerController.getLastServiceEntry();
        }
        return null;
    }

    void setServiceOnControllers(Service service) {
        // All six controllers must exist, so this may only be called after reset(); each one is
        // pointed at the same service.
        mParentalControlController.setCurrentService(service);
        mCopyControlController.setCurrentService(service);
        mAudioComponentController.setCurrentService(service);
        mServiceController.setCurrentService(service);
        mEPGController.setCurrentService(service);
        mGingaController.setCurrentService(service);
    }

    /**
     * Start streaming and decoding selected program
     */
    public void startDecoding(SurfaceView view) {
        // A null view means audio-only playback, so the PlayerController is told that audio rather
        // than video decoding started.
        mStreamSelector.startDecoding(view);

        if (mPlayerController != null) {
            if (null != view) {
                mPlayerController.videoDecodingStarted();
            } else {
                mPlayerController.audioDecodingStarted();
            }
        }
    }

    /**
     * Starts streaming and decoding selected program if not decoding yet
     */
    public void startIfNotDecoding(SurfaceView view) {
        // Listeners are notified only when the selector reports that decoding was actually started
        // by this call.
        if (mStreamSelector.startIfNotDecoding(view)) {
            if (mPlayerController != null) {
                if (null != view) {
                    mPlayerController.videoDecodingStarted();
                } else {
                    mPlayerController.audioDecodingStarted();
                }
            }
        }
    }

    /**
     * Stops audio and video decoding
     */
    private void stopDecoding(boolean isFocusLoss) {
        // Both video and audio stopped are always reported, even if the selector was absent.
        if (mStreamSelector != null) {
            mStreamSelector.stopDecoding(isFocusLoss);
        }

        if (mPlayerController != null) {
            mPlayerController.videoDecodingStopped();
        }

        if (mPlayerController != null) {
            mPlayerController.audioDecodingStopped();
        }
    }

    /**
     * Stops audio and video decoding
     */
    public void stopDecoding() {
        // The public variant always treats the stop as a focus loss.
        stopDecoding(true);
    }

    /**
     * Stops audio and video decoding if decoding
     */
    public void stopIfDecoding() {
        // Unlike stopDecoding, stop notifications are sent only when something was really
        // decoding.
        boolean stoppedDecoding =
                mStreamSelector != null && mStreamSelector.stopIfDecoding();
        if (stoppedDecoding) {
            if (mPlayerController != null) {
                mPlayerController.videoDecodingStopped();
            }

            if (mPlayerController != null) {
                mPlayerController.audioDecodingStopped();
            }
        }
    }

    /**
     * Pause video decoding
     */
    public void pauseVideoDecoding(SurfaceView view) {
        // Pausing reports only video as stopped; audio state is left as is.
        if (mStreamSelector != null) {
            mStreamSelector.pauseVideoDecoding(view);
        }

        if (mPlayerController != null) {
            mPlayerController.videoDecodingStopped();
        }
    }

    /**
     * Resume video decoding
     */
    public void resumeVideoDecoding(SurfaceView view) {
        if (mStreamSelector != null) {
            mStreamSelector.resumeVideoDecoding(view);
        }

        if (mPlayerController != null) {
            mPlayerController.videoDecodingStarted();
        }
    }

    /**
     * Check if video is paused
     */
    public boolean isVideoPaused() {
        return mStreamSelector != null
                && mStreamSelector.isVideoPaused();
    }

    /**
     * Stops player decoding and streaming
     */
    public void stopStreams() {
        // The report reads one-seg state and freeze count from the selector, so it is sent before
        // the selector is destroyed.
        sendCheckinData();
        mStreamSelector.destroy();
    }

    /**
     * Set the recording listener
     *
     * @param listener
     * @param pvr
     */
    public void setRecordingListener(RecordingListener listener,
            boolean pvr) {
        mStreamSelector.setRecordingListener(listener, pvr);
    }

    public void removeRecordingListener(RecordingListener listener) {
        mStreamSelector.removeRecordingListener(listener);
    }

    /**
     * Sets listener for external device
     *
     * @param listener
     */
    public void setExternalListener(ExternalMediaListener listener) {
        mStreamSelector.setExternalListener(listener);
    }

    /**
     * Start audio and video recording
     *
     * @param context
     * @param recordFilePath
     * @param listener
     */
    public void startRecording(Context context,
            String recordFilePath,
            RecordingStatusListener listener) {

        // RecordingHelper decides from the context whether the HD recording path is tried; the
        // flag is passed to the new controller.
        boolean enableHighQualityRecording =
                RecordingHelper.tryHdRecording(context);
        Logger.i(TAG, "Start recording using " + (
                enableHighQualityRecording ? "best quality" : "low " +
                        "definition"));

        // A new controller is made per recording, with this class as its stop listener so
        // onRecordingStopped can clear the field.
        mRecordingController = new RecordingController();
        mRecordingController.startRecording(context, recordFilePath, listener,
                this, enableHighQualityRecording);
    }

    /**
     * Stop audio and video recording
     */
    public void stopRecording() {
        Logger.d(TAG, "Stop recording");
        // Clearing the field after stopping makes isRecording() false at once.
        if (null != mRecordingController) {
            mRecordingController.stopRecording();
            mRecordingController = null;
        }
    }

    /**
     * Pause recording
     */
    public void pauseRecording() {
        Logger.d(TAG, "Pause recording");
        if (mRecordingController != null) {
            mRecordingController.pauseRecording();
        }
    }

    /**
     * Resume recording
     */
    public void resumeRecording() {
        Logger.d(TAG, "Resume recording");
        if (mRecordingController != null) {
            mRecordingController.resumeRecording();
        }
    }

    /**
     * Check if recording is paused
     *
     * @return True if recording is paused, false otherwise
     */
    public boolean isPaused() {
        // False when nothing is recording, even though a paused state cannot exist then.
        return (mRecordingController != null) &&
                mRecordingController.isPaused();
    }

    /**
     * Check if recording is in progress
     *
     * @return True if it is recording, false not recording
     */
    public boolean isRecording() {
        // A paused recording still counts as recording, since only the existence of a controller
        // is checked.
        return (mRecordingController != null);
    }

    /**
     * Register a Ginga status listener
     */
    public void registerGingaListener(GingaStatusListener listener) {
        if (mGingaController != null) {
            mGingaController.registerGingaListener(listener);
        }
    }

    public void unregisterGingaListener(GingaStatusListener listener) {
        if (mGingaController != null) {
            mGingaController.unregisterGingaListener(listener);
        }
    }

    /**
     * Ginga checker
     */
    public void checkForGinga() {

        if (mGingaController != null) {
            mGingaController.checkForGinga();
        }

    }

    /**
     * Register recording status listener
     */
    public boolean setRecordingStatusListener(
            RecordingStatusListener recordingStatusListener) {

        // Returns false without registering when no recording is active.
        return ((mRecordingController != null) &&
                (mRecordingController
                        .setRecordingStatusListener
                                (recordingStatusListener)));

    }

    @Override
    public void onRecordingStopped(RecordingController controller) {
        Logger.d(TAG, "onRecordingStopped");
        // Only the controller that is current is cleared, so a late stop callback from an older
        // recording does not drop a newer one.
        if (null != mRecordingController && (
                mRecordingController == controller)) {
            mRecordingController = null;
        }
    }

    /**
     * Sets a caption listener
     *
     * @param captionListener
     */
    public void setCaptionListener(CaptionListener captionListener) {
        if (mStreamSelector != null) {
            mStreamSelector.setCaptionListener(captionListener);
        }

        // An empty caption is pushed at once so the new listener starts from a blank caption.
        if (null != captionListener) {
            captionListener.newCaptionAvailable("");
        }
    }

    /**
     * Register a Listener to receive events when a new video is played
     *
     * @param listener
     */
    void setOnVideoStatusListener(OnVideoStatusListener listener) {
        if (mStreamSelector != null) {
            mStreamSelector.setOnVideoStatusListener(listener);
        }
    }

    /**
     * Remove video listener
     */
    synchronized void removeOnVideoStatusListener(
            OnVideoStatusListener listener) {
        if (mStreamSelector != null) {
            mStreamSelector.removeOnVideoStatusListener(listener);
        }
    }

    /**
     * Register a Listener to receive events when PlayerControl change its
     * status
     *
     * @param listener The listener to register
     */
    public void setPlayerStatusListener
    (OnPlayerStatusListener listener) {
        // Listener registration needs the PlayerController from initialize(); earlier calls are
        // ignored.
        if (null != mPlayerController) {
            mPlayerController.setPlayerStatusListener(listener);
        }
    }

    /**
     * Remove player status listener
     *
     * @param listener The listener to remove
     */
    public void removePlayerStatusListener
    (OnPlayerStatusListener listener) {
        if (null != mPlayerController) {
            mPlayerController.removePlayerStatusListener(listener);
        }
    }

    /**
     * Must run before the first reset(), which builds controllers from the stored Context.
     */
    public void initialize(Context context) {
        this.mContext = context;
        mAudioDeviceController = new AudioDeviceController(context);
        mPlayerController = new PlayerController(context);
        mPlayerController.initialize();
    }

    public boolean isStreaming() {
        return null != mStreamSelector && mStreamSelector.isStreaming();
    }

    public boolean isFullSegStreaming() {
        return null != mStreamSelector &&
                mStreamSelector.isFullSegStreaming();
    }

    public boolean isOneSegStreaming() {
        return null != mStreamSelector &&
                mStreamSelector.isOneSegStreaming();
    }

    boolean switchStream(boolean isSwitchToOneSeg) {
        // Returns false when there is no selector; otherwise the selector decides whether the
        // switch to one-seg or full-seg succeeded.
        return null != mStreamSelector &&
                mStreamSelector.switchService(isSwitchToOneSeg);
    }

    public void switchChannel(boolean isToNext) {
        if (mPlayerController != null) {
            // The old session is reported and a new one started before the switch, so each channel
            // gets its own viewing time.
            sendCheckinData();
            checkinPlayStarted();
            // The automatic and manual switch variants differ only in the second flag passed to
            // the PlayerController.
            mPlayerController.switchChannel(isToNext, true, false);
        }
    }

    public void switchChannelManual(boolean isToNext) {
        if (null != mPlayerController) {
            sendCheckinData();
            checkinPlayStarted();
            mPlayerController.switchChannel(isToNext, false, false);
        }
    }

    public boolean isCurrentOneSeg() {
        return null != mStreamSelector && mStreamSelector.isCurrentOneSeg();
    }

    public boolean canSwitchToHd() {
        return mStreamSelector != null &&
                mStreamSelector.canSwitchToHD();
    }

    public boolean canSwitchToOneSeg() {
        return mStreamSelector != null &&
                mStreamSelector.canSwitchToOneSeg();
    }

    public boolean isDecoding() {
        return mStreamSelector != null && mStreamSelector.isDecoding();
    }

    public PlayerTuneState getTuneState() {
        if (mPlayerController != null) {
            return mPlayerController.getTuneState();
        }
        // Reports OFF when the PlayerController has not been created.
        return PlayerTuneState.OFF;
    }

    public void tuneChannel(ServiceEntry id, boolean randomTune, boolean
            startMuted, TuneType type, int audioTag,
            CheckinChannelChange checkinChannelChange) {
        // The previous session is reported even when no PlayerController exists and nothing is
        // tuned.
        sendCheckinData();
        if (mPlayerController != null) {
            // Unlocks are kept while tuning between services of the same channel number. Example:
            // moving between two services on channel 20 keeps them; moving to channel 21 clears
            // them and stores 21.
            if (id.getChannelNumber() != mLastChannelNumber) {
                mUnblockedServices.clearUnlockedRestrictions();
                mLastChannelNumber = id.getChannelNumber();
            }
            mPlayerController.tuneChannel(id, randomTune, startMuted, type,
                    audioTag);
            // The channel change is recorded for checkin with the id of the entry just tuned.
            DTVCheckinHelper.addChannelChange(checkinChannelChange,
                    id.getId());
        }
    }


    public void tuneChannel(ServiceEntry entry, boolean randomTune,
            TuneType tuneType,
            CheckinChannelChange checkinChannelChange) {
        // Tunes unmuted on the primary audio track.
        tuneChannel(entry, randomTune, false, tuneType,
                ChannelController.PRIMARY_AUDIO_TAG, checkinChannelChange);
    }

    public void tuneChannel(ServiceEntry id, boolean randomTune,
            int audioTag,
            CheckinChannelChange checkinChannelChange) {
        // Tunes unmuted with automatic tune type and the given audio track.
        tuneChannel(id, randomTune, false, TuneType.TUNE_TYPE_AUTOMATIC,
                audioTag, checkinChannelChange);
    }

    /**
     * Gets free for external status.
     *
     * @return Free for external status
     */
    public boolean isTunerFreeForExternal() {
        // False when no PlayerController exists.
        return mPlayerController != null &&
                mPlayerController.isTunerFreeForExternal();
    }

    public void tuneNextChannel(boolean randomTune) {
        if (mPlayerController != null) {
            mPlayerController.tuneNextChannel(randomTune);
        }
    }

    public void tunePreviousChannel(boolean randomTune) {
        if (mPlayerController != null) {
            mPlayerController.tunePreviousChannel(randomTune);
        }
    }

    public boolean canSwitchChannels() {
        return mPlayerController != null &&
                mPlayerController.canSwitchChannels();
    }

    private void tuneLastChannel(boolean randomTune) {
        if (mPlayerController != null) {
            mPlayerController.tuneLastChannel(randomTune);
        }
    }

    void resetCurrentService() {
        // Decoding stops and the audio and video PIDs are removed before the EPG loses its current
        // service.
        stopIfDecoding();
        if (mStreamSelector != null) {
            mStreamSelector.removeAudioAndVideoPid();
        }
        if (mEPGController != null) {
            mEPGController.setCurrentService(null);
        }

    }

    /**
     * Close tuner
     *
     * @param clearTunedChannel Tells if unblocked services should be cleared
     */
    public void closeTuner(boolean clearTunedChannel) {
        if (mPlayerController != null) {
            mPlayerController.closeTuner();
        }
        // Clearing is optional so a transient release can keep the unlocked restrictions.
        if (clearTunedChannel) {
            clearUnblockedServices();
        }
    }

    public void closeTuner() {
        closeTuner(true);
    }

    public void initModService() {
        if (mPlayerController != null) {
            mPlayerController.initModService();
        }
    }

    public void shutdownModService() {
         if (mPlayerController != null) {
            mPlayerController.shutdownModService();
         }
    }

    public void setEPGListener(EPGNotifierListener listener) {
        if (mEPGController != null) {
            mEPGController.setEPGListener(listener);
        }
    }

    public void removeEPGListener(EPGNotifierListener listener) {
        if (mEPGController != null) {
            mEPGController.removeEPGListener(listener);
        }

    }

    public ArrayList<EPGData> getEPGEvents() {
        // Returns null, not an empty list, before the first reset.
        return mEPGController != null ? mEPGController.getEPGList() : null;
    }

    public boolean muteAudio(boolean requestedByUser) {
        Logger.d(TAG, "muteAudio: " + requestedByUser);

        // The result reflects only whether the selector muted; the status and listeners are
        // updated even if it did not.
        boolean result = mStreamSelector != null && mStreamSelector
                .muteAudio();

        // A user mute cannot be replaced by an automatic one. Example: status
        // MUTE_REQUESTED_BY_USER and muteAudio(false) leaves it unchanged and sends no
        // notification; status UNMUTED and muteAudio(false) becomes MUTE.
        if (mMuteStatus != MuteStatus
                .MUTE_STATUS_MUTE_REQUESTED_BY_USER) {
            mMuteStatus = requestedByUser ? MuteStatus
                    .MUTE_STATUS_MUTE_REQUESTED_BY_USER :
                    MuteStatus.MUTE_STATUS_MUTE;
            notifyAudioListeners();
        }
        return result;
    }

    public boolean isMuted() {
        Logger.d(TAG, "isMuted: " + (mMuteStatus != MuteStatus
                .MUTE_STATUS_UNMUTED));
        Logger.d(TAG, "mMuteStatus: " + mMuteStatus);
        // Both automatic and user mutes count as muted.
        return mMuteStatus != MuteStatus.MUTE_STATUS_UNMUTED;
    }

    public void resetMuteStatus() {
        Logger.d(TAG, "resetMuteStatus");
        // Audio output listeners are not notified of this change.
        mMuteStatus = MuteStatus.MUTE_STATUS_UNMUTED;
    }

    void audioFocusLost() {
        Logger.d(TAG, "audioFocusLost");
        // While the player screen is active or a recording runs, focus loss only mutes; otherwise
        // the tuner is released, clearing unblocked services, and the foreground notification is
        // removed.
        if (AppData.getInstance().isPlayerActive() ||
                isRecording()) {
            muteAudio(false);

        } else {
            releaseTuner(true);
            resetMuteStatus();
            NotificationController.getInstance()
                    .removePlayingAsForeground(mContext);
        }
    }

    void audioFocusLostTransient() {
        Logger.d(TAG, "audioFocusLostTransient");
        // Same choice as audioFocusLost, but the release passes false so unblocked services are
        // kept and mute status and notification are left alone.
        if (AppData.getInstance().isPlayerActive() ||
                isRecording()) {
            muteAudio(false);
        } else {
            releaseTuner(false);
        }
    }

    public void resumeAudio(boolean randomTune) {
        Logger.d(TAG, "resumeAudio: " + randomTune);
        // Unmutes if already decoding, starts audio-only decoding if the stream still runs, and
        // otherwise retunes the last channel with random tune forced on.
        if (isDecoding()) {
            // The randomTune flag is passed on as the byUser flag of unmuteAudio.
            unmuteAudio(randomTune);
        } else {
            if (isStreaming()) {
                startDecoding(null);
            } else {
                tuneLastChannel(true);
            }
        }

    }

    public boolean unmuteAudio(boolean byUser) {
        Logger.d(TAG, "unmuteAudio: " + byUser);
        boolean result = false;
        // An automatic unmute does not lift a user mute; in that case nothing changes and false is
        // returned.
        if (byUser || mMuteStatus != MuteStatus
                .MUTE_STATUS_MUTE_REQUESTED_BY_USER) {
            result = mStreamSelector != null && mStreamSelector
                    .unmuteAudio();
            mMuteStatus = MuteStatus.MUTE_STATUS_UNMUTED;
            notifyAudioListeners();
        }
        return result;

    }

    boolean duckAudio() {
        // False when no selector exists; ducking does not touch the mute status.
        return mStreamSelector != null && mStreamSelector.duckAudio();

    }

    public boolean hasAudioFocus() {
        return AudioFocusManager.getInstance().hasAudioFocus();
    }

    /**
     * Register ParentalControlController
     *
     * @param listener
     */
    public void registerParentalListener(ParentalControlListener listener) {
        if (mParentalControlController != null) {
            mParentalControlController.registerParentalControlListener(
                    listener);
        }
    }

    /**
     * Unregister parental listener
     *
     * @param listener
     */
    public void unregisterParentalListener(ParentalControlListener listener) {
        // A null listener is ignored here, unlike in registration.
        if (null != mParentalControlController && listener != null) {
            mParentalControlController.unregisterParentalControlListener(
                    listener);
        }
    }

    public void unblockStreamsContent() {
        if (null != mStreamSelector) {
            mStreamSelector.unblockStreams();
        }
    }

    /**
     * Unblocks streams and parental control content by password
     */
    void unblockContentByPassword() {
        // Password unlock opens the streams and also tells the parental controller, while
        // unblockStreamsContent only opens the streams.
        if (null != mStreamSelector) {
            mStreamSelector.unblockStreams();
        }
        if (null != mParentalControlController) {
            mParentalControlController.unblockContentByPassword();
        }
    }

    public void registerCopyControlListener(CopyControlListener listener) {
        if (null != mCopyControlController) {
            mCopyControlController.registerCopyControlListener(listener);
        }
    }

    public void unregisterCopyControlListener(CopyControlListener listener) {
        if (null != mCopyControlController) {
            mCopyControlController.unregisterCopyControlListener(
                    listener);
        }

    }

    public void registerAudioComponentListener(AudioComponentListener
                    listener) {
        if (mAudioComponentController != null) {
            mAudioComponentController.addListener(listener);
        }
    }

    public void unregisterAudioComponentListener(AudioComponentListener
                    listener) {
        if (mAudioComponentController != null) {
            mAudioComponentController.removeListener(listener);
        }
    }

    public boolean isRecordingEnabled() {
        // Recording counts as allowed when no copy-control controller exists yet.
        return (null == mCopyControlController) || mCopyControlController
                .isRecordingEnabled();
    }

    /**
     * Set preferred AudioDeviceInfo
     */
    /* package */
    void setPreferredAudioOutputDevice(AudioDeviceInfo device,
            int lastAudioOutputType) {
        // The device is stored and applied only when the output type changes; a new device of the
        // same type is ignored, but listeners are notified either way.
        if (mLastAudioOutputType != lastAudioOutputType) {
            mLastAudioOutputDevice = device;
            mLastAudioOutputType = lastAudioOutputType;
            if (mStreamSelector != null) {
                mStreamSelector.setPreferredAudioOutputDevice(device);
            }
        }
        notifyAudioListeners();
    }

    /**
     * Add a listener notified when the audio output selection changes
     */
    public void addAudioOutputListener(AudioOutputListener listener) {
        synchronized (mLocker) {
            // A new listener is notified at once, under the lock, so it starts with the current
            // selection.
            if (!mAudioOutputListeners.contains(listener)) {
                mAudioOutputListeners.add(listener);
                // Notifies the new listener
                listener.onAudioSelectionChanged();
            }
        }
    }

    public void removeAudioOutputListener(AudioOutputListener listener) {
        synchronized (mLocker) {
            mAudioOutputListeners.remove(listener);
        }
    }

    public AudioDeviceInfo getLastAudioOutputDevice() {
        return mLastAudioOutputDevice;
    }

    public void routeToSpeaker() {
        if (null != mAudioDeviceController) {
            mAudioDeviceController.routeToSpeaker();
        }
    }

    public void routeToWiredHeadset() {
        if (null != mAudioDeviceController) {
            mAudioDeviceController.routeToWiredHeadset();
        }
    }

    public void routeToBluetoothA2DP() {
        if (null != mAudioDeviceController) {
            mAudioDeviceController.routeToBluetoothA2DP();
        }
    }

    void notifyAudioListeners() {
        // Listeners run while mLocker is held, so they must not block on another thread that needs
        // it.
        synchronized (mLocker) {
            for (AudioOutputListener listener : mAudioOutputListeners) {
                listener.onAudioSelectionChanged();
            }
        }
    }

    public List<AudioDevice> getAudioDeviceList() {
        // Null before initialize() creates the audio device controller.
        if (null != mAudioDeviceController) {
            return mAudioDeviceController.getAudioDeviceList();
        }
        return null;
    }

    public AudioDevice getCurrentAudioDevice() {
        if (null != mAudioDeviceController) {
            return mAudioDeviceController.getCurrentAudioDevice();
        }
        return null;
    }

    /**
     * release Tuner
     */
    private boolean releaseTuner(boolean isFocusLoss) {
        boolean released;
        // The tuner is never released during a recording; the caller learns this from the false
        // result.
        if (!isRecording()) {
            stopDecoding(isFocusLoss);
            // The focus-loss flag also decides whether unblocked services are cleared by
            // closeTuner.
            closeTuner(isFocusLoss);
            shutdownModService();
            released = true;
        } else {
            released = false;
        }
        return released;
    }

    public boolean releaseTuner() {
        return releaseTuner(true);
    }

    void setServiceUnblocked(int currentChannel,
            ParentalRatingDescriptor.AgeRating ageRating) {
        // The age rating unlocked for a channel is kept until a channel number change or a
        // clearing closeTuner.
        mUnblockedServices.unblockService(currentChannel, ageRating);
    }

    ParentalRatingDescriptor.AgeRating getAlreadyUnblockedContent(
            int currentChannel) {
        return mUnblockedServices.getRestriction(currentChannel);

    }

    void clearUnblockedServices() {
        mUnblockedServices.clearUnlockedRestrictions();
    }

    public void blockStreams() {
        if (null != mStreamSelector) {
            mStreamSelector.blockStreams();
        }
    }

    void unblockStreams() {
        if (null != mStreamSelector) {
            mStreamSelector.unblockStreams();
        }
    }

    @Override
    public void onAudioStarted() {
        if (null != mPlayerController) {
            // Forwarded from the StreamSelector's audio status callback.
            mPlayerController.onAudioStarted();
        }
    }

    public long getRecordingProgress() {
        if (null != mRecordingController) {
            return mRecordingController.getRecordingProgress();
        } else {
            // -1 signals that no recording is active.
            return -1;
        }
    }

    public List<AudioComponent> getCurrentAudioComponents() {
        if (null != mAudioComponentController) {

            return mAudioComponentController.getAudioComponents();
        } else {
            // A fresh empty list is returned rather than null, so callers can iterate without
            // checks.
            return new ArrayList<>();
        }
    }

    public boolean hasAudioList() {
        return null != mAudioComponentController &&
                mAudioComponentController.hasAudioOptions();
    }

    public int getCurrentAudioTag() {
        // -1 matches PRIMARY_AUDIO_TAG when no selector exists.
        return null != mStreamSelector
                ? mStreamSelector.getCurrentAudioTag() : -1;
    }

    public void setAudioLanguageListener(
            AudioLanguageListener audioLanguageListener) {
        this.mAudioLanguageListener = audioLanguageListener;
    }

    public void removeAudioLanguageListener(AudioLanguageListener listener) {
        // Only the listener currently set is cleared; removing another one has no effect.
        if (mAudioLanguageListener == listener) {
            mAudioLanguageListener = null;
        }
    }

    public void onAudioLanguageChanged(int audioTag) {
        // A single listener slot: setAudioLanguageListener replaces any earlier listener.
        if (mAudioLanguageListener != null) {
            mAudioLanguageListener.onAudioLanguageChanged(audioTag);
        }
    }
}
