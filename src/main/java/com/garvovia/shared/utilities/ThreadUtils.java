package com.garvovia.shared.utilities;

/**
 * Thread helpers.
 */
public class ThreadUtils {
    /**
     * sleeps for the given time; an interruption ends the sleep early and
     * keeps the thread's interrupted flag.
     *
     * @param millis time to sleep in milliseconds.
     */
    public static void safeThreadSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
