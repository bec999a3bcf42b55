/*
 * Wraps the fragment's never-ask storage handler as a no-argument function that calls
 * showNeverAskForExternalStorage.
 */
package com.fennoria.timeline_fragment_impl.timeline

internal class NeverAskForExternalStorageAction(private val receiver: TimelineFragment) :
    () -> Unit {
    override fun invoke() {
        receiver.showNeverAskForExternalStorage()
    }
}
