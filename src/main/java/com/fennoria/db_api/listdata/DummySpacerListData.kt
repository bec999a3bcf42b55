package com.fennoria.db_api.listdata

/**
 * Blank row at the end of a list; heightRatio scales its height.
 */
class DummySpacerListData(val heightRatio: Double) : ListData(Type.DUMMY_SPACER, -1L)
