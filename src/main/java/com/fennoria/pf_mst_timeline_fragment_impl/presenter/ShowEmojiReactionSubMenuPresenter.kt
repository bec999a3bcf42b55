/*
 * Shows and applies emoji reactions on a timeline status inside MstTimelineFragment.
 * startEmojiReactionOrShowSubMenu is the entry point: a status with no reactions goes straight to
 * the custom emoji picker, otherwise a dialog lists its reactions. Tapping a reaction label
 * removes the user's own reaction or adds that emoji, and the item's sub-menu action opens the
 * list of reacting users. Adding and removing both run EmojiReactionUseCase in the fragment's
 * coroutine scope, refuse to start while the pager view model reports a running job, and reload
 * the status only if the tab account is unchanged when the task ends. mDialog is assigned while
 * the dialog is built and is dismissed by the item and button handlers.
 */
package com.fennoria.pf_mst_timeline_fragment_impl.presenter

import android.content.Context
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import com.fennoria.common.ui.view.MyDialogListView
import com.fennoria.core.ui.EmojiImageGetterWithRedrawLogic
import com.fennoria.db_api.DBCache
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_mst_timeline_fragment_impl.MstTimelineFragment
import com.fennoria.pf_mst_timeline_fragment_impl.R
import com.fennoria.pf_mst_timeline_fragment_impl.usecase.EmojiReactionUseCase
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import com.fennoria.shared_api.CustomEmojiPickerProvider
import jp.quasatro.util.DisplayUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mastodon4j.api.entity.EmojiReaction
import mastodon4j.api.entity.EmojiReactionedAccount
import mastodon4j.api.entity.Status
import org.koin.android.ext.android.inject
import org.koin.core.component.KoinComponent

/**
 * Works entirely through the fragment f: its logger, coroutine scope, view models, activity
 * provider and picker launcher.
 */
class ShowEmojiReactionSubMenuPresenter(
    private val f: MstTimelineFragment
): KoinComponent {

    /**
     * One instance per presenter, handed to every ShowEmojiReactionUsersPresenter created from
     * this presenter's sub-menus, so all of them share the same container.
     */
    private val emojiReactionedUsersContainer: EmojiReactionedUsersContainer = EmojiReactionedUsersContainer()

    /**
     * Assigned in showEmojiReactionSubMenu just before show; the click handlers that dismiss it
     * only work once that assignment has happened.
     */
    private lateinit var mDialog: IconAlertDialog
    private val logger: MyLogger = f.logger

    /**
     * Builds the list adapter from status.emojiReactions, sizes the list to the screen, shows the
     * add button only when a new reaction is allowed, then creates and shows the dialog.
     */
    private fun showEmojiReactionSubMenu(status: Status, canEmojiReaction: Boolean) {

        logger.dd("start")

        val context: Context = f.requireContext()

        val builder = createIconAlertDialogBuilderFromIconProvider(context)

        // レイアウトをセット
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layoutView = layoutInflater.inflate(R.layout.dialog_emoji_reactions, null)

        //
        // 表示設定
        //
        // タイトル
        builder.setTitle(R.string.menu_emoji_reaction)

        //
        // データ
        //
        val items = ArrayList<EmojiReactionItem>()

        for (emojiReaction in status.emojiReactions) {
            items.add(
                EmojiReactionItem(
                    emojiReaction,
                    onClickEmojiReactionLabel@ { emojiReaction ->
                        logger.ii("emojiReaction:[$emojiReaction], canEmojiReaction[$canEmojiReaction]")

                        // When reacting is not allowed the label tap does nothing, but the
                        // sub-menu action that shows reacting users still works.
                        if (!canEmojiReaction) {
                            // 絵文字リアクション付与不可
                            return@onClickEmojiReactionLabel
                        }

                        // A null me counts as not reacted, so it falls through to the add branch.
                        if (emojiReaction.me == true) {
                            // 既にリアクションを付けているので外す
                            startRemoveEmojiReaction(status, emojiReaction)
                            mDialog.dismiss()
                        } else {
                            // 新規にリアクションを付ける

                            if (status.emojiReactioned) {
                                // The status already carries a reaction from this user, so a
                                // second one is refused with a toast and nothing is sent.
                                logger.ii("既に絵文字リアクションを付けているので付けられない")
                                Toast.makeText(f.activity, R.string.already_emoji_reactioned, Toast.LENGTH_SHORT).show()
                                return@onClickEmojiReactionLabel
                            }

                            // ドメインがある場合はドメイン付きの name になる
                            val emojiName = emojiReaction.name
                                .let { name ->
                                    if (emojiReaction.domain != null) {
                                        "$name@${emojiReaction.domain}"
                                    } else {
                                        name
                                    }
                                }
                            startPutEmojiReaction(status, emojiName)
                            mDialog.dismiss()
                        }

                    },
                    subMenuClickAction = { emojiReaction ->
                        ShowEmojiReactionUsersPresenter(f)
                            .showEmojiReactionUsers(status, emojiReaction, emojiReactionedUsersContainer)
                    }
                )
            )
        }

        // Adapter の生成
        val myActivity = f.requireActivity()
        // Declared before construction so the redraw callback can capture it; the callback
        // refreshes the list when emoji images finish loading, by which time the adapter has been
        // assigned.
        lateinit var emojiReactionDialogAdapter: EmojiReactionDialogAdapter
        val emojiImageGetterLogic = EmojiImageGetterWithRedrawLogic(myActivity) {
            emojiReactionDialogAdapter.notifyDataSetChanged()
        }
        emojiReactionDialogAdapter = EmojiReactionDialogAdapter(context, android.R.layout.simple_list_item_1, items, logger, emojiImageGetterLogic)

        // リストの設定
        val list = layoutView.findViewById<MyDialogListView>(R.id.list)
        list.adapter = emojiReactionDialogAdapter

        //
        // 高さの調整
        //
        // 表示領域を取得
        val applicationAreaSize = DisplayUtil.getApplicationAreaSize(context)
        // ダイアログボタンやタイトルサイズ分を除外
        val okCancelButtonHeight = TkUtil.dipToPixel(context, 160)
        // Example: with a 2000 px application area and 2 px per dip, 160 dip is 320 px, so
        // availableHeight is 1600 - 320 = 1280; rows are 112 px, giving maxCount 11.
        val availableHeight = ((applicationAreaSize.y * 0.8f) - okCancelButtonHeight).toInt()
        // 一項目の高さ
        val eachRowHeight = TkUtil.dipToPixel(context, 56)

        // 最大表示数
        val maxCount = (availableHeight / eachRowHeight)

        logger.dd("maxCount: $maxCount, availableHeight: $availableHeight, displayHeight: ${applicationAreaSize.y}")

        // 指定数以上の時は固定サイズにする
        if (emojiReactionDialogAdapter.count >= maxCount) {
            // 固定サイズに
            val layoutParams = list.layoutParams
            layoutParams.height = eachRowHeight * maxCount
            list.layoutParams = layoutParams
        }

        // ボタンのセット
        // 「絵文字リアクションを付ける」ボタン
        val addReactionButton = layoutView.findViewById<Button>(R.id.add_reaction_button)
        // Same condition as the toast check in the label handler: the add button appears only if
        // reacting is allowed and the user has no reaction on this status yet.
        if (canEmojiReaction && status.emojiReactioned.not()) {
            addReactionButton.visibility = View.VISIBLE
            // Throws if the drawable resource cannot be loaded.
            val emojiIconDrawable = ResourcesCompat.getDrawable(f.resources, TPIcons.emojiReactionDrawableRes, null)!!
            addReactionButton.setCompoundDrawablesWithIntrinsicBounds(emojiIconDrawable, null, null, null)// icon left

            // 文字列のセット
            val emjStr = SpannableStringBuilder()
            // The leading space separates the label text from the left compound icon.
            emjStr.append(" ") // ← icon placeholder at left
            emjStr.append(f.getString(R.string.menu_emoji_reaction_add))
            addReactionButton.text = emjStr

            // emoji picker の起動
            addReactionButton.setOnClickListener {
                startEmojiReactionPicker(status)
                mDialog.dismiss()
            }
        } else {
            addReactionButton.visibility = View.GONE
        }

        // ダイアログの作成
        builder.setView(layoutView)
        // The listeners registered earlier only capture mDialog; it gets its value here, before
        // any of them can fire.
        mDialog = builder.create()

        // ボタンの連携のセット
        // OK
        val okButton = layoutView.findViewById<Button>(R.id.ok_button)
        okButton.setOnClickListener {
            mDialog.dismiss()
        }

        // ダイアログの表示
        mDialog.show()
    }

    /**
     * Puts the status in DBCache and its id on the fragment before launching the picker, so both
     * are set before the picker activity starts.
     */
    private fun startEmojiReactionPicker(status: Status) {
        val context = f.requireContext()
        val intent = f.activityProvider.createCustomEmojiPickerActivityIntent(context, f.tabAccountIdWIN.instanceName)
        intent.putExtra("one_emoji_reaction_select_mode", true)

        // MstStatus をキャッシュしておく
        DBCache.sMstStatusCache.put(status.id, status)

        f.emojiReactionTargetStatusId = status.id
        f.emojiReactionPickerLauncher.launch(intent) // 起動
    }

    private fun startRemoveEmojiReaction(status: Status, emojiReaction: EmojiReaction) {
        // Only one reaction task at a time; a running job makes this return with a toast and
        // nothing launched.
        if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        f.coroutineTarget.launch {
            // Captured so the account can be compared after the suspending task, in case the tab
            // switched accounts meanwhile.
            val tabInfoOnTaskStart = f.tabAccountIdWIN
            try {
                // Removal passes the bare reaction name, without the domain suffix that the add
                // path builds, and false selects removal.
                val task = EmojiReactionUseCase(
                    f,
                    status,
                    emojiReaction.name,
                    false,
                    tabInfoOnTaskStart
                )
                // A false result shows no message and triggers no reload, but the unread count
                // update below still runs.
                if (task.startAsync()) {
                    val message = R.string.emoji_unreactioned
                    f.mainActivityViewModel.showSnackbarOrToastWithAccountId(tabInfoOnTaskStart, message)

                    // 再取得（同じアカウントの場合だけ）
                    if (tabInfoOnTaskStart == f.tabAccountIdWIN) {
                        MstFragmentReloadTootPresenter(f)
                            .startReloadStatusAfterDelaying(status, f.tabAccountIdWIN)
                    } else {
                        logger.dd("別アカウントでの操作なので取得し直さない")
                    }
                }
            } catch (e: Throwable) {
                // Any failure from the task, the message or the reload scheduling ends up here
                // instead of escaping the coroutine.
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }

            // Runs after success, failure or a caught exception alike.
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }

    /**
     * Mutable holder whose users list starts as null and is read and written through the reference
     * passed to the users presenter.
     */
    class EmojiReactionedUsersContainer {
        var emojiReactionedUsers: List<EmojiReactionedAccount>? = null
    }

    /**
     * True only when instance info exists, has fedibird capabilities and those report
     * emojiReaction as true; a null at any step yields false.
     */
    suspend fun isEmojiReactionEnabledInstance(): Boolean {
        val instanceInfo = f.mainActivityViewModel.getInstanceInfo(f.tabAccountIdWIN.instanceName)
        return instanceInfo?.fedibirdCapabilities?.emojiReaction == true
    }

    /**
     * A status with at least one reaction opens the sub-menu; an empty reaction list skips it and
     * opens the picker directly.
     */
    fun startEmojiReactionOrShowSubMenu(
        status: Status,
        canEmojiReaction: Boolean,
    ) {

        if (status.emojiReactions.isNotEmpty()) {
            // 既に絵文字リアクションがついている場合はサブメニューを表示
            showEmojiReactionSubMenu(status, canEmojiReaction)
        } else {
            // 絵文字リアクション未付与の場合は、emoji picker を開く
            startEmojiReactionPicker(status)
        }
    }

    fun startPutEmojiReaction(
        status: Status,
        emojiName: String
    ) {

        // Same single-task guard as removal: a running job shows a toast and nothing is sent.
        if (f.pagerFragmentViewModel.isCurrentJobRunning()) {
            Toast.makeText(f.activity, R.string.already_task_running, Toast.LENGTH_SHORT).show()
            return
        }

        f.coroutineTarget.launch {
            val tabInfoOnTaskStart = f.tabAccountIdWIN
            try {
                val task = EmojiReactionUseCase(
                    f,
                    status,
                    emojiName,
                    true,
                    tabInfoOnTaskStart,
                )
                // Only a successful add shows the message, schedules a reload and updates the
                // history.
                if (task.startAsync()) {
                    f.mainActivityViewModel.showSnackbarOrToastWithAccountId(
                        tabInfoOnTaskStart,
                        R.string.emoji_reactioned
                    )

                    // 再取得（同じアカウントの場合だけ）
                    if (tabInfoOnTaskStart == f.tabAccountIdWIN) {
                        MstFragmentReloadTootPresenter(f)
                            .startReloadStatusAfterDelaying(status, f.tabAccountIdWIN)
                    } else {
                        logger.dd("別アカウントでの操作なので取得し直さない")
                    }

                    // 履歴への追加
                    val customEmojiPickerProvider: CustomEmojiPickerProvider by f.inject()
                    // The history update runs on the Default dispatcher and uses the instance name
                    // captured at task start, not the tab's current one.
                    withContext(Dispatchers.Default) {
                        customEmojiPickerProvider.updateEmojiHistoryToTopOrAdd(
                            emojiName,
                            tabInfoOnTaskStart.instanceName,
                            logger
                        )
                    }
                }
            } catch (e: Throwable) {
                FragmentCoroutineUtil.showCommonErrorMessageIfFragmentAlive(f, e)
            }

            // Fires on every outcome, matching the removal path.
            f.mainActivityViewModel.unreadCountUpdated.call()
        }
    }
}
