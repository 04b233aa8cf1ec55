// Stand-in for GeckoView's GeckoThread (the Gecko renderer's own thread), which can't be had here:
// it keeps the handler it is given.
package org.mozilla.gecko;

public class GeckoThread {
    public static Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

    public static void setDefaultUncaughtExceptionHandler(Thread.UncaughtExceptionHandler handler) {
        uncaughtExceptionHandler = handler;
    }
}
