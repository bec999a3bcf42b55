/*
 * Adapts the fragment's rationale display into a function that takes a PermissionRequest, so the
 * rationale UI can later proceed with or cancel that same request.
 */
package com.fennoria.timeline_fragment_impl.timeline

import permissions.dispatcher.PermissionRequest

internal class RationaleForExternalStorageAction(private val receiver: TimelineFragment) :
    (PermissionRequest) -> Unit {
    override fun invoke(request: PermissionRequest) {
        receiver.showRationaleForExternalStorage(request)
    }
}
