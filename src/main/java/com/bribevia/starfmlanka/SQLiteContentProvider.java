/*
 * Abstract ContentProvider base carrying a ThreadLocal Boolean, so each thread sees its own flag
 * value.
 */
package com.bribevia.starfmlanka;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();
}
