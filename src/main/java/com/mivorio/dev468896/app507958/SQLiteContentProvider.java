/*
 * A base content provider that holds only one per-thread Boolean field.
 */
package com.mivorio.dev468896.app507958;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
