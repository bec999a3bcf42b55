package com.fennoria.db_api.listdata

import twitter4j.Query

/**
 * Row that loads the next search result page.
 */
class QueryListData(val query: Query) : ListData(Type.SEARCH_NEXT_QUERY, -1L)
