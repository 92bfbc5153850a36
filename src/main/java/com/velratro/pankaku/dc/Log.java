/*
 * Wraps the platform logger behind three static switches, all off until set. d, i and v follow the
 * general switch, both e overloads follow the error switch, and w follows the warning switch. When
 * a switch is off, the call is dropped without reaching the platform logger.
 */
package com.velratro.pankaku.dc;

public class Log {
    private static boolean logEnabled = false;
    private static boolean warningEnabled = false;
    private static boolean errorEnabled = false;

    public static void d(String tag, String content) {
        if(logEnabled)
            android.util.Log.d(tag, content);
    }

    public static void e(String tag, String content) {
        if(errorEnabled)
            android.util.Log.e(tag,content);
    }

    public static void e(String tag, String content, Throwable throwable)
    {
        if(errorEnabled)
            android.util.Log.e(tag,content,throwable);
    }

    public static void i(String tag, String content) {
        if(logEnabled)
            android.util.Log.i(tag,content);
    }

    /**
     * Controls d, i and v together.
     */
    public static void setEnableLog(boolean enableLog) {
        logEnabled = enableLog;
    }

    public static void setEnableLogError(boolean enableError) {
        errorEnabled = enableError;
    }

    public static void setEnableLogWarning(boolean enableWarning) {
        warningEnabled = enableWarning;
    }

    public static void v(String tag,String content) {
        if(logEnabled)
            android.util.Log.v(tag,content);
    }

    public static void w(String tag, String content) {
        if(warningEnabled)
            android.util.Log.w(tag,content);
    }
}
