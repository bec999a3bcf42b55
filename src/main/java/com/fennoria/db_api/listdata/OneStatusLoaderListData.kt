package com.fennoria.db_api.listdata

/**
 * Row that loads one status (the one replied to). Its id stays -1, so the status itself is not
 * taken for loaded.
 */
class OneStatusLoaderListData(val inReplyToStatusId: Long) : ListData(Type.ONE_STATUS_LOADER, -1L)
