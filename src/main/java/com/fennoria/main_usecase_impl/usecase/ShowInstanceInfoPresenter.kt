/*
 * Fetches a Mastodon server's details for an account and shows them in a dialog. show launches a
 * coroutine in tp's lifecycle scope and passes two lambdas to runWithMastodonInstance: the first
 * builds a Public call and executes getInstance, and the second receives the Instance result and
 * hands it to showDialog. showDialog puts the title, version, description and uri into one message
 * with a single button.
 */
package com.fennoria.main_usecase_impl.usecase

import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.util.TPCoroutineUtil
import com.fennoria.domain.TPAccount
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.main_usecase_impl.R
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import mastodon4j.api.entity.Instance
import mastodon4j.api.method.Public

class ShowInstanceInfoPresenter(private val tp: FennoRiaInterface) {
    private val logger = tp.logger

    fun showDialog(instance: Instance) {
        val builder = tp.createIconAlertDialogBuilderFromIconProvider()
        builder.setMessage(instance.title + "\n" +
                "v" + instance.version + "\n" +
                "----\n" +
                instance.description + "\n" +
                "uri:" + instance.uri + "\n"
        )
        // With a null listener, the OK button only closes the dialog.
        builder.setPositiveButton(R.string.common_ok, null)
        builder.show()
    }

    fun show(account: TPAccount) {
        tp.lifecycleScope.launch {
            // The fetch is tied to account.accountIdWIN, and "Loading..." and false are passed
            // through to the helper unchanged.
            TPCoroutineUtil.runWithMastodonInstance(tp, logger, account.accountIdWIN, "Loading...", false, {
                Public(it).getInstance().execute()
            }, {
                showDialog(it)
            })
        }
    }
}
