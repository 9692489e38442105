/*
 * Checks that starting MainActivity turns the app's recorded exits into crash files in Download
 * and records the newest exit it has seen. exited adds one exit to the Robolectric ActivityManager
 * shadow. startAndCheck starts the activity, joins the "mm-crash-report" thread and returns the
 * "MM-crash-" files. Each start reads the exits, writes files only for abnormal ones newer than
 * the "seen" value in the "crash-report" preferences, then advances "seen".
 */
package com.garvovex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Environment;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

/** The crash report that a start writes of the previous runs' exits. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    /**
     * Every exit gets status 6 and a PSS of 524288 kB, which the report shows as 512 MB (524288 /
     * 1024); its trace text becomes the exit's trace stream.
     */
    private static void exited(long when, int reason, String trace) {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setProcessName("com.garvovex.port").setTimestamp(when).setReason(reason).setStatus(6)
                .setPss(524288).setDescription("exit " + when)
                .setTraceInputStream(new ByteArrayInputStream(trace.getBytes(StandardCharsets.UTF_8))).build());
    }

    /** Starts the game and waits for the report's thread; returns the crash files in Download. */
    private static File[] startAndCheck() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // getAllStackTraces lists only live threads, so a report thread that has already finished
        // is simply not joined; the 10 s cap keeps a stuck one from hanging the test.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("mm-crash-report")) t.join(10_000);
        File[] found = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .listFiles((dir, name) -> name.startsWith("MM-crash-"));
        // listFiles gives no order; the name sort makes the indexes stable, and the test relies on
        // the "-tombstone.pb" file sorting ahead of the text report.
        Arrays.sort(found);
        return found;
    }

    @Test
    public void abnormalExitsAreReported() throws Exception {
        // Text left in last-run.txt by the previous run is expected to be quoted in the report.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "last-run.txt").toPath(),
                "last scene: city 3".getBytes(StandardCharsets.UTF_8));
        exited(1000, ApplicationExitInfo.REASON_CRASH, "java.lang.IllegalStateException: at Road.build");
        // A native crash's trace stream is copied byte for byte into its own tombstone file rather
        // than into the text, as the last two assertions check.
        exited(2000, ApplicationExitInfo.REASON_CRASH_NATIVE, "tombstone bytes");
        File[] files = startAndCheck();
        assertEquals(2, files.length);
        String text = new String(Files.readAllBytes(files[1].toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("last scene: city 3"));
        assertTrue(text.contains("reason: crash (Java) (status 6"));
        assertTrue(text.contains("java.lang.IllegalStateException: at Road.build"));
        assertTrue(text.contains("reason: crash (native)"));
        assertTrue(text.contains("memory at the end: PSS 512 MB"));
        assertTrue(files[0].getName().endsWith("-tombstone.pb"));
        assertArrayEquals("tombstone bytes".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(files[0].toPath()));
    }

    @Test
    public void normalExitsAreOnlyMarkedSeenAndNoExitIsReportedTwice() throws Exception {
        // A self-requested exit writes no file but still moves "seen" to its timestamp 1000.
        exited(1000, ApplicationExitInfo.REASON_EXIT_SELF, "");
        assertEquals(0, startAndCheck().length);
        assertEquals(1000, RuntimeEnvironment.getApplication()
                .getSharedPreferences("crash-report", Context.MODE_PRIVATE).getLong("seen", 0));

        // The ANR at 2000 is newer than the seen 1000, so it is reported; once its file is
        // deleted, a third start finds nothing newer than 2000 and writes nothing.
        exited(2000, ApplicationExitInfo.REASON_ANR, "main thread stuck");
        File[] reported = startAndCheck();
        assertEquals(1, reported.length);
        assertTrue(reported[0].delete());
        assertEquals(0, startAndCheck().length);
    }
}
