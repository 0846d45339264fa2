/*
 * Checks, for FileLogger and LogcatLogger alike, which levels writeLog and writeReportingLog let
 * through; the boolean each returns tells whether the message passed the logger's current level.
 */
package de.calmenix.smartliving.frontend.logging;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoggerLevelTest {

    /** A message passes when its level is declared no later than the logger's level. */
    @Test
    public void fileAndLogcatLoggersPassLevelsUpToTheirOwn() {
        // FileLogger needs a Context, taken from Robolectric's application.
        Logger[] loggers = {new FileLogger(RuntimeEnvironment.getApplication()), new LogcatLogger()};
        for (Logger logger : loggers) {
            String name = logger.getClass().getSimpleName();
            // The writeLog without a level is rejected at the default WARNING.
            assertEquals(name + " default WARNING drops INFO", false, logger.writeLog("Tag", "info"));
            assertEquals(name, true, logger.writeLog(LogLevel.WARNING, "Tag", "warning"));
            // With ERROR set, FATAL and ERROR pass and WARNING fails, with or without a reporting
            // scenario.
            logger.setLogLevel(LogLevel.ERROR);
            assertEquals(name, true, logger.writeLog(LogLevel.FATAL, "Tag", "fatal"));
            assertEquals(name, true, logger.writeReportingLog(LogLevel.ERROR, "Tag", "SCENARIO", "error"));
            assertEquals(name, false, logger.writeReportingLog(LogLevel.WARNING, "Tag", "SCENARIO", "warning"));
            // EVERYTHING lets even VERBOSE pass.
            logger.setLogLevel(LogLevel.EVERYTHING);
            assertEquals(name, true, logger.writeLog(LogLevel.VERBOSE, "Tag", "verbose"));
        }
    }
}
