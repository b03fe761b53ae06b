/*
 * Writes formatted log lines to a text file in external storage, or in the app's private files
 * directory when that is unavailable, keeps one older file as a backup, and can zip both into a
 * report on a background thread. tryCreate chooses the directory, reads a one-character flag file
 * to decide whether logging starts active, and calls init. init rotates an oversized file and
 * starts the monitor thread. log() appends through a lazily opened writer under the instance lock.
 * The monitor closes that writer when idle and renames the main file to the backup once it reaches
 * the size limit. prepareReport copies both files, zips them and passes the report's Uri to a
 * callback; canRotate holds off rotation while the backup is being copied.
 */
package com.welvalia.unite;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.util.Calendar;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class UcLogBackendDisk extends UcLogBackend implements UcLog.Backend {

    /**
     * Passed as the message argument to the report callback when neither copied file has any
     * bytes.
     */
    final public static String      ERR_NO_LOGS = "No logs";
    /**
     * Passed to the report callback when the finished zip has zero length.
     */
    final public static String      ERR_CANNOT_COMPRESS = "Cannot compress";

    private final static String     TAG = "UcLogBackendDisk";
    private final static String     REPORT_FILE_EXT = ".report";
    private final static String     NULL_PLACEHOLDER = "<null>";
    /**
     * 4 * 1024 * 1024 = 4194304, compared with currentLogSize, which counts characters written
     * rather than encoded bytes.
     */
    private final static long       LOG_SIZE_LIMIT = 4 * 1024 * 1024;


    private        String pathMain = null;
    private        String pathBack = null;
    /**
     * Holds a single character, '1' for active or '0' for inactive, written by setActive and read
     * by tryCreate.
     */
    private        String pathFlag = null;
    protected boolean isDebugPackage = false;
    /**
     * Set by tryCreate to true when the flag file or the main log already existed at creation.
     */
    protected boolean didLoggingEver = false;

    private        volatile boolean     active = false;
    private        volatile Writer      writer = null;
    private        volatile Thread      monitor = null;
    /**
     * SystemClock.uptimeMillis() of the last successful write; closeWriter uses it to detect an
     * idle writer.
     */
    private        volatile long        lastWrite;

    /**
     * Starts from the main file's length in init, grows with each line in log(), and is reset to
     * zero on rotation.
     */
    private        volatile long        currentLogSize = 0;

    private final   String          appName;
    /**
     * Non-null while a report is being prepared, so prepareReport refuses to start a second one.
     */
    private         volatile Thread threadSendLogs = null;
    private         volatile UcLog.PrepareReportCallback    callbackSendLogs = null;

    /**
     * Cleared while the backup file is copied outside the lock, so that rotation cannot delete and
     * replace that file during the copy.
     */
    private          volatile boolean   canRotate = true;


    private static  String getReportName(String appName) {
        return appName + REPORT_FILE_EXT;
    }

    /**
     * The name is the trimmed app name plus ".report", for example "MyApp.report".
     */
    private static String getReportPath(Context context, String appName) {
        return ContentPublisher.getPathForName(context, getReportName(appName));
    }


    private UcLogBackendDisk(String appName) {
        this.appName = appName.trim();
    }


    /**
     * Delivers a null Uri with the message, then clears the callback so the caller hears about at
     * most one error; exceptions from the callback are only logged.
     */
    private void sendLogsReportError(String message) {
        try {
            if(null != callbackSendLogs) {
                callbackSendLogs.onPrepareReportResults(null, message);
                callbackSendLogs = null;
            }
        } catch(Exception e) { Log.e(TAG, "Cannot report send logs error", e); }
    }

    /**
     * Copies in 64 KiB chunks until read reports end of stream, and closes both streams even when
     * a read or write fails.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[64*1024];
        int len;
        try {
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
    }


    /**
     * Removes stale copies and any old report first so leftovers are never zipped. It closes the
     * writer, copies the main log under the lock, then copies the backup while canRotate is false,
     * and zips whichever copies are non-empty.
     */
    private void doSendLogsInt(File dstMain, File dstBack, Context context) throws IOException {
        Log.d(TAG, "SendLogs: Checking");
        File f = new File(getReportPath(context, appName));

        if (dstMain.exists())
            dstMain.delete();

        if (dstBack.exists())
            dstBack.delete();

        if (f.exists())
            f.delete();

        File srcMain = new File(pathMain);
        synchronized (this){
            try {
                // Forcing the close flushes buffered lines to disk so the copy of the main log is
                // complete.
                closeWriter(false, true);
                // With a 1 MiB threshold, a main log of 1.5 MiB is renamed to the backup here, so
                // no main file remains, no main copy is made, and the report holds only the
                // backup.
                logRotateWithLimit(1 *1024 * 1024);

                if (srcMain.exists())
                    copy(srcMain, dstMain);

            }catch (Exception e){ sendLogsReportError(e.toString()); return; }
            // Set before leaving the lock so that no rotation can run between copying the main
            // file and copying the backup.
            canRotate = false;}

        try {
            File srcBack = new File(pathBack);
            if(srcBack.exists())
                copy(srcBack, dstBack);
        }catch (Exception e){ canRotate = true; sendLogsReportError(e.toString()); return; }

        canRotate = true;

        // A missing file has length 0, so only copies that exist and hold data are zipped.
        Vector<File> logs = new Vector<File>(2);
        if (dstMain.length() > 0)
            logs.add(dstMain);
        if (dstBack.length() > 0)
            logs.add(dstBack);

        if(0 == logs.size()) {
            Log.d(TAG, "SendLogs: No logs");
            sendLogsReportError(ERR_NO_LOGS);
            return;
        }

        Log.d(TAG, "SendLogs: Compressing");

        FileOutputStream out = new FileOutputStream(f.getAbsolutePath());
        final ZipOutputStream s = new ZipOutputStream(new BufferedOutputStream(out));
        FileInputStream in = null;

        try {
            byte[] data = new byte[64 * 1024];

            // n advances only after the entry closes; each new iteration closes the previous input
            // stream, and the finally block closes the last one.
            for(int n = 0; n < logs.size(); ) {

                if(null != in)
                    in.close();

                String validName = logs.get(n).getName();
                Log.d(TAG, "SendLogs: Compressing: " +  validName);

                in = new FileInputStream(logs.get(n));
                // Entry names are the copies' file names, for example "MyApp.logReport" and
                // "MyApp-prev.logReport".
                s.putNextEntry(new ZipEntry(validName));

                int count;
                long compressedBytes = 0;
                while((count = in.read(data)) > 0) {
                    compressedBytes += count;
                    s.write(data, 0, count);
                }

                Log.d(TAG, "SendLogs: Bytes compressed: " + compressedBytes);
                s.closeEntry();
                n++;
            }
        } finally {
            s.close(); out.close();
            if(null != in)
                in.close();
        }


        final long compressedTotal = f.length();
        Log.d(TAG, "SendLogs: Total compressed size: " + compressedTotal);

        if (0 >= compressedTotal) {
            Log.d(TAG, "SendLogs: Empty compressed image");
            sendLogsReportError(ERR_CANNOT_COMPRESS);
            return;
        }

        // On success the callback receives the report Uri and a null message. Without a callback
        // nobody would use the report, so it is deleted.
        if(null != callbackSendLogs) {
            try {
                Uri uriForName = ContentPublisher.getUriForName(context, getReportName(appName));
                callbackSendLogs.onPrepareReportResults(uriForName, null);
            } catch(Exception e) {
                Log.e(TAG, "SendLogs: Error on callback.", e);
            }
        } else {
            Log.e(TAG, "SendLogs: No callback");
            f.delete();
        }
    }

    /**
     * Runs on the report thread. The temporary copies sit beside the logs with a "Report" suffix
     * and are deleted whatever the outcome. threadSendLogs is cleared last so a new report can
     * start.
     */
    private void doSendLogs(Context context) {
        Log.d(TAG, "SendLogs: Start");

        final String fn = pathMain + "Report";
        final String fnBack = pathBack + "Report";

        File fMain = new File(fn);
        File fBack = new File(fnBack);

        try {
            doSendLogsInt(fMain, fBack, context);
        } catch (Exception e) {
            Log.e(TAG, "Cannot send logs", e);
            sendLogsReportError(e.toString());
        }

        if (fMain.exists())
            fMain.delete();

        if (fBack.exists())
            fBack.delete();

        threadSendLogs = null;
        Log.d(TAG, "SendLogs: Stop");
    }

    @Override
    public boolean prepareReport(final Context context, UcLog.PrepareReportCallback callback) {
        synchronized (this) {
            if(null != threadSendLogs)
                return false;

            threadSendLogs = new Thread() {
                @Override
                public void run() {
                    doSendLogs(context);
                }
            };
        }

        callbackSendLogs = callback;
        threadSendLogs.start();

        return true;
    }

    /**
     * Returns null when no writable directory is found, when reading the flag throws, or when init
     * fails. External storage is used only when it is mounted and writable; otherwise
     * getFilesDir() is used.
     */
    public static UcLogBackendDisk tryCreate(Context context, String appName) {
        try {
            File f = new File(getReportPath(context, appName));
            if (f.exists())
                f.delete();
        } catch (Exception e) { }

        UcLogBackendDisk instance = new UcLogBackendDisk(appName);

        // A newly built instance has isDebugPackage false, so logging starts inactive unless the
        // flag file says otherwise.
        boolean debug = instance.isDebugPackage;

        try{
            final String state = Environment.getExternalStorageState();
            File dir = null;
            if ( Environment.MEDIA_MOUNTED.equals(state) ) {
                dir = Environment.getExternalStorageDirectory();
                if (null == dir)
                    Log.w(TAG, "No external storage");
                else
                if (!dir.canWrite()) {
                    Log.w(TAG, "No external storage permissions");
                    dir = null;
                }
            } else {
                Log.w( TAG, "Wrong storage state: " + state);
            }

            if (null == dir) {
                dir = context.getFilesDir();
                if (null == dir)
                    Log.w(TAG, "No private directory");
                else
                if (!dir.canWrite()) {
                    Log.w(TAG, "No write access to private directory");
                    dir = null;
                }
            }

            if (null == dir) {
                Log.e(TAG, "No suitable log storage, exiting");
                return null;
            }

            instance.pathMain = dir.getAbsolutePath() + "/" + appName + ".log";
            instance.pathBack = dir.getAbsolutePath() + "/" + appName + "-prev.log";
            instance.pathFlag = dir.getAbsolutePath() + "/" + appName + ".cfg";

            final File flagFile = new File(instance.pathFlag);
            final File mainFile = new File(instance.pathMain);

            instance.didLoggingEver = flagFile.exists() || mainFile.exists();

            // Only the first character counts: '1' turns logging on, and any other character turns
            // it off. A missing or empty flag file keeps the default.
            if (flagFile.exists() && (flagFile.length() > 0) ) {

                FileReader reader = new FileReader(instance.pathFlag);
                int c = reader.read();
                reader.close();

                debug = false;
                switch(c) {
                    case '1': debug = true; break;
                    case '0': debug = false; break;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            return null;
        }

        // canControl always returns true in this class, so this check never refuses.
        if (!instance.canControl()) {
            Log.i(TAG, "Not allowed");
            return null;
        }

        // debug becomes the initial active state, and the separator line is written only when
        // logging starts active.
        if (instance.init(debug)) {
            if (debug)
                instance.log('=', "--------------", "--------------");
            return instance;
        } else {
            Log.e(TAG, "Failed to initialize");
            return null;
        }
    }

    /**
     * Rotates when the existing file already holds at least LOG_SIZE_LIMIT / 2 = 2097152
     * characters, so a new session starts with room. log() drops lines while monitor is null, so
     * nothing is written until this method has started the thread.
     */
    private boolean init(boolean active) {
        try {
            File main = new File(pathMain);
            currentLogSize = main.exists() ? main.length() : 0;
            logRotateWithLimit(LOG_SIZE_LIMIT / 2);


            this.active = active;
            monitor = new Thread() {
                @Override
                public void run() {
                    doMonitor();
                }
            };
            monitor.setName("Logs.Disk.Mon");
            monitor.start();
            return true;

        } catch(Exception e) {
            Log.e(TAG, "Initialization failed", e);
        }
        return false;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean setActive(boolean newValue) {
        if (!canControl())
            return false;

        final String forced = newValue ? "------------->" : "<-------------";

        if (!newValue) {
            log('=', forced, forced);
            flush();
        }

        active = newValue;

        if (active)
            log('=', forced, forced);

        try {
            FileWriter flag = new FileWriter(pathFlag, false);
            flag.write(active ? '1' : '0');
            flag.flush();
            flag.close();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return true;
    }

    /**
     * The writer is not forced closed, so it closes only when idle or when it must rotate.
     */
    private void closeWriter(boolean doRotate) {
       closeWriter(doRotate, false);
    }

    /**
     * Unless forced, or rotating a log past its size limit, the writer is closed only after more
     * than 5000 ms without a write, so bursts of logging keep one open file.
     */
    private void closeWriter(boolean doRotate, boolean force) {
        if (null != writer) {
            // Example: with lastWrite at 10000 and uptime now 15001, the difference is 5001 >
            // 5000, so the writer closes.
            if (force || SystemClock.uptimeMillis() - lastWrite > 5000 || (doRotate && currentLogSize >= LOG_SIZE_LIMIT)) {
                try {
                    writer.flush();
                    writer.close();
                } catch (Exception e) { }
                writer = null;
                // Rotation runs only after the writer is closed, so the main file is never renamed
                // while open here. logRotate still renames only when the size limit is reached.
                if (doRotate)
                    logRotate();
            }
        }
    }

    /**
     * Every 3 s, closes an idle writer, or one past the size limit, and rotates if needed. The
     * loop ends when log() clears monitor after a write failure.
     */
    private void doMonitor() {
        Log.i(TAG, "Monitor started");
        try {
            while(null != monitor) {
                Thread.sleep(3000);
                // Checking outside the lock avoids taking it when no file is open; closeWriter
                // checks again under the lock.
                if (writer != null) {
                    synchronized(this) {
                        closeWriter(true);
                    }
                }
            }
        } catch(Exception e) { }
        Log.w(TAG, "Monitor stopped");
    }

    private boolean logRotate() {
        return logRotateWithLimit(LOG_SIZE_LIMIT);
    }
    /**
     * Returns false only when the rename step throws.
     */
    private boolean logRotateWithLimit(long limit) {
        if ( currentLogSize >= limit) {
            // While a report copies the backup, the method reports success without rotating and
            // keeps the counter, so the next check tries again.
            if(canRotate) {
                try {
                    // The counter resets before the rename, so the new main file is counted from
                    // zero.
                    currentLogSize = 0;

                    final File main = new File(pathMain);
                    final File bak = new File(pathBack);

                    // Only one previous file is kept; the older backup is discarded.
                    if (bak.exists())
                        bak.delete();

                    main.renameTo(bak);
                    return true;
                } catch (Exception e) {
                    Log.e(TAG, "logRotate() ex: " + e.toString());
                }
                return false;
            }else
            {
                return true;
            }
        }
        return true;
    }

    @Override
    protected void flushInt() {
        if (writer == null)
            return;
        synchronized(this) {
            closeWriter(true, true);
        }
    }

    /**
     * Builds a prefix such as "03/07 09:05:02.045 [D]  1a2 Tag : " outside the lock, then appends
     * prefix, message and newline under the lock shared with the monitor, so the writer cannot be
     * closed or rotated mid-line.
     */
    private void log(char prefix, String tag, String message) {
        if (!active)
            return;

        if (monitor == null)
            return;

        try {
            final String tid = Long.toHexString(Thread.currentThread().getId());

            final Calendar rightNow = Calendar.getInstance();
            final int month = rightNow.get(Calendar.MONTH) + 1;
            final int date  = rightNow.get(Calendar.DATE);
            final int hh    = rightNow.get(Calendar.HOUR_OF_DAY);
            final int mm    = rightNow.get(Calendar.MINUTE);
            final int ss    = rightNow.get(Calendar.SECOND);
            final int ms    = rightNow.get(Calendar.MILLISECOND);

            StringBuilder prefixBuilder = new StringBuilder(19 + 16 + (null != tag ? tag.length() : 0));

            if (month < 10)
                prefixBuilder.append('0');
            prefixBuilder.append(month);
            prefixBuilder.append('/');

            if (date < 10)
                prefixBuilder.append('0');
            prefixBuilder.append(date);
            prefixBuilder.append(' ');

            if (hh < 10)
                prefixBuilder.append('0');
            prefixBuilder.append(hh);
            prefixBuilder.append(':');

            if (mm < 10)
                prefixBuilder.append('0');
            prefixBuilder.append(mm);
            prefixBuilder.append(':');

            if (ss < 10)
                prefixBuilder.append('0');
            prefixBuilder.append(ss);
            prefixBuilder.append('.');

            // Milliseconds are padded to three digits, for example 5 becomes "005" and 45 becomes
            // "045".
            if (ms < 10)
                prefixBuilder.append('0');

            if (ms < 100)
                prefixBuilder.append('0');

            prefixBuilder.append(ms);

            prefixBuilder.append(' ');
            prefixBuilder.append('[');
            prefixBuilder.append(prefix);
            prefixBuilder.append(']');
            prefixBuilder.append(' ');

            final int tidLen = tid.length();
            // Hex thread ids are right-aligned in four columns, so "1a2" gets one leading space;
            // longer ids are not cut.
            for(int n = tidLen; n < 4; n++)
                prefixBuilder.append(' ');

            prefixBuilder.append(tid);
            prefixBuilder.append(' ');

            final boolean hasTag = (null != tag && tag.length() > 0);

            if (hasTag) {
                prefixBuilder.append(tag);
                prefixBuilder.append(' ');
            }

            prefixBuilder.append(":");
            prefixBuilder.append(' ');

            final String finalPrefix = prefixBuilder.toString();

            synchronized(this) {
                try {
                    if (null == writer)
                        writer = new BufferedWriter(new FileWriter(pathMain, true));

                    if(null == message)
                        message = NULL_PLACEHOLDER;

                    writer.write(finalPrefix);
                    writer.write(message);
                    writer.write('\n');

                    // The count includes the newline and matches file size only for single-byte
                    // characters.
                    currentLogSize += finalPrefix.length() + message.length() + 1;
                    lastWrite = SystemClock.uptimeMillis();

                } catch (Exception e) {
                    Log.e(TAG, "Got a problem", e);
                    // Clearing monitor ends the monitor loop and makes every later log() call
                    // return early, so disk logging stops for this instance.
                    monitor = null;
                }
            }
        } catch(Exception e) { }
    }

    @Override
    protected void iInt(String tag, String message) {
        log('i', tag, message);
    }

    @Override
    protected void dInt(String tag, String message) {
        log('D', tag, message);
    }

    /**
     * Uses the same 'i' letter as iInt, so both kinds of line look identical in the file.
     */
    @Override
    protected void lInt(String tag, String message) {
        log('i', tag, message);
    }

    @Override
    protected void eInt(String tag, String message) {
        log('E', tag, message);
    }

    @Override
    protected void wInt(String tag, String message) {
        // Warnings are marked '!' and exceptions '*'.
        log('!', tag, message);
    }

    @Override
    protected void exInt(Exception e) {
        if (!active)
            return;

        if (monitor == null)
            return;

        ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
        PrintStream ps = new PrintStream(baos);
        e.printStackTrace(ps);
        ps.flush();
        ps.close();
        log('*', "Exception", baos.toString());
    }

    @Override
    public boolean canControl() {
        return true;
    }

}
