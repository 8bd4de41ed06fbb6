/*
 * Thin wrapper over android.util.Log. Info, warn and debug each prefix the message with the level
 * in brackets; for example, level 3 gives "[3] text".
 */
package unnamed;

import android.util.Log;

/**
 * 日志，输出到 logcat；level 为日志的重要程度
 */
public class Logger {

    public static void log(int level, String tag, String message) {
        Log.i(tag, "[" + level + "] " + message);
    }

    public static void logWarn(int level, String tag, String message) {
        Log.w(tag, "[" + level + "] " + message);
    }

    public static void logDebug(int level, String tag, String message) {
        Log.d(tag, "[" + level + "] " + message);
    }
}
