/*
 * Checks small domain value types: an AccountId round-trip through a Parcel, how an account id
 * with an instance prints and compares, the string and int codecs of several enums, and edits to
 * the shared mute list.
 */
package com.fennoria.domain

import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DomainValuesTest {

    @Test
    fun accountIdTravelsThroughAParcel() {
        val parcel = Parcel.obtain()
        AccountId(1234567890123L).writeToParcel(parcel, 0)
        // The read position is moved back to the start so CREATOR reads what was just written.
        parcel.setDataPosition(0)
        assertEquals(AccountId(1234567890123L), AccountId.CREATOR.createFromParcel(parcel))
        // Recycling hands the parcel back to Android's pool once the test is done with it.
        parcel.recycle()
    }

    @Test
    fun accountIdWithInstanceNamePrintsAndComparesByBothParts() {
        val mst = AccountId(5).withInstance(InstanceName("mstdn.example"))
        assertEquals("5@mstdn.example", mst.toString())
        assertEquals("5@mstdn.example", mst.toStringWithoutTwitterInstance())
        // Only the Twitter instance is dropped from the string; a Mastodon instance name stays, as
        // shown just above.
        assertEquals("5", AccountId(5).withTwitterInstance.toStringWithoutTwitterInstance())
        assertTrue(AccountIdWIN.DEFAULT.isDefaultAccountId())
        assertFalse(AccountId.DEFAULT.withInstance(InstanceName("mstdn.example")).isDefaultAccountId())
        // An empty instance name still counts as Mastodon.
        assertTrue(InstanceName("").isMastodon())
        // Equality compares the id and the instance name together.
        assertEquals(mst, AccountIdWIN(AccountId(5), InstanceName("mstdn.example")))
    }

    @Test
    fun enumCodecsGiveBackWhatTheyWrite() {
        // Every value must come back unchanged through its own string or int form.
        PaneType.values().forEach { assertEquals(it, PaneType.fromString(it.toString())) }
        DeckType.values().forEach { assertEquals(it, DeckType.fromInt(it.rawValue)) }
        TapExAction.values().forEach { assertEquals(it, TapExAction.fromInt(it.rawValue)) }
        TapMenuShortcutButtonAction.values().forEach {
            assertEquals(it, TapMenuShortcutButtonAction.fromInt(it.rawValue))
        }
        BottomToolbarFunction.values().forEach { assertEquals(it, BottomToolbarFunction.fromInt(it.rawValue)) }
        // An unknown raw value falls back to NONE.
        assertEquals(BottomToolbarFunction.NONE, BottomToolbarFunction.fromInt(-12345))
    }

    @Test
    fun replacingOrRemovingAMutedUserUnmutesIt() {
        // MuteConfig is shared static state, so it is cleared before the test.
        MuteConfig.users.clear()
        MuteConfig.addUser("alice")
        MuteConfig.addUser("bob")
        // Stored users carry an "@" prefix. Replacing index 0, alice, with carol removes alice
        // from the set.
        MuteConfig.replace(MuteType.User, 0, "@carol")
        assertFalse(MuteConfig.usersSet.contains("@alice"))
        MuteConfig.removeAt(MuteType.User, 0)
        // Removing index 0 (now carol) leaves only bob.
        assertEquals(setOf("@bob"), MuteConfig.usersSet)
    }
}
