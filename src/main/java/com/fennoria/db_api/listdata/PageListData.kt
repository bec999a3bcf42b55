package com.fennoria.db_api.listdata

/**
 * "Load more" row of a page-numbered search.
 */
class PageListData(val query: String, val page: Int) : ListData(Type.PAGE, -1L)
