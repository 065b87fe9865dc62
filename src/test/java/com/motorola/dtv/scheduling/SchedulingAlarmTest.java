/*
 * Exercises scheduled watch and record events end to end. Events are stored with
 * SchedulingDBHelper, SchedulingService.setNextAlarm arms an AlarmManager alarm, and fireAt moves
 * the main looper to the alarm's time and sends its PendingIntent. Services started along the way
 * run only when ServicePump.run is called, so each step that can start one is followed by a pump.
 * Every test uses one channel, 27 with service 0x100, saved in setUp. Alarms, notifications and
 * the BootReceiver enabled state are read back through Robolectric shadows.
 */
package com.motorola.dtv.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.motorola.dtv.activity.player.PlayerActivity;
import com.motorola.dtv.db.SchedulingDBHelper;
import com.motorola.dtv.db.SchedulingEntry;
import com.motorola.dtv.db.ServiceDBHelper;
import com.motorola.dtv.db.ServiceEntry;
import com.motorola.dtv.host.ServicePump;
import com.motorola.dtv.service.notification.NotificationService;
import com.motorola.dtv.service.scheduling.SchedulingService;
import com.motorola.dtv.service.tuning.TuningService;
import com.motorola.dtv.util.DTVPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SchedulingAlarmTest {

    private static final int CHANNEL = 27;
    private static final int SERVICE_ID = 0x100;
    /**
     * Notification ids the tests expect: 2 for an event reminder, 3 for the ongoing notification
     * posted when a watch event starts.
     */
    private static final int EVENT_ID_NOTIFICATION = 2;
    private static final int EVENT_ONGOING_NOTIFICATION = 3;

    private Application mApp;
    private ShadowAlarmManager mAlarms;
    private NotificationManager mNotifications;
    /**
     * Runs the services started by the code under test; run returns the intents of the services it
     * started, which fireAt passes on.
     */
    private final ServicePump mPump = new ServicePump();

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mAlarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Virtual channel 5 here matches the 5 that addEvent stores with each event.
        ServiceDBHelper.getInstance().addChannel(mApp, CHANNEL, "Canal", 5);
        ServiceDBHelper.getInstance().addService(mApp, CHANNEL, SERVICE_ID, "Canal HD", false, 0, false);
    }

    @Test
    public void reminderFiresAtItsTimeShowsTheEventAndIsReArmedAfterReboot() throws Exception {
        // The event starts 20 minutes ahead, so the first alarm armed is the reminder at start -
        // TIME_TO_REMINDER, not the start itself.
        long start = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(20);
        long end = start + TimeUnit.MINUTES.toMillis(30);
        addEvent(start, end, SchedulingEntry.EVENT_TYPE_WATCH);

        SchedulingService.setNextAlarm(mApp);
        mPump.run();
        ShadowAlarmManager.ScheduledAlarm reminder = mAlarms.peekNextScheduledAlarm();
        assertEquals(start - SchedulingConstants.TIME_TO_REMINDER, reminder.triggerAtTime);
        // While an event is pending, BootReceiver is enabled so the alarm can be armed again after
        // a reboot.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());

        // Reboot: the alarm is gone, the enabled BootReceiver gets BOOT_COMPLETED and arms it again.
        mAlarms.getNextScheduledAlarm();
        new BootReceiver().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
        mPump.run();
        // get, unlike peek, removes the alarm, so the next get returns only alarms armed after
        // this point.
        reminder = mAlarms.getNextScheduledAlarm();
        assertEquals(start - SchedulingConstants.TIME_TO_REMINDER, reminder.triggerAtTime);

        // Firing the reminder posts notification 2 naming the event and arms a second alarm at the
        // start time.
        fireAt(reminder);
        Notification shown = shadowOf(mNotifications).getNotification(EVENT_ID_NOTIFICATION);
        assertNotNull(shown);
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Jornal"));
        ShadowAlarmManager.ScheduledAlarm startAlarm = mAlarms.getNextScheduledAlarm();
        assertEquals(start, startAlarm.triggerAtTime);

        // At the start a watch event swaps the reminder for the ongoing notification and leaves
        // the database; with no events left, BootReceiver is disabled.
        fireAt(startAlarm);
        assertNull(shadowOf(mNotifications).getNotification(EVENT_ID_NOTIFICATION));
        Notification ongoing = shadowOf(mNotifications).getNotification(EVENT_ONGOING_NOTIFICATION);
        assertEquals("Canal HD", ongoing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(SchedulingDBHelper.getInstance().getSchedulingList(mApp).isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());

        // The stop timer, due one second after the end, removes the ongoing notification.
        shadowOf(Looper.getMainLooper()).idleFor(end - System.currentTimeMillis()
                + TimeUnit.MINUTES.toMillis(1), TimeUnit.MILLISECONDS);
        // The looper was idled to one minute past the end, after the stop timer's due time; the
        // pump then runs the service work that timer started.
        mPump.run();
        assertNull(shadowOf(mNotifications).getNotification(EVENT_ONGOING_NOTIFICATION));

        // Its Watch action opens the player on the event's channel.
        ongoing.actions[0].actionIntent.send();
        // The action was taken from the ongoing notification before it was removed, and sending
        // its PendingIntent still opens the player.
        mPump.run();
        Intent player = shadowOf(mApp).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // The action stores the service's database id, not the channel number, as the current
        // channel.
        assertEquals(channelDbId(), DTVPreference.getChannelId(mApp));
    }

    @Test
    public void recordingEventStartsTheTuningServiceWithTheRecordingNotification() throws Exception {
        long start = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(20);
        addEvent(start, start + TimeUnit.MINUTES.toMillis(30), SchedulingEntry.EVENT_TYPE_RECORD);
        SchedulingService.setNextAlarm(mApp);
        mPump.run();
        // The first alarm is the reminder; the intents it starts are ignored.
        fireAt(mAlarms.getNextScheduledAlarm());

        Intent record = null;
        Intent notification = null;
        // The second alarm, at the start time, starts both the tuning service and the notification
        // service; each is picked out by its component class name.
        for (Intent started : fireAt(mAlarms.getNextScheduledAlarm())) {
            String name = started.getComponent().getClassName();
            if (TuningService.class.getName().equals(name)) {
                record = started;
            } else if (NotificationService.class.getName().equals(name)) {
                notification = started;
            }
        }
        assertNotNull(record);
        assertEquals(NotificationService.NOTIFICATION_COMMAND_START_RECORDING,
                notification.getIntExtra(NotificationService.NOTIFICATION_COMMAND_KEY, -1));
        // The tuning intent carries the whole event as a bundle under "event".
        assertEquals(SERVICE_ID, SchedulingEntry.fromBundle(record.getBundleExtra("event")).getServiceId());
        assertEquals(channelDbId(), DTVPreference.getChannelId(mApp));
    }

    @Test
    public void cancelActionOfTheReminderDeletesTheEventAndArmsTheNextOne() throws Exception {
        long start = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(20);
        // A second event two hours later remains once the first is cancelled.
        long later = start + TimeUnit.HOURS.toMillis(2);
        addEvent(start, start + TimeUnit.MINUTES.toMillis(30), SchedulingEntry.EVENT_TYPE_RECORD);
        addEvent(later, later + TimeUnit.MINUTES.toMillis(30), SchedulingEntry.EVENT_TYPE_WATCH);
        SchedulingService.setNextAlarm(mApp);
        mPump.run();
        // Fires the first event's reminder, which posts notification 2 with its actions.
        fireAt(mAlarms.getNextScheduledAlarm());

        Notification shown = shadowOf(mNotifications).getNotification(EVENT_ID_NOTIFICATION);
        // actions[0] is the cancel action; sending it removes the event and arms the remaining
        // one.
        shown.actions[0].actionIntent.send();
        mPump.run();

        assertNull(shadowOf(mNotifications).getNotification(EVENT_ID_NOTIFICATION));
        List<SchedulingEntry> left = SchedulingDBHelper.getInstance().getSchedulingList(mApp);
        assertEquals(1, left.size());
        assertEquals(later, left.get(0).getStartTime());
        // Exactly one alarm remains, the later event's reminder, so no alarm for the cancelled
        // event is left behind.
        List<ShadowAlarmManager.ScheduledAlarm> armed = mAlarms.getScheduledAlarms();
        assertEquals(1, armed.size());
        assertEquals(later - SchedulingConstants.TIME_TO_REMINDER, armed.get(0).triggerAtTime);
    }

    @Test
    public void pastReminderIsShownAtOnceButAnEventAboutToEndIsDropped() throws Exception {
        // Starting 5 minutes ahead is already past the reminder time, as the immediate
        // notification shows; only the start alarm is then armed.
        long now = System.currentTimeMillis();
        addEvent(now + TimeUnit.MINUTES.toMillis(5), now + TimeUnit.MINUTES.toMillis(35),
                SchedulingEntry.EVENT_TYPE_WATCH);
        SchedulingService.setNextAlarm(mApp);
        mPump.run();
        assertNotNull(shadowOf(mNotifications).getNotification(EVENT_ID_NOTIFICATION));
        assertEquals(now + TimeUnit.MINUTES.toMillis(5), mAlarms.getNextScheduledAlarm().triggerAtTime);

        // Notifications and the first event are removed so the second case starts from an empty
        // schedule.
        mNotifications.cancelAll();
        SchedulingDBHelper.getInstance().deleteEvent(mApp,
                SchedulingDBHelper.getInstance().getSchedulingList(mApp).get(0).getId());
        // Started 30 minutes ago and ending in 20 s, this event is dropped from the database
        // without a reminder.
        addEvent(now - TimeUnit.MINUTES.toMillis(30), now + TimeUnit.SECONDS.toMillis(20),
                SchedulingEntry.EVENT_TYPE_WATCH);
        SchedulingService.setNextAlarm(mApp);
        mPump.run();
        assertNull(shadowOf(mNotifications).getNotification(EVENT_ID_NOTIFICATION));
        assertTrue(SchedulingDBHelper.getInstance().getSchedulingList(mApp).isEmpty());
    }

    private void addEvent(long start, long end, int type) {
        SchedulingDBHelper.getInstance().addEvent(mApp, CHANNEL, 5, SERVICE_ID, "Canal HD", "Jornal",
                start, end, type);
    }

    /** Runs the main looper up to the alarm's time, then delivers the alarm as the system does. */
    private List<Intent> fireAt(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // An alarm already due (wait <= 0) is sent without idling, since idleFor only moves the
        // clock forward.
        long wait = alarm.triggerAtTime - System.currentTimeMillis();
        if (wait > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(wait, TimeUnit.MILLISECONDS);
        }
        // Sending the alarm's PendingIntent delivers it; the pump then runs any services it
        // started and returns their intents.
        alarm.operation.send();
        return mPump.run();
    }

    private int bootReceiverState() {
        // Reads the explicit enabled setting of BootReceiver, which the scheduling code sets to
        // enabled or disabled.
        return mApp.getPackageManager().getComponentEnabledSetting(
                new ComponentName(mApp, BootReceiver.class));
    }

    private int channelDbId() {
        // Searches the saved services for SERVICE_ID and returns its database id; -1 when it is
        // absent, which fails the equality checks that use it.
        for (ServiceEntry entry : ServiceDBHelper.getInstance().getServiceList(mApp, false)) {
            if (entry.getServiceId() == SERVICE_ID) {
                return entry.getId();
            }
        }
        return -1;
    }
}
