/*
 * Builds and shows the tap menu for a Mastodon status on a timeline fragment. `show` inflates a
 * custom header, fills it through `prepareTitleArea`, then adds entries to one dialog builder in a
 * fixed order: reply, boost or remove boost, favorite or unfavorite, the delegate's user and
 * URL/media items, browser, share and translate. Two statuses come in: `data` drives the boost
 * state, unboost and favorite calls, while `status` drives reply, boost, URLs, share and
 * translate. The finished dialog is kept in `mDialog` and registered with the fragment, so title
 * taps and favorite actions can close it through `safeCloseCurrentDialog`.
 */
package com.fennoria.pf_mst_timeline_fragment_impl.presenter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import coil.load
import coil.size.Scale
import coil.transform.CircleCropTransformation
import com.fennoria.domain.FuncColor
import com.fennoria.domain.IconSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.getInstanceName
import com.fennoria.domain.getScreenName
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_mst_timeline_fragment_impl.usecase.ShareMstTweetUseCase
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.appendWith
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.usecase.TranslateUseCase
import g3.PauseIcon
import jp.quasatro.util.MyLogger
import jp.quasatro.util.SplitTimeLogger
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Status

class ShowMstTweetClickMenuPresenter(private val f: TimelineFragment) {
    private val logger: MyLogger = f.logger

    private lateinit var mDialog: IconAlertDialog

    @SuppressLint("SetTextI18n")
    private fun prepareTitleArea(account: Account?, customView: View) {
        // Without an account the header keeps its layout defaults and gets no text, click listener
        // or avatar.
        if (account == null) return

        // タップしたツイートのスクリーンネームを設定(@user名)
        val title = customView.findViewById<TextView>(R.id.title)
        val titleString = SpannableStringBuilder()
        val instanceName = account.getInstanceName()
        // With an instance name the title is two shrinking runs, e.g. "@alice" at 0.9 size
        // followed by "@host" at 0.8; otherwise it is the single plain run "@alice".
        if (instanceName != null) {
            titleString.appendWith("@" + account.getScreenName()).relativeSize(0.9f)
            titleString.appendWith("@$instanceName").relativeSize(0.8f)
        } else {
            titleString.append("@" + account.getScreenName())
        }
        title.text = titleString

        // Tapping the title or the avatar only closes the current dialog; it does not open
        // anything.
        val trashViewClickListener = View.OnClickListener {
            f.safeCloseCurrentDialog()
        }
        title.setOnClickListener(trashViewClickListener)

        // アイコンをクリックしてもタイトル領域のクリックリスナーとして認識させる
        customView.findViewById<ImageView>(R.id.userIcon).apply {
            // サムネ本体
            this.setOnClickListener(trashViewClickListener)

            this.isFocusable = false
            this.load(account.avatar) {
                // The 48-unit icon size is converted to pixels for this context and the avatar is
                // fitted into that square; the circle crop is added only while the
                // rounded-thumbnail setting is on.
                val imageSize = IconSize(48).toPixel(f.requireContext())
                size(imageSize, imageSize)
                scale(Scale.FIT)
                if (TPConfig.useRoundedThumbnail.value) {
                    transformations(CircleCropTransformation())
                }
            }
        }
    }

    @SuppressLint("InflateParams")
    fun show(data: Status, status: Status, account: Account?) {
        val stl = SplitTimeLogger()
        // With no host activity nothing is shown and `mDialog` stays unassigned.
        val fennoRiaActivity = f.fennoRiaActivity ?: return
        val builder = fennoRiaActivity.createIconAlertDialogBuilderFromIconProvider()

        stl.add("before inflate")
        val inflater = fennoRiaActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without a parent because the view is attached later through `builder.setView`.
        val customView = inflater.inflate(R.layout.dialog_timeline_click_menu, null)
        stl.add("inflated")

        // タイトル準備
        prepareTitleArea(account, customView)
        val currentTabInfo = f.tabAccountIdWIN
        // True only when the account's id equals the current tab's account id; any exception while
        // reading them is logged and counted as not mine.
        val isMine =
            try {
                account != null && account.id == currentTabInfo.accountId.value
            } catch (e: Exception) {
                logger.e(e)
                false
            }

        val accountCount = f.accountRepository.getAccountCount()
        // Read from `data`, this flag decides both whether Boost is offered and whether Remove
        // boost is.
        val boostedByMe = Mastodon4jUtil.isBoostedByMe(data, currentTabInfo)
        val profileScreenName = account?.getScreenName() ?: ""

        addReplyMenu(builder, data, status, account, fennoRiaActivity, profileScreenName, boostedByMe)
        stl.add("after addReplyMenu")

        // E.g. an account that has not been boosted gives `canBoost` true and a Boost entry; an
        // already boosted one gets only Remove boost.
        val canBoost = if (account==null || boostedByMe) {
            false
        } else {
            true
        }
        addBoostMenu(builder, data, status, account, isMine, boostedByMe, accountCount, canBoost)

        addFavoriteMenu(builder, data, status, accountCount)

        // ユーザ項目
        stl.add("before addUserItems")
        // The delegate adds to the same builder, so its entries appear after favorite and before
        // the browser entry.
        val clickMenuDelegate = MstClickMenuDelegate(f)
        clickMenuDelegate.addUserItems(builder, account, status, data)
        stl.add("after addUserItems")

        // URL・メディア
        clickMenuDelegate.addURLMediaItems(builder, status)

        // ブラウザで開く
        builder.addMenu(R.string.browser_open_browser_button, TPIcons.shareWithBrowser) {
            f.fennoRiaActivity?.openExternalBrowser(status.url)
        }

        // ツイートを共有
        builder.addMenu(R.string.menu_share_toot, TPIcons.shareWithOtherApps) {
            ShareMstTweetUseCase(f).share(status)
        }

        // 翻訳
        builder.addMenu(R.string.menu_translate, R.drawable.ic_g_translate_4285f4_36dp) {
            // The text is taken with expanded URLs, and the translate use case asks for
            // confirmation first.
            val itemString = Mastodon4jUtil.getStatusTextWithExpandedURLs(status)
            TranslateUseCase(f).translateWithConfirm(itemString)
        }

        // set to dialog
        builder.setView(customView)

        stl.add("after setAdapter")

        // keep dialog
        customView.findViewById<View>(R.id.bottom_shortcut_buttons_wrapper).visibility = View.GONE
        // Registering after `show` lets the title and favorite handlers close this dialog through
        // the fragment.
        mDialog = builder.create()
        mDialog.show()
        stl.add("after show")
        f.setCurrentDialog(mDialog)
    }

    private fun addReplyMenu(
        builder: IconAlertDialogBuilder,
        data: Status,
        status: Status,
        account: Account?,
        fennoRiaActivity: Activity?,
        senderProfileScreenName: String,
        alreadyBoosted: Boolean
    ) {
        // Reply is added only when an activity is present; `replyAll` receives `status` and the
        // possibly null account.
        fennoRiaActivity ?: return

        builder.addMenu(R.string.menu_reply, TPIcons.reply) {
            MstReplyPresenter(f).replyAll(status, account)
        }
    }

    private fun addBoostMenu(
        builder: IconAlertDialogBuilder,
        data: Status,
        status: Status,
        account: Account?,
        isMine: Boolean,
        boostedByMe: Boolean,
        accountCount: Int,
        canBoost: Boolean
    ) {
        // ブースト
        if (account != null) {
            // Boost needs both a non-null account and `canBoost`; the confirm dialog appears only
            // if the presenter requires it.
            if (canBoost) {
                builder.addMenu(R.string.menu_boost, TPIcons.retweet) {
                    BoostPresenter(f).boostWithConfirmDialogIfNeeded(status)
                }
            }
        }

        // 自分がブースト済みの場合はブースト取消も追加
        if (boostedByMe) {
            // Unboost acts on `data`, the same status that the boosted-by-me check was read from.
            builder.addMenu(R.string.menu_remove_boost, TPIcons.deleteRetweet) {
                BoostPresenter(f).unboostWithConfirmDialog(data)
            }
        }
    }

    private fun addFavoriteMenu(
        builder: IconAlertDialogBuilder,
        data: Status,
        status: Status,
        accountCount: Int
    ) {
        // お気に入り or お気に入り削除
        if (!status.isFavourited) {
            // Exactly one of favorite and unfavorite is added, chosen by `status.isFavourited`;
            // both handlers pass `data` to the presenter and then close the current dialog.
            builder.addMenu(
                R.string.menu_create_favorite_favorite,
                IconWithColor(PauseIcon.STAR, FuncColor.twitterAction)
            ) {
                MstFavoritePresenter(f).addFavoriteWithConfirmDialogIfNeeded(data)
                f.safeCloseCurrentDialog()
            }
        } else {
            builder.addMenu(
                R.string.menu_remove_favorite_favorite,
                IconWithColor(PauseIcon.STAR_EMPTY, FuncColor.twitterActionDelete)
            ) {
                MstFavoritePresenter(f).removeFavoriteWithConfirmDialogIfNeeded(data)
                f.safeCloseCurrentDialog()
            }
        }
    }

}
