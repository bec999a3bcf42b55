package com.fennoria.core.util

import android.content.Context
import com.fennoria.core.R
import com.fennoria.domain.MuteConfig
import com.fennoria.domain.MuteType

/**
 * Checks a mute entry before it is added or replaces old. An invalid entry with an empty message
 * is dropped silently (an empty word); the others say why.
 */
object MuteValidator {
    data class Result(val valid: Boolean, val message: String)

    fun isValid(context: Context, text: String, muteType: MuteType, isAdd: Boolean, old: String): Result {
        val body = if (muteType == MuteType.User) text.removePrefix("@") else text
        if (body.isBlank()) return Result(false, "")
        // the lists are kept as comma-free entries
        if (text.contains(",")) return Result(false, context.getString(R.string.cannot_include_comma_in_mute))
        if (muteType == MuteType.App && text.startsWith("Twitter ")) {
            return Result(false, context.getString(R.string.cannot_mute_official_app))
        }
        // an unchanged entry may be saved again; any other copy of an entry is refused
        if ((isAdd || text != old) && MuteConfig.any(muteType, text)) return Result(false, "Already registered: $text")
        return Result(true, "")
    }
}
