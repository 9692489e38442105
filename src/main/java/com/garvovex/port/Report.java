package com.garvovex.port;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * What a tester hands over: the logs of one start of the game (the Java side, this process's logcat,
 * the Vulkan validation layer, memory every 30 s) in one folder below the app's data, next to a README
 * that says what each file is, and all of them merged into one text file in the public Download folder.
 */
final class Report {

    private static final String TAG = "cotl-java";
    private static Handler sHandler;
    private static File sDir;
    private static File sOut;
    private static Process sLogcat;
    /** How far each log has been added to the merged file. */
    private static final Map<String, Long> sDone = new HashMap<>();
    /** The zero the merged file's time stamps count from. */
    private static final long T0 = SystemClock.elapsedRealtime();

    /** How often what the logs gained is added. */
    private static final long COLLECT_MS = 5000;

    /** The order in which the logs are added to the merged file; the rest follow, by name. */
    private static final List<String> ORDER = Arrays.asList(
            "README.txt", "device.txt", "mm.log", "perf.txt", "memory.txt");

    private Report() {}

    /** Opens this start's report folder and the merged file in Download, and starts the writers.
     * Returns the folder, or null when none could be made. */
    static File start(Activity activity)
    {
        // Locale.US keeps the digits in the name ASCII.
        final String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
        /* Below the app's data; its own files folder when there is no external one. */
        final File data = activity.getExternalFilesDir(null);
        final File reports = new File(data != null ? data : activity.getFilesDir(), "reports");
        /* What earlier starts' logs gained after their last collection goes into their merged files now. */
        finish(reports);
        final File dir = newFolder(reports, stamp);
        if (dir == null) {
            Log.e(TAG, "report: no folder could be made");
            return null;
        }
        sDir = dir;
        /* An earlier start in this process (the activity created again) counted its own logs. */
        sDone.clear();
        final File downloads = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        sOut = newFile(downloads, "MM-report-" + stamp);
        if (sOut != null)
            /* Where the merged file is, so that a later start can finish it. */
            write(new File(dir, ".report"), sOut.getAbsolutePath());
        Log.i(TAG, "report: " + (sOut != null ? sOut : dir));
        /* Tells the native side where to write its logs. */
        try {
            // The last argument replaces any value already set in this process.
            Os.setenv("COTL_LOGDIR", dir.getAbsolutePath(), true);
            Os.setenv("COTL_VALIDATE", new File(dir, "vulkan-validation.txt").getAbsolutePath(), true);
            Os.setenv("COTL_PROBE", "1", true);
        } catch (Exception failed) {
            Log.w(TAG, "report: cannot pass the folder", failed);
        }

        write(new File(dir, "README.txt"), readme(dir));
        write(new File(dir, "device.txt"), device(activity));

        try {
            /* This process's Android log, except the tag cotl. */
            sLogcat = Runtime.getRuntime().exec(new String[] {
                    "logcat", "-v", "threadtime", "--pid=" + android.os.Process.myPid(),
                    "-f", new File(dir, "logcat.txt").getAbsolutePath(), "cotl:S", "*:V"});
        } catch (IOException failed) {
            Log.w(TAG, "report: no logcat", failed);
        }

        // This must come before the post below, because startMemory is what sets sHandler.
        startMemory(activity);
        /* Adds what the logs gained to the merged file every few seconds. */
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                collect();

                // The task reschedules itself and never stops while the process lives.
                sHandler.postDelayed(this, COLLECT_MS);
            }
        });
        return dir;
    }

    /** Adds what the logs gained now, on the report's handler thread. */
    static void flush()
    {
        // sHandler is read once, so the null check and the post use the same handler.
        final Handler handler = sHandler;

        if (handler != null)
            handler.post(Report::collect);
    }

    /** Adds what each log has gained since the last run to the merged file, then writes down how far that
     * went. The progress goes into a new file that then replaces the old one. On the report's handler
     * thread. */
    private static void collect()
    {
        // This does nothing before start has run, or when no merged file could be made in
        // Download.
        if (sOut == null || sDir == null)
            return;

        // Whole seconds since this class was loaded: 12345 ms gives "+12 s".
        final long seconds = (SystemClock.elapsedRealtime() - T0) / 1000;

        appendNew(sDir, sOut, sDone, "+" + seconds + " s");

        final StringBuilder marks = new StringBuilder();

        for (Map.Entry<String, Long> each: sDone.entrySet())
            marks.append(each.getKey()).append('\t').append(each.getValue()).append('\n');

        final File live = new File(sDir, ".done");
        final File incoming = new File(sDir, ".done-new");

        // write() appends, so a .done-new left behind by an interrupted run is deleted first;
        // otherwise the old and new positions would end up in one file. If it cannot be deleted,
        // this run's positions are not saved and .done keeps the previous ones.
        if (!incoming.exists() || incoming.delete()) {
            write(incoming, marks.toString());

            // The rename replaces .done as a whole, so finish at a later start reads either the
            // previous positions or the new ones, never a half-written list.
            if (!incoming.renameTo(live))
                Log.w(TAG, "report: cannot keep the progress in " + live);
        }
    }

    private static int rank(File log)
    {
        final int at = ORDER.indexOf(log.getName());

        return at >= 0 ? at : ORDER.size();
    }

    /** Adds what {@code dir}'s logs gained since the recorded positions to the merged file. A log without
     * a recorded position is read from the start. */
    private static void appendNew(File dir, File out, Map<String, Long> done, String moment)
    {
        final File[] found = dir.listFiles();

        if (found == null)
            return;

        /* In the order of ORDER, then by name. */
        final List<File> logs = new ArrayList<>(Arrays.asList(found));

        // Files named in ORDER come first in that order; all others share rank ORDER.size() and
        // sort by name, so logcat.txt comes after memory.txt.
        logs.sort((a, b) -> {
            if (rank(a) != rank(b))
                return Integer.compare(rank(a), rank(b));
            return a.getName().compareTo(b.getName());
        });

        // The file is opened in append mode, so every run only adds to it.
        try (FileOutputStream merged = new FileOutputStream(out, true)) {
            for (File log: logs) {
                // This skips .report, .done, .done-new and .write-test.
                if (log.getName().startsWith("."))
                    continue; // The report's own bookkeeping.

                if (!log.isFile())
                    continue;

                if (log.getName().endsWith(".rdc"))
                    continue; // A binary capture, not for a text file.

                long at = done.getOrDefault(log.getName(), 0L);
                // The length is taken once. Bytes the log gains while it is being copied wait for
                // the next run, so each header covers exactly the range between two positions.
                final long now = log.length();

                // Logs that gained nothing get no header. A log that shrank below its recorded
                // position is skipped until it grows past that position again.
                if (now <= at)
                    continue;

                merged.write(("\n===== " + log.getName() + " (" + moment + ") =====\n")
                        .getBytes(StandardCharsets.UTF_8));

                try (RandomAccessFile source = new RandomAccessFile(log, "r")) {
                    source.seek(at);

                    final byte[] buffer = new byte[65536];

                    while (at < now) {
                        // The cast cannot overflow, because the count is at most the 65536-byte
                        // buffer.
                        int got = source.read(buffer, 0, (int) Math.min(buffer.length, now - at));

                        if (got <= 0)
                            break;

                        merged.write(buffer, 0, got);
                        at += got;
                    }

                    // The position is recorded only after the copy loop ends, and it counts only
                    // the bytes actually copied. A short read that stops early leaves the rest for
                    // the next run.
                    done.put(log.getName(), at);
                }
            }
        } catch (IOException failed) {
            Log.w(TAG, "report: cannot add to " + out, failed);
        }
    }

    /** Before a start opens its own folder: every earlier start still marked unfinished gets the rest of
     * its logs added to its merged file, and its mark removed. */
    private static void finish(File reports)
    {
        final File[] starts = reports.listFiles();

        if (starts == null)
            return;

        for (File start: starts) {
            final File mark = new File(start, ".report");

            if (!mark.isFile())
                continue;

            try {
                // trim drops the '\n' that read() adds after the path.
                final File out = new File(read(mark).trim());
                final Map<String, Long> done = new HashMap<>();
                final File progress = new File(start, ".done");

                /* Whatever the earlier start had already added to the merged file is not added again. */
                if (progress.isFile())
                    for (String line: read(progress).split("\n")) {
                        final String[] tab = line.split("\t");

                        // Blank or malformed lines are skipped. A number that does not parse
                        // throws, and the catch below then leaves the mark in place, so that start
                        // is tried again at the next start.
                        if (tab.length == 2)
                            done.put(tab[0], Long.parseLong(tab[1]));
                    }

                // If the merged file is gone, the mark is still removed, so a lost file is not
                // looked for again at every start.
                if (out.isFile())
                    appendNew(start, out, done, "the rest, added at the next start");

                if (!mark.delete())
                    Log.w(TAG, "report: cannot mark " + start + " finished");
            } catch (Exception failed) {
                Log.w(TAG, "report: cannot finish " + start, failed);
            }
        }
    }

    private static String read(File file) throws IOException
    {
        final StringBuilder text = new StringBuilder();

        try (BufferedReader source = new BufferedReader(new FileReader(file))) {
            String line;

            while ((line = source.readLine()) != null)
                text.append(line).append('\n');
        }

        return text.toString();
    }

    /** A file that does not exist yet — createNewFile is atomic, so two starts landing in the same second
     * do not write one file. */
    private static File newFile(File folder, String stamp)
    {
        try {
            if (!folder.isDirectory() && !folder.mkdirs())
                return null;

            // The names tried are stamp, stamp_2 … stamp_99; after that the result is null.
            for (int i = 1; i < 100; i++) {
                final File candidate = new File(folder,
                        (i == 1 ? stamp : stamp + "_" + i) + ".txt");

                if (candidate.createNewFile())
                    return candidate;
            }
        } catch (Exception failed) {
            Log.w(TAG, "report: " + folder + " is not writable", failed);
        }
        return null;
    }

    /** A folder that does not exist yet, numbered when the stamp's name is taken. */
    private static File newFolder(File folder, String stamp)
    {
        try {
            if (!folder.isDirectory() && !folder.mkdirs())
                return null;

            for (int i = 1; i < 100; i++) {
                final File candidate = new File(folder,
                        (i == 1 ? stamp : stamp + "_" + i));

                if (candidate.exists())
                    continue;

                // A failed mkdir gives up without trying the next number.
                if (!candidate.mkdir())
                    return null;

                /* Checks that files can be written in it. */
                final File test = new File(candidate, ".write-test");

                // A folder that cannot be written throws here; the catch then returns null, and
                // start returns null as well.
                try (Writer probe = new FileWriter(test)) {
                    probe.write("ok");
                }

                if (!test.delete())
                    Log.w(TAG, "report: cannot delete " + test);
                return candidate;
            }
        } catch (Exception failed) {
            Log.w(TAG, "report: " + folder + " is not writable", failed);
        }

        return null;
    }

    /**
     * write always appends; a new file starts empty.
     */
    private static void write(File to, String text)
    {
        try (Writer out = new FileWriter(to, true)) {
            out.write(text);
        } catch (IOException failed) {
            Log.w(TAG, "report: cannot write " + to, failed);
        }
    }

    private static String readme(File dir)
    {
        return "Mini Motorways (Android port) - test report of one start of the game\n"
                + "This file only grows: every few seconds what each log gained is added at its end, under a header with\n"
                + "the log's name and the seconds since the start. The logs themselves: " + dir + "\n\n"
                + "device.txt              the phone, Android, memory, screen, Vulkan, the build\n"
                + "mm.log                the layer's log: loading, patches, C# exceptions (cxx: throw ...),\n"
                + "                        once a second the input probe (probe: ...) and the frame rate\n"
                + "logcat.txt              this process's Android log: Unity's messages and errors\n"
                + "vulkan-validation.txt   the Vulkan validation layer: every graphics error and warning\n"
                + "memory.txt              every 30 s: memory of the game (PSS, native, graphics, Java)\n"
                + "ui-N.txt                the screen's UI when it changed: every visible element, its shader, colour, texture\n"
                + "hang-N.txt              written when the game stops making frames: every thread's stack\n"
                + "geom: (in mm.log)      every problem of the vertex input found (geomcheck.c); Volume Down pressed twice\n"
                + "                        marks the moment (MARK) and logs that frame's draws\n"
                + "frame_*.rdc             the RenderDoc build: the marked frame's capture; not in this text file\n";
    }

    private static String device(Activity activity)
    {
        final StringBuilder text = new StringBuilder();

        text.append("time         ").append(new Date()).append('\n');
        text.append("device       ")
                .append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" (").append(Build.DEVICE).append(", ").append(Build.HARDWARE).append(")\n");

        // The SoC fields exist from API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            text.append("soc          ")
                    .append(Build.SOC_MANUFACTURER).append(' ').append(Build.SOC_MODEL).append('\n');

        text.append("android      ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        text.append("abi          ").append(String.join(",", Build.SUPPORTED_ABIS)).append('\n');
        text.append("page size    ").append(Os.sysconf(OsConstants._SC_PAGESIZE)).append('\n');

        final ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        final ActivityManager activities = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        activities.getMemoryInfo(memory);
        // ">> 20" converts bytes to MB: 8589934592 becomes 8192.
        text.append("memory       total ").append(memory.totalMem >> 20)
                .append(" MB, available ").append(memory.availMem >> 20)
                .append(" MB, low-memory threshold ").append(memory.threshold >> 20)
                .append(" MB, app limit ").append(activities.getLargeMemoryClass()).append(" MB (Java)\n");

        final DisplayMetrics display = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(display);
        text.append("screen       ").append(display.widthPixels).append('x').append(display.heightPixels)
                .append(", ").append(display.densityDpi).append(" dpi, ")
                .append(activity.getWindowManager().getDefaultDisplay().getRefreshRate()).append(" Hz\n");

        final PackageManager packages = activity.getPackageManager();

        for (FeatureInfo feature: packages.getSystemAvailableFeatures()) {
            if (feature.name == null)
                continue;

            // The Vulkan version is packed with the major number from bit 22 up and the minor
            // number in the next 10 bits; the low 12 bits (the patch) are dropped. For example,
            // 4198400 = (1 << 22) | (1 << 12) prints as "1.1".
            if (feature.name.equals(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION))
                text.append("vulkan       ").append(feature.version >> 22)
                        .append('.').append((feature.version >> 12) & 0x3ff).append('\n');

            if (feature.name.equals(PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL))
                text.append("vulkan level ").append(feature.version).append('\n');
        }

        try {
            text.append("app          ")
                    .append(packages.getPackageInfo(activity.getPackageName(), 0).versionName)
                    .append(", test build\n");
        } catch (PackageManager.NameNotFoundException impossible) {
            text.append("app          ?\n");
        }

        return text.toString();
    }

    /** Starts the report's handler thread and writes this process's memory to memory.txt every 30 s,
     * with the peak PSS so far. */
    private static void startMemory(Activity activity)
    {
        final HandlerThread thread = new HandlerThread("cotl-report");
        thread.start();
        final Handler handler = new Handler(thread.getLooper());
        sHandler = handler;

        final File file = new File(sDir, "memory.txt");
        final long started = SystemClock.elapsedRealtime();

        // A perf build writes the lighter lines instead.
        if (BuildConfig.COTL_PERF) {
            startMemoryLight(activity, handler, file, started);
            return;
        }

        write(file, "seconds  pss_MB  native_heap_MB  graphics_MB  java_heap_MB  rss_MB\n");

        handler.post(new Runnable()
        {
            // peak starts at 0 and only grows.
            long peak;

            @Override
            public void run()
            {
                final Debug.MemoryInfo memory = new Debug.MemoryInfo();
                Debug.getMemoryInfo(memory);

                // PSS comes in kB.
                final long mb = memory.getTotalPss() / 1024;
                peak = Math.max(peak, mb);
                // The stat is a kB string, or null; null prints as "?".
                final String graphics = memory.getMemoryStat("summary.graphics");
                final long java = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) >> 20;

                write(file, String.format(Locale.US, "%7d  %6d  %14d  %11s  %12d  %6s   peak pss %d\n",
                        (SystemClock.elapsedRealtime() - started) / 1000, mb,
                        Debug.getNativeHeapAllocatedSize() >> 20,
                        graphics != null ? Long.toString(Long.parseLong(graphics) / 1024) : "?",
                        java, rss(), peak));

                handler.postDelayed(this, 30000);
            }
        });
    }

    /** A lighter memory file: every 10 s the thermal state, battery temperature, system memory and the
     * graphics memory go to the native side; every 30 s a line of PSS, RSS, native heap, swap PSS,
     * thermal status and battery temperature goes to {@code file}. */
    private static void startMemoryLight(Activity activity, Handler handler, File file, long started)
    {
        final PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        final Context app = activity.getApplicationContext();
        final int perfFields = 7;

        write(file, "seconds  pss_MB  rss_MB  native_heap_MB  swap_pss_MB  thermal(0 none..6 shutdown)  battery_C\n");

        final ActivityManager activities = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

        /* Every 10 s; the graphics memory is read only every sixth time. */
        handler.post(new Runnable()
        {
            int ticks;
            float graphics = -1;

            @Override
            public void run()
            {
                // The index of each value is fixed: 0 thermal status, 1 thermal headroom, 2
                // battery °C, 3 available MB, 4 low-memory flag (1 or 0), 5 low-memory threshold
                // MB, 6 graphics MB.
                final float[] fields = new float[perfFields];
                /* Fields that cannot be read stay at -1. */
                Arrays.fill(fields, -1f);

                // This is true on the first run and on every sixth after it, so about once a
                // minute at 10 s a tick. In between, the last value read is passed on, and -1
                // until the first read succeeds.
                if (ticks++ % 6 == 0) {
                    final Debug.MemoryInfo info = new Debug.MemoryInfo();
                    Debug.getMemoryInfo(info);
                    final String stat = info.getMemoryStat("summary.graphics"); // kB

                    if (stat != null)
                        graphics = Long.parseLong(stat) / 1024f;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && power != null)
                    fields[0] = power.getCurrentThermalStatus(); // PowerManager.THERMAL_STATUS_*: 0..6

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && power != null) {
                    // The argument is the number of seconds ahead the headroom is forecast for.
                    final float headroom = power.getThermalHeadroom(10);

                    /* NaN when the phone does not report it: keep -1 like the other unreported fields. */
                    if (!Float.isNaN(headroom)) fields[1] = headroom;
                }

                // With a null receiver nothing is registered; the call only returns the last
                // battery broadcast, or null.
                final Intent battery = app.registerReceiver(null,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

                if (battery != null)
                    fields[2] = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f; // tenths C
                fields[6] = graphics;

                if (activities != null) {
                    final ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
                    activities.getMemoryInfo(memory);

                    fields[3] = memory.availMem >> 20;
                    fields[4] = memory.lowMemory ? 1f : 0f;
                    fields[5] = memory.threshold >> 20;
                }
                try {
                    MainActivity.nativePerfSys(fields);
                } catch (Throwable ignored) {
                    // Without the native side the numbers are simply not passed on.
                }
                handler.postDelayed(this, 10000); // every 10 s
            }
        });

        /* Every 30 s */
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final long[] smaps = rollup();
                /* The thermal status is there from API 29. */
                final int thermal = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && power != null
                        ? power.getCurrentThermalStatus() : -1;

                final Intent battery = app.registerReceiver(null,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                final float tempC = battery != null
                        ? battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f : -1f;

                write(file, String.format(Locale.US, "%7d  %6d  %6d  %14d  %11d  %26d  %9.1f\n",
                        (SystemClock.elapsedRealtime() - started) / 1000, smaps[0] >> 10, smaps[1] >> 10,
                        Debug.getNativeHeapAllocatedSize() >> 20, smaps[2] >> 10, thermal, tempC));
                handler.postDelayed(this, 30000);
            }
        });
    }

    /** Pss, Rss and SwapPss of this process in kB, from one read of /proc/self/smaps_rollup. */
    private static long[] rollup()
    {
        final long[] out = {0, 0, 0}; // pss, rss, swap_pss (kB)

        try (BufferedReader smaps = new BufferedReader(new FileReader("/proc/self/smaps_rollup"))) {
            String line;

            while ((line = smaps.readLine()) != null) {
                // Everything but the digits is removed: "Pss:   1234 kB" becomes "1234". Header
                // lines without digits are skipped.
                final String kb = line.replaceAll("[^0-9]", "");

                if (kb.isEmpty())
                    continue;

                // The colon keeps "Pss:" from matching "SwapPss:" or "Pss_Anon:".
                if (line.startsWith("Pss:")) out[0] = Long.parseLong(kb);
                else if (line.startsWith("Rss:")) out[1] = Long.parseLong(kb);
                else if (line.startsWith("SwapPss:")) out[2] = Long.parseLong(kb);
            }
        } catch (Exception unavailable) {
            // What could not be read stays at zero.
        }
        return out;
    }

    /** VmRSS of this process, in MB, or "?" when it cannot be read. */
    private static String rss()
    {
        try (BufferedReader status = new BufferedReader(new FileReader("/proc/self/status"))) {
            String line;

            while ((line = status.readLine()) != null)
                if (line.startsWith("VmRSS:"))
                    return Long.toString(Long.parseLong(line.replaceAll("[^0-9]", "")) / 1024);
        } catch (Exception unavailable) {
            // The report records what it can read.
        }
        return "?";
    }
}
