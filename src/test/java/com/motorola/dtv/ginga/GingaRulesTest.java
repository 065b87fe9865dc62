/*
 * Checks the NCL engine against small documents in the test resources: parsing connectors and
 * imports, compiling links into events, timing media by explicitDur, evaluating switch rules,
 * firing key links, and running Lua event scripts. Documents are loaded through the Ginga
 * singleton with a proxy ApplicationListener that appends each load outcome to mEvents. Playback
 * tests then start the application and poll the view tree for the image player's view while
 * draining the Robolectric main looper. The engine and the Lua listeners live in process-wide
 * state, so script tests reset EventHandler.environment first, and tearDown stops the "rules"
 * application whenever a load was recorded.
 */
package com.motorola.dtv.ginga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.motorola.dtv.ginga.enums.EventOriginEnum;
import com.motorola.dtv.ginga.enums.EventTypeEnum;
import com.motorola.dtv.ginga.enums.NCLMediaInstancesEnum;
import com.motorola.dtv.ginga.enums.TransitionEnum;
import com.motorola.dtv.ginga.event.NCLEvent;
import com.motorola.dtv.ginga.event.NCLEventBase;
import com.motorola.dtv.ginga.lua.handler.EventHandler;
import com.motorola.dtv.ginga.lua.util.ScriptExecutor;
import com.motorola.dtv.ginga.model.NCLAssessmentStatement;
import com.motorola.dtv.ginga.model.NCLCompoundCondition;
import com.motorola.dtv.ginga.model.NCLDocument;
import com.motorola.dtv.ginga.model.NCLEventAssessmentStatement;
import com.motorola.dtv.ginga.model.NCLEventCondition;
import com.motorola.dtv.ginga.model.NCLMedia;
import com.motorola.dtv.ginga.model.NCLSimpleCondition;
import com.motorola.dtv.ginga.parser.NCLDocumentParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Rules of the connector parser, the link compiler, the timeline and the Lua runtime, on
 * src/test/resources/ginga/mini/rules.ncl and small scripts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GingaRulesTest {

    /**
     * Load outcomes written by the listener proxy in load, either "loaded <first arg>" or "load
     * failed <second arg>"; tearDown uses its emptiness to decide whether an application has to be
     * stopped.
     */
    private final List<String> mEvents = new ArrayList<>();

    @Test
    public void connectorsTakeNclValuesAndCompoundAssessments() throws Exception {
        NCLDocument doc = NCLDocumentParser.getInstance().parseDocument(Uri.parse(dir() + "rules.ncl"));

        NCLSimpleCondition onBegin = (NCLSimpleCondition) doc.getConnector("onBeginSet").getCondition();
        assertEquals(EventTypeEnum.PRESENTATION, onBegin.getEventType());
        assertEquals(TransitionEnum.STARTS, onBegin.getTransition());
        // The compound condition keeps its assessment statement apart from its condition list, so
        // the list holds a single simple condition even though the connector tests two things.
        NCLCompoundCondition compound = (NCLCompoundCondition) doc.getConnector("onBeginOrFlagStart").getCondition();
        assertEquals("or", compound.getOperator());
        assertEquals(1, compound.getConditionList().size());
        NCLAssessmentStatement statement = compound.getAssessmentStatement();
        assertEquals("eq", statement.getComparator());
        // At parse time the value stays the literal "$v"; it is only replaced by a bindParam value
        // when the link is compiled below.
        assertEquals("$v", statement.getValueAssessment());
        assertEquals("flag", statement.getAttributeAssessment().getRole());
        assertEquals(EventTypeEnum.ATTRIBUTION, statement.getAttributeAssessment().getEventType());

        // Compiling the link binds the statement to the bound interface and parameter value.
        load(new FrameLayout(activity()));
        // Exactly one listener call was recorded, applicationLoaded with "rules", so a load
        // failure shows up here as a different string.
        assertEquals("[loaded rules]", mEvents.toString());
        List<NCLEvent> links = NCLEventBase.getInstance().getEvents(EventOriginEnum.CONNECTORS);
        // The last connector-originated event is taken as the link of rules.ncl, which holds only
        // while that link is the last one registered.
        NCLEvent link = links.get(links.size() - 1);
        assertEquals("or", link.getConditionOperator());
        // In the compiled link the condition at index 1 carries the flag role together with its
        // bound assessment statement.
        NCLEventCondition flag = link.getConditions().get(1);
        assertEquals("flag", flag.getRole());
        NCLEventAssessmentStatement bound = flag.getAssessmentStatement();
        assertEquals("shown", bound.getMediaInterface());
        // compare applies the "eq" comparator against the value bound for $v, so true here means
        // the parameter resolved to "yes".
        assertTrue(bound.compare("yes"));
    }

    @Test
    public void importsReadTheDocumentBesideTheImportingOneOnce() throws Exception {
        // imports.ncl names base.ncl in its importedDocumentBase and in an importBase.
        NCLDocument doc = NCLDocumentParser.getInstance().parseDocument(Uri.parse(dir() + "imports.ncl"));

        // A size of 1 shows that a document named twice is read and stored once, not once per
        // reference.
        assertEquals(1, doc.getDocumentBase().size());
        NCLDocument imported = doc.getDocumentBase().get(0);
        assertEquals("base", imported.getId());
        assertEquals("b", imported.getAlias());
        // The region comes from the imported base, so the descriptor of icon was resolved across
        // documents.
        assertEquals("rgBase", ((NCLMedia) doc.getMedia("icon")).getDescriptor().getRegion().getId());
    }

    @Test
    public void aReferringMediaTakesItsInstanceNotAType() throws Exception {
        NCLDocument doc = NCLDocumentParser.getInstance().parseDocument(Uri.parse(dir() + "imports.ncl"));

        NCLMedia copy = (NCLMedia) doc.getMedia("copy");
        // A media that refers to another gets INST_SAME as its instance and no type of its own, so
        // code that reads the type of such media sees null.
        assertEquals(NCLMediaInstancesEnum.INST_SAME, copy.getInstance());
        assertNull(copy.getType());
    }

    @Test
    public void explicitDurAttributeEndsThePresentation() throws Exception {
        FrameLayout container = new FrameLayout(activity());
        load(container);
        // Taken before startApplication, so the measured span includes start-up time and bounds
        // the duration only from below.
        long startedAt = System.currentTimeMillis();
        Ginga.getInstance().startApplication("rules", container, 640, 360);

        // The port image (explicitDur="1s") is shown, then hidden once its second has passed.
        waitForIcon(container, true);
        // The second wait returns the moment the icon disappeared; with explicitDur of 1s the span
        // must be at least 1000 ms.
        assertTrue(waitForIcon(container, false) - startedAt >= 1000);
    }

    @Test
    public void eachPortKeepsItsOwnExplicitDur() throws Exception {
        // ports.ncl starts the icon (explicitDur="2s") and then a text (explicitDur="1s").
        FrameLayout container = new FrameLayout(activity());
        load(container, "ports.ncl");
        long startedAt = System.currentTimeMillis();
        Ginga.getInstance().startApplication("rules", container, 640, 360);

        waitForIcon(container, true);
        // If the text's 1s duration were applied to the icon, it would vanish before the 2000 ms
        // bound.
        assertTrue(waitForIcon(container, false) - startedAt >= 2000);
    }

    @Test
    public void scriptsSeePersistentTablesAndFilteredListeners() {
        // Listeners are kept process-wide; start from none.
        EventHandler.environment = null;
        // The listener is registered with the 'key' class filter, so the 'ncl' event posted first
        // must not reach it and got ends with one entry; the assert messages carry the count
        // otherwise.
        new ScriptExecutor().scriptRun("got = {}\n"
                + "event.register(function(evt) got[#got + 1] = evt.class end, 'key')\n"
                + "event.post('in', {class = 'ncl', type = 'presentation', label = 'x', action = 'start'})\n"
                + "event.post('in', {class = 'key', type = 'press', key = 'RED'})\n"
                + "assert(#got == 1 and got[1] == 'key', 'key listener calls: ' .. #got)\n"
                + "assert(persistent.service.total == 10, 'persistent.service')");
    }

    @Test
    public void switchRuleComparesTheSettingWithTheRuleValue() throws Exception {
        // rMany holds when service.total (5) is greater than 3, so the switch starts the icon
        // rather than its default text.
        FrameLayout container = new FrameLayout(activity());
        load(container, "switch.ncl");
        Ginga.getInstance().startApplication("rules", container, 640, 360);
        // The icon is the only view findImage accepts, so seeing it shown means the switch did not
        // fall back to its default text.
        waitForIcon(container, true);
    }

    @Test
    public void keyWrittenInTheConnectorFiresTheLink() throws Exception {
        // onRedStop names RED in its simpleCondition, not through a bindParam.
        FrameLayout container = new FrameLayout(activity());
        load(container, "keys.ncl");
        Ginga.getInstance().startApplication("rules", container, 640, 360);
        waitForIcon(container, true);
        // The pad button is found by its tag, which findImage skips, so the click target is never
        // mistaken for the image player's view.
        container.findViewWithTag("RED").performClick();
        // The icon is hidden or removed only if the RED key link stops it.
        waitForIcon(container, false);
    }

    @Test
    public void unregisteredListenerHearsNoMoreEvents() {
        // Same reset as the other script test, so the count starts with no registered listeners.
        EventHandler.environment = null;
        // The first post reaches count and the second, made after unregister with the same
        // function value, does not, giving got == 1.
        new ScriptExecutor().scriptRun("got = 0\n"
                + "local function count(evt) got = got + 1 end\n"
                + "event.register(count)\n"
                + "event.post('in', {class = 'user'})\n"
                + "event.unregister(count)\n"
                + "event.post('in', {class = 'user'})\n"
                + "assert(got == 1, 'listener calls: ' .. got)");
    }

    @After
    public void tearDown() {
        // The engine keeps its state in singletons: stop the document so later tests start clean.
        if (!mEvents.isEmpty()) {
            Ginga.getInstance().stopApplication("rules");
        }
    }

    private String dir() throws Exception {
        // Resolves the classpath resource to a file and returns its directory with a trailing
        // slash, so file names can be appended directly, as in dir() + "rules.ncl".
        return new File(getClass().getResource("/ginga/mini/rules.ncl").toURI()).getParent() + "/";
    }

    private static Activity activity() {
        // A fresh Robolectric activity driven through setup, giving each container its own
        // context.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Loads rules.ncl as the players do; the listener only records. */
    private void load(FrameLayout container) throws Exception {
        load(container, "rules.ncl");
    }

    private void load(FrameLayout container, String file) throws Exception {
        ((Activity) container.getContext()).setContentView(container);
        // The proxy answers every listener method with null and records only methods whose names
        // start with "applicationLoad".
        Ginga.getInstance().setApplicationListener((ApplicationListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {ApplicationListener.class},
                (proxy, method, args) -> {
                    if (method.getName().startsWith("applicationLoad")) {
                        // applicationLoaded reports its first argument, the application id; any
                        // other applicationLoad* method reports its second argument.
                        mEvents.add(method.getName().equals("applicationLoaded")
                                ? "loaded " + args[0] : "load failed " + args[1]);
                    }
                    return null;
                }));
        // The id "rules" given here is the one startApplication and tearDown use.
        Ginga.getInstance().loadApplication(container, new GingaAppInfo("rules", dir(), file), 640, 360);
    }

    private static long waitForIcon(View root, boolean shown) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            // Runs the main looper's pending tasks so player work posted to the UI thread is done
            // before the view tree is read.
            shadowOf(Looper.getMainLooper()).idle();
            ImageView icon = findImage(root);
            // A media ended by its explicitDur is stopped, and a stopped image player removes its view.
            if (icon == null ? !shown : (((View) icon.getParent()).getVisibility() == View.VISIBLE) == shown) {
                // Returns once the state matches: shown needs the icon present with a visible
                // parent, while hidden accepts either no icon or a parent that is not visible.
                return System.currentTimeMillis();
            }
            // Fails the test once 60 seconds have passed without a match.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /** The image player's view: the first ImageView that is not a pad button. */
    private static ImageView findImage(View root) {
        // Pad buttons carry a tag or an id, so an ImageView with neither is taken as the player's
        // view.
        if (root instanceof ImageView && root.getTag() == null && root.getId() == View.NO_ID) {
            return (ImageView) root;
        }
        if (root instanceof ViewGroup) {
            // Searches depth-first in child order and returns the first match.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ImageView found = findImage(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
