package com.fennoria.shared_core.util

import android.text.InputFilter
import android.widget.EditText

object EditTextUtil {
    /**
     * Replaces the edit's input filters with one length limit of max characters.
     */
    fun setEditMaxLength(edit: EditText, max: Int) {
        edit.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(max))
    }
}
