/*
 * Starts MainActivity under Robolectric and checks what it sets up and what it tells the game. It
 * checks the environment variables it sets, the pipeline-state assets it copies into files/pso,
 * its handling of back and Volume Down keys, its lifecycle and call messages, and its controller
 * log line. Environment variables are read back through ShadowLinuxEnv, which is emptied before
 * every test. Messages to the game are read with told(), oldest first.
 */
package com.garvovex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.os.Looper;
import android.system.Os;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

/** MainActivity as the host starts it; what the game was told is read from its stand-in's log. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** What the game's native side was told, in order. */
    static List<String> told() {
        List<String> lines = new ArrayList<>();
        // Returns every line logged under tag "cotl" since the test began, so a test that wants
        // only later lines clears ShadowLog first.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("cotl")) lines.add(item.msg);
        return lines;
    }

    static File files() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    @Before
    public void newProcess() {
        // ShadowLinuxEnv keeps its map in a static field. Without this, a variable such as
        // COTL_GSC_DIR set by one test would still be there in the next.
        ShadowLinuxEnv.reset();
    }

    @Test
    public void startPreparesTheGame() throws Exception {
        // An empty UnityFramework file in files is expected to be deleted by the start.
        File framework = new File(files(), "UnityFramework");
        assertTrue(framework.createNewFile());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(files().getAbsolutePath(), Os.getenv("COTL_FILES"));
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), Os.getenv("COTL_EXTFILES"));
        assertEquals(activity.getApplicationInfo().sourceDir, Os.getenv("COTL_APK"));
        assertEquals("yes", Os.getenv("MONO_REFLECTION_SERIALIZER"));
        assertFalse(framework.exists());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // The permission is granted only after the start, yet status answers 2 (allowed).
        assertEquals(2, Reminders.status()); // Reminders are ready
    }

    /** The highest rate among the modes of the current size, rounded. */
    @Test
    public void maxRefreshRateIsTheHighestAtTheCurrentSize() {
        // Modes 0 and 1 match the current 320x470 size, and mode 2 does not. So 144 is ignored,
        // and the highest rate, 119.88, rounds to "120".
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(0, 320, 470, 60f), new Display.Mode(1, 320, 470, 119.88f),
                new Display.Mode(2, 1080, 2400, 144f));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("120", Os.getenv("COTL_MAX_REFRESH"));
    }

    /** The pso assets copied, and the game pointed at them. */
    @Test
    public void pipelineStatesAreCopied() {
        Robolectric.buildActivity(MainActivity.class).setup();
        File pso = new File(files(), "pso");
        assertTrue(new File(pso, "pipeline.bin").isFile());
        assertTrue(new File(pso, "index.txt").isFile());
        assertEquals(pso.getAbsolutePath(), Os.getenv("COTL_GSC_DIR"));
    }

    @Test
    public void staleCopiesAreRemovedAndACurrentOneKept() throws Exception {
        File pso = new File(files(), "pso");
        assertTrue(pso.mkdirs());
        File old = new File(pso, "old.bin");
        File index = new File(pso, "index.txt");
        // An index dated 0 is older than the APK, so the copy counts as stale. The whole pso
        // folder is cleared, which removes old.bin, and then copied again.
        assertTrue(old.createNewFile() && index.createNewFile() && index.setLastModified(0));
        Robolectric.buildActivity(MainActivity.class).setup(); // the index is older than the APK
        assertFalse(old.exists());
        assertTrue(new File(pso, "pipeline.bin").isFile() && index.isFile());

        assertTrue(old.createNewFile());
        // Now index.txt is newer than the APK, so the copy is left alone and old.bin survives.
        Robolectric.buildActivity(MainActivity.class).setup(); // a complete, current copy
        assertTrue(old.exists());
    }

    @Test
    public void anIncompleteCopyLeavesNoIndexAndNoGscDir() throws Exception {
        // pipeline.bin cannot be written: a folder that is not empty stands in its place.
        assertTrue(new File(files(), "pso/pipeline.bin/x").mkdirs());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(new File(files(), "pso/index.txt").exists()); // index.txt comes last
        // No COTL_GSC_DIR is set when the copy did not finish.
        assertNull(Os.getenv("COTL_GSC_DIR"));
    }

    private static KeyEvent key(int action, int code, int flags, long time) {
        // The same time is used as both down time and event time. The Volume Down test spaces its
        // presses by these times.
        return new KeyEvent(time, time, action, code, 0, 0, 0, 0, flags);
    }

    private static InputDevice addGamepad() {
        // Vendor 0x45e and product 0x2e0 show as "045e" and "02e0" in the controller log. The
        // single AXIS_X range of -1 to 1 shows as "AXIS_X[-1.0..1.0]".
        InputDevice pad = new InputDevice.Builder().setId(7).setName("Pad").setVendorId(0x45e).setProductId(0x2e0)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f).build();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class)).addInputDevice(pad);
        return pad;
    }

    @Test
    public void backIsToldOncePerRelease() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, 1)));
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 2)));
        // Both the down and the up are consumed, but only one of them tells nativeBack, so one
        // press gives one message.
        assertEquals(1, told().stream().filter("nativeBack"::equals).count());
    }

    @Test
    public void aCanceledBackOrAGamepadsFallbackTellsNothing() {
        InputDevice pad = addGamepad();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A view with the focus sees the keys that go on as usual.
        View view = new View(activity);
        view.setFocusableInTouchMode(true);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.requestFocus());
        List<KeyEvent> seen = new ArrayList<>();
        view.setOnKeyListener((v, code, event) -> seen.add(event));

        // A canceled up is still consumed (true) but tells the game nothing and never reaches the
        // view.
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, KeyEvent.FLAG_CANCELED, 1)));
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent fallback = key(action, KeyEvent.KEYCODE_BACK, KeyEvent.FLAG_FALLBACK, 2);
            shadowOf(fallback).setDevice(pad);
            // A fallback back from a gamepad tells nothing. Neither its down nor its up is
            // consumed, so both reach the focused view's listener.
            activity.dispatchKeyEvent(fallback);
        }
        assertFalse(told().contains("nativeBack"));
        assertEquals(2, seen.size()); // only the gamepad's fallback went on
    }

    @Test
    public void lifecycleIsTold() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Clearing after setup drops what the start itself logged, leaving pause's "true" then
        // resume's "false".
        ShadowLog.clear();
        controller.pause();
        controller.resume();
        assertEquals(List.of("nativeLifecycle true", "nativeLifecycle false"), told());
    }

    /** Told when a call starts and ends, only on changes, and no longer once destroyed. */
    @Test
    public void callsAreToldOnChanges() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // A ringtone is not a call and tells nothing. Each mode change is handled on the main
        // looper, hence the idle after each one.
        audio.setMode(AudioManager.MODE_RINGTONE);
        shadowOf(Looper.getMainLooper()).idle();
        audio.setMode(AudioManager.MODE_IN_CALL);
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing and resuming during the call must not repeat "nativeCall true".
        controller.pause().resume();
        audio.setMode(AudioManager.MODE_NORMAL);
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        // After destroy, a new call tells nothing.
        audio.setMode(AudioManager.MODE_IN_CALL);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> calls = new ArrayList<>(told());
        // Lifecycle lines from the pause and resume are dropped, so that only call lines are
        // compared.
        calls.removeIf(line -> !line.startsWith("nativeCall"));
        assertEquals(List.of("nativeCall true", "nativeCall false"), calls);
    }

    @Test
    public void controllersAreLogged() {
        addGamepad();
        Robolectric.buildActivity(MainActivity.class).setup();
        boolean found = false;
        // Controller lines go to tag "cotl-java", not "cotl", so they never appear in told().
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("cotl-java"))
            found |= item.msg.startsWith("controller: id 7 'Pad' vendor 045e product 02e0")
                    && item.msg.endsWith("axes: AXIS_X[-1.0..1.0]");
        assertTrue(found);
    }

    /** Two quick Volume Down presses mark once; one press or two slow ones nothing. */
    @Test
    public void volumeDownTwiceMarks() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0, 1000));
        // Only downs count as presses; this up at 1100 does nothing.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0, 1100));
        // This press is 1000 ms after the one at 1000, which is too slow, so no mark yet.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0, 2000));
        assertFalse(told().contains("nativeMark"));
        // 300 ms after 2000 is quick enough and marks. The press at 2400 comes only 100 ms later
        // yet adds no second mark, so a mark starts the pairing anew.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0, 2300));
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0, 2400));
        assertEquals(1, told().stream().filter("nativeMark"::equals).count());
    }
}
