/*
 * Hosts the game in the base player activity and links Android events to native code. onCreate
 * sets environment variables for the game: the files and APK paths, the screen's refresh ceiling
 * and the pipeline-state directory. It then readies reminders and reads the last-run note, calls
 * super.onCreate, and starts the crash report. After that, pause and resume, call-state changes,
 * Back and a Volume Down double press are passed on through native methods, each call wrapped so a
 * failing native side is only logged or ignored. The static current field tracks the live
 * instance.
 */
package com.garvovex.port;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class MainActivity extends com.unity3d.player.UnityPlayerActivity {

    private static final String TAG = "cotl-java";

    /**
     * Set in onCreate and again in each onResume; volatile so other threads read the latest
     * instance.
     */
    static volatile MainActivity current;

    static native void nativePerfSys(float[] out);
    private static native void nativeCall(boolean inCall);
    private static native void nativeBack();
    private static native void nativeLifecycle(boolean background);
    private static native void nativeMark();
    private static native void nativeNotifyAuth(boolean granted);

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is empty when the request is cancelled, which counts here as not granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // the notification permission request
        if (requestCode == Reminders.REQUEST)
            notifyAuth(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    /** Tells the game whether the notification permission was granted. */
    static void notifyAuth(boolean granted) {
        try {
            // An unbound native method throws UnsatisfiedLinkError, which is an Error, so catching
            // Throwable keeps it from ending the activity.
            nativeNotifyAuth(granted);
        } catch (Throwable t) {
            Log.w(TAG, "cannot tell the game the notification permission", t);
        }
    }

    @Override protected void onCreate(android.os.Bundle savedInstanceState) {
        current = this;
        Reminders.init(this);
        try {
            java.io.File filesDir = getFilesDir();
            // Os.setenv with overwrite true changes this process's environment, where native code
            // in the same process can read it through getenv.
            android.system.Os.setenv("COTL_FILES", filesDir.getAbsolutePath(), true);
            // read the previous run's note (last-run.txt) for a later crash report
            CrashReport.keepLastRun(filesDir);
            java.io.File ext = getExternalFilesDir(null);
            if (ext != null) android.system.Os.setenv("COTL_EXTFILES", ext.getAbsolutePath(), true);
            android.system.Os.setenv("COTL_APK", getApplicationInfo().sourceDir, true);
            android.system.Os.setenv("MONO_REFLECTION_SERIALIZER", "yes", true);
            maxRefreshRate();
            pipelineStates(filesDir);
            java.io.File framework = new java.io.File(filesDir, "UnityFramework");
            // A leftover file or empty directory of that name is removed; File.delete fails on a
            // non-empty directory, and that failure is only logged.
            if (framework.exists() && !framework.delete()) Log.w(TAG, "cannot delete " + framework);
            // Report runs only in test or perf builds; both flags are false in this BuildConfig.
            if (BuildConfig.COTL_TEST || BuildConfig.COTL_PERF) Report.start(this);
        } catch (Throwable t) { Log.e(TAG, "cannot prepare the game", t); }
        // All preparation steps share one try, so the first failure skips the remaining steps, but
        // super.onCreate still runs.
        super.onCreate(savedInstanceState);
        // keepLastRun has already run above, so the note is in place before the report thread
        // builds its text.
        CrashReport.check(this);
        logControllers();
    }

    /** Tells the facade whether the app goes to the background (true) or comes back (false). */
    private static void lifecycle(boolean background) {
        try {
            nativeLifecycle(background);
        } catch (Throwable t) {
            Log.w(TAG, "cannot tell the facade about the lifecycle", t);
        }
    }

    /** Watches the audio mode and tells the game when a call starts or ends. */
    private boolean mInCall;
    private android.media.AudioManager mAudio;
    private Object mModeListener; // the registered listener or callback, kept to remove it again

    // a call: ringtone, in call, in communication or (Android 11+) call screening
    private void checkCall() {
        if (mAudio == null) return;
        int mode = mAudio.getMode();
        boolean inCall = mode == android.media.AudioManager.MODE_RINGTONE
            || mode == android.media.AudioManager.MODE_IN_CALL
            || mode == android.media.AudioManager.MODE_IN_COMMUNICATION
            || (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R
                && mode == android.media.AudioManager.MODE_CALL_SCREENING);
        // Only a change is passed on; mInCall starts false, so a first check with no call sends
        // nothing.
        if (inCall == mInCall) return;
        mInCall = inCall;
        Log.i(TAG, "audio mode " + mode + (inCall ? ": a call - the game's sound is interrupted" : ": the call is over"));
        try {
            nativeCall(inCall);
        } catch (Throwable t) {
            Log.w(TAG, "cannot tell the facade about the call", t);
        }
    }

    private void watchCalls() {
        mAudio = (android.media.AudioManager)getSystemService(Context.AUDIO_SERVICE);
        if (mAudio == null) return;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // From Android 12 the listener fires on each mode change and runs on the main thread
            // through getMainExecutor.
            android.media.AudioManager.OnModeChangedListener l = mode -> checkCall();
            mAudio.addOnModeChangedListener(getMainExecutor(), l);
            mModeListener = l;
        } else {
            // no mode listener before Android 12: check the mode whenever playback changes
            android.media.AudioManager.AudioPlaybackCallback cb = new android.media.AudioManager.AudioPlaybackCallback() {
                @Override public void onPlaybackConfigChanged(java.util.List<android.media.AudioPlaybackConfiguration> cfgs) {
                    checkCall();
                }
            };
            // Before Android 12 the callback fires only when playback changes, so the mode is read
            // at those moments and at each onResume.
            mAudio.registerAudioPlaybackCallback(cb, new android.os.Handler(android.os.Looper.getMainLooper()));
            mModeListener = cb;
        }
    }

    /**
     * The facade is told before super.onPause, while on resume it is told only after
     * super.onResume.
     */
    @Override protected void onPause() { lifecycle(true); super.onPause(); }

    @Override protected void onResume() {
        super.onResume();
        current = this;
        lifecycle(false);
        // Registration happens once, on the first resume, since mAudio stays set afterward;
        // checkCall then reads the current mode at once, because the listener only reports later
        // changes.
        if (mAudio == null) watchCalls();
        checkCall();
    }

    @Override protected void onDestroy() {
        // The SDK test matches the one in watchCalls, so the cast fits the object that was
        // registered.
        if (mAudio != null && mModeListener != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
                mAudio.removeOnModeChangedListener((android.media.AudioManager.OnModeChangedListener)mModeListener);
            else
                mAudio.unregisterAudioPlaybackCallback((android.media.AudioManager.AudioPlaybackCallback)mModeListener);
        }
        super.onDestroy();
    }

    /** Tells the game (COTL_MAX_REFRESH) the highest refresh rate the screen offers at its current resolution. */
    private void maxRefreshRate() {
        try {
            android.view.Display d = getWindowManager().getDefaultDisplay();
            android.view.Display.Mode mode = d.getMode();
            // Example: at 60 Hz in a 1080x2400 mode that also offers 120 Hz at 1080x2400 and 144
            // Hz at a lower resolution, max becomes 120, not 144.
            float max = d.getRefreshRate();
            // other modes at the same resolution may offer higher rates
            for (android.view.Display.Mode m : d.getSupportedModes())
                if (m.getPhysicalWidth() == mode.getPhysicalWidth()
                        && m.getPhysicalHeight() == mode.getPhysicalHeight())
                    max = Math.max(max, m.getRefreshRate());
            // Rounded to whole hertz, so 59.94 Hz is passed as "60".
            android.system.Os.setenv("COTL_MAX_REFRESH",
                Integer.toString(Math.round(max)), true);
            Log.i(TAG, "screen: up to " + max + " Hz");
        } catch (Throwable t) {
            Log.w(TAG, "cannot read the screen's refresh rates", t);
        }
    }

    /** A gamepad, d-pad or joystick, for the controller diagnostics. */
    private static boolean pad(android.view.InputDevice d) {
        if (d == null) return false;
        int s = d.getSources();
        // Each source constant holds a class bit plus a device bit, so the whole mask is compared
        // rather than testing for any non-zero bit.
        return (s & android.view.InputDevice.SOURCE_GAMEPAD) == android.view.InputDevice.SOURCE_GAMEPAD
            || (s & android.view.InputDevice.SOURCE_DPAD) == android.view.InputDevice.SOURCE_DPAD
            || (s & android.view.InputDevice.SOURCE_JOYSTICK) == android.view.InputDevice.SOURCE_JOYSTICK;
    }

    private void logControllers() {
        // Runs once, from onCreate, so controllers connected later are not logged.
        for (int id : android.view.InputDevice.getDeviceIds()) {
            android.view.InputDevice d = android.view.InputDevice.getDevice(id);
            if (!pad(d)) continue;
            StringBuilder axes = new StringBuilder();
            for (android.view.InputDevice.MotionRange r : d.getMotionRanges())
                axes.append(' ').append(android.view.MotionEvent.axisToString(r.getAxis()))
                    .append(String.format("[%.1f..%.1f]", r.getMin(), r.getMax()));
            Log.i(TAG, String.format("controller: id %d '%s' vendor %04x product %04x sources %08x keyboard %d, axes:%s",
                id, d.getName(), d.getVendorId(), d.getProductId(), d.getSources(), d.getKeyboardType(), axes));
        }
    }

    // A physical (not virtual) gamepad or joystick.
    private static boolean gamepad(android.view.InputDevice d) {
        // Unlike pad, this rejects virtual devices and ignores d-pads; it only decides the
        // fallback Back case in dispatchKeyEvent.
        if (d == null || d.isVirtual()) return false;
        int s = d.getSources();
        return (s & android.view.InputDevice.SOURCE_GAMEPAD) == android.view.InputDevice.SOURCE_GAMEPAD
            || (s & android.view.InputDevice.SOURCE_JOYSTICK) == android.view.InputDevice.SOURCE_JOYSTICK;
    }

    @Override public boolean dispatchKeyEvent(android.view.KeyEvent e) {
        // Back goes to the game on release; only a fallback Back from a physical gamepad goes on as usual.
        if (e.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK
                && ((e.getFlags() & android.view.KeyEvent.FLAG_FALLBACK) == 0
                    || !gamepad(e.getDevice()))) {
            // Both the down and up events are consumed; only an up that was not cancelled reaches
            // nativeBack, so one press fires once, and errors from the native side are dropped.
            if (e.getAction() == android.view.KeyEvent.ACTION_UP && !e.isCanceled()) {
                try { nativeBack(); } catch (Throwable t) {}
            }
            return true;
        }
        // A second Volume Down press within half a second marks the moment; the volume still changes.
        if (e.getKeyCode() == android.view.KeyEvent.KEYCODE_VOLUME_DOWN
                && e.getAction() == android.view.KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) {
            // Example: presses at 1000 and 1400 ms make a mark; resetting to 0 makes a third press
            // at 1700 start a new pair instead of marking again. Key repeats are excluded by the
            // repeat-count test.
            if (mLastVolumeDown > 0 && e.getEventTime() - mLastVolumeDown <= 500) {
                mLastVolumeDown = 0;
                try { nativeMark(); } catch (Throwable t) {}
            } else {
                mLastVolumeDown = e.getEventTime();
            }
        }
        // Volume Down still reaches super, so the volume changes as usual.
        return super.dispatchKeyEvent(e);
    }

    /**
     * Event time of the last unpaired Volume Down in ms; 0 means none is pending.
     */
    private long mLastVolumeDown;

    private long mLastMotionLog;

    @Override public boolean dispatchGenericMotionEvent(android.view.MotionEvent e) {
        return super.dispatchGenericMotionEvent(e);
    }

    /**
     * Copies the pipeline-state files from the APK's pso/ assets to files/pso and points the game at
     * them through COTL_GSC_DIR.
     */
    private void pipelineStates(java.io.File filesDir) {
        try {
            java.io.File pso = new java.io.File(filesDir, "pso");
            // index.txt is copied last, so it marks a complete extraction.
            java.io.File index = new java.io.File(pso, "index.txt");
            // An index older than the APK file's modification time is treated as left over from an
            // earlier install.
            long apkTime = new java.io.File(getApplicationInfo().sourceDir).lastModified();
            String[] names = getAssets().list("pso");
            boolean have = names != null && names.length > 0;
            // without assets, without a complete index, or older than the installed APK: throw it away
            if (!have || !index.exists() || index.lastModified() < apkTime) {
                java.io.File[] stale = pso.listFiles();
                // The index is deleted with the rest, so the next test extracts everything again.
                if (stale != null) for (java.io.File f : stale) f.delete();
            }
            if (have && !index.exists()) {
                pso.mkdirs();
                // Boolean.compare orders false before true, so index.txt sorts last; the sort is
                // stable, so the other names keep the order list gave them.
                java.util.Arrays.sort(names, (a, b) ->
                    Boolean.compare(a.equals("index.txt"), b.equals("index.txt")));
                java.io.InputStream in;
                byte[] buf = new byte[1 << 16];
                for (String n : names) {
                    in = getAssets().open("pso/" + n);
                    try (java.io.OutputStream out = new java.io.FileOutputStream(new java.io.File(pso, n))) {
                        // A copy failure throws to the outer catch before index.txt is written, so
                        // COTL_GSC_DIR stays unset and the next launch clears the partial files
                        // and extracts again.
                        for (int r; (r = in.read(buf)) > 0; ) out.write(buf, 0, r);
                    } finally { if (in != null) in.close(); }
                }
            }
            // Set only after a complete extraction, or when an earlier one still matches the
            // installed APK.
            if (index.exists()) android.system.Os.setenv("COTL_GSC_DIR", pso.getAbsolutePath(), true);
            new java.io.File(filesDir, "pso.graphicsstate").delete();
            getExternalFilesDir(null);
        } catch (Exception e) { Log.w(TAG, "cannot set up the pipeline warm-up", e); }
    }
}
