/*
 * Stand-in for the engine's activity, which is not part of this repository. It is a plain Activity
 * that loads the game's native library (its stand-in is stubs/native/game.c), so that MainActivity's
 * native methods resolve. It renders nothing.
 */
package com.unity3d.player;

public class UnityPlayerActivity extends android.app.Activity {
    static {
        System.loadLibrary("game");
    }
}
