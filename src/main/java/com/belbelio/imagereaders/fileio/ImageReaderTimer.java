package com.belbelio.imagereaders.fileio;

import java.util.Timer;

/**
 * One shared timer thread. close cancels it, and the next getTimer call creates a new one.
 */
public class ImageReaderTimer extends Timer {

    private static ImageReaderTimer instance = null;

    protected ImageReaderTimer() {
        super("ImageReader - Timer Thread");
    }

    public static synchronized ImageReaderTimer getTimer() {

        if (instance == null) {
            instance = new ImageReaderTimer();
        }

        return instance;
    }

    public static synchronized void close() {

        if (instance != null) {
            instance.cancel();
            instance = null;
        }
    }

    /**
     * Removes cancelled tasks from the running timer, and starts none when there is no timer.
     */
    static synchronized void purgeTimer() {

        if (instance != null) {
            instance.purge();
        }
    }
}
