package com.motorola.dtv.ginga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.dtv.ginga.lua.canvas.LuaCanvas;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the NCL + Lua application under src/test/resources/ginga/mini through Ginga, as
 * NCLOfflineActivity does: load, start when loaded, then press pad keys.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GingaAppRunTest {

    private static final int APP_WIDTH = 640;
    private static final int APP_HEIGHT = 360;

    private final List<String> mEvents = new ArrayList<>();

    @Test
    public void runsDocumentAndReactsToKeys() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        String dir = new File(getClass().getResource("/ginga/mini/main.ncl").toURI()).getParent();

        Ginga.getInstance().setApplicationListener(new RecordingListener(container));
        Ginga.getInstance().loadApplication(container, new GingaAppInfo("mini", dir + "/", "main.ncl"),
                APP_WIDTH, APP_HEIGHT);

        assertEquals("loaded mini", mEvents.get(0));
        assertEquals("started mini", mEvents.get(1));
        // The port starts the image; its onBegin link starts the text and the Lua script.
        waitFor(() -> shown(container, ImageView.class) && shownText(container, "hello"));
        final LuaCanvas canvas = waitFor(() -> find(container, LuaCanvas.class));
        waitFor(() -> canvas.bitmap.getPixel(0, 0) == Color.GREEN);

        // GREEN stops the text (onSelection with key link); keys also reach the script.
        click(container, "GREEN");
        waitFor(() -> !shownText(container, "hello"));
        click(container, "RED");
        waitFor(() -> shownText(container, "hello") && canvas.bitmap.getPixel(0, 0) == Color.RED);
    }

    /**
     * Links on src/test/resources/ginga/mini/links.ncl: the port starts the star (focusIndex 1),
     * whose onBegin starts the note (focusIndex 2, right of the star); the note's onEnd starts
     * the script; YELLOW on the note starts the star, RED on the star stops it.
     */
    @Test
    public void linkStopsTheFocusedNote() throws Exception {
        FrameLayout container = startLinks();
        click(container, "CURSOR_RIGHT");
        click(container, "GREEN");
        // The stop went through: the note's onEnd link started the script, the star stays.
        waitFor(() -> find(container, LuaCanvas.class) != null && !shownText(container, "hello")
                && shownImage(container));
    }

    @Test
    public void linkOnTheFocusedNoteStopsTheStar() throws Exception {
        FrameLayout container = startLinks();
        click(container, "CURSOR_RIGHT");
        click(container, "ENTER");
        waitFor(() -> !shownImage(container) && shownText(container, "hello"));
    }

    @Test
    public void linkStartingTheShowingStarLeavesItRunning() throws Exception {
        FrameLayout container = startLinks();
        click(container, "CURSOR_RIGHT");
        // YELLOW on the note starts the star, which shows already: no effect, the app runs on.
        click(container, "YELLOW");
        click(container, "CURSOR_LEFT");
        click(container, "RED");
        waitFor(() -> !shownImage(container) && shownText(container, "hello"));
        click(container, "CURSOR_RIGHT");
        click(container, "YELLOW");
        waitFor(() -> shownImage(container) && shownText(container, "hello"));
    }

    /**
     * src/test/resources/ginga/mini/timed.ncl: the port icon lasts 2 s (explicitDur) and its
     * onBegin starts bye (1 s) and note (no duration) in one link; its onEnd starts the script.
     */
    @Test
    public void timedMediaEndsAloneAndFiresOnEnd() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        String dir = new File(getClass().getResource("/ginga/mini/timed.ncl").toURI()).getParent();
        Ginga.getInstance().setApplicationListener(new RecordingListener(container));
        Ginga.getInstance().loadApplication(container, new GingaAppInfo("timed", dir + "/", "timed.ncl"),
                APP_WIDTH, APP_HEIGHT);
        waitFor(() -> shownText(container, "bye") && shownText(container, "hello"));

        // The icon's end fires its onEnd link; bye has ended, the note has no duration of its own.
        LuaCanvas canvas = waitFor(() -> find(container, LuaCanvas.class));
        waitFor(() -> canvas.bitmap.getPixel(0, 0) == Color.GREEN && !shownText(container, "bye"));
        assertTrue(shownText(container, "hello"));
    }

    private FrameLayout startLinks() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        String dir = new File(getClass().getResource("/ginga/mini/links.ncl").toURI()).getParent();
        Ginga.getInstance().setApplicationListener(new RecordingListener(container));
        Ginga.getInstance().loadApplication(container, new GingaAppInfo("links", dir + "/", "links.ncl"),
                APP_WIDTH, APP_HEIGHT);
        waitFor(() -> shownImage(container) && shownText(container, "hello"));
        return container;
    }

    @After
    public void tearDown() {
        // The engine keeps its state in singletons: stop the document so later tests start clean.
        Ginga.getInstance().stopApplication("mini");
    }

    private static void click(View root, String key) {
        View button = root.findViewWithTag(key);
        assertNotNull("pad key " + key, button);
        button.performClick();
    }

    /** A restarted text player keeps its old, hidden TextView next to the new one. */
    private static boolean shownText(View root, String text) {
        return find(true, root, TextView.class, text) != null;
    }

    /** An image media's view: an ImageView that is neither a pad key nor a pad icon. */
    private static boolean shownImage(View root) {
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        }
        boolean found = root instanceof ImageView && root.getTag() == null && root.getId() == View.NO_ID;
        for (int i = 0; !found && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found = shownImage(((ViewGroup) root).getChildAt(i));
        }
        return found;
    }

    private static boolean shown(View root, Class<? extends View> type) {
        return find(true, root, type, null) != null;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        return find(false, root, type, null);
    }

    /** Depth first from root; shownOnly skips views hidden themselves or by a parent below root. */
    private static <T extends View> T find(boolean shownOnly, View root, Class<T> type, String text) {
        if (shownOnly && root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString().trim()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(shownOnly, ((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Players run on their own threads and post to the UI thread: let both run. */
    private static <T> T waitFor(Callable<T> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    private class RecordingListener implements ApplicationListener {
        private final FrameLayout mContainer;

        RecordingListener(FrameLayout container) {
            mContainer = container;
        }

        @Override
        public void applicationLoaded(String appId) {
            mEvents.add("loaded " + appId);
            Ginga.getInstance().startApplication(appId, mContainer, APP_WIDTH, APP_HEIGHT);
        }

        @Override
        public void applicationStarted(String appId) {
            mEvents.add("started " + appId);
        }

        @Override
        public void applicationLoadFail(String appId, ErrorCode errorCode) {
            mEvents.add("load failed " + errorCode);
        }

        @Override
        public void applicationStartFail(String appId, ErrorCode errorCode) {
            mEvents.add("start failed " + errorCode);
        }

        @Override public void sendSMSRequest() { }
        @Override public void applicationPauseFail(String appId, ErrorCode errorCode) { }
        @Override public void applicationPaused(String appId) { }
        @Override public void applicationResumeFail(String appId, ErrorCode errorCode) { }
        @Override public void applicationResumed(String appId) { }
        @Override public void applicationStopFail(String appId, ErrorCode errorCode) { }
        @Override public void applicationStopped(String appId) { }
        @Override public void applicationClosed(String appId) { }
        @Override public void applicationAbortFail(String appId, ErrorCode errorCode) { }
        @Override public void applicationAborted(String appId) { }
    }
}
