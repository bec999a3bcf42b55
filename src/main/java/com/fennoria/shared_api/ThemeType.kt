package com.fennoria.shared_api

/**
 * Theme variant of a screen: the plain theme, the one with an action bar, or none.
 */
enum class ThemeType {
    DEFAULT,
    WITH_ACTION_BAR,
    NO_ACTION_BAR;

    /**
     * Other names for two of the entries, used by some screens. Aliases rather than entries, so a
     * when over the entries stays exhaustive.
     */
    companion object {
        val Default = DEFAULT
        val WithToolbar = WITH_ACTION_BAR
    }
}
