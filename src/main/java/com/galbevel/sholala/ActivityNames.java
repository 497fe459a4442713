/*
 * Maps a screen to its index in the array of top-level screen class names, and an index to the
 * title at the same index of the titles array. The two arrays are paired by index alone.
 */
package com.galbevel.sholala;

import android.content.Context;

/**
 * The top-level screens of R.array.activity_000_classes (class names relative to the package)
 * and their titles in R.array.activity_000_titles.
 */
public final class ActivityNames {
    private ActivityNames() {
    }

    /** The position of the context's class in activity_000_classes, -1 if it is not listed. */
    public static int getIndex(Context context) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        String name = context.getClass().getName();
        for (int j = 0; j < classes.length; j++) {
            // Entries hold names relative to the package, so the package name and a dot are
            // prefixed before the exact, case-sensitive comparison.
            if (name.equals(context.getPackageName() + "." + classes[j]))
                return j;
        }
        return -1;
    }

    /** The title of the screen at index, or the app's name for an index that is not listed. */
    public static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (index < 0 || index >= titles.length)
            return context.getString(R.string.app_name);
        return titles[index];
    }
}
