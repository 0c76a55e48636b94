// Stand-in for the EvteNia SDK core (not in this repository): its log, on standard output and error.
package com.evtenia.speed;

public final class PZLog {
    private PZLog() {
    }

    public static void d(String tag, String message) {
        System.out.println(tag + ": " + message);
    }

    public static void e(String tag, String message) {
        System.err.println(tag + ": " + message);
    }
}
