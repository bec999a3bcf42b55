/*
 * Twitter list row, identified by the list's id.
 */
package com.fennoria.db_api.listdata

import twitter4j.UserList

class UserlistListData(val list: UserList) : ListData(Type.LIST, list.id)
