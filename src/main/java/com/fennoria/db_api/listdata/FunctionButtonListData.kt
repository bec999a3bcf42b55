package com.fennoria.db_api.listdata

/**
 * A button row at the end of a list.
 */
class FunctionButtonListData(val functionButtonType: FunctionButtonType) : ListData(Type.FUNCTION_BUTTON, -1L) {
    enum class FunctionButtonType {
        UNMUTE_THIS_USER,
        OPEN_OFFICIAL_APP,
    }
}
