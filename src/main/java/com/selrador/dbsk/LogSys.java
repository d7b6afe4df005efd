/*
 * Forwards a tag and message to Android's log at info level.
 */
package com.selrador.dbsk;

import android.util.Log;

//系统日志
public class LogSys {
    public static void writeSysLog(String tag, String msg) {
        Log.i(tag, msg);
    }
}
