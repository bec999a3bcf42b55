/*
 * Shows a menu of actions for a tapped link, with icons. Translation links and poll-progress links
 * are ignored with only a log line, so neither the dialog nor afterLogic runs for them. Otherwise
 * the menu offers opening the link in the app or an external browser, searching it when the
 * current service is Mastodon, and copying it. The optional afterLogic runs after whichever item
 * is picked.
 */
package com.fennoria.main_usecase_impl.usecase

import android.widget.Toast
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.inline_translation.InlineTranslationDelegate
import com.fennoria.core.util.PollsDelegate
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.main_usecase_impl.R
import jp.quasatro.util.TkBrowserUtil
import jp.quasatro.util.TkUtil

class ShowUrlSubMenuPresenter(
    private val tp: FennoRiaInterface,
) {
    private val logger = tp.logger

    fun show(
        url: String,
        afterLogic: (() -> Unit)?
    ) {
        // Returning early here means the caller's afterLogic is not invoked for these links.
        if (InlineTranslationDelegate.isTranslationUrl(url)) {
            logger.dd("翻訳用URLなので無視する[$url]")
            return
        }
        if (PollsDelegate.isPollProgressUrl(url)) {
            logger.dd("アンケートの途中経過表示URLなので無視する[$url]")
            return
        }

        logger.dd("URLのサブメニュー表示[$url]")
        createIconAlertDialogBuilderFromIconProvider(tp)
            .also { builder ->

                // インタナロブラウザ
                builder.addMenu(
                    R.string.config_open_link_with_internal_browser,
                    TPIcons.shareWithBrowser
                ) {
                    // When the in-app custom tab cannot be opened, this falls back to the same
                    // external-browser call the next item uses.
                    if (!tp.openBrowserWithChromeCustomTabs(url)) {
                        TkBrowserUtil.openExternalBrowserWithoutTwitterOfficialApp(tp, url)
                    }
                    afterLogic?.invoke()
                }

                // 外部ブラウザ
                builder.addMenu(R.string.browser_open_browser_button, TPIcons.shareWithBrowser) {
                    TkBrowserUtil.openExternalBrowserWithoutTwitterOfficialApp(tp, url)
                    afterLogic?.invoke()
                }

                // The search item is only added for Mastodon. The URL serves as both the new tab's
                // title and the search input, scoped to the current pane's account.
                if (tp.viewModel.serviceType == ServiceType.Mastodon) {
                    builder.addMenu(R.string.url_search, TPIcons.shareWithBrowser) {

                        val intent = tp.activityProvider.createMainActivityIntentForMastodonSearch(
                            context = tp,
                            paneAccountId = tp.viewModel.currentPaneAccountIdWIN,
                            initialTabTitle = url,
                            input = url,
                        )
                        tp.startActivity(intent)

                        afterLogic?.invoke()
                    }
                }


                // URLコピー
                builder.addMenu(R.string.browser_url_confirm_copy, TPIcons.copy) {
                    // The URL is copied first, and the toast then confirms it; afterLogic runs
                    // last.
                    TkUtil.setTextToClipboard(tp, url)
                    Toast.makeText(tp, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
                    afterLogic?.invoke()
                }

            }
            .create()
            .show()

    }
}
