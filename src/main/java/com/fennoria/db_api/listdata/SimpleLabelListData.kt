package com.fennoria.db_api.listdata

/**
 * A row showing only a text label.
 */
class SimpleLabelListData(val label: String, id: Long) : ListData(Type.SIMPLE_LABEL, id)
