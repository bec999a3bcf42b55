/*
 * Builds the row of shortcut buttons at the bottom of a toot's tap menu. For each slot it picks an
 * icon and a spoken description, wires a click to the matching Mastodon action, and wires a long
 * click to a small menu for repeating or reconfiguring that slot. setRenderingData must run before
 * setupBottomShortcutButtons, because the lazily built delegate reads the layout on first use and
 * every callback reads mRenderingData. The delegate drives the slots and calls back into
 * isEnableFunction, setupBottomShortcutButton and resolveIconDescription.
 */
package com.fennoria.pf_mst_timeline_fragment_impl.presenter

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.Toast
import com.fennoria.domain.EditionType
import com.fennoria.domain.IconSize
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.TapExAction
import com.fennoria.domain.TapMenuShortcutButtonAction
import com.fennoria.domain.TapMenuShortcutButtonAction.*
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.mst_core.MstUtil
import com.fennoria.pf_mst_timeline_fragment_impl.MastodonActionTapExDispatcher
import com.fennoria.pf_mst_timeline_fragment_impl.MstTimelineFragment
import com.fennoria.pf_mst_timeline_fragment_impl.usecase.MstShowConversationUseCase
import com.fennoria.pf_mst_timeline_fragment_impl.usecase.ShareMstTootUseCase
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.timeline.presenter.ButtonIconDescription
import com.fennoria.pf_timeline_fragment_impl.timeline.presenter.ClickMenuBottomShortcutButtonPresenterDelegate
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.TPImageUtil
import kotlinx.coroutines.runBlocking
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Status

/**
 * Holds one toot's rendering state at a time. Calling setRenderingData again changes what the
 * callbacks see, but the delegate keeps the layout it was first built with.
 */
class TootClickMenuBottomShortcutButtonPresenter(
    val f: MstTimelineFragment
) {

    private val logger = f.logger
    private lateinit var mRenderingData: RenderingData
    /**
     * Built on first access, so it captures mRenderingData.layout from whatever data was set at
     * that moment. Touching it before setRenderingData throws the lateinit
     * UninitializedPropertyAccessException. The three member references give the delegate this
     * class's per-slot decisions.
     */
    private val delegate by lazy {
        ClickMenuBottomShortcutButtonPresenterDelegate(
            f,
            mRenderingData.layout,
            TPConfig.tapMenuButtonConfigForMastodon,
            ::isEnableFunction,
            ::setupBottomShortcutButton,
            ::resolveIconDescription
        )
    }

    /**
     * data is handed to the dispatcher and the favourite presenter as the status to act on. status
     * drives the bookmark, favourite and emoji-reaction state and most other actions. isBoostable
     * and isBoostedByMe pick the boost and quote icon variants.
     */
    data class RenderingData(
        val layout: View,
        val data: Status,
        val status: Status,
        val user: Account?,
        val isBoostable: Boolean,
        val isBoostedByMe: Boolean
    )

    /**
     * The when has no else branch, so it stays exhaustive over the enum and a new action value
     * will not compile until it is classified here. Eleven actions are enabled. The search-around,
     * official-app, plugin, NONE, BLANK and INVALID actions are disabled, and null also counts as
     * disabled.
     */
    fun isEnableFunction(function: TapMenuShortcutButtonAction?): Boolean {
        if (function == null) return false
        return when (function) {
            REPLY -> true
            RETWEET -> true
            QUOTE -> true
            BOOKMARK -> true
            FAVORITE -> true
            EMOJI_REACTION -> true
            SHARE_TWEET -> true
            CONVERSATION -> true
            COPY -> true
            OPEN_BROWSER -> true
            TRANSLATE -> true
            SEARCH_AROUND_TWEETS -> false
            OPEN_OFFICIAL_TWITTER_APP -> false
            TWICCA_PLUGIN -> false
            NONE -> false
            BLANK -> false
            INVALID -> false
        }
    }

    private fun replaceTootsBoostFavorites(s: String): String {
        // Passes the label to MstUtil together with the context and the ぞーぺん edition, so the text
        // may be rewritten before it is shown.
        return MstUtil.replaceTootsBoostFavoritesIfMastodonEdition(f.requireContext(), s, EditionType.ぞーぺん)
    }

    /**
     * Most branches build an icon from TPIcons and a label from string resources, then fall
     * through to the last step, which rewrites the label. The disabled actions return early with a
     * blank image and an empty label, so they skip that step.
     */
    fun resolveIconDescription(function: TapMenuShortcutButtonAction): ButtonIconDescription {
        val context = f.requireContext()
        val iconDescription = when (function) {
            REPLY -> {
                val icon = TPIcons.reply.toDrawable(context)
                val description = f.getString(R.string.menu_reply)
                ButtonIconDescription(icon, description)
            }
            RETWEET -> {
                // There are three states. A boostable toot shows the normal boost icon. A toot
                // that is not boostable but was already boosted by me offers removal. In any other
                // case a gray removal icon is shown with the plain boost label.
                if (mRenderingData.isBoostable) {
                    val icon = TPIcons.retweet.toDrawable(context)
                    val description = f.getString(R.string.menu_rt)
                    ButtonIconDescription(icon, description)
                } else if (mRenderingData.isBoostedByMe) {
                    val icon = TPIcons.deleteRetweet.toDrawable(context)
                    val description = f.getString(R.string.menu_remove_rt)
                    ButtonIconDescription(icon, description)
                } else {
                    val icon = TPIcons.deleteRetweet.withColor(TPColor.COLOR_GRAY).toDrawable(context)
                    val description = f.getString(R.string.menu_rt)
                    ButtonIconDescription(icon, description)
                }
            }
            QUOTE -> {
                // Quote follows the boostable flag only. When it is false, the icon turns gray and
                // the label stays the same.
                if (mRenderingData.isBoostable) {
                    val icon = TPIcons.quote.toDrawable(context)
                    val description = f.getString(R.string.menu_quote)
                    ButtonIconDescription(icon, description)
                } else {
                    val icon = TPIcons.quote.withColor(TPColor.COLOR_GRAY).toDrawable(context)
                    val description = f.getString(R.string.menu_quote)
                    ButtonIconDescription(icon, description)
                }
            }
            BOOKMARK -> {
                if (!mRenderingData.status.isBookmarked) {
                    val icon = TPIcons.addBookmark.toDrawable(context)
                    val description = f.getString(R.string.menu_add_bookmark)
                    ButtonIconDescription(icon, description)
                } else {
                    val icon = TPIcons.deleteBookmark.toDrawable(context)
                    val description = f.getString(R.string.menu_delete_bookmark)
                    ButtonIconDescription(icon, description)
                }
            }
            FAVORITE -> {
                if (!mRenderingData.status.isFavourited) {
                    val icon = TPIcons.addFavorite.toDrawable(context)
                    val description = f.getString(R.string.menu_create_favorite_favorite)
                    ButtonIconDescription(icon, description)
                } else {
                    val icon = TPIcons.removeFavorite.toDrawable(context)
                    val description = f.getString(R.string.menu_remove_favorite_favorite)
                    ButtonIconDescription(icon, description)
                }
            }
            EMOJI_REACTION -> {
                // runBlocking makes the caller wait for the suspending instance check, so the
                // result can be returned synchronously. The blank image is used only when the
                // instance lacks emoji reactions and the toot has none; existing reactions keep
                // the icon visible.
                runBlocking {
                    val presenter = ShowEmojiReactionSubMenuPresenter(f)
                    val isEmojiReactionEnabledHost = presenter.isEmojiReactionEnabledInstance()
                    if (!isEmojiReactionEnabledHost && mRenderingData.status.emojiReactions.isEmpty()) {
                        ButtonIconDescription(
                            R.drawable.blank_image,
                            f.getString(R.string.menu_emoji_reaction)
                        )
                    } else {
                        ButtonIconDescription(
                            TPIcons.emojiReactionDrawableRes,
                            f.getString(R.string.menu_emoji_reaction)
                        )
                    }
                }
            }
            SHARE_TWEET -> {
                val icon = TPIcons.shareWithOtherApps.toDrawable(context)
                val description = f.getString(R.string.menu_share_tweet)
                ButtonIconDescription(icon, description)
            }
            CONVERSATION -> {
                val icon = TPIcons.conversation.toDrawable(context)
                val description = f.getString(R.string.menu_show_conversation)
                ButtonIconDescription(icon, description)
            }
            COPY -> {
                val icon = TPIcons.copy.toDrawable(context)
                val description = f.getString(R.string.menu_copy)
                ButtonIconDescription(icon, description)
            }
            OPEN_BROWSER -> {
                val icon = TPIcons.shareWithBrowser.toDrawable(context)
                val description = f.getString(R.string.browser_open_browser_button)
                ButtonIconDescription(icon, description)
            }
            TRANSLATE -> {
                // Given as a resource id rather than a drawable, so setupBottomShortcutButton
                // loads and resizes it.
                ButtonIconDescription(R.drawable.ic_g_translate_4285f4_36dp, f.getString(R.string.menu_translate))
            }
            SEARCH_AROUND_TWEETS -> return ButtonIconDescription(R.drawable.blank_image, "")
            OPEN_OFFICIAL_TWITTER_APP -> return ButtonIconDescription(R.drawable.blank_image, "")
            TWICCA_PLUGIN -> return ButtonIconDescription(R.drawable.blank_image, "")
            NONE -> return ButtonIconDescription(R.drawable.blank_image, "")
            BLANK -> return ButtonIconDescription(R.drawable.blank_image, "")
            INVALID -> return ButtonIconDescription(R.drawable.blank_image, "")
        }
        // Only labels from enabled actions reach this point, and each one is returned with its
        // icon unchanged and its text passed through replaceTootsBoostFavorites.
        return ButtonIconDescription(
            iconDescription.icon,
            replaceTootsBoostFavorites(iconDescription.description)
        )
    }

    fun setupBottomShortcutButton(i: Int, context: Context?, function: TapMenuShortcutButtonAction, button: ImageButton) {
        // A null context means the button is not touched at all. i is the slot index from the
        // delegate and is only used by the long-tap menu.
        context ?: return
        // These values are captured now, so clicks act on the toot rendered at setup time. The
        // bookmark branch is the exception: it re-reads mRenderingData.status when clicked.
        val status = mRenderingData.data
        val officialStatus = mRenderingData.status
        val user = mRenderingData.user
        val iconDescription = resolveIconDescription(function)
        // A ready drawable wins. Otherwise the resource id is loaded and resized to
        // IconSize.DEFAULT_DIP. If both are null, the button keeps its previous image.
        if (iconDescription.icon.drawable != null) {
            button.setImageDrawable(iconDescription.icon.drawable)
        } else if (iconDescription.icon.drawableResourceId != null) {
            val drawable = TPImageUtil.getResizedDrawable(context, iconDescription.icon.drawableResourceId!!, IconSize.DEFAULT_DIP)
            button.setImageDrawable(drawable)
        }
        button.contentDescription = iconDescription.description
        button.setOnClickListener {
            when (function) {
                // A new dispatcher is created per click from the captured values. QUOTE maps to
                // TapExAction.UNOFFICIAL_RT rather than a separate quote action.
                REPLY -> MastodonActionTapExDispatcher(f, status, officialStatus, user).doAction(TapExAction.REPLY)
                RETWEET -> MastodonActionTapExDispatcher(f, status, officialStatus, user).doAction(TapExAction.RETWEET)
                QUOTE -> MastodonActionTapExDispatcher(f, status, officialStatus, user).doAction(TapExAction.UNOFFICIAL_RT)
                BOOKMARK -> {
                    if (!mRenderingData.status.isBookmarked) {
                        MstBookmarkPresenter(f).bookmarkWithConfirmDialogIfNeeded(officialStatus)
                    } else {
                        MstBookmarkPresenter(f).unbookmarkWithConfirmDialogIfNeeded(officialStatus)
                    }
                }
                FAVORITE -> {
                    // The favourite state is read from officialStatus, but the request is sent
                    // with status, the RenderingData data value.
                    if (!officialStatus.isFavourited) {
                        MstFavoritePresenter(f).addFavoriteWithConfirmDialogIfNeeded(status)
                    } else {
                        MstFavoritePresenter(f).removeFavoriteWithConfirmDialogIfNeeded(status)
                    }
                }
                // The instance is checked again on every click. When reactions are unsupported and
                // the toot has none, only a short toast is shown; otherwise the presenter receives
                // the check's result.
                EMOJI_REACTION -> runBlocking {
                    val isEmojiReactionEnabledHost = ShowEmojiReactionSubMenuPresenter(f).isEmojiReactionEnabledInstance()
                    if (!isEmojiReactionEnabledHost && officialStatus.emojiReactions.isEmpty()) {
                        Toast.makeText(context, "このインスタンスでは絵文字リアクションできません", Toast.LENGTH_SHORT).show()
                    } else {
                        ShowEmojiReactionSubMenuPresenter(f).startEmojiReactionOrShowSubMenu(officialStatus, isEmojiReactionEnabledHost)
                    }
                }
                SHARE_TWEET ->
                    ShareMstTootUseCase(f).share(officialStatus)
                CONVERSATION ->
                    MstShowConversationUseCase(f).showConversation(officialStatus)
                COPY -> MstSelectCopyContentUseCase(f).selectCopyContent(officialStatus, user)
                OPEN_BROWSER -> {
                    f.fennoRiaActivity?.openExternalBrowser(officialStatus.url)
                }
                TRANSLATE -> {
                    // 翻訳メニュー
                    MstTranslationPresenter(f).translateStatusWithConfirm(officialStatus)
                }
                else -> {
                }
            }
            // Runs after every branch, including the empty else, so the tap menu closes whatever
            // the action was.
            f.safeCloseCurrentDialog()
        }
        button.setOnLongClickListener {
            showButtonLongTapMenu(button, i, function)
            // Returning true consumes the long press, so no click follows it.
            true
        }
    }

    private fun showButtonLongTapMenu(button: ImageButton, i: Int, currentFunction: TapMenuShortcutButtonAction) {
        logger.dd("[$i] ${currentFunction.name}")

        // Returns without a menu if the fragment is not attached to an activity. The slot index is
        // handed to the delegate first, so its config menu edits this slot.
        val activity = f.activity ?: return
        delegate.setFunctionButtonActionTarget(i)
        @Suppress("DEPRECATION")
        createIconAlertDialogBuilderFromIconProvider(activity).also { builder ->
            when (currentFunction) {
                // NONE and BLANK add no entry for the current function, so their menu holds only
                // the settings item.
                NONE -> {
                }
                BLANK -> {
                }
                else -> {
                    // 無効機能以外
                    // メニューに元のボタン機能を表示する
                    button.contentDescription?.let {
                        // Reuses the button's current label and image and repeats the action
                        // through performClick. That also runs the click listener's own
                        // safeCloseCurrentDialog before this one.
                        builder.addMenu(it.toString(), button.drawable) {
                            button.performClick()
                            f.safeCloseCurrentDialog()
                        }
                    }
                }
            }
            // 設定
            builder.addMenu(R.string.config_tap_menu_title, TPIcons.config) {
                // Opens the delegate's configuration for slot i, the index set through
                // setFunctionButtonActionTarget above.
                delegate.showTapMenuConfigMenu(i)
            }
            // ダイアログがキャンセルされたらボタンを再セットアップする
            builder.setOnCancelListener { setupBottomShortcutButtons() }
            // show returns at once. The rebuild registered above runs later, only if the dialog is
            // cancelled.
            builder.create().show()
        }
    }

    fun setRenderingData(renderingData: RenderingData) {
        // Must be called before setupBottomShortcutButtons and before any click, since every
        // callback reads this field.
        mRenderingData = renderingData
    }

    // 最下段ボタンのセットアップ(ボタンの有効状態・アイコン・長押し時の設定画面呼び出しのセットを行う）
    fun setupBottomShortcutButtons() {
        delegate.setupBottomShortcutButtons()
    }
}
