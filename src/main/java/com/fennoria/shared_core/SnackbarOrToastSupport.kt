/*
 * Declares how callers show a short message with a drawable or the launcher icon, with an optional
 * action label and callback; one overload takes a string resource id instead.
 */
package com.fennoria.shared_core

import android.graphics.drawable.Drawable

interface SnackbarOrToastSupport {
    fun showSnackbar(drawable: Drawable, message: CharSequence, completeActionLabel: String? = null, action: (() -> Unit)? = null)
    fun showSnackbarWithLauncherIcon(message: CharSequence, actionLabel: String? = null, action: (() -> Unit)? = null)
    fun showSnackbarOrToast(drawable: Drawable, message: CharSequence, completeActionLabel: String? = null, action: (() -> Unit)? = null)
    fun showSnackbarOrToast(drawable: Drawable, messageResId: Int)
}
