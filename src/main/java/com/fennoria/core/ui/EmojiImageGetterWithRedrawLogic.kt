package com.fennoria.core.ui

import android.graphics.drawable.Drawable

import androidx.activity.ComponentActivity

/**
 * Image getter for emoji outside the timeline rows (dialogs): redrawLogic runs when a loaded emoji
 * needs the text drawn again.
 */
class EmojiImageGetterWithRedrawLogic(
    activity: ComponentActivity,
    private val redrawLogic: () -> Unit
) : EmojiImageGetterBase(activity) {

    override fun onAfterLoaded(animated: Boolean) {
        // Skipped when no bitmap was produced, as for the row adapter.
        if (animated) {
            redrawLogic()
        }
    }

    override fun onAnimationDrawableCreated(drawable: Drawable) {}
}
