package com.fennoria.domain

import android.content.SharedPreferences

import com.fennoria.common.Pref

/**
 * 下部ツールバーの設定
 */
object BottomToolbar {
    private const val DEFAULT_HEIGHT_DIP = 48

    /**
     * Button i starts with the i-th function here until a stored choice is loaded. REPLY and
     * MST_NOTIFICATION both have a place: the presenter hides whichever the edition lacks.
     */
    val buttons: Array<BottomToolbarButton> = BottomToolbarButtons().also { buttons ->
        arrayOf(
            BottomToolbarFunction.NEWTWEET,
            BottomToolbarFunction.SEARCH,
            BottomToolbarFunction.HOME,
            BottomToolbarFunction.REPLY,
            BottomToolbarFunction.MST_NOTIFICATION,
            BottomToolbarFunction.LISTS,
            BottomToolbarFunction.RELOAD,
            BottomToolbarFunction.SCROLL_TO_TOP,
        ).forEachIndexed { i, function ->
            buttons[i].defaultFunction = function
            buttons[i].function = function
        }
    }

    val jumpToButton1: BottomToolbarJumpToButton = BottomToolbarJumpToButton1Provider()
    val jumpToButton2: BottomToolbarJumpToButton = BottomToolbarJumpToButton2Provider()
    val jumpToButton3: BottomToolbarJumpToButton = BottomToolbarJumpToButton3Provider()

    /**
     * In dip.
     */
    var height = DEFAULT_HEIGHT_DIP
    var transparent = false

    fun load(pref: SharedPreferences) {
        height = pref.getInt(Pref.KEY_TOOLBAR_HEIGHT, DEFAULT_HEIGHT_DIP)
        transparent = pref.getBoolean(Pref.KEY_TRANSPARENT_TOOLBAR, false)
        buttons.forEach { it.load(pref) }
        jumpToButton1.load(pref)
        jumpToButton2.load(pref)
        jumpToButton3.load(pref)
    }
}
