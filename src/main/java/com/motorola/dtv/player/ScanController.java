/*
 * Runs a channel scan on a private handler thread. It tunes each physical channel from 7 to 69 and
 * waits for the tuner's response and for NIT, SDT and, in one-seg scans, PMT tables from the
 * parser. Tuner and parser callbacks are posted to that handler, so they run one at a time on the
 * scan thread. Once a channel has the tables it needs, its channel and services are written to the
 * service database and counted by kind and by area code, and progress goes to the listener. A
 * channel that times out or fails to tune gets one retry before it is skipped. After the last
 * channel or an abort, the area code is saved, the tuner is stopped, and the stop response
 * completes the scan.
 */
package com.motorola.dtv.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.motorola.dtv.checkin.DTVCheckinHelper;
import com.motorola.dtv.db.PresetDBHelper;
import com.motorola.dtv.db.ServiceDBHelper;
import com.motorola.dtv.isdbt.ParserListener;
import com.motorola.dtv.isdbt.si.data.AITData;
import com.motorola.dtv.isdbt.si.data.EITData;
import com.motorola.dtv.isdbt.si.data.NITData;
import com.motorola.dtv.isdbt.si.data.PMTData;
import com.motorola.dtv.isdbt.si.data.SDTData;
import com.motorola.dtv.isdbt.si.data.TOTData;
import com.motorola.dtv.player.service.Service;
import com.motorola.dtv.util.DTVPreference;
import com.motorola.dtv.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ScanController implements ParserListener, TunerController.TunerResponseListener {

    private static final String LOG_TAG = ScanController.class.getSimpleName();
    /**
     * Milliseconds one tune attempt may wait for its tables before the channel counts as not
     * found.
     */
    private static final int SCAN_TIMEOUT = 11000;
    private static final int FIRST_CHANNEL = 7;
    private static final int LAST_CHANNEL = 69;
    /**
     * This span is 62, so the progress percentage is 0 at channel 7 and 100 at channel 69.
     */
    private static final int NUM_CHANNELS = LAST_CHANNEL - FIRST_CHANNEL;
    /**
     * Cleared by abortScan; once it is false, the next tuneNextChannel call finishes the scan
     * instead of tuning.
     */
    private boolean mIsRunning = true;
    private Context mContext;
    private ScanType mScanType;
    private ScanProgressListener mListener;
    /**
     * Starts one below the first channel, so the first tuneNextChannel call increments it to 7.
     */
    private int mCurrentChannel = (FIRST_CHANNEL - 1);
    /**
     * Tables for the current attempt; they are reset before every tune, and each notify keeps only
     * the first table of its kind.
     */
    private NITData mNIT;
    private SDTData mSDT;
    private PMTData mPMT;
    private Handler mHandler;
    private HandlerThread mHandlerThread = new HandlerThread("scanThread");
    /**
     * Flipped on each tuneNextChannel call: true advances to the next channel and false retries
     * the current one, so channel 7 is tried, then tried again, then channel 8 follows.
     */
    private boolean mShouldTuneNextChannel = true;
    /**
     * Running total of counted services, reported with progress and stored when the scan
     * completes.
     */
    private int mChannelsFound;
    private int mPercentage;
    private int mOneSegCount = 0;
    private int mHDCount = 0;
    private int mSDCount = 0;
    /**
     * Set once the scan has asked the tuner to stop, so a later non-OK response completes the scan
     * instead of being treated as a failed tune.
     */
    private boolean mTunerStopOperation = false;
    @SuppressLint("UseSparseArrays")
    private Map<Integer, Integer> mAreaCode = new HashMap<Integer, Integer>();

    /**
     * Every callback posts to mHandler, which is created only in startScan, so startScan must run
     * before tuner or parser events arrive.
     */
    public ScanController(Context context, ScanType type, ScanProgressListener listener) {
        mScanType = type;
        mContext = context;
        mListener = listener;
        TunerController.getInstance().registerResponseListener(this);
    }

    /**
     * A HandlerThread can be started only once, so each instance runs a single scan; the stored
     * services and preset id are cleared on the scan thread before the first tune.
     */
    public void startScan() {
        startScanThread();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                DTVPreference.setServicesCount(mContext, 0);
                ServiceDBHelper.getInstance().deleteServices(mContext);
                DTVPreference.setPresetId(mContext, 0);
                mTunerStopOperation = false;
                tuneNextChannel();
            }
        });
    }

    private void startScanThread() {
        Logger.d(LOG_TAG, "Starting scan thread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    private void stopScanThread() {
        Logger.d(LOG_TAG, "Stopping scan thread");
        mHandlerThread.quitSafely();
    }

    private void tuneNextChannel() {
        // Each channel is tried twice before moving on, unless it was found on the first try.
        if (mShouldTuneNextChannel) {
            mCurrentChannel++;
        }
        mShouldTuneNextChannel = !mShouldTuneNextChannel;

        // Clearing the tables keeps data from the previous attempt from completing this one.
        mSDT = null;
        mNIT = null;
        mPMT = null;

        // Past channel 69 or after an abort, the area code is chosen and the tuner is stopped;
        // completion is reported only when the tuner's stop response arrives.
        if ((mCurrentChannel > LAST_CHANNEL) || !mIsRunning) {
            getCurrentAreaCode();
            onScanFinished();
        } else {
            TunerController.getInstance().tuneChannel(mContext, mCurrentChannel, true);
            startTimer();
        }
    }

    private void startTimer() {
        // The channel number is captured so that onTimeout ignores a timer left from another
        // channel; a retry reuses the number, so the previous timer is removed by cancelTimer.
        final int channel = mCurrentChannel;
        Runnable timerRun = new Runnable() {
            @Override
            public void run() {
                onTimeout(channel);
            }
        };
        mHandler.postDelayed(timerRun, SCAN_TIMEOUT);
    }

    private void cancelTimer() {
        // A null token removes every pending runnable on the scan handler, including queued table
        // or tuner posts, not only the timer.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void onTimeout(int channel) {
        if (channel == mCurrentChannel) {
            // Detaching the parser stops late tables of this channel from reaching the scan.
            ChannelController.getInstance().setParserListener(null);
            onChannelNotFound();
        }
    }

    private void onChannelNotFound() {
        cancelTimer();
        // After an abort, abortScan has already run the finishing step, so nothing more is tuned
        // here.
        if (!mIsRunning) return;

        // Example: at channel 38, (31 * 100) / 62 = 50; progress is sent only when the integer
        // percentage changes, with no channel name.
        int percentage = ((mCurrentChannel - FIRST_CHANNEL) * 100) / NUM_CHANNELS;
        if (percentage != mPercentage) {
            mPercentage = percentage;
            notifyProgress(mChannelsFound, mPercentage, null);
        }
        tuneNextChannel();
    }

    private void onChannelTuned() {
        // Tables are accepted only after the tuner confirms the tune, while the timeout keeps
        // running.
        ChannelController.getInstance().setParserListener(this);
    }

    private void onChannelFound() {
        cancelTimer();
        // A channel that is found is never retried.
        mShouldTuneNextChannel = true; // Force tune to next frequency.
        ChannelController.getInstance().setParserListener(null);
        ServiceDBHelper.getInstance().addChannel(mContext, mCurrentChannel,
                mNIT.getChannelName(), mNIT.getChannelVirtualNumber());
        // Counts the channel under its NIT area code for getCurrentAreaCode.
        int areacode = mNIT.getAreaCode();
        Integer count = mAreaCode.get(areacode);
        if(count != null) {
            mAreaCode.put(areacode, ++count);
        } else {
            mAreaCode.put(areacode, 1);
        }
        boolean hasOneSeg = false;
        int serviceCount = 0;
        String defaultChannelName = null;
        for (Service service : mSDT.getServices()) {
            boolean isOneSeg = false;
            // A service is one-seg if its type is 192 or if its ID matches the received PMT's
            // program number.
            if (service.getServiceType() == 192) {
                isOneSeg = true;
            } else if (mPMT != null && service.getServiceID() == mPMT.getProgramNumber()) {
                isOneSeg = true;
            }
            if ((mScanType == ScanType.SCAN_TYPE_BOTH)
                    || (mScanType == ScanType.SCAN_TYPE_ONESEG && isOneSeg)
                    || (mScanType == ScanType.SCAN_TYPE_HD && !isOneSeg)) {
                // Only services of the scan's target kind are counted: non-one-seg ones in BOTH or
                // HD scans, and all kept ones in ONESEG scans. A BOTH scan with one HD and one
                // one-seg service stores both and counts 1.
                if (mScanType == ScanType.SCAN_TYPE_ONESEG || !isOneSeg) {
                    serviceCount++;
                }
                addService(service, isOneSeg);
                if (isOneSeg) {
                    hasOneSeg = true;
                    // The first one-seg name becomes the fallback, but a non-one-seg service with
                    // number 0 replaces it.
                    if (defaultChannelName == null) {
                        defaultChannelName = service.getServiceName();
                    }
                } else if (service.getServiceNumber() == 0) {
                    defaultChannelName = service.getServiceName();
                }
            }
        }
        // When no kept service was one-seg but a PMT arrived, a type-192 service named after the
        // channel is added from it; it is stored but not counted. mPMT is filled in any scan type.
        if (!hasOneSeg && mPMT != null) {
            Service service = new Service(mPMT.getProgramNumber());
            service.setServiceName(mNIT.getChannelName());
            service.setServiceType(192);
            addService(service, true);
        }
        mChannelsFound += serviceCount;
        // Unlike onChannelNotFound, progress is always reported here, together with the channel's
        // name.
        mPercentage = ((mCurrentChannel - FIRST_CHANNEL) * 100) / NUM_CHANNELS;
        String channelName = mNIT.getChannelName().trim();
        // A blank NIT name falls back to the service name chosen above.
        if (channelName.isEmpty() && (defaultChannelName != null)) {
            channelName = defaultChannelName;
        }
        notifyProgress(mChannelsFound, mPercentage, channelName);
        tuneNextChannel();
    }

    private void addService(Service service, boolean isOneSeg) {
        ServiceDBHelper.getInstance().addService(mContext, mCurrentChannel,
                service.getServiceID(), service.getServiceName(), isOneSeg,
                service.getServiceNumber(), false);

        /* Report channel info for the first service found. */
        if ((mOneSegCount + mHDCount + mSDCount) == 0) {

            // Channel info is sent only for the very first service stored in the whole scan, since
            // every later call finds at least one count above zero.
            String pychNum = DTVCheckinHelper.getChannelNumber(service.getServiceNumber(),
                    mNIT.getChannelVirtualNumber(), isOneSeg, true);

            String channelName = (service.getServiceName() != null) ? service.getServiceName() : "";
            String areaName = (mNIT.getPrefix() != null) ? mNIT.getPrefix() : "";
            DTVCheckinHelper.sendChannelInfo(channelName, pychNum,
                    mNIT.getAreaCode(), areaName);
        }

        // One-seg, service number 0 (HD) and the rest (SD) are tallied separately; a synthesized
        // one-seg service counts too.
        if (isOneSeg) {
            mOneSegCount++;
        } else if (service.getServiceNumber() == 0) {
            mHDCount++;
        } else {
            mSDCount++;
        }
    }

    private void notifyProgress(int channelsFound, int percentageComplete, String channelName) {
        if (mListener == null) return;
        mListener.onProgressUpdated(channelsFound, percentageComplete, channelName);
    }

    private void onScanFinished() {
        // The flag is set before the tuner is stopped, so that the resulting response is routed to
        // scanCompleted.
        mTunerStopOperation = true;
        TunerController.getInstance().stopTuner();
        DTVCheckinHelper.sendScan(mOneSegCount, mSDCount, mHDCount);
    }

    private void processTableFound() {
        if (!mIsRunning) {
            tuneNextChannel();
            return;
        }

        // A channel is found once NIT and SDT are both present, plus PMT in a one-seg scan;
        // because this runs after each new table, the last table to arrive triggers
        // onChannelFound.
        if (mSDT == null || mNIT == null ||
            (mScanType == ScanType.SCAN_TYPE_ONESEG && mPMT == null)) {
            return;
        }

        onChannelFound();
    }

    public void abortScan() {
        // Posted, so the abort runs in order with other scan work; tuneNextChannel then sees
        // mIsRunning false and finishes.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mIsRunning = false;
                ChannelController.getInstance().setParserListener(null);
                cancelTimer();
                tuneNextChannel();
            }
        });
    }

    @Override
    public void onOperationFinished(final TunerController.TunerResponseListener.TunerResponse response, int i) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (response) {
                    case TUNER_RESPONSE_TUNE_OK:
                        onChannelTuned();
                        break;
                    case TUNER_RESPONSE_TUNER_STOPPED:
                        scanCompleted();
                        break;
                    default:
                        // Before the stop is requested, any other response is a failed tune that
                        // retries or skips the channel; after it, any response completes the scan.
                        if (!mTunerStopOperation) {
                            onChannelNotFound();
                        } else {
                            scanCompleted();
                        }
                }
            }
        });
    }

    private void scanCompleted() {
        DTVPreference.setServicesCount(mContext, mChannelsFound);
        if (mListener != null) {
            mListener.onScanCompleted(mChannelsFound);
        }
        // quitSafely still runs the messages that are already due but drops delayed ones, such as
        // pending timers.
        stopScanThread();
    }

    @Override
    public void notify(final NITData nit) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mNIT == null) {
                    mNIT = nit;
                    processTableFound();
                }
            }
        });
    }

    @Override
    public void notify(final SDTData sdt) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mSDT == null) {
                    mSDT = sdt;
                    processTableFound();
                }
            }
        });
    }

    @Override
    public void notify(EITData eit) {    }

    @Override
    public void notify(int i, AITData ait) {    }

    @Override
    public void notify(TOTData tot) {    }

    @Override
    public void notify(final PMTData pmt) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The PMT is stored in every scan type, but only a one-seg scan waits on it; other
                // scans use it only to classify services.
                if (mPMT == null) {
                    mPMT = pmt;
                    if (mScanType == ScanType.SCAN_TYPE_ONESEG) {
                        processTableFound();
                    }
                }
            }
        });
    }

    /**
     * Orders keys by their values in the map, highest first; every key compared must be present in
     * the map.
     */
    static class ValueComparator<K, V extends Comparable<V>> implements Comparator<K> {
        Map<K, V> map;

        ValueComparator(Map<K, V> base) {
            this.map = base;
        }

        @Override
        public int compare(K keyA, K keyB) {
            // Higher value first
            return map.get(keyB).compareTo(map.get(keyA));
        }
    }

    /**
     * Example: {0:5, 12:3, 40:1} sorts as 0, 12, 40; 0 is skipped, 12 is chosen if it is a valid
     * preset code, and 40 is skipped with fewer than 2 channels. If no code qualifies, 0 is
     * stored.
     */
    private void getCurrentAreaCode() {
        int currentAreaCode = 0;
        ValueComparator<Integer, Integer> comparator = new ValueComparator<Integer,Integer>(mAreaCode);

        // Area codes with the most channels first.
        ArrayList<Integer> keys = new ArrayList<Integer>(mAreaCode.keySet());
        Collections.sort(keys, comparator);
        for (Integer key : keys) {
            if (key == 0 || mAreaCode.get(key) < 2) continue;
            if (PresetDBHelper.getInstance().isValidAreaCode(mContext, key)) {
                currentAreaCode = key;
                break;
            }
        }

        // The stored count matches the scan type: one-seg services for one-seg scans, otherwise HD
        // plus SD.
        int servicesCount = (mScanType == ScanType.SCAN_TYPE_ONESEG) ?
                                mOneSegCount : mHDCount + mSDCount;
        PresetDBHelper.getInstance().updatePresetData(mContext, currentAreaCode, servicesCount);
    }
}
