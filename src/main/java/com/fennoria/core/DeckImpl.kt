/*
 * Keeps a deck as a mutable ArrayList of PaneInfo, which callers can also edit directly through
 * value. save turns the list into a JSON array of each pane's own JSON text and writes it to
 * shared preferences with apply, so the change reaches memory at once and disk later.
 */
package com.fennoria.core

import android.content.SharedPreferences
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Deck
import com.fennoria.domain.PaneInfo
import com.fennoria.shared_core.util.orMainAccountIdWIN
import jp.quasatro.util.MyLog
import org.json.JSONArray

class DeckImpl : Deck {
    override val value: ArrayList<PaneInfo> = arrayListOf()

    private fun toJsonText(): String {
        val deckJsonArray = JSONArray()
        for (paneInfo in value) {
            deckJsonArray.put(paneInfo.toJsonText())
        }
        return deckJsonArray.toString()
    }

    override fun add(pi: PaneInfo) {
        value += pi
    }

    /**
     * The target is cleared first and then gets the same PaneInfo objects in order, so both decks
     * afterwards share those objects.
     */
    override fun copyTo(to: Deck) {
        to.value.clear()
        for (paneInfo in this.value) {
            to.add(paneInfo)
        }
    }

    override fun getSize(): Int {
        return value.size
    }

    /**
     * Returns -1 when no pane reports isStartupPane(), and logs only when a match is found.
     */
    override fun getStartupPaneIndex() =
        value.indexOfFirst { it.isStartupPane() }.also {
            if (it != -1) {
                MyLog.dd("start-up pane is $it")
            }
        }

    override fun isEmpty(): Boolean {
        return value.isEmpty()
    }

    override fun save(accountIdWIN: AccountIdWIN) {
        val jsonText = toJsonText()
        val pref: SharedPreferences = PrefUtil.getSharedPreferences()
        val editor = pref.edit()
        val compatibilityAccountId = accountIdWIN.orMainAccountIdWIN()
        editor.putString("HomePaneinfoJson_" + compatibilityAccountId.toStringWithoutTwitterInstance(), jsonText)
        editor.apply()
    }
}
