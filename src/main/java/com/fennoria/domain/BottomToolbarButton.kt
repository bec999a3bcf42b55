/*
 * Holds one bottom toolbar button's assigned function and color, read from and written to
 * SharedPreferences under the two keys given at construction.
 */
package com.fennoria.domain

import android.content.SharedPreferences

class BottomToolbarButton(
    val buttonId: Int,
    val layoutId: Int,
    val newIconId: Int,
    val subIconId: Int,
    private val prefFunctionKey: String,
    private val prefColorKey: String,
    val defaultColor: TPColor
) {
    var defaultFunction: BottomToolbarFunction = BottomToolbarFunction.NONE
    /**
     * Set from defaultFunction, which is NONE at this point; reassigning defaultFunction later
     * only changes what load falls back to.
     */
    var function: BottomToolbarFunction = defaultFunction
    var color: TPColor = defaultColor

    fun load(pref: SharedPreferences) {
        function = BottomToolbarFunction.fromInt(pref.getInt(prefFunctionKey, defaultFunction.rawValue))
        color = TPColor(pref.getInt(prefColorKey, defaultColor.value))
    }

    fun saveFunction(editor: SharedPreferences.Editor) {
        editor.putInt(prefFunctionKey, function.rawValue)
    }

    fun saveColor(editor: SharedPreferences.Editor) {
        editor.putInt(prefColorKey, color.value)
    }
}
