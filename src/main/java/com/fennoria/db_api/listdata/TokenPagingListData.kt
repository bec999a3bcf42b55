/*
 * Token pager row, whose id the caller supplies, unlike other pagers.
 */
package com.fennoria.db_api.listdata

import twitter4j.PaginationToken

class TokenPagingListData(val nextToken: PaginationToken, id: Long) : ListData(Type.TOKEN_PAGER, id)
