package com.fennoria.db_api

import twitter4j.User

/**
 * The user_info table, which feeds screen-name completion.
 */
interface UserInfoDataStore {
    /**
     * Returns the number of users saved.
     */
    fun saveUsers(users: List<User>): Int

    /**
     * The number of rows beyond the deleteSkipCount most recent ones.
     */
    fun getNotDeletedUserInfoCount(deleteSkipCount: Long): Int

    fun deleteOldUserInfo(keepCount: Long)
}
