/*
 * v1.1 pager row; keeps the twitter4j Paging for the next load.
 */
package com.fennoria.db_api.listdata

import twitter4j.Paging

class PagingListData(val paging: Paging) : ListData(Type.PAGER, -1L)
