/*
 * Exercises SOLoggerPlugin's file logging: the on/off flag, writing entries into a file per day,
 * and listing, reading, locating and deleting log files. It also checks that old files are removed
 * when the plugin starts. Files live under external storage at _Notes/<package> and are named
 * <date>_<package>.txt, which logFile rebuilds so tests can seed and inspect them directly.
 * Boolean answers arrive as the message strings "true" and "false".
 */
package com.galbezo.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import de.calmenix.smartliving.app.CordovaHarness;
import de.calmenix.smartliving.frontend.logging.LogFileManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SOLoggerPluginTest {

    private static final String PACKAGE = "de.calmenix.smartliving.app";
    private static final int OK = PluginResult.Status.OK.ordinal();

    private CordovaHarness app;
    private File directory;

    @Before
    public void setUp() {
        app = CordovaHarness.start();
        // This must be the same directory the plugin writes to, or seeded files would never be
        // listed or read.
        directory = new File(Environment.getExternalStorageDirectory(), "_Notes/" + PACKAGE);
    }

    /**
     * Every action here answers once, so only the first result of each call is taken.
     */
    private PluginResult exec(String action, Object... args) throws Exception {
        return app.exec("SOLoggerPlugin", action, args).next();
    }

    private File logFile(String id) {
        return new File(directory, id + "_" + PACKAGE + ".txt");
    }

    @Test
    public void writtenEntryLandsInTodaysFileWhenFileLoggingIsOn() throws Exception {
        // File logging starts off, and toggleLoggerFlag answers the value it has just set.
        assertEquals("false", exec("getLoggerFlag").getMessage());
        assertEquals("true", exec("toggleLoggerFlag", true).getMessage());

        PluginResult written = exec("writeLogEntry", "Front", "page opened", false);

        assertEquals(OK, written.getStatus());
        assertEquals("true", written.getMessage());
        // The entry goes into the file named after today's local date in yyyy-MM-dd form, for
        // example 2026-12-01 gives 2026-12-01_de.calmenix.smartliving.app.txt.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String content = new String(Files.readAllBytes(logFile(today).toPath()), StandardCharsets.UTF_8);
        assertTrue(content, content.contains(" - Front - page opened"));
        // getDailyLog returns the file's whole content, so it must equal what was read from disk.
        assertEquals(content, exec("getDailyLog", today).getStrMessage());
    }

    @Test
    public void toggledFlagIsKeptForANewLogFileManager() throws Exception {
        exec("toggleLoggerFlag", true);

        // Clearing the singleton forces getInstance to build a new LogFileManager, so the flag
        // reading true afterwards shows it is kept outside the discarded instance.
        CordovaHarness.setStatic(LogFileManager.class.getName(), "instance", null);

        assertTrue(LogFileManager.getInstance(app.activity).isLoggingFileEnabled());
        assertEquals("false", exec("toggleLoggerFlag", false).getMessage());
    }

    @Test
    public void filesAreListedReadPathedAndDeleted() throws Exception {
        // mkdirs answers false when the directory already exists, so either outcome is accepted as
        // long as the directory is there.
        assertTrue(directory.mkdirs() || directory.isDirectory());
        Files.write(logFile("2026-12-01").toPath(), "first line\n".getBytes(StandardCharsets.UTF_8));

        // getAllLogs lists bare file names, not paths, as a JSON array.
        assertEquals(new JSONArray().put("2026-12-01_" + PACKAGE + ".txt").toString(), exec("getAllLogs").getMessage());
        assertEquals(logFile("2026-12-01").getAbsolutePath(), exec("getLogPath", "2026-12-01").getStrMessage());
        assertEquals("first line\n", exec("getDailyLog", "2026-12-01").getStrMessage());
        // A date without a file reads as the empty string, not as an error.
        assertEquals("", exec("getDailyLog", "2026-11-30").getStrMessage());
        assertEquals("true", exec("deleteLog", "2026-12-01").getMessage());
        assertFalse(logFile("2026-12-01").exists());
        // Deleting a file that is already gone answers "false".
        assertEquals("false", exec("deleteLog", "2026-12-01").getMessage());
    }

    @Test
    public void logsOlderThanTenDaysAreDeletedWhenThePluginStarts() throws Exception {
        assertTrue(directory.mkdirs() || directory.isDirectory());
        File old = logFile("2026-12-01");
        File recent = logFile("2026-12-10");
        Files.write(old.toPath(), "old\n".getBytes(StandardCharsets.UTF_8));
        Files.write(recent.toPath(), "recent\n".getBytes(StandardCharsets.UTF_8));
        // 11 * 24 * 3600_000L is eleven days in milliseconds; with nine days on the other file,
        // the two modification times fall on either side of the ten-day limit.
        old.setLastModified(System.currentTimeMillis() - 11 * 24 * 3600_000L);
        recent.setLastModified(System.currentTimeMillis() - 9 * 24 * 3600_000L);

        // Fetching the plugin makes sure it exists; the cleanup is started when the plugin starts.
        app.plugin("SOLoggerPlugin");

        // The deletion may finish after the plugin call returns, so this polls up to 100 times at
        // 50 ms, five seconds in all, until the old file is gone.
        for (int i = 0; i < 100 && old.exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void writeLogEntryWithAFlagThatIsNoBooleanAnswersAnError() throws Exception {
        // The string "maybe" where a boolean is expected makes the plugin answer ERROR with a
        // message naming JSONException.
        PluginResult result = exec("writeLogEntry", "Front", "page opened", "maybe");

        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertTrue(result.getMessage(), result.getMessage().contains("JSONException"));
    }
}
