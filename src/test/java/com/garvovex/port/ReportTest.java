/*
 * Tests the tester report that Report.start sets up in a test build. Each start makes a new folder
 * holding README, device and memory logs. The folder's .report file names a merged file in
 * Download, which the report's own thread fills. Report.flush appends what the logs gained since.
 * A later start finishes an earlier merged file with the rest of its mm.log and removes that
 * folder's .report.
 */
package com.garvovex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The tester's report, as a test build starts it and the game flushes it. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    private MainActivity activity;

    @Before
    public void start() {
        // The Vulkan feature must be added before the activity starts, or device.txt cannot list
        // it.
        Start.phoneFeatures();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void append(File f, String text) throws Exception {
        try (FileWriter out = new FileWriter(f, true)) {
            out.write(text);
        }
    }

    /** The merged file in Download that a start's folder names. */
    private static File output(File dir) throws Exception {
        return new File(read(new File(dir, ".report")).trim());
    }

    /** The file's text, once the report's own thread has written what is wanted. */
    private static String waitFor(File f, String wanted) throws Exception {
        // Polls 100 times, 50 ms apart, about 5 s. It then returns whatever is there, so a missing
        // text fails at the caller's assertion.
        for (int i = 0; i < 100 && !(f.isFile() && read(f).contains(wanted)); i++) Thread.sleep(50);
        return read(f);
    }

    @Test
    public void reportGathersTheLogs() throws Exception {
        File dir = Report.start(activity);
        for (String log : new String[] {"README.txt", "device.txt", "memory.txt"})
            assertTrue(log, new File(dir, log).isFile());
        assertTrue(read(new File(dir, "device.txt")).contains("vulkan       1.3"));
        File out = output(dir);
        assertEquals("Download", out.getParentFile().getName());
        String text = waitFor(out, "===== memory.txt");
        // Each log gets a "===== name" header in the merged file, README ahead of device.
        assertTrue(text.indexOf("===== README.txt") < text.indexOf("===== device.txt"));
        assertTrue(text.contains("seconds  pss_MB"));

        append(new File(dir, "mm.log"), "cxx: throw at the roundabout\n");
        Report.flush();
        assertTrue(waitFor(out, "roundabout").contains("===== mm.log"));
    }

    @Test
    public void theNextStartFinishesAnEarlierMergedFile() throws Exception {
        File earlier = Report.start(activity);
        File out = output(earlier);
        // The earlier folder's .done lists what its collection took. Waiting for memory.txt there
        // means the first merge is over before mm.log grows, so the new line is left as "the
        // rest".
        waitFor(new File(earlier, ".done"), "memory.txt"); // what the first collection took
        append(new File(earlier, "mm.log"), "the last words\n");

        File next = Report.start(activity);
        assertFalse(next.equals(earlier));
        assertFalse(new File(earlier, ".report").exists());
        String text = read(out);
        assertTrue(text.contains("===== mm.log (the rest, added at the next start) =====\nthe last words"));
        // README appears once, so the next start adds only what the earlier merge had not taken.
        assertEquals(text.indexOf("===== README.txt"), text.lastIndexOf("===== README.txt"));
    }
}
