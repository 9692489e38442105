package com.garvovex.port;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public final class Reminders {
    private static final String TAG = "cotl-java";
    private static final String PREFS = "reminders";
    private static final String CHANNEL = "reminders";
    /** Bookkeeping slot, never part of a reminder's own data. */
    private static final String ASKED = "\u0000asked";
    /** Request code for the notification permission prompt. */
    static final int REQUEST = 7301;

    private static Context app;

    static void init(Context c) {app = c.getApplicationContext();}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---- scheduling -----------------------------------------------

    /// A concrete date in the calendar (year -1 = "every year").
    static void calendar(String id, String title, String body, int year, int month,
            int day, int hour, int minute, int second) {
        long at = nextMatch(year, month, day, hour, minute, second);
        if (at <= 0) {
            Log.w(TAG, "reminder " + id + ": no date matches " + year + "-" + month + "-"
                    + day + " " + hour + ":" + minute);
            return;
        }
        schedule(id, title, body, at, 0, year + "," + month + "," + day + "," + hour + ","
                + minute + "," + second);
    }

    static void interval(String id, String title, String body, int delaySeconds, boolean repeats) {
        long period = 1000L * Math.max(1, delaySeconds);
        schedule(id, title, body, System.currentTimeMillis() + period, repeats ? period : 0, null);
    }

    static void cancel(String id) {
        if (app == null) return;
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(pending(app, id, "", "", 0));
        prefs(app).edit().remove(id).apply();
    }

    static void cancelAll() {
        if (app == null) return;
        for (String id : prefs(app).getAll().keySet())
            if (!id.equals(ASKED)) cancel(id);
    }

    /** Withdraws the notifications still shown. */
    static void clearDelivered() {
        NotificationManager nm = app == null ? null
                : (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancelAll();
    }

    // ---- permission -----------------------------------------------

    static int status() {
        if (app == null) return 0;
        NotificationManager nm = (NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE);
        boolean enabled = nm != null && nm.areNotificationsEnabled();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            // Not yet asked reads as 0, asked and not granted as 1.
            return prefs(app).getBoolean(ASKED, false) ? 1 : 0;
        }
        // Granted (or not needed): off only when disabled in the settings.
        return enabled ? 2 : 1;
    }

    static void request() {
        final Activity a = MainActivity.current;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || a == null
                || status() == 2) {
            MainActivity.notifyAuth(status() == 2);
            return;
        }
        prefs(app).edit().putBoolean(ASKED, true).apply();
        a.runOnUiThread(() -> a.requestPermissions(
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, REQUEST));
    }

    static void openSettings() {
        final Activity a = MainActivity.current;
        if (a == null) return;
        final Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        a.runOnUiThread(() -> {
            try {a.startActivity(i);}
            catch (Throwable t) {Log.w(TAG, "cannot open the notification settings", t);}
        });
    }

    // ---- internals --------------------------------------------------

    private static void schedule(String id, String title, String body, long at, long period,
            String date) {
        if (app == null) return;
        // The store keeps enough to re-arm the reminder after a reboot, which
        // clears the alarms, and a calendar one's date to find its next match.
        prefs(app).edit().putString(id, title + '\u0001' + body + '\u0001' + at + '\u0001'
                + period + (date == null ? "" : "\u0001" + date)).apply();
        arm(app, id, title, body, at, period);
        Log.i(TAG, "reminder " + id + " at " + new Date(at)
                + (period > 0 ? ", every " + (period / 1000) + " s" : ""));
    }

    private static PendingIntent pending(Context c, String id, String title, String body,
            long period) {
        Intent i = new Intent(c, Receiver.class)
                .setData(Uri.parse("mm-reminder:" + Uri.encode(id)))  // one alarm per id
                .putExtra("id", id)
                .putExtra("title", title)
                .putExtra("body", body)
                .putExtra("period", period);
        return PendingIntent.getBroadcast(c, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void arm(Context c, String id, String title, String body, long at, long period) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Inexact alarm that may also fire while the device is idle.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(c, id, title, body, period));
    }

    /// The first time after now that matches the pattern; negative = any.
    /// Searches day by day up to four years ahead, 0 if nothing matches.
    private static long nextMatch(int year, int month, int day, int hour, int minute, int second) {
        long now = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        for (int d = 0; d < 366 * 4; d++, c.add(Calendar.DATE, 1)) {
            if (year >= 0 && c.get(Calendar.YEAR) != year && c.get(Calendar.YEAR) > year)
                return 0;  // a specific past year never comes back.
            if (year >= 0 && c.get(Calendar.YEAR) != year) continue;
            if (month >= 0 && c.get(Calendar.MONTH) + 1 != month) continue;
            if (day >= 0 && c.get(Calendar.DAY_OF_MONTH) != day) continue;
            for (int h = hour >= 0 ? hour : 0; h <= (hour >= 0 ? hour : 23); h++)
            for (int mi = minute >= 0 ? minute : 0; mi <= (minute >= 0 ? minute : 59); mi++) {
                Calendar t = (Calendar) c.clone();
                t.set(Calendar.HOUR_OF_DAY, h);
                t.set(Calendar.MINUTE, mi);
                t.set(Calendar.SECOND, second >= 0 ? second : 0);
                if (t.getTimeInMillis() > now) return t.getTimeInMillis();
            }
        }
        return 0;
    }

    private static void post(Context c, String id, String title, String body) {
        NotificationManager nm = (NotificationManager) c.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (nm.getNotificationChannel(CHANNEL) == null)
            nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                    c.getString(R.string.reminders_channel),
                    NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent tap = PendingIntent.getActivity(c, 0,
                new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build();
        try {nm.notify(id.hashCode(), n);}
        catch (SecurityException e) {Log.w(TAG, "reminder " + id + " not shown: no permission");}
    }

    // ---- fires and reboots ---------------------------------------------------

    public static final class Receiver extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent i) {
            SharedPreferences p = prefs(c);
            if (Intent.ACTION_BOOT_COMPLETED.equals(i.getAction())) {
                // Alarms do not survive a restart: re-arm every stored reminder,
                // moving a repeating one to its next period.
                long now = System.currentTimeMillis();
                for (Map.Entry<String, ?> e : p.getAll().entrySet()) {
                    if (e.getKey().equals(ASKED) || !(e.getValue() instanceof String)) continue;
                    String[] f = ((String) e.getValue()).split("\u0001", -1);
                    if (f.length < 4) continue;
                    long at = Long.parseLong(f[2]);
                    long period = Long.parseLong(f[3]);
                    if (at <= now && period > 0) at += ((now - at) / period + 1) * period;
                    if (at <= now) at = now + 60_000;  // a passed one fires a minute later.
                    arm(c, e.getKey(), f[0], f[1], at, period);
                }
                return;
            }
            String id = i.getStringExtra("id");
            if (id == null) return;
            post(c, id, i.getStringExtra("title"), i.getStringExtra("body"));
            long period = i.getLongExtra("period", 0);
            String rec = p.getString(id, null);
            String[] f = rec == null ? new String[0] : rec.split("\u0001", -1);
            String[] d = f.length == 5 ? f[4].split(",") : null;
            // A date with a field of -1 (every year, month, ...) moves on to its next match.
            long next = d == null ? 0 : nextMatch(Integer.parseInt(d[0]), Integer.parseInt(d[1]),
                    Integer.parseInt(d[2]), Integer.parseInt(d[3]), Integer.parseInt(d[4]),
                    Integer.parseInt(d[5]));
            if (period > 0 && rec != null) {
                long at = System.currentTimeMillis() + period;
                p.edit().putString(id, f[0] + '\u0001' + f[1] + '\u0001' + at + '\u0001'
                        + period).apply();
                arm(c, id, f[0], f[1], at, period);
            } else if (next > 0) {
                p.edit().putString(id, f[0] + '\u0001' + f[1] + '\u0001' + next + "\u00010\u0001"
                        + f[4]).apply();
                arm(c, id, f[0], f[1], next, 0);
            } else {
                // A one-shot is spent: only a repeating reminder is kept to be
                // re-armed.
                p.edit().remove(id).apply();
            }
        }
    }
}
