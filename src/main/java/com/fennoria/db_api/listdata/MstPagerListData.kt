package com.fennoria.db_api.listdata

import com.fennoria.domain.MstPager

/**
 * Mastodon "load more" row.
 */
class MstPagerListData(val pager: MstPager) : ListData(Type.MST_PAGER, -1L)
