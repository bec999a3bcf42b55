package com.fennoria.db_api.listdata

/**
 * "Load more" row of a cursor-paged user list.
 */
class CursorListData(val cursor: Long) : ListData(Type.CURSOR, -1L)
