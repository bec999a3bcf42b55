/*
 * Callback that asks the activity's main use case provider to show the import-design confirmation
 * dialog for the captured status.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import com.fennoria.core.FennoRiaInterface

internal class ShowImportDesignConfirmAction(
    private val activity: FennoRiaInterface,
    private val status: twitter4j.Status,
) : () -> Unit {
    override fun invoke() {
        activity.mainUseCaseProvider.showImportDesignConfirmDialog(activity, status)
    }
}
