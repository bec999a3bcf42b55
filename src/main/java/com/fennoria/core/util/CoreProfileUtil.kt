package com.fennoria.core.util

import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN

/**
 * Names of the profile cache files (one JSON per user and instance). A bare screen name is a
 * Twitter one, so every form of the same Twitter user gives the same file.
 */
object CoreProfileUtil {
    fun makeProfileJsonFilename(screenName: ScreenNameWIN): String =
        "profile_${screenName.screenName.rawValue}@${screenName.instanceName}.json"

    fun makeProfileJsonFilename(screenName: String): String =
        makeProfileJsonFilename(ScreenName(screenName).withTwitterInstance)

    fun makeTwitterProfileJsonFilename(screenName: ScreenName): String =
        makeProfileJsonFilename(screenName.withTwitterInstance)
}
