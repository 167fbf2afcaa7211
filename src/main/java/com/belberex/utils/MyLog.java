package com.belberex.utils;

import android.util.Log;

public class MyLog {


    /**
     * This field is not read anywhere in this class.
     */
    public static int LEVEL = Log.DEBUG;
    public static String logName = "MyLog";

    public static void d(String tag, String msg, Object... values) {
        // Output is disabled; messages are discarded.
    }

    public static void d(String msg)
    {
        // Uses logName as the tag; like every overload here, the message is dropped.
        d(logName, msg);
    }

    public static void d(String msg, Throwable e)
    {
        d(logName, e, msg);
    }

    public static void d(String tag, Throwable e, String msg, Object... values) {
        // Output is disabled; messages are discarded.
    }

}
