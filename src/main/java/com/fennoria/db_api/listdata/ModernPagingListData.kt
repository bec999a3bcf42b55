package com.fennoria.db_api.listdata

import com.fennoria.domain.ModernPager

/**
 * Pager row of the v2 timeline; a PAGER like the v1.1 one.
 */
class ModernPagingListData(val pager: ModernPager) : ListData(Type.PAGER, -1L)
