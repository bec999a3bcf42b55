/*
 * Twitter user row, identified by the user's id.
 */
package com.fennoria.db_api.listdata

import twitter4j.User

class UserListData(val user: User) : ListData(Type.USER, user.id)
