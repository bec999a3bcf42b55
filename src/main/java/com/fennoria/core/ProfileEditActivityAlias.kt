package com.fennoria.core

/**
 * Names the profile edit screen in Intents: the manifest's activity-alias of this name opens it.
 */
sealed class ProfileEditActivityAlias
