/*
 * Shows a dialog listing how each logged-in account relates by follow to one target screen name,
 * and hands the picked row to a caller's callback. show launches a main-thread coroutine that,
 * only while relationshipMap is empty, fetches each account's Relationship and the target's and
 * accounts' icons over the network, caching them in the fields. It then builds one menu row per
 * token from those cached values, so later calls reuse the first fetch. Each row pairs the account
 * icon, a relation icon and the target icon with a small screen name.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import androidx.collection.LongSparseArray
import androidx.lifecycle.lifecycleScope
import com.fennoria.domain.AccountId
import com.fennoria.domain.IconSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.ScreenName
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.toDrawableWithBounds
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.AccountIconLoader
import com.fennoria.shared_core.util.AccountLoader
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.TPImageUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.appendWith
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.R
import jp.quasatro.util.MyLogger
import jp.quasatro.util.ProgressDialogSupport
import jp.quasatro.util.fixBounds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import twitter4j.Relationship

class ShowAccountRelationshipListPresenter(private val f: PagerFragmentImpl) {
    private val logger: MyLogger = f.logger
    /**
     * Filled only while it is empty, so the first call of show fills it and every later call
     * reuses its entries; insertion follows the order of tokens.
     */
    private val relationshipMap = LinkedHashMap<AccountId, Relationship>()
    private var targetUserIconDrawable: Drawable? = null

    /**
     * Keyed by the raw Long account id; accounts whose icon failed to load have no entry. It stays
     * null until the loading block runs, and the row loop reads it with !!.
     */
    private var accountDrawables: LongSparseArray<Drawable>? = null

    /**
     * Appends the label text, then puts the colored icon, sized to iconSizePixel, in place of that
     * text's range, with labelSize passed as a float.
     */
    private fun appendRelationIcon(
        builder: SpannableStringBuilder,
        label: String,
        iconWithColor: IconWithColor,
        iconSizePixel: Int,
        labelSize: Double
    ) {
        val range = builder.appendWith(label)
        range.drawable(iconWithColor.toDrawableWithBounds(f.requireContext(), iconSizePixel), labelSize.toFloat())
    }

    fun show(screenName: ScreenName, onClick: (Boolean, ScreenName, TPAccount) -> Unit) {
        val context = f.requireContext()
        // If the activity or its scope is null, the safe calls skip the launch and no dialog
        // appears.
        f.fennoRiaActivity?.lifecycleScope?.launch(Dispatchers.Main) {

            val accountLoader = AccountLoader(logger)
            val (tokens, accountUsers) = accountLoader.loadAsync()
            val iconSize = IconSize(36)
            val iconSizePixel = iconSize.toPixel(context)
            val ownerIconSize = IconSize(48)
            val ownerIconSizePixel = ownerIconSize.toPixel(context)

            if (relationshipMap.isEmpty()) {
                val progressDialog = ProgressDialogSupport()
                try {
                    // The message counts tokens, starting at 0 and moving up once per finished
                    // request.
                    progressDialog.show(context, "Loading...(0/${tokens.size})", false)

                    // The network work runs outside the main thread, which is why each progress
                    // update switches back to Dispatchers.Main.
                    CoroutineUtil.withNetworkContext {
                        // 全アカウントによる対象ユーザーとのRelationship一覧を取得
                        for ((index, token) in tokens.withIndex()) {
                            val twitter = Twitter4JUtil.getTwitterInstance(token.accountId)
                            val relationship = f.pagerFragmentViewModel.lastTwitterRequestDelegate
                                .withProfileRateLimit(null, "showFriendship") {
                                    twitter.showFriendship(token.screenName.screenName, screenName.screenName)
                                }
                            logger.dd("[${token.screenName}] relationship => [$relationship]")
                            // A request that throws leaves the loop, and the finally block still
                            // closes the progress dialog.
                            relationshipMap[token.accountId] = relationship

                            // update progress
                            withContext(Dispatchers.Main) {
                                progressDialog.setMessage("Loading...(${index + 1}/${tokens.size})")
                            }
                        }

                        // 対象ユーザーのProfileImageを取得
                        val accountIconLoader = AccountIconLoader(context, logger)
                        targetUserIconDrawable = accountIconLoader.loadTwitterAccountIconDrawableAsync(
                            screenName.withTwitterInstance,
                            ownerIconSizePixel
                        )

                        targetUserIconDrawable = targetUserIconDrawable?.let { TPImageUtil.getRoundedDrawable(
                            context,
                            it,
                            TPConfig.useRoundedThumbnail.value
                        ) }
                        // The target icon gets the 48-unit owner size, matching the account icons
                        // loaded below.
                        targetUserIconDrawable?.setBounds(0, 0, ownerIconSizePixel, ownerIconSizePixel)

                        // ProfileImageを全部取得
                        accountDrawables = LongSparseArray()
                        for (index in 0 until accountUsers.size()) {
                            val accountId = accountUsers.keyAt(index)
                            val user = accountUsers.valueAt(index)
                            val drawable = AccountIconLoader(context, logger).loadTwitterAccountIconDrawableAsync(
                                user, ownerIconSizePixel, null
                            )
                            // An icon that fails to load is skipped, so that account's row later
                            // shows no leading icon or name.
                            if (drawable != null) {
                                val r = TPImageUtil.getRoundedDrawable(context, drawable, TPConfig.useRoundedThumbnail.value)
                                r.fixBounds()
                                accountDrawables!!.put(accountId, r)
                            }
                        }
                    }
                } finally {
                    progressDialog.close()
                }
            }

            val options = context.createIconAlertDialogBuilderFromIconProvider()
            options.setTitle(context.getString(R.string.follow_or_unfollow) + " @" + screenName)
            options.setIcon(TPIcons.accounts.toDrawable(context))

            // Finds the token for this tab's account; its screen name marks the owner's row below.
            val ownerToken = tokens.firstOrNull { it.accountId == f.tabAccountId }
            val ownerTokenScreenName = ownerToken?.screenName // オーナー本人は表記を変える

            tokens.forEach { token ->
                // Relationship状態
                val relationship: Relationship? = relationshipMap[token.accountId]
                // An account with no stored relationship counts as neither following nor followed.
                val isSourceFollowingTarget: Boolean = relationship?.isSourceFollowingTarget ?: false
                val isSourceFollowedByTarget: Boolean = relationship?.isSourceFollowedByTarget ?: false

                // オプション一覧を生成
                val builder = SpannableStringBuilder()

                // アカウント名
                val accountDrawable = accountDrawables!!.get(token.accountId.value) // 取得済のアカウントアイコンを表示
                if (accountDrawable != null) {
                    builder.appendWith(" @${token.screenName}").drawable(accountDrawable, 0f)
                }

                builder.append(" ")

                // Sets the relation icon's span scale from the size ratio; with 36 and 48
                // converting at the same density the ratio is about 0.75, giving 1.3125 - 0.75 ×
                // 1.625 = 0.09375.
                val labelSize = 1.3125 + iconSizePixel.toDouble() / ownerIconSizePixel * -1.625

                // フォロー関係のアイコン
                if (isSourceFollowingTarget && isSourceFollowedByTarget) {
                    appendRelationIcon(builder, " <-> ", TPIcons.accountMutualFollow, iconSizePixel, labelSize)
                } else if (isSourceFollowingTarget) {
                    appendRelationIcon(builder, " --> ", TPIcons.accountFollowing,iconSizePixel, labelSize)
                } else if (isSourceFollowedByTarget) {
                    appendRelationIcon(builder, " <-- ", TPIcons.accountFollowed,iconSizePixel, labelSize)
                } else {
                    appendRelationIcon(builder, " --- ", TPIcons.accountNotMutualFollow,iconSizePixel, labelSize)
                }

                builder.append(" ")

                // 対象ユーザー
                if (targetUserIconDrawable != null) {
                    builder.appendWith(" @$screenName").drawable(targetUserIconDrawable!!, 0f)
                }

                // アカウント名を小さく表示
                val accountScreenName = "  @${token.screenName}"
                // The account's own screen name is appended again in superscript, after the icons.
                builder.appendWith(accountScreenName).superscript(1.0)

                // メニュー追加
                val menuItem = options.addMenu(builder) {
                    onClick(
                        !relationship!!.isSourceFollowingTarget,
                        screenName,
                        token
                    )
                }
                // Only the row whose screen name matches the tab owner's token gets the orange
                // left label.
                if (token.screenName == ownerTokenScreenName) {
                    menuItem.setLeftLabelColor(TPColor.COLOR_ORANGE)
                }
            }

            // The dialog offers only a cancel button; every other action comes from picking a row.
            options.setPositiveButton(R.string.common_cancel)
            options.show()
        }
    }

}
