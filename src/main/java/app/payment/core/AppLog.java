/*
 * Keeps a per-day text log on device storage and packages it for export. writeLog resolves the log
 * root (the app's external files folder from API 29, otherwise a FinPayVcatLog folder under
 * internal files) and prunes old entries through deleteOldLogs. It then appends a timestamped line
 * to the day's file inside a yyMM month folder. exportLog copies one day's file from the current
 * month folder under a new name, and zipLogs bundles every file of that folder into a zip in the
 * root. All methods are static, share only this folder layout, and swallow exceptions; the last
 * four methods only forward.
 */
package app.payment.core;

import android.content.Context;
import android.os.Build;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class AppLog {

    // 로그 삭제
    public static void deleteOldLogs(Context context) {
        try {
            // Month names to keep, in yyMM form: the current month and the three before it.
            // Calendar.add rolls the year back as needed, so in January the list also holds the
            // previous year's last three months.
            ArrayList<String> year = new ArrayList<String>();
            Calendar calendar = Calendar.getInstance();
            DateFormat yymmFormat = new SimpleDateFormat("yyMM");
            for (int i = 0; i < 4; i++) {
                if (i == 0) {
                    final long calTime = calendar.getTimeInMillis();
                    year.add(yymmFormat.format(new Date(calTime)));
                } else {
                    calendar.add(Calendar.MONTH, -1);
                    final long calTime = calendar.getTimeInMillis();
                    year.add(yymmFormat.format(new Date(calTime)));
                }
            }
            File logDir;
            if (android.os.Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
                logDir = context.getExternalFilesDir(null);

            } else {
                String logDirStr = String.format("%s%s%s", context.getFilesDir().getAbsolutePath(), File.separator, "FinPayVcatLog");
                logDir = new File(logDirStr);
            }

            if (logDir != null && logDir.exists() && logDir.listFiles().length > 0) {
                File[] fileList = logDir.listFiles();
                for (File file : fileList) {
                    // An entry is removed when its name is not one of the kept months, or when it
                    // contains .zip, so zips that zipLogs left in the root go on the next write.
                    // From API 29 the root is the app's whole external files folder, so any other
                    // entry there with a different name is removed as well.
                    if (!year.contains(file.getName()) || file.getName().contains(".zip")) {
                        // Direct children are deleted first because File.delete does not remove a
                        // non-empty directory.
                        File[] children = file.listFiles();
                        if (children != null) {
                            for (File child : children) {
                                child.delete();
                            }
                        }
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {

        }

    }

    // 로그 복사
    public static File exportLog(Context context, String appName2, String emvSeq, String date) {

        File copyFile = null;
        try {

            // date is expected as yyMMdd; it is parsed and written back with the same pattern, and
            // the copy's name also carries today's yyMMdd.
            DateFormat format = new SimpleDateFormat("yyMMdd");
            Date date2 = new Date();
            // For appName2 "POS", emvSeq "01", a requested day D and today T, the copy is named
            // FinPayVcat_POS_01_D_T.txt.
            String copy = String.format("FinPayVcat_%s_%s_%s_%s.txt", appName2, emvSeq, date, format.format(date2));

            String dirTemp = 29 <= Build.VERSION.SDK_INT ? context.getExternalFilesDir(null).getAbsolutePath()
                    : context.getFilesDir().getAbsolutePath() + File.separator + "FinPayVcatLog";
            DateFormat yymmFormat = new SimpleDateFormat("yyMM");
            DateFormat yymmddFormat = new SimpleDateFormat("yyMMdd");
            // Both the source and the copy use the current month's folder because date2 is now. A
            // day from another month therefore finds no file, and nothing is copied.
            String dirPath = String.format("%s/%s/", dirTemp, yymmFormat.format(date2));
            File dir = new File(dirPath);

            String logFile;
            try {
                logFile = String.format("FinPayVcat_LogFile_%s.txt", yymmddFormat.format(format.parse(date)));
            } catch (ParseException e) {
                // The outer catch takes this exception before copyFile is assigned, so an
                // unparsable date makes the method return null.
                throw new RuntimeException(e);
            }

            String filePath = String.format("%s%s", dirPath, logFile);
            File file = new File(filePath);

            // copyFile is set before the existence check, so a parsed date always yields a
            // non-null File; a caller tells whether the copy was written by exists().
            copyFile = new File(dir, copy);
            if (file.exists()) {
                try {
                    InputStream is = new FileInputStream(file);
                    OutputStream os = new FileOutputStream(copyFile);
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = is.read(buffer)) > 0) {
                        os.write(buffer, 0, len);
                    }
                    is.close();
                    os.close();
                    copyFile.getAbsolutePath();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {

        }
        return copyFile;
    }

    // 로그 기록하기
    public static void writeLog(Context context, String content) {

        try {

            File logDir;
            // Only the internal FinPayVcatLog folder is created here, with mkdir, which makes a
            // single folder level.
            if (29 <= Build.VERSION.SDK_INT) {
                logDir = context.getExternalFilesDir(null);
            } else {
                String dirTemp = context.getFilesDir().getAbsolutePath() + File.separator + "FinPayVcatLog";
                logDir = new File(dirTemp);
                if (!logDir.exists()) {
                    logDir.mkdir();
                }
            }
            // Pruning runs on every write, so month folders older than the last four and any zip
            // in the root are gone after the next log line.
            deleteOldLogs(context);
            Date date = new Date();
            DateFormat yymmFormat = new SimpleDateFormat("yyMM");
            String logPath = String.format("%s/%s", logDir.getAbsolutePath(), yymmFormat.format(date));
            File dir = new File(logPath);

            if (!dir.exists()) {
                dir.mkdir();
            }

            DateFormat yymmddFormat = new SimpleDateFormat("yyMMdd");
            String logFile = String.format("FinPayVcat_LogFile_%s.txt", yymmddFormat.format(date));
            File file = new File(dir, logFile);
            if (!file.exists()) {
                file.createNewFile();
            }

            // Each entry is prefixed with a full timestamp in brackets, giving [yyyy.MM.dd
            // HH:mm:ss.SSS]content with no space before the content.
            DateFormat hhmmssFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");
            String nTime = String.format("[%s]", hhmmssFormat.format(date));

            File directory = new File(logPath, logFile);
            // Append mode keeps the day's earlier lines. newLine is written before each entry, so
            // every entry starts on its own line and the file begins with an empty one.
            FileOutputStream fos = new FileOutputStream(directory, true);

            BufferedWriter bufWriter = new BufferedWriter(new OutputStreamWriter(fos));
            bufWriter.newLine();
            bufWriter.write(nTime + content);
            bufWriter.flush();
            bufWriter.close();
            fos.close();
        } catch (Exception e) {
            String err = e.getMessage();
        }
    }

    public static File zipLogs(Context context, String appName, String emvSeq) {

        File zip = null;
        try {
            File logDir;
            if (29 <= Build.VERSION.SDK_INT) {
                logDir = context.getExternalFilesDir(null);
            } else {
                String dirTemp = context.getFilesDir().getAbsolutePath() + File.separator + "FinPayVcatLog";
                logDir = new File(dirTemp);
            }

            ArrayList<String> files = new ArrayList<String>();
            Date date = new Date();
            DateFormat yymmFormat = new SimpleDateFormat("yyMM");
            String zipPath = String.format("%s/%s", logDir.getAbsolutePath(), yymmFormat.format(date));
            DateFormat yymmddFormat = new SimpleDateFormat("yyMMdd");
            // The zip sits in the log root, not in a month folder, and is named with today's
            // yyMMdd, so a second call on the same day rewrites the same file.
            String logFile = String.format("FinPayVcat_%s_%s_%s.zip", appName, emvSeq, yymmddFormat.format(date));
            String logFilePath = String.format("%s/%s", logDir.getAbsolutePath(), logFile);
            zip = new File(logFilePath);
            // The file is created up front, so when the month folder is missing or empty the
            // caller still gets an existing, empty file.
            if (!zip.exists()) {
                zip.createNewFile();
            }
            File dir = new File(zipPath);

            if (dir.exists()) {
                File[] getFileList = dir.listFiles();
                for (File file : getFileList) {
                    files.add(file.getAbsolutePath());
                }
            }

            if (files.size() > 0) {
                FileOutputStream fos = new FileOutputStream(logFilePath);
                ZipOutputStream zipOutputStream = new ZipOutputStream(fos);
                for (String filePath : files) {
                    File file = new File(filePath);
                    FileInputStream in = new FileInputStream(file);

                    // Only the file name is stored, so the archive has no folder levels.
                    ZipEntry zipEntry = new ZipEntry(file.getName());
                    zipOutputStream.putNextEntry(zipEntry);
                    int len;
                    byte[] buf = new byte[1024];
                    while ((len = in.read(buf)) >= 0) {
                        zipOutputStream.write(buf, 0, len);
                    }

                    in.close();
                }

                zipOutputStream.close();
                fos.close();
            }
        } catch (Exception e) {

        }
        // Null only if an exception is thrown before the File object is built; after that the File
        // is returned even when zipping stopped part way.
        return zip;
    }

    /**
     * log is writeLog under another name.
     */
    public static void log(Context context, String content) {
        writeLog(context, content);
    }

    /**
     * getLogFile and createLogFile are identical; each call rebuilds today's zip from the current
     * month folder.
     */
    public static File getLogFile(Context context, String appName, String emvSeq) {
        return zipLogs(context, appName, emvSeq);
    }

    public static File createLogFile(Context context, String appName, String emvSeq) {
        return zipLogs(context, appName, emvSeq);
    }

    /**
     * getLogFileByDate is exportLog, with date in yyMMdd form.
     */
    public static File getLogFileByDate(Context context, String appName2, String emvSeq, String date) {
        return exportLog(context, appName2, emvSeq, date);
    }
}
