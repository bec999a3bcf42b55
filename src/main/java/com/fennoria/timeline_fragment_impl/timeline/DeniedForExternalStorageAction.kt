/*
 * Wraps the fragment's denied-storage handler as a no-argument function that calls
 * showDeniedForExternalStorage.
 */
package com.fennoria.timeline_fragment_impl.timeline

internal class DeniedForExternalStorageAction(private val receiver: TimelineFragment) :
    () -> Unit {
    override fun invoke() {
        receiver.showDeniedForExternalStorage()
    }
}
