/*
 * Stand-in for the process environment on Android: Robolectric makes Os.setenv a no-op and Os.getenv
 * answer null. This shadow of libcore.io.Linux keeps them in a map, so that what the layer hands the
 * game can be read; its file calls stay Robolectric's. Registered in robolectric.properties.
 */
package com.garvovex.port;

import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxEnv extends ShadowLinux {
    private static final Map<String, String> environment = new HashMap<>();

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) {
        synchronized (environment) {
            // Any name is stored, even an empty one or one containing "=". The real setenv rejects
            // those with EINVAL.
            if (overwrite || !environment.containsKey(name)) environment.put(name, value);
        }
    }

    @Implementation
    protected String getenv(String name) {
        synchronized (environment) {
            return environment.get(name);
        }
    }

    /** A new process's environment: empty. */
    public static void reset() {
        synchronized (environment) {
            environment.clear();
        }
    }
}
