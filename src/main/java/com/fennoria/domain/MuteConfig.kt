/*
 * Holds the shared mute lists for users, apps and words. resolveTarget maps each MuteType to its
 * list, so append, replace, removeAt and sort work on any of them. usersSet mirrors users for hash
 * lookup and is rebuilt after user-list changes made through appendOrReplace and removeAt.
 */
package com.fennoria.domain

import java.text.Collator
import java.util.Collections
import java.util.Locale

object MuteConfig {
    var users: ArrayList<String> = arrayListOf()
    var usersSet: HashSet<String> = hashSetOf()
    var apps: ArrayList<String> = arrayListOf()
    var words: ArrayList<String> = arrayListOf()

    private fun appendOrReplace(muteType: MuteType, index: Int, data: String) {
        val t = resolveTarget(muteType)
        // A negative index appends the entry; an index past the end throws from ArrayList.set.
        if (index >= 0) {
            t[index] = data
        } else {
            t.add(data)
        }
        if (muteType == MuteType.User) {
            usersSet = users.toHashSet()
        }
    }

    fun addUser(screenName: String) {
        // User entries carry a leading @, so addUser("abc") stores "@abc", and removeUser matches
        // that same form.
        append(MuteType.User, "@$screenName")
    }

    fun any(muteType: MuteType, text: String): Boolean {
        val t = resolveTarget(muteType)
        // This scans the list itself rather than usersSet, so the cost grows with the list length.
        return t.any { it == text }
    }

    fun append(muteType: MuteType, text: String) {
        appendOrReplace(muteType, -1, text)
    }

    fun removeAt(muteType: MuteType, index: Int) {
        resolveTarget(muteType).removeAt(index)
        if (muteType == MuteType.User) {
            usersSet = users.toHashSet()
        }
    }

    fun removeUser(screenName: String) {
        users.remove("@$screenName")
        usersSet.remove("@$screenName")
    }

    fun replace(muteType: MuteType, index: Int, text: String) {
        appendOrReplace(muteType, index, text)
    }

    private fun resolveTarget(muteType: MuteType): ArrayList<String> {
        return when (muteType) {
            MuteType.Word -> words
            MuteType.User -> users
            MuteType.App -> apps
        }
    }

    fun sort(muteType: MuteType, locale: Locale) {
        // Collator orders entries by locale rules, and usersSet needs no rebuild because sorting
        // keeps the same elements.
        Collections.sort(resolveTarget(muteType), Collator.getInstance(locale))
    }
}
