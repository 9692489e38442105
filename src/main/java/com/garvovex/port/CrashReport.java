/*
 * Turns the system's record of this app's recent abnormal exits into a text report and saves it to
 * storage. keepLastRun runs early and caches the note the previous run left. check then starts a
 * background thread whose run reads up to five exit records, keeps only those newer than a
 * timestamp stored in shared preferences, and describes each one. The report gets a header with
 * app and device facts, that note, the exit sections and a dump of the log buffers. It is saved as
 * a .txt in Download/, and a native crash's tombstone is saved beside it as a .pb.
 */
package com.garvovex.port;

import android.os.Build;
import android.util.Log;

import java.util.List;

/**
 * Gathers what Android recorded about the app's abnormal exits, plus this app's own log, and writes it
 * to Download/ (or the app's external files dir when that fails).
 */
final class CrashReport {
    private CrashReport() {}

    private static final String TAG = "cotl-java";

    /** Carried from last run's last-run.txt, written into the crash file. */
    private static String sLastRun = "";

    /** Reads the note the previous run left in last-run.txt. */
    static void keepLastRun(java.io.File filesDir) {
        // Any read error only logs and leaves sLastRun as it was, so a missing or unreadable note
        // never blocks start-up.
        try {
            java.io.File f = new java.io.File(filesDir, "last-run.txt");
            if (f.exists()) {
                try (java.io.InputStream in = new java.io.FileInputStream(f)) {
                    sLastRun = new String(readAll(in), java.nio.charset.StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "crash report: no notes of the last run", e);
        }
    }

    /**
     * Returns at once: the work runs on its own thread, and any Throwable there is logged and
     * dropped, so a failure in the report never reaches the caller.
     */
    static void check(android.app.Activity activity) {
        // The API only exists from Android 11.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        new Thread(() -> {
            try {
                run(activity);
            } catch (Throwable t) {
                Log.w(TAG, "crash report: failed", t);
            }
        }, "mm-crash-report").start();
    }

    private static void run(android.app.Activity activity) throws Exception {
        android.app.ActivityManager am =
            (android.app.ActivityManager)activity.getSystemService(android.app.Activity.ACTIVITY_SERVICE);
        if (am == null) return;

        // Asks for this package's exits with pid 0 (any process) and at most 5 entries, so exits
        // older than the fifth are never looked at.
        List<android.app.ApplicationExitInfo> exits =
            am.getHistoricalProcessExitReasons(activity.getPackageName(), 0, 5);
        android.content.SharedPreferences prefs =
            activity.getSharedPreferences("crash-report", android.content.Context.MODE_PRIVATE);
        // "seen" holds the timestamp of the newest exit handled so far; 0 on a first run lets
        // every listed exit through.
        long seen = prefs.getLong("seen", 0);

        StringBuilder report = new StringBuilder();
        byte[] tombstone = null;
        long newest = seen;
        for (android.app.ApplicationExitInfo info : exits) {
            // Example: with seen 1000 and exits at 1500 (crash) and 1200 (user request), both
            // raise newest, which ends at 1500, but only the crash gets a section; the next launch
            // skips both.
            if (info.getTimestamp() <= seen) continue;
            newest = Math.max(newest, info.getTimestamp());
            if (!abnormal(info.getReason())) continue;
            // PSS and RSS come in kilobytes, so dividing by 1024 gives whole megabytes, e.g.
            // 524288 KB prints as 512 MB.
            report.append("=== the run that ended ").append(stamp(info.getTimestamp(), "yyyy-MM-dd HH:mm:ss")).append('\n')
                .append("reason: ").append(reason(info.getReason()))
                .append(" (status ").append(info.getStatus()).append(", importance ").append(info.getImportance()).append(")\n")
                .append("description: ").append(info.getDescription()).append('\n')
                .append("memory at the end: PSS ").append(info.getPss() / 1024).append(" MB, RSS ").append(info.getRss() / 1024).append(" MB\n");
            try (java.io.InputStream in = info.getTraceInputStream()) {
                if (in != null) {
                    byte[] bytes = readAll(in);
                    // Only the first native trace in the list's order is kept for the .pb file;
                    // later native exits only get the note line.
                    if (info.getReason() == android.app.ApplicationExitInfo.REASON_CRASH_NATIVE) {
                        // protobuf, not text
                        if (tombstone == null) tombstone = bytes;
                        report.append("native crash: the tombstone is in the .pb file next to this one\n");
                    } else {
                        report.append("trace:\n").append(new String(bytes, java.nio.charset.StandardCharsets.UTF_8)).append('\n');
                    }
                }
            }
            report.append('\n');
        }
        // The new mark is saved before the empty check and before any file is written, so each
        // exit is reported at most once, even when no file could be saved.
        prefs.edit().putLong("seen", newest).apply();
        if (report.length() == 0) return;

        String id = "MM-crash-" + stamp(System.currentTimeMillis(), "yyyy-MM-dd_HH-mm-ss");

        // The SoC fields exist only from Android 12, hence the SDK test; earlier versions add
        // nothing there.
        StringBuilder out = new StringBuilder()
            .append("Mini Motorways (port) ").append(BuildConfig.VERSION_NAME)
            .append(" (").append(BuildConfig.VERSION_CODE).append(")\n")
            .append("device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
            .append(", Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(')')
            .append(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? ", " + Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL : "")
            .append("\nmemory: ").append(totalMemory(am)).append(" MB\n")
            .append(sLastRun).append('\n')
            .append(report)
            .append("=== this app's log (the end of the crashed run is in it)\n")
            .append(logcat());

        byte[] text = out.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // Download/ first; fall back to the app's external files dir when it cannot be written.
        java.io.File pub = android.os.Environment
            .getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
        // write returns null on failure, so the external files dir is tried next; that dir may
        // also be null, and where is then logged as null.
        java.io.File where = write(pub, id + ".txt", text);
        if (where == null) where = write(activity.getExternalFilesDir(null), id + ".txt", text);
        if (tombstone != null) {
            // The tombstone falls back on its own, so it can land in a different directory than
            // the text.
            if (write(pub, id + "-tombstone.pb", tombstone) == null)
                write(activity.getExternalFilesDir(null), id + "-tombstone.pb", tombstone);
        }
        Log.i(TAG, "crash report: " + where);
    }

    /**
     * Only used for labels; REASON_UNKNOWN, which abnormal accepts, falls to the default and
     * prints as "unknown (0)".
     */
    private static String reason(int r) {
        switch (r) {
            case android.app.ApplicationExitInfo.REASON_CRASH_NATIVE: return "crash (native)";
            case android.app.ApplicationExitInfo.REASON_CRASH: return "crash (Java)";
            case android.app.ApplicationExitInfo.REASON_ANR: return "not responding (ANR)";
            case android.app.ApplicationExitInfo.REASON_LOW_MEMORY: return "killed: low memory";
            case android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "killed: excessive resource use";
            case android.app.ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "failed to start";
            case android.app.ApplicationExitInfo.REASON_SIGNALED: return "killed by a signal";
            default: return "unknown (" + r + ")";
        }
    }

    /** The device's total memory in MB. */
    private static long totalMemory(android.app.ActivityManager am) {
        android.app.ActivityManager.MemoryInfo ami = new android.app.ActivityManager.MemoryInfo();
        am.getMemoryInfo(ami);
        // totalMem is in bytes; shifting right by 20 divides by 1,048,576, so 8589934592 bytes
        // gives 8192 MB.
        return ami.totalMem >> 20;
    }

    /** This app's own log, NOT the whole device's. */
    private static String logcat() {
        StringBuilder sb = new StringBuilder();
        try {
            // Read the output to its end before waiting, or the pipe fills and the process never ends.
            java.lang.Process p = Runtime.getRuntime().exec(new String[] {
                "logcat", "-d", "-v", "threadtime", "-t", "4000", "-b", "main,system,crash"});
            try (java.io.BufferedReader r = new java.io.BufferedReader(
                     new java.io.InputStreamReader(p.getInputStream(), java.nio.charset.StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) sb.append(line).append('\n');
            }
            p.waitFor();
        } catch (Exception e) {
            // A failure becomes a line in the report rather than an exception, so the rest of the
            // report still gets written.
            sb.append("(no log: ").append(e).append(")\n");
        }
        return sb.toString();
    }

    private static byte[] readAll(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    private static java.io.File write(java.io.File dir, String name, byte[] data) {
        // A null directory, as getExternalFilesDir can give, returns null just like a failed
        // write, so callers treat both as "try elsewhere".
        if (dir == null) return null;
        java.io.File f = new java.io.File(dir, name);
        try (java.io.OutputStream os = new java.io.FileOutputStream(f)) {
            os.write(data);
            return f;
        } catch (Exception e) {
            Log.w(TAG, "crash report: cannot write " + f, e);
            return null;
        }
    }

    private static String stamp(long whenMs, String pattern) {
        // A new formatter per call, because SimpleDateFormat is not thread-safe; the US locale
        // keeps the digits ASCII, and the device's default time zone applies.
        return new java.text.SimpleDateFormat(pattern, java.util.Locale.US).format(new java.util.Date(whenMs));
    }

    /**
     * Exits not listed here, such as a user request, still move the "seen" mark in run but produce
     * no section.
     */
    private static boolean abnormal(int reason) {
        switch (reason) {
            case android.app.ApplicationExitInfo.REASON_UNKNOWN:
            case android.app.ApplicationExitInfo.REASON_CRASH_NATIVE:
            case android.app.ApplicationExitInfo.REASON_CRASH:
            case android.app.ApplicationExitInfo.REASON_ANR:
            case android.app.ApplicationExitInfo.REASON_LOW_MEMORY:
            case android.app.ApplicationExitInfo.REASON_SIGNALED:
            case android.app.ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
            case android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return true;
            default:
                return false;
        }
    }
}
