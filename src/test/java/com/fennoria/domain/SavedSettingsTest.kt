/*
 * Checks that toolbar buttons and colour boxes write their settings to shared preferences and read
 * them back. Each test saves through one object and loads into a new one built with the same keys,
 * so the loaded values can only come from the preferences.
 */
package com.fennoria.domain

import androidx.preference.PreferenceManager
import android.content.Context
import com.fennoria.common.util.PrefUtil
import jp.quasatro.util.MyContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SavedSettingsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * These are the default shared preferences that the buttons are saved to and loaded from.
     */
    private val pref = PreferenceManager.getDefaultSharedPreferences(context)

    @Before
    fun setUp() {
        MyContext.setContext(context)
    }

    @Test
    fun bottomToolbarButtonKeepsItsFunctionAndColor() {
        val saved = BottomToolbarButton(1, 2, 3, 4, "Fn", "Color", TPColor(0x112233))
        // The function and colour are changed away from the constructor's values, so a load that
        // fell back to defaults would fail the checks.
        saved.function = BottomToolbarFunction.values().last()
        saved.color = TPColor(0x445566)
        // commit writes the values synchronously, before load reads them.
        pref.edit().also { saved.saveFunction(it); saved.saveColor(it) }.commit()

        val loaded = BottomToolbarButton(1, 2, 3, 4, "Fn", "Color", TPColor(0x112233))
        loaded.load(pref)
        assertEquals(saved.function, loaded.function)
        assertEquals(0x445566, loaded.color.value)
    }

    @Test
    fun jumpToButtonKeepsOneTabPerAccountAndForgetsTheRestOnReload() {
        val saved = BottomToolbarJumpToButton("JumpTo")
        saved.setJumpToTabId(AccountId(7), TabId(70))
        pref.edit().also { saved.save(it) }.commit()

        val loaded = BottomToolbarJumpToButton("JumpTo")
        // The mapping for account 8 set before load is gone afterwards, so load replaces the whole
        // in-memory table instead of merging into it.
        loaded.setJumpToTabId(AccountId(8), TabId(80))
        loaded.load(pref)
        assertEquals(TabId(70), loaded.getJumpToTabId(AccountId(7)))
        assertNull(loaded.getJumpToTabId(AccountId(8)))
    }

    @Test
    fun colorBoxNameIsTheCustomOneUntilItIsCleared() {
        val box = ColorBox(ColorBoxId(3), TPColor(0), 0)
        box.setCustomBoxName("Friends")
        assertEquals("Friends", box.getBoxNameOrDefault(PrefUtil.getSharedPreferences(), "Box 3"))
        // An empty custom name counts as cleared, and the default is used again.
        box.setCustomBoxName("")
        assertEquals("Box 3", box.getBoxNameOrDefault(PrefUtil.getSharedPreferences(), "Box 3"))
    }
}
