/*
 * Tests the logging plugin end to end: configuring from JavaScript, the disk log gated by a "1" or
 * "0" flag file, line format and level marks, rotation into a -prev file, the zipped report shared
 * through a chooser and served by ContentPublisher, and the crash screen offered at the next
 * start. Each test boots the app first and reads files from external storage, or from the files
 * dir when that is not mounted.
 */
package com.welvalia.unite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogPluginTest {
    /**
     * reportFile "unite" names the flag, log and report files; the other texts feed the share and
     * the crash screen.
     */
    private static final String CONFIG = "{\"reportFile\":\"unite\",\"email\":\"help@example.com\",\"title\":\"Report\","
            + "\"oopsTitle\":\"Oops\",\"oopsText\":\"It broke\",\"oopsButtonStartNormally\":\"Go on\",\"oopsButtonReport\":\"Tell us\"}";
    private Application app;
    private File dir;

    @Before
    public void setUp() throws Exception {
        AppStart.boot(null);
        app = RuntimeEnvironment.getApplication();
        dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? Environment.getExternalStorageDirectory() : app.getFilesDir();
    }

    private void write(String name, String content) throws Exception {
        try (FileWriter writer = new FileWriter(new File(dir, name))) {
            writer.write(content);
        }
    }

    /**
     * Wraps one JSON value as the args array; results stay queued, so tests check effects instead.
     */
    private void call(String action, String arg) throws Exception {
        AppStart.exec("UniteLogPlugin", action, "[" + arg + "]");
    }

    private String log() throws Exception {
        return new String(Files.readAllBytes(new File(dir, "unite.log").toPath()));
    }

    /**
     * Returns false while unite.log is missing or unreadable, so it can be polled by waitFor
     * before the file exists.
     */
    private boolean logged(String text) {
        try {
            return log().contains(text);
        } catch (Exception notYet) {
            return false;
        }
    }

    /**
     * Waits up to five seconds for a started activity, requires a chooser, and returns the intent
     * it wraps.
     */
    private Intent nextShare() throws Exception {
        AppStart.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void configureStartsTheActiveDiskLogAndTheCrashHandler() throws Exception {
        // Flag "1" makes the disk backend start active at configure.
        write("unite.cfg", "1");
        call("doConfigure", CONFIG);
        assertEquals("unite", app.getSharedPreferences("logplugin.cfg", 0).getString("appname", null));
        assertTrue(UcLog.getDiskBackendActive());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtExHandler);
    }

    @Test
    public void withoutEmailOrReportFileNothingStarts() throws Exception {
        // Each config lacks either email or reportFile, and either gap leaves the plugin
        // unstarted, so doLog fails with status 9.
        call("doConfigure", "{\"reportFile\":\"unite\"}");
        call("doConfigure", "{\"email\":\"help@example.com\"}");
        assertEquals(Arrays.asList("F09 sNot initialized"), AppStart.results(AppStart.exec("UniteLogPlugin", "doLog", "[{\"text\":\"hello\"}]")));
        assertNull(app.getSharedPreferences("logplugin.cfg", 0).getString("appname", null));
        assertNull(UcLog.getDiskBackend());
        assertFalse(new File(dir, "unite.log").exists());
    }

    @Test
    public void logAndFlushWriteTheLineWithThePluginTag() throws Exception {
        write("unite.cfg", "1");
        call("doConfigure", CONFIG);
        call("doLog", "{\"text\":\"hello\"}");
        call("doFlush", "");
        // The line holds two two-digit date parts, time to milliseconds, the [i] mark, padding, a
        // hex field, then tag unite and the text.
        assertTrue(log(), log().matches("(?s).*\n\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\[i\\] +[0-9a-f]+ unite : hello\n.*"));
    }

    @Test
    public void reportIsZippedServedAndShared() throws Exception {
        write("unite.cfg", "1");
        call("doConfigure", CONFIG);
        call("doReport", "");
        Intent send = nextShare();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri report = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The report is served from path c/ under the app's provider authority.
        assertEquals("content://com.welvalia.unite.provider/c/unite.report", report.toString());
        assertArrayEquals(new String[]{"help@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Report "));

        ContentResolver resolver = app.getContentResolver();
        try (ZipInputStream zip = new ZipInputStream(resolver.openInputStream(report))) {
            // The zip's first entry is the log file with Report appended to its name.
            assertEquals("unite.logReport", zip.getNextEntry().getName());
        }
        // The served size must equal the report file in the cache dir.
        assertServed(report, "unite.report", new File(app.getCacheDir(), "unite.report").length(), "application/octet-stream");
    }

    /**
     * One row must carry display name and size, and getType must give the MIME type.
     */
    private void assertServed(Uri uri, String name, long size, String type) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(name, cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(size, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals(type, app.getContentResolver().getType(uri));
    }

    /** The screen's text views, buttons included, in layout order. */
    private static List<TextView> textViews(View view, List<TextView> out) {
        if (view instanceof TextView) out.add((TextView) view);
        // Parents before children, depth first, which yields layout order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            textViews(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /**
     * Clicks every text view whose text equals the label, not only the first.
     */
    private static void click(ScrReport screen, String text) {
        for (TextView view : textViews(screen.findViewById(android.R.id.content), new ArrayList<TextView>())) {
            if (text.equals(view.getText().toString())) view.performClick();
        }
    }

    @Test
    public void crashIsLoggedAndTheNextStartOffersTheReport() throws Exception {
        write("unite.cfg", "1");
        call("doConfigure", CONFIG);
        call("doCrash", "");
        // The crash handler logs the exception class, then its message, each on its own line.
        AppStart.waitFor(() -> logged("java.lang.RuntimeException\nCrash\n"));
        assertTrue(logged("java.lang.RuntimeException\nCrash\n"));

        // Booting again acts as the next start; its first started activity is the crash screen.
        AppStart.boot(null);
        Intent offer = shadowOf(app).getNextStartedActivity();
        assertEquals(ScrReport.class.getName(), offer.getComponent().getClassName());
        ScrReport screen = Robolectric.buildActivity(ScrReport.class, offer).setup().get();
        List<String> shown = new ArrayList<String>();
        for (TextView view : textViews(screen.findViewById(android.R.id.content), new ArrayList<TextView>())) {
            shown.add(view.getText().toString());
        }
        // Oops title, oops text, report button, start-normally button, all taken from CONFIG.
        assertEquals(Arrays.asList("Oops", "It broke", "Tell us", "Go on"), shown);
        click(screen, "Go on");
        assertTrue(screen.isFinishing());

        // A new screen from the same intent, as the first is already finishing.
        screen = Robolectric.buildActivity(ScrReport.class, offer).setup().get();
        click(screen, "Tell us");
        assertTrue(screen.isFinishing());
        assertEquals(Intent.ACTION_SEND, nextShare().getAction());
    }

    @Test
    public void publisherServesRegisteredFilesAndNoCacheNameOutsideTheCache() throws Exception {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        File notes = new File(app.getFilesDir(), "notes.txt");
        Files.write(notes.toPath(), "abc".getBytes());
        Uri registered = ContentPublisher.getUriAndRegisterPath(app, notes.getAbsolutePath(), null);
        // Registered paths are served as pre/, a hex segment, then the file name.
        assertTrue(registered.toString().matches("content://com\\.welvalia\\.unite\\.provider/pre/[0-9a-f]+/notes\\.txt"));
        assertServed(registered, "notes.txt", 3, "text/plain");
        // dropAndRegister keeps the given bytes itself and serves them under the given name, typed
        // by the .txt mapping set above.
        Uri dropped = ContentPublisher.dropAndRegister(app, "hello".getBytes(), null, "given.txt");
        assertServed(dropped, "given.txt", 5, "text/plain");
        try (InputStream in = app.getContentResolver().openInputStream(dropped)) {
            assertEquals("hello", new String(in.readAllBytes()));
        }
        try {
            // The encoded name decodes to ../files/notes.txt, outside the cache dir; opening it
            // must fail even though the file exists.
            app.getContentResolver().openInputStream(Uri.parse("content://com.welvalia.unite.provider/c/..%2Ffiles%2Fnotes.txt"));
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void startupRotatesALogPastHalfItsLimitIntoPrev() throws Exception {
        write("unite.cfg", "1");
        byte[] big = new byte[2 * 1024 * 1024 + 1];
        Files.write(new File(dir, "unite.log").toPath(), big);
        call("doConfigure", CONFIG);
        // The whole old log moves to unite-prev.log byte for byte, and a new, shorter unite.log
        // begins.
        assertEquals(big.length, new File(dir, "unite-prev.log").length());
        assertTrue(new File(dir, "unite.log").length() < big.length);
    }

    @Test
    public void aLogPastItsLimitIsRotatedOnFlushAndWhileWrittenWithoutPause() throws Exception {
        write("unite.cfg", "1");
        call("doConfigure", CONFIG);
        // One MiB of 'x': a char array's zero chars replaced.
        String mebibyte = new String(new char[1024 * 1024]).replace('\0', 'x');
        for (int i = 0; i < 4; i++) UcLog.i("T", mebibyte);
        call("doFlush", "");
        File prev = new File(dir, "unite-prev.log");
        // Four MiB then a flush gives a previous log over 4 MiB; deleting it, done only when the
        // size check passes, lets the second part see a new rotation.
        assertTrue(prev.length() > 4 * 1024 * 1024 && prev.delete());
        for (int i = 0; i < 4; i++) UcLog.i("T", mebibyte);
        for (int i = 0; i < 100 && !prev.exists(); i++) {
            UcLog.i("T", "busy");
            Thread.sleep(100);
        }
        assertTrue(prev.length() > 4 * 1024 * 1024);
    }

    @Test
    public void flagZeroKeepsTheLogOffUntilSetActiveAndAReportWithoutLogsFails() throws Exception {
        write("unite.cfg", "0");
        call("doConfigure", CONFIG);
        assertFalse(UcLog.getDiskBackendActive());
        assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtExHandler);
        String[] error = new String[1];
        // With logging off there is nothing to report; the error reaches the callback
        // asynchronously, hence the wait.
        UcLog.getDiskBackend().prepareReport(app, (uri, err) -> error[0] = err);
        AppStart.waitFor(() -> error[0] != null);
        assertEquals("No logs", error[0]);

        UcLog.getDiskBackend().setActive(true);
        // setActive(true) writes "1" back, the flag value that starts the log active at configure.
        assertEquals("1", new String(Files.readAllBytes(new File(dir, "unite.cfg").toPath())));
        call("doLog", "{\"text\":\"now on\"}");
        UcLog.flush();
        assertTrue(logged("unite : now on\n"));
    }

    @Test
    public void reconfigureTakesEffectAndMissingTextsFallBackToDefaults() throws Exception {
        call("doConfigure", CONFIG);
        // The second config replaces the first: email changes, and omitted texts fall back to
        // built-in defaults, not to the values CONFIG set.
        call("doConfigure", "{\"reportFile\":\"unite\",\"email\":\"new@example.com\"}");
        assertEquals("new@example.com", UcLog.getCfgEmail());
        assertEquals("Diagnostic report", UcLog.getCfgTitle());
        assertEquals("Whoops!", UcLog.getCfgOopsTitle());
        assertTrue(UcLog.getCfgOopsText().startsWith("The app seems to have crashed"));
        assertEquals("Start normally", UcLog.getCfgOopsButtonStartNormally());
        assertEquals("Send report", UcLog.getCfgOopsButtonReport());
    }

    @Test
    public void levelsReachTheDiskLogWithTheirMarks() throws Exception {
        write("unite.cfg", "1");
        // Starts UcLog directly, without the plugin, with the flag on.
        UcLog.init(app, "unite");
        UcLog.d("T", "debug");
        UcLog.i("T", "info");
        UcLog.w("T", "warn");
        UcLog.e("T", "error");
        UcLog.dumpTechInfo(app);
        UcLog.flush();
        String log = log();
        for (String line : new String[]{"[D] ", "T : debug", "[i] ", "T : info", "[!] ", "T : warn", "[E] ", "T : error",
                "SysInfo : Version: " + UcLog.appVersionAndBuild(app), "SysInfo : " + UcLog.platform(false)}) {
            assertTrue(line, log.contains(line));
        }
        // Version and build joined by a slash.
        assertEquals("1.0/1", UcLog.appVersionAndBuild(app));
    }
}
