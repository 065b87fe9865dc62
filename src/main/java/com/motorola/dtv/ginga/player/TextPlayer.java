/*
 * Displays a text media item inside its own FrameLayout. The player adds that layout to the shared
 * Ginga base view, removes it again, and runs the item's NCL input and output transitions when it
 * appears. A TextFormatter built from the media attributes renders a source into the layout: the
 * media's own uri on play, a focus source passed to changeSrc, and a clicked source shown briefly
 * when an item that already has focus is selected. setFocus keeps a focus flag that decides
 * whether a call paints the focus border, plays the timed selection look, or clears the border and
 * re-renders the original uri. View changes are posted to the UI thread, while listeners are
 * notified from the calling thread.
 */
package com.motorola.dtv.ginga.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.motorola.dtv.ginga.enums.ActionTypeEnum;
import com.motorola.dtv.ginga.formatter.IMediaFormatter;
import com.motorola.dtv.ginga.formatter.TextFormatter;
import com.motorola.dtv.ginga.listener.IPlayerListener;
import com.motorola.dtv.ginga.manager.LayoutManager;
import com.motorola.dtv.ginga.model.NCLTransition;
import com.motorola.dtv.ginga.parser.exceptions.GingaException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TextPlayer implements IFramedPlayer {

    /**
     * The media's own source, rendered on play and again whenever focus is lost; it is also the
     * fallback when no focus source was given.
     */
    private Uri uri;
    /**
     * Source shown while the item has focus, set by the first changeSrc call after focus is
     * gained.
     */
    private Uri focusUri;
    /**
     * Source shown during a selection; set by any changeSrc call made once the focus source is in
     * place, and may be null.
     */
    private Uri clickedUri;
    /**
     * True once the focus source has been rendered, which makes later changeSrc calls record a
     * clicked source instead; it is reset when focus is lost.
     */
    private boolean isSrcChanged = false;
    private IMediaFormatter textFormatter;
    private FrameLayout frameLayout;

    private List<NCLTransition> inputTransitions;
    private List<NCLTransition> outputTransitions;

    private List<IPlayerListener> listeners;
    /**
     * True from the moment focus is gained until the UI-thread runnable of a focus-loss call runs.
     */
    private boolean isFocus = false;
    /**
     * Border opacity from 0 to 1, scaled to a 0..255 alpha byte when the background colour is
     * built.
     */
    private float borderAlpha;

    private static final int CANCEL_PADDING = 0;
    /**
     * Colour and padding for the selection look, copied by setHandller just before startHandler
     * posts it.
     */
    private int selCol;
    private int selPadding;

    /**
     * Delay in milliseconds before startHandler restores the focus look. It is 0, so the restore
     * is posted with no delay, until changeSrc first records a clicked source; it then stays 1000.
     */
    private int clickDuration;
    /**
     * Padding and colour captured when focus is gained and put back after each selection look.
     */
    private int originalPad;
    private int orinalCol;

    /**
     * Only stores state and builds an empty layout; nothing is rendered or attached until play.
     */
    public TextPlayer(Context context, Uri uri, Map<String, String> attributes,
                      List<NCLTransition> inputTransitions, List<NCLTransition> outputTransitions) {
        this.inputTransitions = inputTransitions;
        this.outputTransitions = outputTransitions;

        this.frameLayout = new FrameLayout(context);

        this.uri = uri;

        // One formatter keeps the attributes and is reused for every source rendered into
        // frameLayout.
        textFormatter = new TextFormatter(attributes);

        listeners = new ArrayList<IPlayerListener>();

    }

    /**
     * Renders uri into frameLayout on the calling thread, then posts the attach and the transition
     * start to the UI thread, so listeners may hear START before the layout is on screen. Any
     * failure, including a base view that is not a FrameLayout or whose context is not an
     * Activity, is rethrown as a GingaException carrying the cause's message.
     */
    @Override
    public void play() throws GingaException {
        final FrameLayout frmLayout;
        try {
            frmLayout = (FrameLayout) LayoutManager.getInstance()
                .getGingaBaseView();
            textFormatter.formatMedia(frameLayout, uri);

            ((Activity) frmLayout.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Added hidden so the transitions decide when it shows;
                    // runInputTransitionIfAnyText makes it visible directly when there are none.
                    frameLayout.setVisibility(View.INVISIBLE);
                    frmLayout.addView(frameLayout);

                    runInputTransitionIfAnyText(frameLayout);

                }
            });

            // refresh the listeners
            notifyExecutionListener(ActionTypeEnum.START);
        } catch (Exception e) {
            throw new GingaException("Error while trying to display text. "
                    + e.getMessage(), e);
        }
    }

    /**
     * Removes the layout on the UI thread and notifies STOP without waiting for the removal;
     * unlike play, errors are not wrapped.
     */
    @Override
    public void stop() throws GingaException {

        final FrameLayout frmLayout;
        frmLayout = (FrameLayout) LayoutManager.getInstance().getGingaBaseView();
        ((Activity) frmLayout.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                frmLayout.removeView(frameLayout);
            }
        });

        // refresh the listeners
        notifyExecutionListener(ActionTypeEnum.STOP);

    }

    /**
     * Method created to execute the transitions
     *
     * @param frameLayou
     */
    private void runInputTransitionIfAnyText(FrameLayout frameLayou) {
        // verify and start the transitions in player
        if (inputTransitions != null && !inputTransitions.isEmpty()) {
            // Each input transition goes to the shared TransitionPlayer; in this branch a fade
            // with an accepted subtype is what makes the layout visible.
            for (NCLTransition nclTransition : this.inputTransitions) {
                TransitionPlayer.getInstance().startTransitionIn(
                        nclTransition, frameLayou);
            }
        } else {
            frameLayou.setVisibility(View.VISIBLE);
        }

        // verify and start the transitions out player
        if (outputTransitions != null && !outputTransitions.isEmpty()) {
            // Output transitions start in this same call, right after the input ones, not when the
            // media stops.
            for (NCLTransition nclTransition : this.outputTransitions) {
                TransitionPlayer.getInstance().startTransitionOut(
                        nclTransition, frameLayou);
            }
        } else {
            // With no output transitions the layout is made visible here too, so with no
            // transitions of either kind it simply appears.
            frameLayou.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Disables clicks on the layout and pauses the latest fade and bar wipe held by the shared
     * TransitionPlayer, which may be running on another player's view.
     */
    @Override
    public void pause() throws GingaException {
        frameLayout.setClickable(false);
        frameLayout.setEnabled(false);
        TransitionPlayer.getInstance().pauseTransition();

    }

    @Override
    public void resume() throws GingaException {
        frameLayout.setClickable(true);
        frameLayout.setEnabled(true);
        TransitionPlayer.getInstance().resumeTransition();

    }

    /**
     * Same removal as stop, but listeners are told ABORT.
     */
    @Override
    public void abort() throws GingaException {

        final FrameLayout frmLayout;
        // Remove views from the screen
        frmLayout = (FrameLayout) LayoutManager.getInstance()
                .getGingaBaseView();
        ((Activity) frmLayout.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                frmLayout.removeView(frameLayout);
            }
        });

        // refresh the listeners
        notifyExecutionListener(ActionTypeEnum.ABORT);

    }

    @Override
    public FrameLayout getFrameLayout() {
        return frameLayout;
    }

    /**
     * Replaces the layout used by every later call; a layout already attached by play stays in the
     * base view.
     */
    @Override
    public void setFrameLayout(FrameLayout frameLayout) {
        this.frameLayout = frameLayout;
    }

    @Override
    public void addExecutionListener(IPlayerListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeExecutionListener(IPlayerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Calls the callback matching the action on each registered listener, in registration order.
     */
    @Override
    public void notifyExecutionListener(ActionTypeEnum action) throws GingaException {
        for (IPlayerListener listener : listeners) {
            switch (action) {
                case START:
                    listener.playerStarted();
                    break;
                case PAUSE:
                    listener.playerPaused();
                    break;
                case STOP:
                    listener.playerStopped();
                    break;
                case ABORT:
                    listener.playerAborted();
                    break;
                case RESUME:
                    listener.playerResumed();
                    break;
            }
        }
    }

    /**
     * Applied on the UI thread; the base view is looked up only to reach its Activity.
     */
    @Override
    public void setVisibility(final int visibility) {
        final FrameLayout frmLayout;
        frmLayout = (FrameLayout) LayoutManager.getInstance()
                .getGingaBaseView();
        ((Activity) frmLayout.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                frameLayout.setVisibility(visibility);
            }
        });
    }

    private boolean isFocusSel() {
        return isFocus;
    }

    private void setFocusSel(boolean isFocusSel) {
        isFocus = isFocusSel;
    }

    /**
     * Four cases, chosen by the stored flag and foucs. If the item is not focused and foucs is
     * true, padding, colour and alpha are stored as the originals and the border is painted. If
     * foucs is false, whatever the flag, the border and padding are cleared, both flags are reset
     * on the UI thread, and uri is re-rendered. If the item is already focused and foucs is true,
     * the call is a selection and runs the timed look through setHandller.
     */
    @Override
    public void setFocus(final boolean foucs, final int padding, final int col, final float alpha) throws GingaException {

        final FrameLayout frmlayout;
        frmlayout=(FrameLayout) LayoutManager.getInstance().getGingaBaseView();

        final Activity context=(Activity)frmlayout.getContext();


        if(!isFocusSel())
        {

            if(foucs)
            {
                setFocusSel(true);
                originalPad=padding;
                orinalCol=col;
                borderAlpha=alpha;

                context.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {



                        // Example: alpha 0.5 gives (int)127.5 = 127, shifted to 0x7F000000; col
                        // 0xFF336699 masked to 0x336699; ORed, the background is 0x7F336699. The
                        // colour's own alpha byte is always dropped.
                        int argb = (int) (alpha * 255) << 24 | col & 0x00FFFFFF;
                        frameLayout.setBackgroundColor(argb);
                        frameLayout.setPadding(padding, padding, padding, padding);

                    }
                });


            }
            else
            {
                context.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        frameLayout.setBackgroundColor(Color.TRANSPARENT);
                        frameLayout.setPadding(0, 0, 0, 0 );

                        // The flags are cleared only when this runnable runs, so a call made in
                        // between still sees the old focus state.
                        setIsSrcChanged(false);
                        setFocusSel(false);

                    }
                });

                // Runs on the calling thread, so the original text may be rendered before or after
                // the border is cleared; a formatter failure propagates as GingaException.
                originalSrc();

            }



        }
        else if(foucs)
        {


            // Here padding and col are the selection values; the originals stored on focus gain
            // are kept for the restore.
            setHandller(padding, col);


        }

        else
        {

            context.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    frameLayout.setBackgroundColor(Color.TRANSPARENT);
                    frameLayout.setPadding(0, 0, 0, 0 );
                    setIsSrcChanged(false);
                    setFocusSel(false);

                }
            });

            originalSrc();
        }
    }

    private void setIsSrcChanged(boolean foucs)
    {
        isSrcChanged=foucs;
    }
    private boolean  getIsSrcChanged()
    {
        return isSrcChanged;
    }

    /**
     * While isSrcChanged is false, a non-null source is rendered at once as the focus source and
     * the flag is set; a null source does nothing. Once the flag is set, each call only records
     * the source, null included, as the clicked source and sets clickDuration to 1000 ms. A
     * formatting failure is printed and leaves the flag false, so the next call is again treated
     * as a focus source.
     */
    @Override
    public void changeSrc(Uri source, final int duration)
    {
        if(!getIsSrcChanged())
        {
            if(source!=null)
            {
                try {

                    focusUri = source;

                    textFormatter.formatMedia(frameLayout, source);
                    setIsSrcChanged(true);

                } catch (GingaException e) {
                    e.printStackTrace();
                }
            }


        }
        else
        {
            clickedUri = source;
            clickDuration = 1000;

        }

    }



    /**
     * Re-renders the media's own uri, wrapping a formatter failure with an added message.
     */
    private void originalSrc() throws GingaException
    {

        try {
            textFormatter.formatMedia(frameLayout, uri);

        } catch (GingaException e) {

            throw new GingaException("Error while trying to format media", e);

        }

    }


    private void setHandller(final int padding, final int col)
    {
        selPadding = padding;
        selCol = col;
        // While clickDuration is still 0, the restore is queued directly behind the selection
        // look.
        startHandler(clickDuration);
    }

    /**
     * Callers also run on player threads (a stop re-applies the focus), so the selection look and
     * its restore are both posted to the UI thread's looper.
     */
    private void startHandler(long millisec)
    {
        // Posting both runnables to one main-looper Handler runs them on the UI thread in posting
        // order.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            public void run() {

                // Same colour rule as in setFocus: borderAlpha scaled into the top byte, with
                // selCol's low 24 bits kept.
                int argb = (int) (borderAlpha * 255) << 24 | selCol & 0x00FFFFFF;
                frameLayout.setBackgroundColor(argb);
                frameLayout.setPadding(selPadding, selPadding, selPadding, selPadding);

                try {
                    // A null clickedUri leaves the current text in place and changes only the
                    // border.
                    if(clickedUri != null)
                        textFormatter.formatMedia(frameLayout, clickedUri);
                } catch (GingaException e) {
                    e.printStackTrace();
                }
            }
        });

        // restore the focus look and source after the click duration
        handler.postDelayed(new Runnable() {

            public void run() {

                try {

                    // Uses the borderAlpha stored when focus was gained, with the original colour,
                    // padding and focusUri (the media's own uri when there is no focus source).
                    int argb = (int) (borderAlpha * 255) << 24 | orinalCol & 0x00FFFFFF;
                    frameLayout.setBackgroundColor(argb);
                    frameLayout.setPadding(originalPad, originalPad, originalPad, originalPad);
                    textFormatter.formatMedia(frameLayout, focusUri != null ? focusUri : uri);

                } catch (GingaException e) {
                    // If rendering fails here, the border and padding are already restored but the
                    // clicked text stays; the error is only printed.
                    e.printStackTrace();
                }

            }
        }, millisec);

    }

}
