/*
 * Dialog button listener that cancels the captured permission request, ignoring which dialog and
 * button fired it.
 */
package com.fennoria.timeline_fragment_impl.timeline

import android.content.DialogInterface

import permissions.dispatcher.PermissionRequest

internal class ShowRationaleCancelListener(private val request: PermissionRequest) :
    (DialogInterface, Int) -> Unit {
    override fun invoke(dialog: DialogInterface, which: Int) {
        request.cancel()
    }
}
