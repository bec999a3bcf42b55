package com.fennoria.db_api.model

import com.fennoria.domain.RowType

/**
 * What every tab record has: its row type and the id of its data (did).
 */
open class TabRecordBase(val rowType: RowType, val did: Long)
