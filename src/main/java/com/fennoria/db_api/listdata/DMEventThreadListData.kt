package com.fennoria.db_api.listdata

import twitter4j.DirectMessage

/**
 * One thread of the thread list: its newest message (did), the other person and the count.
 */
class DMEventThreadListData(did: Long, val dmUserId: Long, val count: Int, val dm: DirectMessage?) :
    ListData(Type.DM_EVENT_THREAD_LIST, did)
