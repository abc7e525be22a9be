/*
 * Wraps android.util.Log so that every call writes nothing unless logEnabled is true. Each level
 * comes in two forms. One takes a caller-supplied tag, and the shorter one logs under the fixed
 * tag Boosik. The error level also accepts a throwable so its stack trace is printed.
 */
package ua.com.telbetia.boosik.utils;

import android.util.Log;

import ua.com.telbetia.boosik.BuildConfig;

public class Logger {

    /**
     * The single switch for all output: on in debug builds only, as messages can carry tokens. It
     * has no setter.
     */
    private static boolean logEnabled = BuildConfig.DEBUG;

    public static void i(String tag, String message)
    {
        if (logEnabled)
            Log.i(tag, message);
    }

    public static void e(String tag, String message)
    {
        if (logEnabled)
            Log.e(tag, message);
    }

    /**
     * Accepts any Throwable, while the tagless variant below takes only an Exception.
     */
    public static void e(String tag, String message, Throwable throwable)
    {
        if (logEnabled)
            Log.e(tag, message, throwable);
    }

    public static void d(String tag, String message)
    {
        if (logEnabled)
            Log.d(tag, message);
    }

    public static void v(String tag, String message)
    {
        if (logEnabled)
            Log.v(tag, message);
    }

    public static void w(String tag, String message)
    {
        if (logEnabled)
            Log.w(tag, message);
    }

    public static void i(String message)
    {
        if (logEnabled)
            Log.i("Boosik", message);
    }

    public static void e(String message)
    {
        if (logEnabled)
            Log.e("Boosik", message);
    }

    public static void e(String message, Exception e)
    {
        if (logEnabled)
            Log.e("Boosik", message, e);
    }

    public static void d(String message)
    {
        if (logEnabled)
            Log.d("Boosik", message);
    }

    public static void v(String message)
    {
        if (logEnabled)
            Log.v("Boosik", message);
    }

    public static void w(String message)
    {
        if (logEnabled)
            Log.w("Boosik", message);
    }
}
