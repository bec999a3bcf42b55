/*
 * Edits the main account's home deck held in mDeck. onCreate loads the saved or default deck; the
 * presenters and the drag callback change its pane list in place and then set mDeck again. The
 * observer redraws the list and, from the second value on, saves the deck under the main account
 * and sets RESULT_OK. Rows are dragged only through the ItemTouchHelper handed to the adapter,
 * taps and long taps both open a row's menu, and the first-run guide waits for the list's layout.
 */
package com.fennoria.tab_edit

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.doOnLayout
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.Pref
import com.fennoria.common.util.PrefUtil
import com.fennoria.core.DeckFactory
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Deck
import com.fennoria.domain.ServiceType
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.main_usecase_api.MainUseCaseProvider
import com.fennoria.tab_edit.presenter.AddTabPresenter
import com.fennoria.tab_edit.presenter.EditTabPresenter
import com.fennoria.tab_edit.presenter.TabEditShowcaseViewPresenter
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import org.koin.android.ext.android.inject
import kotlin.coroutines.CoroutineContext

/**
 * The tab editor of the main account's home deck: the tabs in order, dragged by their handles, a
 * menu per tab and an add menu. Every change is saved at once; the result is RESULT_OK once the
 * deck was changed.
 */
class TabEditActivity : AppCompatActivity(), CoroutineScope {
    val logger = MyLogger("")

    val accountProvider: AccountProvider by inject()
    val accountRepository: AccountRepository by inject()
    val mainUseCaseProvider: MainUseCaseProvider by inject()
    val editionDetector: EditionDetector by inject()

    /**
     * These getters read the provider on each access, so saves use whatever main id it holds at
     * that moment.
     */
    val mainAccountIdWIN: AccountIdWIN get() = accountProvider.mainAccountIdWIN
    val mainAccountId: AccountId get() = accountProvider.mainAccountId
    val serviceType: ServiceType get() = accountProvider.mainAccountServiceType

    /**
     * The edited deck. The presenters change it in place and set it again to publish the change.
     */
    val mDeck = MutableLiveData<Deck>()

    /**
     * True while the first-run guide is shown: the tab menus wait for it.
     */
    var mEnableShowcaseView = false

    lateinit var recyclerView: RecyclerView

    /**
     * Lazy: each presenter is built on first use, after onCreate has set mDeck and recyclerView.
     */
    private val addTabPresenter by lazy { AddTabPresenter(this) }
    private val editTabPresenter by lazy { EditTabPresenter(this) }

    /**
     * Coroutines launched in this scope are cancelled when the activity is destroyed.
     */
    override val coroutineContext: CoroutineContext
        get() = lifecycleScope.coroutineContext

    /**
     * Logs the pane types in order; mDeck.value?.value is the deck's pane list.
     */
    fun dumpDeck(message: String) {
        logger.dd("$message: " + mDeck.value?.value?.joinToString { it.type.toString() })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.title_activity_page_config)

        val adapter = object : TabEditAdapter(this) {
            override fun onClick(position: Int, view: View) {
                editTabPresenter.showItemMenu(position)
            }

            override fun onLongClick(position: Int, view: View): Boolean {
                editTabPresenter.showItemMenu(position)
                return true
            }
        }
        recyclerView = RecyclerView(this).also {
            it.id = R.id.list
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        setContentView(recyclerView)

        // ドラッグで並び替え: rows move while dragged, the deck is published when dropped
        val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            // Long-press drag is off because a long press opens the row's menu; drags start
            // through the helper given to the adapter.
            override fun isLongPressDragEnabled() = false

            // Moves the pane within the list itself without publishing mDeck, so each step only
            // animates. Dragging row 0 below row 2 arrives as 0→1 then 1→2, each a removeAt
            // followed by an add.
            override fun onMove(rv: RecyclerView, from: RecyclerView.ViewHolder, to: RecyclerView.ViewHolder): Boolean {
                val panes = mDeck.value?.value ?: return false
                val fromPosition = from.bindingAdapterPosition
                val toPosition = to.bindingAdapterPosition
                panes.add(toPosition, panes.removeAt(fromPosition))
                adapter.notifyItemMoved(fromPosition, toPosition)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

            // Runs when a drag ends: setting the same Deck again notifies the observer, which
            // saves the new order, even when the row was dropped where it started.
            override fun clearView(rv: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(rv, viewHolder)
                mDeck.value = mDeck.value
            }
        })
        itemTouchHelper.attachToRecyclerView(recyclerView)
        adapter.setItemTouchHelper(itemTouchHelper)

        // Set before observe, so the observer's first delivery is this loaded deck, while loaded
        // is still false.
        mDeck.value = DeckFactory(logger).loadOrDefaultDeck(mainAccountIdWIN, serviceType)
        dumpDeck("loaded")
        var loaded = false
        mDeck.observe(this) { deck ->
            adapter.notifyDataSetChanged()
            // the first value is the loaded deck; each later one is an edit
            if (loaded) {
                // Saved on every edit rather than on exit, so leaving the screen by any route
                // keeps the changes.
                deck.save(mainAccountIdWIN)
                setResult(Activity.RESULT_OK)
            }
            loaded = true
        }

        // 初回のみ操作ガイド
        val pref = PrefUtil.getSharedPreferences()
        if (!pref.getBoolean(Pref.KEY_TAB_EDIT_SHOWCASE_VIEWED, false)) {
            // once the rows are laid out: the guide points at one of them
            recyclerView.doOnLayout { it.post {
                TabEditShowcaseViewPresenter(this).show()
                // The flag is written only after the guide is shown, so leaving before the layout
                // pass shows it again next time.
                pref.edit().putBoolean(Pref.KEY_TAB_EDIT_SHOWCASE_VIEWED, true).apply()
            } }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, MENU_ADD_TAB, Menu.NONE, R.string.add_tab)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == MENU_ADD_TAB) {
            // The add menu changes the deck through the same mDeck path, so a new tab is saved at
            // once.
            addTabPresenter.showTabAddActionMenu()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val MENU_ADD_TAB = 1
    }
}
