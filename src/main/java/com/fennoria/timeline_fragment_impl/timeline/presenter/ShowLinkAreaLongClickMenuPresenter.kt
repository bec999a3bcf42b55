/*
 * Shows the long-click menu for a timeline status's link area: its title and image entries come
 * from the first link's complementary data, and there is always an entry for the URL itself. In
 * debug mode, a row-redraw entry is added. The dialog is stored in the fragment's currentDialog
 * before any entry can run, so the handlers close it through safeCloseCurrentDialog.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import android.annotation.SuppressLint

import com.fennoria.config_api.ConfigProvider
import com.fennoria.core.AppCache
import com.fennoria.core.util.LinkAreaDelegate
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_api.ImageViewerMediaParam
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment

import jp.quasatro.util.MyLog
import jp.quasatro.util.TkConfig

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import twitter4j.Status

class ShowLinkAreaLongClickMenuPresenter(private val f: TimelineFragment) :
    KoinComponent {

    private val configProvider by inject<ConfigProvider>()

    /**
     * status supplies the link data, and status0 is only used to find the row to redraw. The lint
     * suppression covers the full adapter refresh after the thumbnail size changes.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun show(
        status0: Status,
        status: Status,
        url: String,
        position: Int
    ) {
        MyLog.dd("URLのサブメニュー表示[$url]")
        // If the fragment has no activity, no menu is built.
        val activity = f.fennoRiaActivity ?: return
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        // A null result skips both the title and the image block, because both checks use safe
        // calls.
        val complementaryData = LinkAreaDelegate.getFirstLinkComplementaryData(status)
        if (complementaryData?.title != null) {
            builder.setTitle(complementaryData.title)
        }
        if (complementaryData?.imageUrl != null) {
            builder.addMenu(R.string.image_menu_preview, TPIcons.previewImage) {
                activity.startActivity(
                    activity.activityProvider.createImageViewerActivityIntent(
                        activity,
                        ImageViewerMediaParam(
                            complementaryData.imageUrl!!,
                            url
                        )
                    )
                )
            }
            builder.addMenu(
                R.string.config_change_link_area_thumbnail_size,
                g3.PauseIcon.PICTURE,
                TPColor.COLOR_BLUE
            ) {
                // The callback rebinds every row, since the thumbnail size setting is not limited
                // to this row.
                configProvider.showLinkAreaThumbnailSizeConfigDialog(activity) {
                    f.mAdapter?.notifyDataSetChanged()
                }
                // This menu closes as soon as the config dialog opens, and the callback runs
                // later.
                f.safeCloseCurrentDialog()
            }
        }
        builder.addMenu(
            url, TPIcons.viewUrl
        ) {
            activity.openExternalBrowser(url)
            f.safeCloseCurrentDialog()
        }.setRightIcon {
            // The right icon opens the URL submenu, whose callback closes this menu.
            activity.getMainUseCaseProvider().showUrlSubMenu(activity, url) {
                f.safeCloseCurrentDialog()
            }
        }.setFaviconBaseUrl(url)
        if (TkConfig.debugMode.value) {
            // 当該アイテムの再表示
            val stat = if (complementaryData != null) 1 else 0
            builder.addMenu(
                "$position: この行の再描画: stat[" + stat + "], url[" +
                        complementaryData?.imageUrl?.length + "], title[" + complementaryData?.title?.length + "]",
                TPIcons.reload
            ) {
                forceRenderItem(f, status0)
            }
        }
        // currentDialog is set before any menu handler can run, so safeCloseCurrentDialog has a
        // dialog to dismiss.
        f.currentDialog = builder.create().show()
    }

    private fun forceRenderItem(fragment: TimelineFragment, statusEntity: Status) {
        // インデックスを取得し、再描画
        var index = -1
        // Linear search by status id, where the first match wins.
        for ((i, data) in fragment.viewModel.mStatusList.withIndex()) {
            if (data.id == statusEntity.id) {
                index = i
                break
            }
        }
        // With no match, only a message is shown. Otherwise, the retry info keyed by the first
        // link URL of the retweeted-or-original status is removed before that single index is
        // refreshed.
        if (index == -1) {
            fragment.fennoRiaActivity?.showSnackbarOrToast(null, "インデックス不明[${statusEntity.id}]")
        } else {
            // [再表示]指定のアイテムにつけた情報をクリアする
            LinkAreaDelegate.getFirstLinkUrl(statusEntity.getRetweetedStatusOrStatus())?.let { url ->
                AppCache.sLinkComplementRetryInfoMap.remove(url)
            }

            // インデックスを指定して再描画
            fragment.viewModel.notifyListDataChanged(index)
            fragment.fennoRiaActivity?.showSnackbarOrToast(null, "再描画しました[$index]")
        }
    }

}
