/*
 * Checks that checkin data gathered through DTVCheckinHelper (a recording, scan counts and a
 * theme) is published as a single session event, logged under the "CheckinEvent" tag once the
 * ServicePump has run. It also checks that publishing consumes the data, so a second publish adds
 * no event to the log.
 */
package com.motorola.dtv.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.motorola.dtv.checkin.model.CheckinTheme;
import com.motorola.dtv.host.ServicePump;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DTVCheckinServiceTest {

    @Test
    public void sessionIsBuiltAndHandedToThePlatformThenCleared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServicePump pump = new ServicePump();
        // The data lives in a shared singleton, so it is emptied first to keep data left by
        // earlier tests out of the event.
        DTVCheckinData.INSTANCE.clearData();
        DTVCheckinHelper.sendRecording();
        DTVCheckinHelper.sendScan(4, 2, 1);
        DTVCheckinHelper.setTheme(CheckinTheme.DARK);

        DTVCheckinHelper.publishSession(app);
        pump.run();

        List<ShadowLog.LogItem> published = ShadowLog.getLogsForTag("CheckinEvent");
        assertEquals(1, published.size());
        String event = published.get(0).msg;
        assertTrue(event, event.startsWith("publish MOT_DTV/SESSION v1.4 {APKVER=1"));
        assertTrue(event, event.contains("rec=1"));
        // The three scan counts appear in the order they were passed, joined by colons.
        assertTrue(event, event.contains("scan=4:2:1"));
        assertTrue(event, event.contains("theme=d"));

        // The data went with the session: the next one has nothing to publish.
        DTVCheckinHelper.publishSession(app);
        pump.run();
        assertEquals(1, ShadowLog.getLogsForTag("CheckinEvent").size());
    }
}
