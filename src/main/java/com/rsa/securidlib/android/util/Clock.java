/*
 * Wall-clock time source giving milliseconds since the Unix epoch.
 */
package com.rsa.securidlib.android.util;

public class Clock {

    public static long now() {
        return System.currentTimeMillis();
    }
}
