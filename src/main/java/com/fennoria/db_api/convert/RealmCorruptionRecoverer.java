package com.fennoria.db_api.convert;

import fa.d_2;

/**
 * Recovers from a corrupted or failing Realm store by clearing tab data and switching to SQLite.
 */
public interface RealmCorruptionRecoverer {
    Object clearTabDataAndSwitchToSQLiteIfCorruptedOrErrorDetectedAsync(d_2<? super Boolean> continuation);
}
