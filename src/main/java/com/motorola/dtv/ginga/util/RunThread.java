package com.motorola.dtv.ginga.util;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.motorola.dtv.ginga.enums.StateEnum;
import com.motorola.dtv.ginga.listener.IExecutionListener;
import com.motorola.dtv.ginga.listener.IPlayerListener;
import com.motorola.dtv.ginga.manager.LayoutManager;
import com.motorola.dtv.ginga.model.NCLExecutionParameters;
import com.motorola.dtv.ginga.model.NCLNode;
import com.motorola.dtv.ginga.parser.exceptions.GingaException;
import com.motorola.dtv.ginga.player.IFramedPlayer;
import com.motorola.dtv.ginga.player.IPlayer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 
 * Class responsible to create a RunThread class to control a player execution.
 */
@SuppressWarnings("unused")
public class RunThread implements IPlayerListener, Runnable {

    /**
     * One timeline tick, in milliseconds.
     */
    private static final int    SECOND = 1000;

    private List<IExecutionListener> listeners;

    private NCLNode                 runObject;
    private NCLExecutionParameters  executionParameters; 
    private volatile StateEnum      state;
    private IPlayer                 player;
    /**
     * Milliseconds elapsed in the timeline loop. It advances by SECOND only while the state is not
     * PAUSED.
     */
    private int                     timer = 0;

    /**
     * Constructor.
     * 
     * @param player             player
     * @param runObject          runObject
     * @param executionParameters executionParameters
     */
    public RunThread(IPlayer player, NCLNode runObject, NCLExecutionParameters executionParameters) {
        this.player = player;
        this.runObject = runObject;
        this.executionParameters = executionParameters;
        this.listeners = new LinkedList<IExecutionListener>();
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Runnable#run()
     */
    @SuppressLint("LogConditional")
    @Override
    public void run() {
        try {
            // The region is formatted before playing so the frame already has its layout when
            // shown. The listener is registered before play so playerStarted reaches this object.
            // Any failure is only logged and the thread ends.
            this.prepareRegionForPlay();
            this.player.addExecutionListener(this);
            // Blocks this thread for the delay in seconds. It also sets state to STARTED, which
            // the loop below needs to be non-null.
            this.startPlayer(this.executionParameters.getDelay());
            this.executeTimeline();
        } catch (Exception e) {
            Log.v("MEDIA_THREAD", "Error while trying to play the media. " + e.getMessage());
        }
    }

    /**
     * Execute a media timeline, checking the begin, end and explicit duration once per second
     * until the player is stopped or aborted.
     * 
     * @throws GingaException If a problem occurs while the timeline is being executed.
     * 
     */
    private synchronized void executeTimeline() throws GingaException {
        int initialTime = 0;
        // The loop ends only on STOPPED or ABORTED, which are set by stopPlayer or abortPlayer.
        while (!state.equals(StateEnum.STOPPED) && !state.equals(StateEnum.ABORTED)) {

            try {

                if (state.equals(StateEnum.STARTED)) {
                    // Begin and end are compared with timer directly, so they match only when
                    // given in milliseconds and as multiples of SECOND. A begin of 0 means the
                    // media is shown from the first tick. This runs once, so the explicit
                    // duration counts from the begin tick.
                    if ((this.executionParameters.getBegin() == 0)
                            || (this.executionParameters.getBegin() == timer)) {
                        initialTime = timer;
                        if (player instanceof IFramedPlayer) {
                            ((IFramedPlayer) player).setVisibility(View.VISIBLE);
                        }
                        state = StateEnum.RUNNING;
                    }
                }

                if (!state.equals(StateEnum.PAUSED)) {
                    // An end of 0 disables the end check.
                    if ((this.executionParameters.getEnd() != 0)
                            && (this.executionParameters.getEnd() == timer)) {
                        if (player instanceof IFramedPlayer) {
                            ((IFramedPlayer) player).setVisibility(View.INVISIBLE);
                        }
                        this.state = StateEnum.WAITING;
                        this.stopPlayer(0);
                    }
                }

                // Explicit duration is in seconds and is compared with milliseconds since
                // initialTime. It matches only when the product is a multiple of SECOND, e.g. 5
                // fires 5000 ms after the begin tick.
                if (this.executionParameters.getExplicitDuration() > 0) {
                    if (this.executionParameters.getExplicitDuration() * 1000 == timer
                            - initialTime) {
                        if (player instanceof IFramedPlayer) {
                            ((IFramedPlayer) player).setVisibility(View.INVISIBLE);
                        }
                        this.state = StateEnum.WAITING;
                        this.stopPlayer(0);
                    }
                }
                // While paused, timer is frozen, so begin, end and duration are all shifted by the
                // pause length.
                if (!state.equals(StateEnum.PAUSED)) {
                    Thread.sleep(SECOND);
                    timer = timer + SECOND;
                }
            } catch (Exception e) {
                throw new GingaException("Error while trying to execute the media timeline", e);
            }
        }
        // The frame is hidden whenever the loop exits.
        if (player instanceof IFramedPlayer) {
            ((IFramedPlayer) player).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Starts a player after the given delay.
     * 
     * @param delay  delay
     * @throws GingaException If a problem occurs while the player is being started.
     */
    public void startPlayer(float delay) throws GingaException {
        try {
            // Seconds to milliseconds, truncated, so 0.5 gives 500.
            Thread.sleep((long) (delay * 1000));
            this.state = StateEnum.STARTED;
            this.player.play();
        } catch (Exception e) {
            throw new GingaException("Error while trying to start the player", e);
        }
    }

    /**
     * Stops a player after the given delay.
     * 
     * @param delay  delay
     * @throws GingaException If a problem occurs while the player is being stopped.
     */
    public void stopPlayer(float delay) throws GingaException {
        try {
            Thread.sleep((long) (delay * 1000));
            this.player.stop();
            // STOPPED is set only after stop returns, so a failing stop leaves the state
            // unchanged.
            state = StateEnum.STOPPED;
        } catch (Exception e) {
            throw new GingaException("Error while trying to stop the player", e);
        }
    }

    /**
     * Aborts a player after the given delay.
     * 
     * @param delay  delay
     * @throws GingaException If a problem occurs while the player is being aborted.
     */
    public void abortPlayer(float delay) throws GingaException {
        try {
            Thread.sleep((long) (delay * 1000));

            this.player.abort();
        } catch (Exception e) {
            throw new GingaException("Error while trying to abort the player", e);
        } finally {
            // ABORTED is set in finally, even if the sleep or the abort throws, so the timeline
            // loop always ends.
            this.state = StateEnum.ABORTED;
        }
    }

    /**
     * Pauses a player if it is running.
     * 
     * @throws GingaException If a problem occurs while the player is being paused.
     */
    public void pausePlayer() throws GingaException {
        try {
            // Pausing is allowed only from STARTED, RUNNING or RESUMED, and other states are
            // ignored. PAUSED is set before calling the player so the loop stops advancing timer
            // at once.
            if (state.equals(StateEnum.STARTED) || state.equals(StateEnum.RUNNING)
                    || state.equals(StateEnum.RESUMED)) {
                this.state = StateEnum.PAUSED;
                this.player.pause();
            }
        } catch (Exception e) {
            throw new GingaException("Error while trying to pause the player", e);
        }
    }

    /**
     * Resumes a player if it is paused.
     * 
     * @throws GingaException If a problem occurs while the player is being resumed.
     */
    public void resumePlayer() throws GingaException {
        try {
            // Resuming is allowed only from PAUSED.
            if (state.equals(StateEnum.PAUSED)) {
                this.state = StateEnum.RESUMED;
                this.player.resume();
            }
        } catch (Exception e) {
            throw new GingaException("Error while trying to resume the player", e);
        }
    }

    /**
     * Method necessary to reset or format the region according to the information's 
     * of a specific player object.
     */
    private void prepareRegionForPlay() {

        if (this.player instanceof IFramedPlayer) {
            
            // The frame layout is read, formatted for this node, and set back on the player.
            FrameLayout f = ((IFramedPlayer) this.player).getFrameLayout();
            LayoutManager.getInstance().formatRegion(f, this.runObject);
            ((IFramedPlayer) this.player).setFrameLayout(f);
            
        }
    }

    /**
     * Method invoked when a player is started.
     */
    @Override
    public void playerStarted() {
        // Events are sent to a copy so a listener may register further listeners during the
        // callback without a ConcurrentModificationException.
        List<IExecutionListener> list = new ArrayList<IExecutionListener>(this.listeners);
        for (IExecutionListener listener : list) {
            listener.eventStarted(runObject);
        }
    }

    /**
     * Method invoked when a player is resumed.
     */
    @Override
    public void playerResumed() {
        List<IExecutionListener> list = new ArrayList<IExecutionListener>(this.listeners);
        for (IExecutionListener listener : list) {
            listener.eventResumed(runObject);
        }
    }

    /**
     * Method invoked when a player is paused.
     */
    @Override
    public void playerPaused() {
        List<IExecutionListener> list = new ArrayList<IExecutionListener>(this.listeners);
        for (IExecutionListener listener : list) {
            listener.eventPaused(runObject);
        }
    }

    /**
     * Method invoked when a player is aborted.
     */
    @Override
    public void playerAborted() {
        List<IExecutionListener> list = new ArrayList<IExecutionListener>(this.listeners);
        for (IExecutionListener listener : list) {
            listener.eventAborted(runObject);
        }
    }

    /**
     * Method invoked when a player is stopped.
     */
    @Override
    public void playerStopped() throws GingaException {
        List<IExecutionListener> list = new ArrayList<IExecutionListener>(this.listeners);
        for (IExecutionListener listener : list) {
            listener.eventStopped(runObject);
        }
    }

    /**
     * Add an Execution Listener.
     * @param listener listener
     */
    public void addExecutionListener(IExecutionListener listener) {
        // There is no duplicate check, so a listener added twice receives every event twice.
        this.listeners.add(listener);
    }

    public StateEnum getState() {
        return state;
    }

    public IPlayer getPlayer() {
        return player;
    }

}
