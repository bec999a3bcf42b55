package com.fennoria.db_api

/**
 * Which store keeps the raw JSON of loaded tweets, messages and toots.
 */
enum class RawDataStoreType {
    SQLite,
    Realm,
}
