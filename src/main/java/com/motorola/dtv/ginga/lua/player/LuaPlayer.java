/*
 * Runs one Lua script as a Ginga media player inside its own FrameLayout, with its own
 * ScriptExecutor and so its own Lua state. play registers the player and makes a canvas sized from
 * the descriptor's region. It then queues three steps on the UI thread in this order: attach the
 * layout to the Ginga base view, run the script file, and post a start event (an ncl start for
 * node players, a key press for key players). Touches on the layout become Lua pointer events, and
 * stop removes the layout. Listeners hear START from play and STOP from stop.
 */
package com.motorola.dtv.ginga.lua.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.motorola.dtv.ginga.Ginga;
import com.motorola.dtv.ginga.enums.ActionTypeEnum;
import com.motorola.dtv.ginga.enums.EventTypeEnum;
import com.motorola.dtv.ginga.listener.IPlayerListener;
import com.motorola.dtv.ginga.lua.canvas.LuaCanvas;
import com.motorola.dtv.ginga.lua.manager.LuaManager;
import com.motorola.dtv.ginga.lua.util.ScriptExecutor;
import com.motorola.dtv.ginga.manager.LayoutManager;
import com.motorola.dtv.ginga.model.NCLDescriptor;
import com.motorola.dtv.ginga.model.NCLNode;
import com.motorola.dtv.ginga.parser.exceptions.GingaException;
import com.motorola.dtv.ginga.player.IFramedPlayer;
import com.motorola.dtv.ginga.player.IPlayer;
import com.motorola.dtv.ginga.player.TransitionPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.luaj.vm2.LuaError;

public class LuaPlayer implements IFramedPlayer{

    private Uri luaUri;
    private FrameLayout frameLayout;
    private LuaCanvas canvas;
    private NCLDescriptor descriptor;
    private List<IPlayerListener> listeners;
    private LuaManager luaManager = LuaManager.getInstance();
    /**
     * One executor per player, so globals defined by one player's script are not seen by another
     * player's script.
     */
    private ScriptExecutor executor = new ScriptExecutor();
    private String label;
    private String id;
    private String key;
    private EventTypeEnum type;
    private static Map<String, IPlayer> notifyList = new HashMap<>();

    /**
     * Node constructor: the node id becomes the label used in the ncl start event, and key stays
     * null.
     */
    public LuaPlayer(Context context, NCLNode luaNode, EventTypeEnum et, NCLDescriptor descriptor, Uri uri) {
        this.label = luaNode.getId();
        if (descriptor != null)
            this.id = descriptor.getId();
        else
            this.id = null;
        this.type = et;
        this.frameLayout = new FrameLayout(context);
        this.listeners = new ArrayList<>();
        this.descriptor = descriptor;
        this.luaUri = uri;
        setOnTouch(frameLayout);
    }

    /**
     * Key constructor: label and type are left null, so play must take the key branch and post a
     * key press.
     */
    public LuaPlayer(Context context, String key, NCLDescriptor descriptor, Uri uri) {
        if (descriptor != null)
            this.id = descriptor.getId();
        else
            this.id = null;
        this.key = key;
        this.frameLayout = new FrameLayout(context);
        this.listeners = new ArrayList<>();
        this.descriptor = descriptor;
        this.luaUri = uri;
        setOnTouch(frameLayout);
    }

    private void setOnTouch(View v){
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Raw coordinates are absolute screen positions, not positions relative to this
                // view; sendTouchEvent rescales them.
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();

                // Masking strips the pointer-index bits, so a second finger's down or up matches
                // the POINTER cases; other actions, such as cancel, send nothing.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        sendTouchEvent(x, y, "press");
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        sendTouchEvent(x, y, "press");
                        break;
                    case MotionEvent.ACTION_UP:
                        sendTouchEvent(x, y, "release");
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        sendTouchEvent(x, y, "release");
                        break;
                    case MotionEvent.ACTION_MOVE:
                        sendTouchEvent(x, y, "move");
                        break;
                }
                // Returning true claims the gesture, which Android needs before it delivers the
                // move and up events that follow a down.
                return true;
            }
        });
    }

    @Override
    public void play() throws GingaException {
        ActionTypeEnum execType = ActionTypeEnum.START;
        try {
            this.luaManager.playerRegister(label, this);
            // Stays empty when neither the key nor the label yields an event, and then no event is
            // posted.
            String event = "";
            final FrameLayout gingaBaseView = (FrameLayout) LayoutManager.getInstance().getGingaBaseView();
            final Activity c = ((Activity) gingaBaseView.getContext());

            if (key != null && !key.isEmpty()) {
                // The key goes through luaEscape so a quote in it cannot end the Lua string; for
                // example, key a'b is written as 'a\'b'.
                event = "event.post('in',{ class='key', type='press', key='" + luaEscape(key) + "'})";
            }
            else {
                if (!label.isEmpty()) {
                    event = "event.post('in',{ class='ncl', type='" + this.type.getValue() + "', label='" + luaEscape(this.label) + "', action='start' })";
                }
            }
            // Without a region no canvas is made, canvas stays null, and scriptFileRun then
            // receives null.
            if(descriptor != null && descriptor.getRegion() != null) {
                // Pixel size comes from the region computed against the application width and
                // height, truncated to int.
                this.canvas = new LuaCanvas((int) descriptor.getRegion().getComputedWidth(LayoutManager.getInstance().getApplicationWidth()),
                        (int) descriptor.getRegion().getComputedHeight(LayoutManager.getInstance().getApplicationHeight()),
                        this.frameLayout.getContext()
                );
                this.frameLayout.addView(canvas);
                final FrameLayout finalView = gingaBaseView;
                // View changes must happen on the UI thread, and runOnUiThread keeps posting
                // order, so the layout is attached before the script runs.
                c.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finalView.addView(frameLayout);
                    }
                });
            }
            if (this.luaUri != null) {
                c.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Script errors are logged and not rethrown, so they never turn into
                            // the GingaException below.
                            executor.scriptFileRun(luaUri.getPath(), canvas);
                        } catch (LuaError e) {
                            Log.v("LUA_EXCEPTION", "Script error: " + e.getMessage());
                        }
                    }
                });
            }

            // Posted after the file run, so handlers the script registers at load time already
            // exist when the start or key event arrives.
            if (!event.isEmpty() && gingaBaseView != null) {
                final String post = event;
                c.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            executor.scriptRun(post);
                        } catch (LuaError e) {
                            Log.v("LUA_EXCEPTION", "Event error: " + e.getMessage());
                        }
                    }
                });
            }
            // START is sent right after the steps are queued, so listeners may hear it before the
            // script has actually run.
            this.notifyExecutionListener(execType);
        }
        catch (Exception e){
            // Any failure during setup, such as a base view whose context is not an Activity, is
            // wrapped in a GingaException.
            throw new GingaException("Error while trying to play lua. " + e.getMessage(), e);
        }
    }

    // Escapes a value for use inside a single-quoted Lua string literal
    private static String luaEscape(String value) {
        // Null comes back as null; in play, only a non-empty key or label is escaped.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    public void abort() throws GingaException {

    }

    @Override
    public void pause() throws GingaException {

    }

    @Override
    public void resume() throws GingaException {

    }

    @Override
    public void stop() throws GingaException {
        ActionTypeEnum execType = ActionTypeEnum.STOP;
        // With no base view nothing is removed, but STOP is still sent to listeners.
        final FrameLayout view = (FrameLayout) LayoutManager.getInstance().getGingaBaseView();
        if (view != null) {
            final Activity c = ((Activity) view.getContext());
            c.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Transitions on the layout are stopped before the layout leaves the base
                    // view.
                    TransitionPlayer.getInstance().stopTransitions(frameLayout);
                    view.removeView(frameLayout);
                }
            });
        }
        this.notifyExecutionListener(execType);
    }
    
    /**
     * Turns a raw screen touch into region-scaled pointer coordinates and posts a pointer event to
     * this player's script; it needs a descriptor with a region.
     */
    public void sendTouchEvent(int x, int y, String type) {
        // For example, with scale 2 a raw x of 300 becomes 150.
        int xPart = (int) (x / Ginga.getInstance().getSmallerScale());
        float yPart;
        if (descriptor.getRegion().hasBottom()) {
            float currentScale = Ginga.getInstance().getSmallerScale();
            // Region anchored at the bottom: make y relative to the region's top
            float offset = LayoutManager.getInstance().getScreenHeight()
                    - descriptor.getRegion().getHeight() * currentScale;
            // Example: screen height 1080, region height 200 and scale 2 give offset 680, so a raw
            // y of 780 becomes (780 - 680) / 2 = 50.
            yPart = y - offset;
            yPart = yPart / currentScale;
        } else {
            yPart = y / Ginga.getInstance().getSmallerScale();
        }
        // y is truncated to int, and type is press, release or move as chosen by the touch
        // listener.
        final String event = "event.post('in',{ class='pointer', type='" + type + "', x=" + xPart + ", y=" + (int) yPart + "})";
        final FrameLayout view = (FrameLayout) LayoutManager.getInstance().getGingaBaseView();
        final Activity c = ((Activity) view.getContext());
        if (c != null) {
            c.runOnUiThread(new Runnable() {
                @SuppressLint("LogConditional") @Override
                public void run() {
                    try {
                        // Like the other executor calls in this class, this runs on the UI thread,
                        // so this player's Lua state is only used there.
                        executor.scriptRun(event);
                    } catch (LuaError e) {
                        Log.v("LUA_EXCEPTION", "Touch error: " + e.getMessage());
                    }
                }
            });
        }
    }

    @Override
    public void changeSrc(Uri luaUri, int identifier) {

    }

    @Override
    public void setFocus(boolean focus, int left, int up, float trans) {

    }

    @Override
    public void setVisibility(int visible) {

    }

    @Override
    public void addExecutionListener(IPlayerListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void removeExecutionListener(IPlayerListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public FrameLayout getFrameLayout() {
        return frameLayout;
    }

    @Override
    public void setFrameLayout(FrameLayout frameLayout) {
        this.frameLayout = frameLayout;
    }
    public LuaCanvas getCanvas(){
        return this.canvas;
    }

    @Override
    public void notifyExecutionListener(ActionTypeEnum e) throws GingaException {
        // Iterates over a copy so a listener can add or remove listeners during its callback
        // without breaking the loop.
        for (IPlayerListener l : new ArrayList<>(this.listeners)){
            switch (e) {
                case ABORT:
                    l.playerAborted();
                    break;
                case PAUSE:
                    l.playerPaused();
                    break;
                case RESUME:
                    l.playerResumed();
                    break;
                case START:
                    l.playerStarted();
                    break;
                case STOP:
                    l.playerStopped();
                    break;
                default:
                    break;
            }
        }
    }
}
