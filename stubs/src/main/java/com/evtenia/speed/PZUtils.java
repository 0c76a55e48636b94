// Stand-in for the EvteNia SDK core (not in this repository): bit and okhttp version helpers.
package com.evtenia.speed;

import okhttp3.internal.Version;

public final class PZUtils {
    private PZUtils() {
    }

    public static int setBit(int value, int bit, boolean set) {
        return set ? value | (1 << bit) : value & ~(1 << bit);
    }

    /** The user agent of the okhttp on the class path, such as "okhttp/3.8.1". */
    public static String getOkHttp3Version() {
        return Version.userAgent();
    }
}
