/*
 * Declares one suspendable operation that may clear tab data and switch to SQLite.
 */
package com.fennoria.db_api.convert;

import kotlin.coroutines.Continuation;

public interface RealmCorruptionRecoverer {
    Object clearTabDataAndSwitchToSQLiteIfCorruptedOrErrorDetectedAsync(Continuation<? super Boolean> continuation);
}
