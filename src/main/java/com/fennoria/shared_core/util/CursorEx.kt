package com.fennoria.shared_core.util

import android.database.Cursor

/**
 * Reads the column of the current row by name; null when the cursor has no such column or the
 * value is null.
 */
fun Cursor.getColumnAsLong(column: String): Long? {
    val index = getColumnIndex(column)
    return if (index < 0 || isNull(index)) null else getLong(index)
}

fun Cursor.getColumnAsString(column: String): String? {
    val index = getColumnIndex(column)
    return if (index < 0 || isNull(index)) null else getString(index)
}

fun Cursor.getColumnAsInt(column: String): Int? {
    val index = getColumnIndex(column)
    return if (index < 0 || isNull(index)) null else getInt(index)
}
