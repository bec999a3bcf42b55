/*
 * Tweet row; a null status with no explicit id gets id -1.
 */
package com.fennoria.db_api.listdata

import twitter4j.Status

class StatusListData(id: Long, val status: Status?) : ListData(Type.STATUS, id) {
    constructor(status: Status?) : this(status?.id ?: -1L, status)

    var pinnedTweet = false
}
