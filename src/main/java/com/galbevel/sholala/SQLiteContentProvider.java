/*
 * Declares an abstract content provider base with a per-thread transaction flag.
 */
package com.galbevel.sholala;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
