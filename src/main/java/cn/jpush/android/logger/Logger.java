/*
 * Forwards each message unchanged to android.util.Log at the matching level (verbose, debug, warn
 * or error) under the given tag.
 */
package cn.jpush.android.logger;

import android.util.Log;

public class Logger {
    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
