/*
 * Reads and writes integers by key in one private SharedPreferences file. setCount uses apply, so
 * the disk write is queued while a getCount right after it already sees the new value.
 */
package com.nortaro.music.util;

import android.content.Context;

/**
 * Keeps a click count for each key in the app's preferences, for ad pacing. An unset count is 0.
 */
public class ClickCounter {
    private static final String PREFERENCES = "ClickCounter";

    public static int getCount(Context context, String key) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt(key, 0);
    }

    public static void setCount(Context context, String key, int count) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putInt(key, count).apply();
    }
}
