/*
 * Lets the user tick items in a shared, static status list and then returns a chosen action to the
 * calling screen. onCreate reads the scroll position and follow-count flag from the intent extras,
 * then builds a timeline adapter over TweetSelectActivityStaticData.sStatusList. Row clicks flip
 * each item's selected flag in place and refresh the title count. The OK button opens an action
 * menu. Reply and favorite return the selected ids with an action code, while the color-label path
 * writes label colors for the selected tweets' users before returning.
 */
package com.fennoria.main.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.auth_api.AccountProvider
import com.fennoria.common.util.PrefUtil
import com.fennoria.core.TweetSelectActivityStaticData
import com.fennoria.core.TweetSelectType
import com.fennoria.core.ui.EmojiImageGetterForRowAdapter
import com.fennoria.core.ui.RecyclerViewScrollInfoHelper
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.StatusListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ColorBoxId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.LabelColor
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.main.R
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.repository.LabelColorRepository
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.timeline_renderer_api.TimelineAdapter
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider
import jp.quasatro.util.MyLogger
import org.koin.android.ext.android.inject

/**
 * Reads and mutates the selected flags of the shared static list directly, so selections made here
 * remain visible to any other code that reads that list.
 */
class TweetSelectActivity : AppCompatActivity() {
    private val sharedUtilProvider: SharedUtilProvider by inject()
    private val timelineAdapterProvider: TimelineAdapterProvider by inject()
    private val accountProvider: AccountProvider by inject()
    private val editionDetector: EditionDetector by inject()
    private var mShowFollowCount: Boolean = false
    /**
     * Both scroll values stay -1 when no extras are passed, and they are handed unchanged to the
     * scroll helper in setupStatusList.
     */
    private var mPositionY = -1
    private var mFirstVisiblePosition = -1
    override fun onCreate(savedInstanceState: Bundle?) {
        // ログ初期設定
        sharedUtilProvider.setupApplicationConfig(this, logger)
        // テーマ
        sharedUtilProvider.setTheme(this, ThemeType.Default)
        // Config and theme are applied before super.onCreate so that the layout inflated
        // afterwards uses the chosen theme.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tweet_select)
        val extras = intent.extras
        if (extras != null) {
            // These extras must be read before setupStatusList, because that method uses them for
            // the adapter config and the initial scroll.
            mFirstVisiblePosition = extras.getInt("FIRST_VISIBLE_POSITION", -1)
            mPositionY = extras.getInt("POSITION_Y", -1)
            mShowFollowCount = extras.getBoolean("SHOW_FOLLOW_COUNT", false)
        }
        val view = findViewById<View>(R.id.list) as RecyclerView
        setupStatusList(view)
        val okButton = findViewById<View>(R.id.ok_button) as Button
        okButton.setOnClickListener { showMenu() }
        val cancelButton = findViewById<View>(R.id.cancel_button) as Button
        cancelButton.setOnClickListener { finish() }
        // Shows the selection count already present in the static list, for example "Title [2]"
        // when two items arrive preselected.
        myUpdateTitle()
    }

    private fun myUpdateTitle() {
        val baseTitle = getString(R.string.title_activity_tweet_select)
        // Counts across the whole list, including non-status rows that have selected set.
        val selectedCount = TweetSelectActivityStaticData.sStatusList.count { it.selected }
        val title = "$baseTitle [$selectedCount]"
        this.supportActionBar?.title = title
    }

    /**
     * Property initializers run at construction, before onCreate, so the logger is ready there
     * despite being declared later.
     */
    private val logger = MyLogger("")

    private fun setColorLabel(colorBoxId: ColorBoxId?) {
        // Only selected STATUS rows that have a non-null user id contribute, and several tweets by
        // one user yield that id once per tweet.
        val userIds = TweetSelectActivityStaticData.sStatusList
            .filter { it.selected && it.type == ListData.Type.STATUS }
            .mapNotNull { it.castAs(StatusListData::class.java).status?.user?.id }
        // A null box id, sent by the "cancel" menu entry, clears the label instead of setting one.
        if (colorBoxId == null) {
            userIds.forEach { LabelColor.removeUserColor(InstanceName.twitter, it) }
        } else {
            userIds.forEach { LabelColor.setUserColor(InstanceName.twitter, it, colorBoxId) }
        }
        // Persists the updated user colors before returning, so the caller sees the saved state.
        LabelColorRepository(logger).saveUsers()

        val intent = Intent()
        // Unlike reply or favorite, this result carries no SELECTED_ID_LIST, because the labels
        // are already applied here.
        intent.putExtra("ACTION", TweetSelectType.ACTION_SET_COLOR_LABELS.rawValue)
        this@TweetSelectActivity.setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun setupStatusList(view: RecyclerView) {
        // Adapter
        val config = TimelineAdapterConfig()
        // These fields are set on config before the adapter is created from it.
        config.myUserId = accountProvider.mainAccountId
        config.enableMute = true
        config.showSelection = true
        config.showFollowCount = mShowFollowCount
        val mAdapter = timelineAdapterProvider.createTimelineAdapter(
            this,
            null,
            AccountIdWIN.DEFAULT,
            TweetSelectActivityStaticData.sStatusList,
            config,
            MyLogger(""),
            Theme.currentTheme
        )
        RecyclerViewUtil.setupRecyclerView(view, this)
        view.adapter = mAdapter
        // The image getter needs the adapter instance, so it and the click listeners are assigned
        // to the same config object afterwards.
        config.mImageGetter = EmojiImageGetterForRowAdapter(this, mAdapter)
        config.onRowClickListeners = TimelineAdapter.OnRowClickListeners({ _, position, _ ->
            val mListView = findViewById<View>(R.id.list) as RecyclerView
            val mAdapter = mListView.adapter as TimelineAdapter?
            if (mAdapter == null) {
                logger.e("mAdapter is null")
                return@OnRowClickListeners
            }
            // The position indexes the adapter's items, and the flag is flipped on that item, so a
            // second click deselects it.
            val listData = mAdapter.items[position] as ListData
            listData.selected = !listData.selected
            myUpdateTitle()
            // Redraws every row so the selection marks match the toggled flags.
            mAdapter.notifyDataSetChanged()
        })

        logger.d("scrollToPositionWithOffset[$mFirstVisiblePosition][$mPositionY]")
        val recyclerViewScrollInfoHelper = RecyclerViewScrollInfoHelper()
        // Restores the caller's scroll position, for example item 10 at offset 120 px, or receives
        // -1 values when no extras were given.
        recyclerViewScrollInfoHelper.scrollToPositionWithOffset(view, mFirstVisiblePosition, mPositionY)
    }

    private fun showColorLabelSettings() {
        val menu = this.createIconAlertDialogBuilderFromIconProvider()

        // The first entry passes null, which removes the user color labels.
        menu.addMenu(
            R.string.menu_cancel_color_label_short,
            TPIcons.colorSampleIcon,
            TPColor.COLOR_TRANSPARENT
        ) {
            setColorLabel(null)
        }

        val pref = PrefUtil.getSharedPreferences()
        // Adds one entry per color box, in the order the boxes are returned.
        for (item in LabelColor.getAllOrderedColorBoxes()) {
            menu.addMenu(item.getBoxName(this, pref), TPIcons.colorSampleIcon, item.color) {
                setColorLabel(item.colorBoxId)
            }
        }
        menu.create().show()
    }

    private fun showMenu() {
        // 最初に選択されたものの ID リストを取得する
        val selectedList = TweetSelectActivityStaticData.sStatusList.filter { it.selected }
        val selectedIdList = selectedList.map { it.id }
        if (selectedIdList.isEmpty()) {
            // With nothing selected, returns OK with no extras and skips the menu.
            setResult(Activity.RESULT_OK)
            finish()
            return
        }
        val ids = selectedIdList.toLongArray()

        // メニュー表示
        val menu = createIconAlertDialogBuilderFromIconProvider()
        // Reply and favorite are offered only in the full edition, and the color-label entry is
        // always added.
        if (editionDetector.editionType.isFull()) {
            menu.addMenu(R.string.menu_reply, TPIcons.reply) {
                val intent = Intent()
                intent.putExtra("SELECTED_ID_LIST", ids)
                intent.putExtra("ACTION", TweetSelectType.ACTION_REPLY.rawValue)
                this@TweetSelectActivity.setResult(Activity.RESULT_OK, intent)
                finish()
            }
            menu.addMenu(
                FavLikeSelector.favOrLike(R.string.menu_create_favorite_favorite),
                FavLikeSelector.addLikeIcon
            ) {
                val intent = Intent()
                intent.putExtra("SELECTED_ID_LIST", ids)
                intent.putExtra("ACTION", TweetSelectType.ACTION_FAVORITE.rawValue)
                this@TweetSelectActivity.setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
        menu.addMenu(R.string.menu_set_color_label_dots, TPIcons.setColorLabel) {
            showColorLabelSettings()
        }
        if (menu.menuSize == 0) {
            logger.d("showListItemClickMenu: no items")
            return
        }
        menu.create().show()
    }
}
