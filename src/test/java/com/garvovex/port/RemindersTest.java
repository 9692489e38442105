package com.garvovex.port;

import static com.garvovex.port.MainActivityTest.told;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Reminders as the game calls them, once MainActivity has started. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private SharedPreferences store() {
        return app.getSharedPreferences("reminders", Context.MODE_PRIVATE);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** 0 not asked, 1 refused or off, 2 allowed; the game told the answer. */
    @Test
    public void notificationPermission() {
        assertEquals(0, Reminders.status());
        Reminders.request();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(Reminders.REQUEST, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(Reminders.REQUEST,
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("nativeNotifyAuth false", told().get(told().size() - 1));
        assertEquals(1, Reminders.status());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(2, Reminders.status());
        shadowOf(notifications()).setNotificationsEnabled(false);
        assertEquals(1, Reminders.status());
    }

    @Test
    public void anAllowedRequestAsksNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Reminders.request();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals("nativeNotifyAuth true", told().get(told().size() - 1));
    }

    @Test
    public void openSettings() {
        Reminders.openSettings();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals(app.getPackageName(), opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    /** An alarm at the next matching time, kept in the store. */
    @Test
    public void calendarReminder() {
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        Reminders.calendar("spring", "Spring", "Roads bloom", year, 3, 15, 10, 30, 0);
        assertEquals(new GregorianCalendar(year, Calendar.MARCH, 15, 10, 30, 0).getTimeInMillis(),
                alarms().peekNextScheduledAlarm().triggerAtTime);
        assertTrue(store().contains("spring"));
    }

    @Test
    public void calendarFieldsOfMinusOneMatchAnyAndAPassedYearNothing() {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        Reminders.calendar("daily", "t", "b", -1, tomorrow.get(Calendar.MONTH) + 1,
                tomorrow.get(Calendar.DAY_OF_MONTH), -1, -1, -1);
        assertEquals(new GregorianCalendar(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
                tomorrow.get(Calendar.DAY_OF_MONTH)).getTimeInMillis(), alarms().peekNextScheduledAlarm().triggerAtTime);

        Reminders.calendar("past", "t", "b", 2020, 1, 1, 0, 0, 0);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertFalse(store().contains("past"));
    }

    @Test
    public void intervalReminder() {
        long before = System.currentTimeMillis();
        Reminders.interval("hourly", "t", "b", 3600, true);
        long at = alarms().peekNextScheduledAlarm().triggerAtTime;
        assertTrue(at >= before + 3_600_000 && at <= System.currentTimeMillis() + 3_600_000);
    }

    private void fire() {
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shown in channel "Reminders", opening the game; a repeating one re-armed (a date of every year at its next match), a one-shot forgotten. */
    @Test
    public void reminderFires() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Reminders.interval("once", "Traffic", "The city grows", 60, false);
        fire();
        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("Reminders", notifications().getNotificationChannel(n.getChannelId()).getName().toString());
        assertEquals("Traffic", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The city grows", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertFalse(store().contains("once"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        Reminders.interval("again", "t", "b", 60, true);
        long first = alarms().peekNextScheduledAlarm().triggerAtTime;
        fire();
        assertTrue(store().contains("again"));
        assertTrue(alarms().peekNextScheduledAlarm().triggerAtTime >= first);

        Reminders.cancelAll();
        Reminders.calendar("yearly", "t", "b", -1, 3, 15, 9, 0, 0);
        long at = alarms().peekNextScheduledAlarm().triggerAtTime;
        fire();
        assertTrue(store().contains("yearly"));
        assertEquals(at, alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    /** Every stored reminder re-armed; a passed repeating one at its next period, a passed one-shot a minute later. */
    @Test
    public void rebootRearms() {
        long now = System.currentTimeMillis();
        store().edit()
                .putString("later", "t\u0001b\u0001" + (now + 3_600_000) + "\u00010\u0001-1,3,15,9,0,0")
                .putString("passed-repeat", "t\u0001b\u0001" + (now - 90_000) + "\u0001" + 60_000)
                .putString("passed-once", "t\u0001b\u0001" + (now - 90_000) + "\u00010")
                .commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        long after = System.currentTimeMillis();
        assertEquals(3, alarms().getScheduledAlarms().size());
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            String id = shadowOf(alarm.operation).getSavedIntent().getStringExtra("id");
            if (id.equals("later")) assertEquals(now + 3_600_000, alarm.triggerAtTime);
            else if (id.equals("passed-repeat")) assertEquals(now + 30_000, alarm.triggerAtTime);
            else assertTrue(alarm.triggerAtTime >= now + 60_000 && alarm.triggerAtTime <= after + 60_000);
        }
    }

    @Test
    public void cancel() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Reminders.interval("a", "t", "b", 60, false);
        Reminders.interval("b", "t", "b", 120, true);
        Reminders.interval("c", "t", "b", 180, true);
        Reminders.cancel("a");
        assertEquals(2, alarms().getScheduledAlarms().size());
        assertFalse(store().contains("a"));

        fire();
        Reminders.cancelAll();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(store().getAll().isEmpty());

        assertEquals(1, shadowOf(notifications()).size());
        Reminders.clearDelivered();
        assertEquals(0, shadowOf(notifications()).size());
    }
}
