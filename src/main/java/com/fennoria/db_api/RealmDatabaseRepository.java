/*
 * Declares Realm database operations: setup, a settings screen, file deletion and size, raw JSON
 * counts per RowType, an out-of-memory flag, and conversion to SQLite.
 */
package com.fennoria.db_api;

import android.app.Activity;
import android.content.Context;

import com.fennoria.domain.RowType;

import kotlin.coroutines.Continuation;

public interface RealmDatabaseRepository {
    void initRealm();

    void showRawDataStoreTypeSettingsActivity(Context context);

    void deleteRealmFile();

    Integer countRawJson(RowType rowType);

    boolean isRealmOomDetected();

    void setRealmOomDetected(boolean realmOomDetected);

    String getFileSize();

    /**
     * Kotlin suspend-style signature: the continuation receives the String result, and the Object
     * return value carries the result or the suspension marker.
     */
    Object convertToSQLiteAsync(Activity activity, Continuation<? super String> continuation);
}
