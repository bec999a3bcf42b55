/*
 * Mastodon account row, identified by the account's id.
 */
package com.fennoria.db_api.listdata

import mastodon4j.api.entity.Account

class MstUserListData(val account: Account) : ListData(Type.MST_USER, account.id)
