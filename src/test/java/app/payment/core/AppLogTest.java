/*
 * Checks AppLog.writeLog under Robolectric, using the app's external files directory as the log
 * root. Entries go into a daily text file inside a yyMM month folder, and each line is stamped
 * with the date and time to the millisecond. A write also deletes month folders and zip archives
 * from other periods, including a month folder that still holds a daily log.
 */
package app.payment.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLogTest {

    @Test
    public void writesTodaysFileAndPrunesOldMonthsAndZips() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File root = context.getExternalFilesDir(null);
        // "0001" cannot be the current yyMM folder, so the write must prune it.
        File oldMonth = new File(root, "0001");
        oldMonth.mkdirs();
        // An empty zip whose name follows the log archive pattern; it must be gone after writing.
        File zip = new File(root, "FinPayVcat_a_b_000101.zip");
        zip.createNewFile();

        AppLog.writeLog(context, "first");
        AppLog.writeLog(context, "second");

        Date now = new Date();
        // The expected path is rebuilt from the current date with the same yyMM and yyMMdd
        // formats, so a write and read that straddle midnight would look in different places.
        File day = new File(new File(root, new SimpleDateFormat("yyMM").format(now)),
                "FinPayVcat_LogFile_" + new SimpleDateFormat("yyMMdd").format(now) + ".txt");
        String[] lines = new String(Files.readAllBytes(day.toPath()), StandardCharsets.UTF_8).split("\n");
        // split drops a trailing empty piece, so two entries give three pieces only when something
        // comes before the first entry: lines[0] is that leading part and the entries are lines[1]
        // and lines[2].
        assertEquals(3, lines.length);
        // Each entry is the timestamp in brackets, as yyyy.MM.dd HH:mm:ss.SSS, followed directly
        // by the message with no separator.
        assertTrue(lines[1].matches("\\[\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\]first"));
        assertTrue(lines[2].endsWith("]second"));
        assertFalse(oldMonth.exists());
        assertFalse(zip.exists());
    }

    @Test
    public void prunesAnOldMonthFolderThatStillHoldsADailyLog() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File oldMonth = new File(context.getExternalFilesDir(null), "0002");
        oldMonth.mkdirs();
        // The folder holds a daily log file, so pruning has to delete its contents and not only
        // empty folders.
        new File(oldMonth, "FinPayVcat_LogFile_000201.txt").createNewFile();

        AppLog.writeLog(context, "entry");

        assertFalse(oldMonth.exists());
    }
}
