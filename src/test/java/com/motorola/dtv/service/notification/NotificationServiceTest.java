/*
 * Checks the foreground notification life cycle of NotificationService as driven through
 * NotificationController. Each controller call is followed by ServicePump.run, after which the
 * service is fetched from the pump and inspected through its Robolectric shadow. The checks cover
 * the foreground notification and its id, the posted notification, the latest wake lock and
 * AppData's foreground flag, for playing, recording, leaving the foreground and sleep-timer
 * expiry.
 */
package com.motorola.dtv.service.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.motorola.dtv.notification.NotificationController;
import com.motorola.dtv.player.SleepController;
import com.motorola.dtv.host.ServicePump;
import com.motorola.dtv.util.AppData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    /**
     * Id under which both the playing and the recording notification are posted.
     */
    private static final int ID = 1;

    private Application mApp;
    private NotificationManager mNotifications;
    /**
     * Runs the service starts made by each controller call, which is why every call here is
     * followed by run.
     */
    private final ServicePump mPump = new ServicePump();

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void playingAndRecordingNotificationsAppearAndGo() throws Exception {
        NotificationController.getInstance().showPlayingNotification(mApp);
        mPump.run();
        // Fetched after run, so it is the instance that handled the start.
        NotificationService service = mPump.get(NotificationService.class);
        Notification playing = shadowOf(service).getLastForegroundNotification();
        assertEquals(ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Now playing", playing.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        // getLatestWakeLock returns the last lock created; the lock is kept so later checks test
        // that same lock.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        // Leaving the foreground keeps the notification posted but drops the wake lock.
        NotificationController.getInstance().removePlayingAsForeground(mApp);
        mPump.run();
        assertNotNull(shadowOf(mNotifications).getNotification(ID));
        assertFalse(wakeLock.isHeld());

        // hideNotification removes the notification left posted after leaving the foreground.
        NotificationController.getInstance().hideNotification(mApp);
        mPump.run();
        assertNull(shadowOf(mNotifications).getNotification(ID));

        NotificationController.getInstance().showRecordingNotification(mApp);
        mPump.run();
        // Fetched again after the new start rather than reusing the earlier instance.
        service = mPump.get(NotificationService.class);
        Notification recording = shadowOf(service).getLastForegroundNotification();
        assertEquals("Recording", recording.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        // The recording notification's first action is Stop.
        assertEquals("Stop", recording.actions[0].title.toString());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        NotificationController.getInstance().hideNotification(mApp);
        mPump.run();
        // Hiding the recording notification ends the foreground, removes the posting and releases
        // the wake lock.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(mNotifications).getNotification(ID));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void leavingTheForegroundEndsTheForegroundService() throws Exception {
        NotificationController.getInstance().showPlayingNotification(mApp);
        mPump.run();
        NotificationService service = mPump.get(NotificationService.class);
        // AppData's flag follows the foreground state: set here, cleared below when the foreground
        // is left.
        assertTrue(AppData.getInstance().isForegroundServiceExecuting());

        NotificationController.getInstance().removePlayingAsForeground(mApp);
        mPump.run();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(AppData.getInstance().isForegroundServiceExecuting());
        assertNotNull(shadowOf(mNotifications).getNotification(ID));
    }

    @Test
    public void sleepTimerExpiryWhilePlayingPowersOffAndRemovesTheNotification() throws Exception {
        NotificationController.getInstance().showPlayingNotification(mApp);
        mPump.run();
        NotificationService service = mPump.get(NotificationService.class);

        // sendBroadcastSync delivers to the local receivers before it returns; run then handles
        // any service work they started.
        LocalBroadcastManager.getInstance(mApp).sendBroadcastSync(
                new Intent(SleepController.ACTION_SLEEP_EXPIRED));
        mPump.run();

        // Expiry while playing has the same outcome as hiding: foreground ended, notification
        // gone, wake lock released.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(mNotifications).getNotification(ID));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
