/*
 * Mastodon status row, given an explicit id or taking the status's.
 */
package com.fennoria.db_api.listdata

import mastodon4j.api.entity.Status

class MstStatusListData(id: Long, val status: Status) : ListData(Type.MST_STATUS, id) {
    constructor(status: Status) : this(status.id, status)

    var pinnedToot = false
}
