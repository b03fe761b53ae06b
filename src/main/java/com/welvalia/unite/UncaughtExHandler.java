/*
 * Installs one process-wide uncaught exception handler. On a crash it marks UcLog as crashed,
 * writes the exception, thread and stack frames through UcLog, flushes, and then passes control to
 * the handler that was the default before. setGlobal installs it once, and only when the disk
 * backend is active; the per-thread set only initializes logging and logs a rejection.
 */
package com.welvalia.unite;

import android.content.Context;

import java.util.HashSet;

public class UncaughtExHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultHandler;
    private static HashSet<Long> handledThreads = new HashSet<Long>();

    /**
     * Guarded by the synchronized setGlobal, so repeated calls never wrap the handler around
     * itself.
     */
    private static volatile boolean globalSet = false;

    public static void set(Context context, String appName) {
        set(context, Thread.currentThread(), appName);
    }

    public static synchronized void setGlobal(Context context, String appName) {

        UcLog.init(context, appName);

        if(!UcLog.getDiskBackendActive())
            return;

        if (globalSet)
            return;

        globalSet = true;

        Thread.UncaughtExceptionHandler previousDefault = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExHandler(previousDefault));

        UcLog.d("UncaughtExHandler", "Global handler set");
    }

    /**
     * The thread argument is not used; no handler is installed here.
     */
    public static void set(Context context, Thread t, String appName) {
        UcLog.init(context, appName);
        UcLog.w("UncaughtExHandler", "Rejected (global handler used");
    }

    private UncaughtExHandler(Thread.UncaughtExceptionHandler previousDefault) {
        defaultHandler = previousDefault;
    }

    /**
     * Appends one line per frame, for example " com.x.Foo.bar() at Foo.java:42". A null builder is
     * replaced by a new one, and the builder is returned for chaining.
     */
    public static StringBuilder dumpStackTrace(StackTraceElement[] st, StringBuilder sb) {

        if (null == sb)
            sb = new StringBuilder();

        for (int n = 0; n < st.length; n++) {
            StackTraceElement e = st[n];
            sb.append(' ')
                    .append(e.getClassName()).append('.')
                    .append(e.getMethodName()).append("() at ")
                    .append(e.getFileName()).append(':')
                    .append(e.getLineNumber()).append('\n');
        }
        return sb;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        UcLog.markCrashed();

        StackTraceElement[] st = e.getStackTrace();
        StringBuilder sb = new StringBuilder();
        sb.append(e.getClass().getCanonicalName()).append('\n')
                .append(e.getMessage()).append('\n')
                .append(" Thread ").append(t.getId()).append(' ').append(t.getName()).append('\n');

        dumpStackTrace(st, sb);


        UcLog.e("UC.UncaughtException", sb.toString());
        // Flushing here writes the crash report to disk before control passes to the previous
        // handler.
        UcLog.flush();

        // Without a previous default handler, nothing more is done after logging.
        if (defaultHandler != null)
            defaultHandler.uncaughtException(t,e);
    }

}
