/*
 * Persists which raw data store is used, as the enum's name in the app's shared preferences.
 */
package com.fennoria.db_api

import com.fennoria.common.Pref
import com.fennoria.common.util.PrefUtil

object DBConfig {
    /**
     * The stored choice (an enum name); without one, the older flag UseRawDataStoreRealm decides.
     */
    fun getRawDataStoreType(): RawDataStoreType {
        val prefs = PrefUtil.getSharedPreferences()
        val name = prefs.getString(Pref.KEY_RAW_DATA_STORE_TYPE, null)
        // A name matching no constant counts as unset, so the Realm flag, then SQLite, decides.
        return RawDataStoreType.values().find { it.name == name }
            ?: if (prefs.getBoolean(Pref.KEY_USE_RAW_DATA_STORE_REALM, false)) RawDataStoreType.Realm else RawDataStoreType.SQLite
    }

    fun setRawDataStoreType(type: RawDataStoreType) {
        PrefUtil.getSharedPreferences().edit().putString(Pref.KEY_RAW_DATA_STORE_TYPE, type.name).apply()
    }
}
