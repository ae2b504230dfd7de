package common;

import android.content.Context;

import app.payment.core.AppLog;

public final class LogHelper {

    private LogHelper() {
    }

    /** Appends value to the message and writes it to the day's log file. */
    public static void appendAndLog(StringBuilder message, Object value, Context context) {
        AppLog.writeLog(context, message.append(value).toString());
    }
}
