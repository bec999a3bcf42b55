package com.fennoria.db_api.listdata

import twitter4j.DirectMessage

/**
 * One message in a thread; dm is null when its JSON was not loaded.
 */
class DMEventThreadData(id: Long, val dm: DirectMessage?) : ListData(Type.DM_EVENT_THREAD_DATA, id)
