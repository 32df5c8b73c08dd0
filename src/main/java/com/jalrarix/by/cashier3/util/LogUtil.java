package com.jalrarix.by.cashier3.util;

import android.util.Log;

/**
 * 日志工具，只在允许时打印日志.
 */
public class LogUtil {

    /**
     * 是否打印日志
     */
    public static boolean allowDebug = true;

    /**
     * 打印info日志.
     * @param tag 标签
     * @param msg 日志内容
     */
    public static void i(String tag, String msg) {
        // allowDebug starts true and also gates errors, so clearing it silences e as well as i.
        if (allowDebug) {
            Log.i(tag, msg);
        }
    }

    /**
     * 打印error日志.
     * @param tag 标签
     * @param msg 日志内容
     */
    public static void e(String tag, String msg) {
        if (allowDebug) {
            Log.e(tag, msg);
        }
    }
}
