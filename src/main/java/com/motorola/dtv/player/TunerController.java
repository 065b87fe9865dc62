package com.motorola.dtv.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.motorola.dtv.modapi.ModApi;
import com.motorola.dtv.model.Signal;
import com.motorola.dtv.player.TunerController.TunerResponseListener.TunerResponse;
import com.motorola.dtv.tool.emulator.FileTunerEmulator;
import com.motorola.dtv.tuner.hardware.TunerServiceInterface;
import com.motorola.dtv.tuner.hardware.TunerServiceInterfaceImpl;
import com.motorola.dtv.util.AntennaUtils;
import com.motorola.dtv.util.Logger;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 *  Controls tuning and streaming
 *  
 */
public class TunerController implements TunerServiceInterface.TunerConnectionListener {

    private static final String LOG_TAG = TunerController.class.getSimpleName();

    /**
     * Sentinel returned by getSignalRSSI() whenever the tuner is not streaming.
     */
    private static final double RSSI_INVALID_VALUE = Double.MAX_VALUE;

    // Amount of time to hold before unbinding after tuner has been stopped.
    private static final long UNBIND_AFTER_STOP_TIME = TimeUnit.SECONDS.toMillis(10);

    /**
     * The singleton holds only application contexts, since every setter stores
     * getApplicationContext(), so no Activity is kept alive.
     */
    @SuppressLint("StaticFieldLeak")
    private static final TunerController INSTANCE = new TunerController();

    /**
     * Enumeration to describe the tuner abstract state
     */
    private enum State {
        TUNER_STATE_MOD_SHUTDOWN,           // MOD shutdown
        TUNER_STATE_STOPPED,                // Tuner stopped
        TUNER_STATE_INITIALIZED,            // Tuner initialized
        TUNER_STATE_STREAMING               // Tuner streaming
    }

    /**
     * Enumeration to describe the tuner service state
     */
    private enum ServiceState {
        SERVICE_STATE_DISCONNECTED,         // Service disconnected
        SERVICE_STATE_CONNECTING,           // Service connecting
        SERVICE_STATE_CONNECTED             // Service connected
    }

    /**
     * Enumeration to describe the tuner operation
     */
    private enum TunerOperation {
        TUNER_OPERATION_TUNE,
        TUNER_OPERATION_STOP,
        TUNER_OPERATION_FULLSEG_SUPPORT,
        TUNER_OPERATION_INIT_MOD,
        TUNER_OPERATION_INIT_MOD_SERVICE,
        TUNER_OPERATION_SHUTDOWN_MOD_SERVICE
    }

    /**
     *  Tuner response listener interface. 
     *  Return values are inside a thread other than the UI Thread.
     */
    public interface TunerResponseListener {
        enum TunerResponse {
            TUNER_RESPONSE_TUNE_OK,                      // Tuned ok
            TUNER_RESPONSE_TUNER_STOPPED,                // Tuner stopped
            TUNER_RESPONSE_ERROR,                        // Error tuning
            TUNER_RESPONSE_INVALID_STATE,                // Invalid state
            TUNER_RESPONSE_FULLSEG_SUPPORTED,            // Full Seg Supported
            TUNER_RESPONSE_FULLSEG_NOTSUPPORTED,         // Full Seg NOT Supported
            TUNER_RESPONSE_MOD_INIT_SUCCESS,             // Initialization successful
            TUNER_RESPONSE_MOD_INIT_FAILURE,             // Initialization failed
            TUNER_RESPONSE_MOD_INIT_NO_PERMISSION,       // MOD permission denied
            TUNER_RESPONSE_MOD_INIT_NO_RAW_PERMISSION    // MOD raw permission denied
        }

        /**
         * Response after trying to perform an operation
         *
         * @param response      Response
         * @param transactionId Transaction ID returned by the method that requested the operation
         */
        void onOperationFinished(TunerResponse response, int transactionId);
    }

    /**
     * Also used for unbinding and the MOD checks, so it must be set before the first operation.
     * stopTuner() does not set it.
     */
    private Context mContext;                           // Application context from the last operation that set one
    private State mTunerState = State.TUNER_STATE_MOD_SHUTDOWN; // Current tuner state

    private Thread mStreamThread;                       // Streaming thread
    private Thread mTunerThread;                        // Tuner thread
    private TunerStreamRunnable mStreamRunnable;        // Streaming runnable object
    private FileTunerEmulator mTunerEmulator;				// File tuner emulator

    private TunerResponseListener mListener = null;     // Registered response listener
    /**
     * Incremented on the calling thread for every request. Each request method returns this value,
     * and it is echoed in onOperationFinished().
     */
    private int mTransactionId = 0;                     // Transaction id, auto incremented with each request
    private Runnable mTimerRunnable;                    // Unbind timer

    private ServiceState mServiceState = ServiceState.SERVICE_STATE_DISCONNECTED; // Current service state

    private LinkedBlockingQueue<Operation> mQueue = new LinkedBlockingQueue<Operation>(); // Operations queue
    private Handler mHandler = new Handler(Looper.getMainLooper());           // Handler for unbind timer
    
    public static TunerController getInstance() {
        return INSTANCE;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        if (mTunerState == State.TUNER_STATE_STREAMING) {
            stopTunerStream();
        }

        // The tuner is closed unless it is already stopped. The stream is stopped first, because
        // it reads from the socket opened after tuning.
        if (((mTunerState != State.TUNER_STATE_STOPPED) && (mContext != null))) {
            TunerServiceInterfaceImpl.getInstance().tunerClose();
        }

        cancelUnbindTimer();

        TunerServiceInterfaceImpl.getInstance().shutdownModService();
        stopTunerThread();

        unbindService();
    }

    /**
     * Creates a file tuner emulator for the given file.
     *
     * @param fileName File to be played by the emulator
     */
    public void tuneFile(String fileName) {
    	// The emulator is only created here. It does nothing until startTunerEmulator() is called.
    	stopTunerEmulator();
    	mTunerEmulator = new FileTunerEmulator(fileName, ChannelController.getInstance().getNewParser(false));
    }

    /**
     * Starts the file tuner emulator, if one exists.
     */
    public void startTunerEmulator() {
    	if (mTunerEmulator != null) {
			mTunerEmulator.start();
		}
    }

    /**
     * Stops the file tuner emulator. 
     */
    public void stopTunerEmulator() {
        if (mTunerEmulator != null) {
            mTunerEmulator.stopEmulator();
            // Cleared so a later startTunerEmulator() is a no-op until tuneFile() creates a new
            // one.
            mTunerEmulator = null;
        }
    }

    /**
     * Register a new tuner response listener
     *
     * @param listener {@link TunerResponseListener} tuner response listener
     */
    public void registerResponseListener(TunerResponseListener listener) {
        // Only one listener is kept. Replacing it stops responses to operations already queued for
        // the previous one.
        mListener = listener;
    }

    /**
     * Unregister listener, if it is already registered
     *
     * @param listener {@link TunerResponseListener} tuner response listener
     */
    public void unregisterResponseListener(TunerResponseListener listener) {

        // Only clears the slot if this exact instance is registered, so a late unregister cannot
        // remove a newer listener.
        if (mListener == listener) {
            mListener = null;
        }
    }

    /**
     * Tune a channel
     *
     * @param context Application context
     * @param channel Channel to tune
     *
     * @return A transaction ID that identifies this tuner operation
     */
    public int tuneChannel(Context context, int channel) {
        return tuneChannel(context, channel, false);
    }

    /**
     * Tune a channel
     *
     * @param context Application context
     * @param channel Channel to tune
     * @param isScan true if channel scan is requested, false otherwise
     *
     * @return A transaction ID that identifies this tuner operation
     */
    public int tuneChannel(Context context, int channel, boolean isScan) {
    	
    	Logger.i(LOG_TAG, "Tune channel: " + channel);
    	
        mTransactionId++;

        Operation op = new Operation();
        op.channel = channel;
        op.isScan = isScan;
        op.operation = TunerOperation.TUNER_OPERATION_TUNE;
        // The listener is captured at request time. If it is no longer registered when the
        // operation finishes, the response is dropped.
        op.listener = mListener;
        op.transactionId = mTransactionId;

        mContext = context.getApplicationContext();

        processTunerOperation(op);

        return mTransactionId;
    }

    /**
     * Stop tuning a channel.
     *
     * @return transactionId of this operation
     */
    public int stopTuner() {
        Logger.i(LOG_TAG, "Stop tuner");

        mTransactionId++;

        Operation op = new Operation();
        op.operation = TunerOperation.TUNER_OPERATION_STOP;
        op.listener = mListener;
        op.transactionId = mTransactionId;

        processTunerOperation(op);
        return mTransactionId;
    }

    /**
     * Start a tuner recording
     * 
     * @param fileName Absolute file path along with file name
     * @return Generated file name, or null if not streaming.
     */
    public String startTSRecording(String fileName) {
        // Recording needs an active stream runnable. Without one, null is returned and nothing is
        // recorded.
        if (mStreamRunnable != null) {
            return mStreamRunnable.startTSRecording(fileName);
        }

        return null;
    }

    /**
     * Stop a tuner recording
     */
    public void stopTSRecording() {
        if (mStreamRunnable != null) {
            mStreamRunnable.stopTSRecording();
        }
    }

    /**
     * Internal method to start tuner stream
     */
    private boolean startTunerStream(boolean isScan) {

        Logger.i(LOG_TAG, "Start tuner stream");

        // A null address means no socket, so no stream thread is created and the tune fails.
        String address = TunerServiceInterfaceImpl.getInstance().openSocket();

        if (address != null) {

            // Scan tunes get a parser created with isScan true. Normal tunes get one with false.
            mStreamRunnable = new TunerStreamRunnable(address, ChannelController.getInstance().getNewParser(isScan));

            mStreamThread = new Thread(mStreamRunnable);
            mStreamThread.setName("TunerStreamThread");

            // Start stream thread
            mStreamThread.start();

            // If the stream thread has already ended right after start(), this counts as a failed
            // tune.
            if (mStreamThread.isAlive()) {
                return true;
            } else {
                mStreamThread = null;
            }
        }

        return false;
    }

    /**
     * Internal method to stop tuner stream
     */
    private void stopTunerStream() {

        Logger.i(LOG_TAG, "Stop tuner stream");

        if (mStreamRunnable != null) {
            // request runnable to stop
            mStreamRunnable.interrupt();
            mStreamRunnable = null;
        }

        if (mStreamThread != null) {
            // interrupt thread
            mStreamThread.interrupt();
            mStreamThread = null;
        }

        // The parser state is reset and the socket closed after both the runnable and the thread
        // have been told to stop.
        ChannelController.getInstance().reset();
        TunerServiceInterfaceImpl.getInstance().closeSocket();
    }

    /**
     * Get the signal RSSI
     *
     * @return a double representing actual tuner RSSI
     */
    public double getSignalRSSI() {

        double ret = RSSI_INVALID_VALUE;

        if (mTunerState == State.TUNER_STATE_STREAMING) {
            ret = TunerServiceInterfaceImpl.getInstance().getSignalRSSI();
        }

        return ret;
    }

    /**
     * Get all signal info
     *
     * @return a signal for the current channel, or null if not streaming
     */
    public Signal getSignal() {

        Signal ret = null;

        if (mTunerState == State.TUNER_STATE_STREAMING) {
            ret = TunerServiceInterfaceImpl.getInstance().getSignal();
        }

        return ret;
    }

    /**
     * Returns true if tuner is currently streaming, false otherwise
     */
    boolean isStreaming() {
        return mTunerState == State.TUNER_STATE_STREAMING;
    }

    /**
     * Returns true if tuner is currently stopped or MOD is shut down, false otherwise
     */
    boolean isStopped() {
        return mTunerState == State.TUNER_STATE_STOPPED ||
               mTunerState == State.TUNER_STATE_MOD_SHUTDOWN;
    }

    /**
     * Check if full segment is supported or not
     *
     * @param context Application context
     *
     * @return A transaction ID that identifies this tuner operation
     */
    public int isFullSegSupported(Context context) 
    {
        mTransactionId++;

        Operation op = new Operation();
        op.operation = TunerOperation.TUNER_OPERATION_FULLSEG_SUPPORT;
        op.listener = mListener;
        op.transactionId = mTransactionId;

        mContext = context.getApplicationContext();

        processTunerOperation(op);
        return mTransactionId;
    }

    /**
     * Initialize MOD
     *
     * @param context Application context
     *
     * @return A transaction ID that identifies this tuner operation
     */
    public int initMod(Context context) {
        Logger.i(LOG_TAG, "Initialize mod");

        mTransactionId++;

        Operation op = new Operation();
        op.operation = TunerOperation.TUNER_OPERATION_INIT_MOD;
        op.listener = mListener;
        op.transactionId = mTransactionId;

        mContext = context.getApplicationContext();

        processTunerOperation(op);

        return mTransactionId;
    }

    /**
     * Initialize MOD service
     *
     * @param context Application context
     *
     * @return A transaction ID that identifies this tuner operation
     */
    int initModService(Context context) {
        Logger.i(LOG_TAG, "Initialize mod service");

        mTransactionId++;

        Operation op = new Operation();
        op.operation = TunerOperation.TUNER_OPERATION_INIT_MOD_SERVICE;
        op.listener = mListener;
        op.transactionId = mTransactionId;

        mContext = context.getApplicationContext();

        processTunerOperation(op);

        return mTransactionId;
    }

    /**
     * Shutdown MOD service
     *
     * @param context Application context
     *
     * @return A transaction ID that identifies this tuner operation
     */
    public int shutdownModService(Context context) {
        Logger.i(LOG_TAG, "Shutdown mod service");

        mTransactionId++;

        Operation op = new Operation();
        op.operation = TunerOperation.TUNER_OPERATION_SHUTDOWN_MOD_SERVICE;
        op.listener = mListener;
        op.transactionId = mTransactionId;

        mContext = context.getApplicationContext();

        processTunerOperation(op);

        return mTransactionId;
    }

    /**
     * Internal method to process a new operation request
     */
    private void processTunerOperation(Operation op) {

        // bind if service is not connected
        if (mServiceState != ServiceState.SERVICE_STATE_CONNECTED) {
            mServiceState = ServiceState.SERVICE_STATE_CONNECTING;
            if (!TunerServiceInterfaceImpl.getInstance().bindService(mContext, this)) {
                Logger.e(LOG_TAG, "Error while binding to dtvservice");

                // service binding error
                mTunerState = State.TUNER_STATE_STOPPED;

                sendResponse(TunerResponse.TUNER_RESPONSE_ERROR, op.listener, op.transactionId);
                return;
            } else {
                // make sure tuner thread is stopped while service is binding. 
                // It will be started again once the service connects.
                stopTunerThread();
            }
        }

        try {
            // Schedule operation in the queue
            mQueue.put(op);
        } catch (InterruptedException e) {
            sendResponse(TunerResponse.TUNER_RESPONSE_ERROR, op.listener, op.transactionId);
        }
    }

    /**
     * Start the tuner thread to listen to operation in the queue
     */
    private void startTunerThread() {
        
        // At most one tuner thread runs. A second connect while it is alive reuses it.
        if ((mTunerThread == null) || !mTunerThread.isAlive()) {
            mTunerThread = new Thread() {
                @Override
                public void run() {
                    super.run();

                    Logger.d(LOG_TAG, "Tuner thread started");

                    Operation op;

                    do {
                        // try and interpret messages
                        try {
                            // blocks on the queue
                            op = mQueue.take();
                        } catch (InterruptedException e) {
                            Logger.d(LOG_TAG, "Tuner thread stopped");
                            return;
                        }

                        // Coalescing rule: a tune followed by another queued tune is dropped and
                        // answered with TUNER_RESPONSE_ERROR. A MOD service shutdown followed by
                        // an init MOD, init MOD service or tune is dropped with no response. Every
                        // other operation runs even when more are queued.
                        if (mQueue.size() > 0) {
                            // if there is a next message, check if it is a tune operation, in that case
                            // discard the current operation since it is considered invalid now

                            Operation nextOp = mQueue.peek();
                            
                            // The queue can be emptied between size() and peek(), since
                            // stopTunerThread() clears it from another thread. The operation
                            // already taken is then processed normally.
                            if (nextOp == null) {
                                // queue was emptied meanwhile, process the operation
                                processTunerBackgroundOperation(op);
                                
                            } else {
                            
                                TunerOperation operation = nextOp.operation;
    
                                if ((op.operation == TunerOperation.TUNER_OPERATION_TUNE) && (operation == TunerOperation.TUNER_OPERATION_TUNE)) {
    
                                    sendResponse(TunerResponse.TUNER_RESPONSE_ERROR, op.listener, op.transactionId);
                                    Logger.d(LOG_TAG, "Discarding tuning operation due to next tune on queue");
    
                                } else if ((op.operation == TunerOperation.TUNER_OPERATION_SHUTDOWN_MOD_SERVICE)
                                           && ((operation == TunerOperation.TUNER_OPERATION_INIT_MOD) 
                                               || (operation == TunerOperation.TUNER_OPERATION_INIT_MOD_SERVICE)
                                               || (operation == TunerOperation.TUNER_OPERATION_TUNE))) {
    
                                    Logger.i(LOG_TAG, "Discarding shutdown due to next mod operation");
    
                                } else {
                                    processTunerBackgroundOperation(op);
                                }
                            }
                        } else {
                            // current operation is last one on queue, process it
                            processTunerBackgroundOperation(op);
                        }

                    } while (op != null);
                }
            };

            mTunerThread.setName("TunerControllerThread");
            mTunerThread.start();
        }
    }
    

    /**
     * Stop tuner thread
     */
    private void stopTunerThread() {
        
        if (mTunerThread != null) {
            if (mTunerThread.isAlive()) {
                // The reference is cleared and the queue emptied only for a live thread. A dead
                // thread stays referenced until startTunerThread() replaces it.
                mTunerThread.interrupt();
                mTunerThread = null;
                mQueue.clear();
            }
        }
    }

    private void unbindService() {
        if (mServiceState != ServiceState.SERVICE_STATE_DISCONNECTED) {

            // unbind from the service
            TunerServiceInterfaceImpl.getInstance().unbindService(mContext);

            mServiceState = ServiceState.SERVICE_STATE_DISCONNECTED;
        }
    }

    /**
     * Internal method to process actual operation in the queue
     */
    private void processTunerBackgroundOperation(Operation op) {

        Logger.d(LOG_TAG, "processTunerBackgroundOperation. ServiceState=" + mServiceState +
                       ", state=" + mTunerState + ", operation=" + op.operation);

        // check for fullseg support first because it can be requested in any state
        if (op.operation == TunerOperation.TUNER_OPERATION_FULLSEG_SUPPORT) {

            boolean oneSegSupported = TunerServiceInterfaceImpl.getInstance().isFullSegSupported();

            startUnbindTimer();

            if (oneSegSupported) {

                sendResponse(TunerResponse.TUNER_RESPONSE_FULLSEG_SUPPORTED, op.listener, op.transactionId);
            } else {
                sendResponse(TunerResponse.TUNER_RESPONSE_FULLSEG_NOTSUPPORTED, op.listener, op.transactionId);
            }

            return;
        }

        switch (mTunerState) {
            
            case TUNER_STATE_MOD_SHUTDOWN:
                if (ModApi.get().isModVariant(mContext)) {
    
                    // Init MOD service sends no response in this state. In every other state the
                    // operation is ignored silently.
                    if (op.operation == TunerOperation.TUNER_OPERATION_INIT_MOD_SERVICE) {
                        ModApi.get().init(mContext);
                        mTunerState = State.TUNER_STATE_STOPPED;
                        break;
                    } else if (op.operation == TunerOperation.TUNER_OPERATION_TUNE) {
                        ModApi.get().init(mContext);
                        mTunerState = State.TUNER_STATE_STOPPED;
                        // The tune is queued again behind any operations already waiting, not run
                        // now. It runs later in the STOPPED state and can still be discarded by a
                        // following tune.
                        processTunerOperation(op);
                        break;
                    }
    
                    // Only init MOD service and tune are accepted before MOD init. Stop, init MOD
                    // and shutdown get TUNER_RESPONSE_INVALID_STATE.
                    sendResponse(TunerResponse.TUNER_RESPONSE_INVALID_STATE, op.listener, op.transactionId);
                    break;
                } else {
                    mTunerState = State.TUNER_STATE_STOPPED;
                }
            // Intentional fall-through from TUNER_STATE_MOD_SHUTDOWN when the device is not a MOD
            // variant. The state becomes STOPPED and the same operation is handled by the STOPPED
            // branch in the same pass.
            case TUNER_STATE_STOPPED:

                if (op.operation == TunerOperation.TUNER_OPERATION_INIT_MOD) {
                    TunerResponse response = TunerResponse.TUNER_RESPONSE_MOD_INIT_FAILURE;

                    cancelUnbindTimer();

                    // Perform MOD init
                    int modInit = TunerServiceInterfaceImpl.getInstance().modInit();

                    // Code 0 maps to success, 1 to no permission and 3 to no raw permission. Any
                    // other value keeps the preset TUNER_RESPONSE_MOD_INIT_FAILURE.
                    switch (modInit) {
                    case 0:
                        response = TunerResponse.TUNER_RESPONSE_MOD_INIT_SUCCESS;
                        break;
                    case 1:
                        response = TunerResponse.TUNER_RESPONSE_MOD_INIT_NO_PERMISSION;
                        break;
                    case 3:
                        response = TunerResponse.TUNER_RESPONSE_MOD_INIT_NO_RAW_PERMISSION;
                        break;
                    }

                    sendResponse(response, op.listener, op.transactionId);

                } else if (op.operation == TunerOperation.TUNER_OPERATION_TUNE) {

                    cancelUnbindTimer();

                    // broadcast that the antenna is unavailable
                    AntennaUtils.sendAntennaUnavailableBroadCast(mContext);

                    // init tuner again
                    boolean ret = TunerServiceInterfaceImpl.getInstance().tunerInit();

                    if (ret) {

                        // tuner init ok, now tune
                        mTunerState = State.TUNER_STATE_INITIALIZED;
                        // Recurses with the state now INITIALIZED, so the same tune reaches tune()
                        // and the stream start in this pass. Only one TUNE_OK or error response is
                        // sent.
                        processTunerBackgroundOperation(op);

                    } else {
                        TunerServiceInterfaceImpl.getInstance().tunerClose();
                        startUnbindTimer();

                        TunerResponse response = TunerResponse.TUNER_RESPONSE_ERROR;
                        ModApi api = ModApi.get();

                        if (api.isModVariant(mContext)) {
                            if (!api.hasRawPermission()) {
                                response = TunerResponse.TUNER_RESPONSE_MOD_INIT_NO_RAW_PERMISSION;
                            }
                        }

                        sendResponse(response, op.listener, op.transactionId);
                    }
                } else if (op.operation == TunerOperation.TUNER_OPERATION_STOP) {
                    // Tuner already stopped
                    sendResponse(TunerResponse.TUNER_RESPONSE_INVALID_STATE, op.listener, op.transactionId);
                } else if (op.operation == TunerOperation.TUNER_OPERATION_SHUTDOWN_MOD_SERVICE) {
                    // shutdown mod service
                    TunerServiceInterfaceImpl.getInstance().shutdownModService();
                    startUnbindTimer();

                    mTunerState = State.TUNER_STATE_MOD_SHUTDOWN;
                }

                break;

            case TUNER_STATE_INITIALIZED:
                if (op.operation == TunerOperation.TUNER_OPERATION_TUNE) {

                    cancelUnbindTimer();

                    // Tune the channel
                    boolean ret = TunerServiceInterfaceImpl.getInstance().tune(op.channel);

                    if (ret) {

                        // Starting tuner stream
                        ret = startTunerStream(op.isScan);
                    }

                    if (ret) {

                        mTunerState = State.TUNER_STATE_STREAMING;

                        sendResponse(TunerResponse.TUNER_RESPONSE_TUNE_OK, op.listener, op.transactionId);
                    } else {

                        // A failed scan tune leaves the tuner initialized, so the next scan
                        // channel goes straight to tune() without tunerInit(). A failed normal
                        // tune closes the tuner and returns to STOPPED.
                        if (op.isScan) {
                            mTunerState = State.TUNER_STATE_INITIALIZED;
                        } else {
                            TunerServiceInterfaceImpl.getInstance().tunerClose();
                            startUnbindTimer();
                            mTunerState = State.TUNER_STATE_STOPPED;
                        }

                        TunerResponse response = TunerResponse.TUNER_RESPONSE_ERROR;
                        ModApi api = ModApi.get();

                        if (api.isModVariant(mContext)) {
                            if (!api.hasRawPermission()) {
                                response = TunerResponse.TUNER_RESPONSE_MOD_INIT_NO_RAW_PERMISSION;
                            }
                        }

                        sendResponse(response, op.listener, op.transactionId);
                    }
                } else if (op.operation == TunerOperation.TUNER_OPERATION_STOP) {
                    TunerServiceInterfaceImpl.getInstance().tunerClose();
                    startUnbindTimer();

                    mTunerState = State.TUNER_STATE_STOPPED;

                    sendResponse(TunerResponse.TUNER_RESPONSE_TUNER_STOPPED, op.listener, op.transactionId);
                } else if (op.operation == TunerOperation.TUNER_OPERATION_INIT_MOD) {
                    // Already initialized
                    sendResponse(TunerResponse.TUNER_RESPONSE_INVALID_STATE, op.listener, op.transactionId);
                } else if (op.operation == TunerOperation.TUNER_OPERATION_SHUTDOWN_MOD_SERVICE) {
                    // shutdown mod service
                    TunerServiceInterfaceImpl.getInstance().shutdownModService();
                    startUnbindTimer();

                    mTunerState = State.TUNER_STATE_MOD_SHUTDOWN;
                }

                break;

            case TUNER_STATE_STREAMING:
                if (op.operation == TunerOperation.TUNER_OPERATION_TUNE) {

                    // Stop previous channel
                    stopTunerStream();

                    // Move to initialized state and process pending tune
                    mTunerState = State.TUNER_STATE_INITIALIZED;
                    // The old stream is stopped first, and the state is dropped to INITIALIZED.
                    // The recursive call then tunes the new channel without closing and
                    // re-initialising the tuner.
                    processTunerBackgroundOperation(op);

                } else if (op.operation == TunerOperation.TUNER_OPERATION_STOP) {
                    stopTunerStream();

                    TunerServiceInterfaceImpl.getInstance().tunerClose();
                    startUnbindTimer();

                    mTunerState = State.TUNER_STATE_STOPPED;

                    sendResponse(TunerResponse.TUNER_RESPONSE_TUNER_STOPPED, op.listener, op.transactionId);
                } else if (op.operation == TunerOperation.TUNER_OPERATION_INIT_MOD) {
                    // Already initialized
                    sendResponse(TunerResponse.TUNER_RESPONSE_INVALID_STATE, op.listener, op.transactionId);
                } else if (op.operation == TunerOperation.TUNER_OPERATION_SHUTDOWN_MOD_SERVICE) {
                    // shutdown mod service
                    stopTunerStream();
                    // Order matters here: the stream and its socket are stopped before the tuner
                    // is closed, and the tuner is closed before the MOD service is shut down.
                    TunerServiceInterfaceImpl.getInstance().tunerClose();
                    TunerServiceInterfaceImpl.getInstance().shutdownModService();
                    startUnbindTimer();

                    mTunerState = State.TUNER_STATE_MOD_SHUTDOWN;
                }

                break;

        }
    }

    /**
     * Internal method to send a response
     */
    private void sendResponse(TunerResponse response, TunerResponseListener listener, int transactionId) {

        // A response goes only to the listener captured when the operation was requested, and only
        // if it is still the registered one. Registering another listener or unregistering drops
        // responses to operations already queued. Responses are sent from the tuner thread, except
        // bind failures, which use the caller's thread.
        if ((listener != null) && (listener == mListener)) {
            Logger.i(LOG_TAG, "Sending response: " + response);
            listener.onOperationFinished(response, transactionId);
        }
    }

    /**
     * Cancels pending timer to unbind service after stopping operation
     */
    private void cancelUnbindTimer() {

        // Check if there is an active timer
        if (mTimerRunnable != null) {

            mHandler.removeCallbacks(mTimerRunnable);
            mTimerRunnable = null;
        }
    }

    /**
     * Sets a timer to unbind from service after UNBIND_AFTER_STOP_TIME
     */
    private void startUnbindTimer() {

        // Make sure existing timer is cancelled
        cancelUnbindTimer();

        // Create a new timer
        mTimerRunnable = new Runnable() {
            @Override
            public void run() {

                // Verify tuner is still stopped or MOD shut down when timer expires
                if (isStopped()) {
                    stopTunerThread();
                    unbindService();
                }
            }
        };

        // Schedule unbind timer.
        mHandler.postDelayed(mTimerRunnable, UNBIND_AFTER_STOP_TIME);
    }

    @Override
    public void onTunerConnected() {
        mServiceState = ServiceState.SERVICE_STATE_CONNECTED;
        if (mTunerState == State.TUNER_STATE_STREAMING) {
            stopTunerStream();
        }
        // Every connect resets the tuner state to STOPPED, whatever it was before, including
        // MOD_SHUTDOWN.
        mTunerState = State.TUNER_STATE_STOPPED;
        startTunerThread();
    }

    @Override
    public void onTunerDisconnected() {
        // Only the service state changes. The tuner thread and tuner state stay as they were, and
        // the next request binds again.
        mServiceState = ServiceState.SERVICE_STATE_DISCONNECTED;
    }

    /**
     * Internal class to store pending operations.
     */
    private static class Operation 
    {
        TunerOperation operation;
        TunerResponseListener listener;
        int channel;
        boolean isScan;
        int transactionId;
    }
}
