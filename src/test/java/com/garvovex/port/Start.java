/*
 * A manual run that asserts nothing. It starts MainActivity with a phone's features and waits a
 * second for background threads. It then prints the cotl-tagged log lines, the variables handed to
 * the game and every file in Download. phoneFeatures is shared with ReportTest.
 */
package com.garvovex.port;

import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.system.Os;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/** The start, as the host does it: MainActivity through create, start and resume. Run it with
 * mvn -B test -Dtest=Start; a plain mvn test leaves it out. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** A phone lists its system features, Vulkan 1.3 among them; Report.device reads them in a test build. */
    static void phoneFeatures() {
        FeatureInfo vulkan = new FeatureInfo();
        vulkan.name = PackageManager.FEATURE_VULKAN_HARDWARE_VERSION;
        // Vulkan packs major << 22 with minor << 12, so 4194304 + 12288 = 4206592 reads as 1.3.
        vulkan.version = (1 << 22) | (3 << 12);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(vulkan);
    }

    @Test
    public void start() throws Exception {
        phoneFeatures();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The game runs a moment; what the layer writes on its own threads lands meanwhile.
        Thread.sleep(1000);

        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.tag.startsWith("cotl"))
                System.out.println(item.tag + ": " + item.msg + (item.throwable != null ? " (" + item.throwable + ")" : ""));
        // A variable that was never set prints as "null".
        for (String name : new String[] {"COTL_FILES", "COTL_EXTFILES", "COTL_APK", "MONO_REFLECTION_SERIALIZER",
                "COTL_MAX_REFRESH", "COTL_GSC_DIR", "COTL_LOGDIR", "COTL_VALIDATE", "COTL_PROBE"})
            System.out.println(name + "=" + Os.getenv(name));
        File[] downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        // listFiles gives null when the folder is absent or cannot be read.
        if (downloads != null)
            for (File f : downloads)
                System.out.println("\n=== Download/" + f.getName() + "\n" + new String(Files.readAllBytes(f.toPath())));
    }
}
