package com.fennoria

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.SparseArray
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.core.C
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.NotificationConfig
import com.fennoria.common.Pref
import com.fennoria.common.util.PrefUtil
import com.fennoria.databinding.ActivityMainBinding
import com.fennoria.domain.ServiceType
import com.fennoria.main.presenter.BottomToolbarPresenter
import com.fennoria.main.presenter.MainActivityKeyDispatcher
import com.fennoria.main.presenter.PagerTabStripPresenter
import com.fennoria.main.presenter.SetupToolbarPresenter
import com.fennoria.main.presenter.ShowcaseViewPresenter
import com.fennoria.main_usecase_impl.usecase.AutoCacheDeleteUseCase
import com.fennoria.main_usecase_impl.usecase.AutoLoadBlocksTweetIdsUseCase
import com.fennoria.main_usecase_impl.usecase.AutoLoadBlocksUserIdsUseCase
import com.fennoria.main_usecase_impl.usecase.AutoLoadFollowFollowerIdsUseCase
import com.fennoria.main_usecase_impl.usecase.AutoLoadMastodonInstanceInfoUseCase
import com.fennoria.main_usecase_impl.usecase.AutoLoadNoRetweetsIdsUseCase
import com.fennoria.main_usecase_impl.usecase.MigratePaneInfoUseCase
import com.fennoria.periodic_job_impl.PeriodicJobUseCase
import com.fennoria.shared_api.FragmentProvider
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.EventBus
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.side_navigation.NavigationDrawerFragment
import com.fennoria.timeline_fragment_api.CreateFragmentByPaneTypeUseCase
import com.fennoria.timeline_fragment_api.PagerFragment
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.android.ext.android.get
import org.koin.android.ext.android.getKoin
import org.koin.android.ext.android.inject
import kotlin.coroutines.CoroutineContext

/**
 * The main screen: the tabs of the account's deck in a pager. Without a saved account it hands
 * over to the login screen.
 */
class FennoRia : FennoRiaInterface(), CoroutineScope {
    override val logger = MyLogger("")

    lateinit var binding: ActivityMainBinding
    var mFragmentPagerAdapter: MainPagerAdapter? = null
    var mShowAccountsListOnActionBar = false

    private val sharedUtilProvider: SharedUtilProvider by inject()
    private val flavorConstants: FlavorConstants by inject()
    private val eventBus: EventBus by inject()
    private val keyDispatcher = MainActivityKeyDispatcher(logger)
    private val pagerTabStripPresenter = PagerTabStripPresenter(this)
    val bottomToolbarPresenter = BottomToolbarPresenter(this)

    /**
     * Coroutines launched on the screen end with it.
     */
    override val coroutineContext: CoroutineContext
        get() = lifecycleScope.coroutineContext

    override fun onCreate(savedInstanceState: Bundle?) {
        C.sStartedAt = System.currentTimeMillis()
        sharedUtilProvider.setupApplicationConfig(this, logger)
        sharedUtilProvider.setTheme(this, ThemeType.WithToolbar)
        super.onCreate(savedInstanceState)

        if (!accountProvider.isAlreadyLogin()) {
            logger.ii("no account: login")
            startActivity(activityProvider.createLoginActivityIntent(this, flavorConstants.twitterCallbackUrl))
            finish()
            return
        }

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // the floating button: shown by the pages that turn it on, its tap goes to the current page
        findViewById<View>(R.id.main_fab).also { fab ->
            viewModel.fabEnabled.observe(this) { fab.visibility = if (it) View.VISIBLE else View.GONE }
            fab.setOnClickListener { viewModel.fabClicked.call() }
        }
        // the edition's expiry check, then its ad area
        adDelegate.onCreate(this)
        adDelegate.onCreateAdView(this)

        // the tabs saved by an older version are brought up to this one before the deck is read
        MigratePaneInfoUseCase(logger).migrate(this)
        viewModel.loadDeck()
        mFragmentPagerAdapter = MainPagerAdapter().also { binding.pager.adapter = it }
        binding.pager.setCurrentItem(viewModel.currentPage.value!!, false)
        binding.pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                viewModel.currentPage.value = position
                // the page shown tells whether the floating button is on
                viewModel.fabEnabled.value = false
                (mFragmentPagerAdapter?.getFragment(position) as? PagerFragment)?.onActivatedOnViewPager()
                pagerTabStripPresenter.setColor(position)
                bottomToolbarPresenter.setNewTweetButtonImage()
                viewModel.bottomToolbarLoadingStateUpdated.call()
            }
        })
        // the chrome: action bar, tab strip, bottom toolbar, and the side menu in the drawer
        SetupToolbarPresenter(this).setupActionBarIconAndAccountsSpinner()
        pagerTabStripPresenter.setup()
        pagerTabStripPresenter.setupTouchListener()
        bottomToolbarPresenter.setupToolbar()
        // the debug graph of the file, network and database use and the running jobs
        if (TkConfig.debugMode.value) findViewById<View>(R.id.debug_graph).visibility = View.VISIBLE
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.navigation_drawer, NavigationDrawerFragment()).commit()
        }
        viewModel.showSideMenuEvent.observe(this, Observer<Unit?> { binding.drawerLayout.openDrawer(GravityCompat.START) })
        viewModel.closeSideMenuEvent.observe(this, Observer<Unit?> { binding.drawerLayout.closeDrawer(GravityCompat.START) })
        // the guide, once, on the first home screen
        if (viewModel.isHome && !PrefUtil.sharedPreferences.getBoolean(Pref.KEY_SHOWCASE_VIEWED, false)) {
            PrefUtil.sharedPreferences.edit().putBoolean(Pref.KEY_SHOWCASE_VIEWED, true).apply()
            ShowcaseViewPresenter(this, get()).show()
        }
        viewModel.currentPage.observe(this) {
            if (binding.pager.currentItem != it) binding.pager.setCurrentItem(it, false)
        }
        viewModel.notifyPagerDataSetChanged.observe(this, Observer<Unit?> { mFragmentPagerAdapter?.notifyDataSetChanged() })
        viewModel.snackbarOrToastMessage.observe(this) { showSnackbarOrToast(it.first, it.second) }
        // the account picked in the toolbar becomes the current one, and the program restarts with it
        viewModel.changeAccountAndReboot.observe(this) {
            accountProvider.saveCurrentAccountToSharedPreferences(it)
            SharedUtil.doRestartAfter1Second(this)
        }
        // the interval notification job, and the tabs it updates
        PeriodicJobUseCase(logger, this).apply {
            if (NotificationConfig().useIntervalNotification) enqueueIntervalNotificationWorkerIfNotPresentOrLateEnqueued() else cancelIntervalNotification()
        }
        launch { eventBus.tabsUpdated.collect { updateAllTabs() } }
        // old cache files and records
        launch { AutoCacheDeleteUseCase(this@FennoRia).startAsync() }
    }

    /**
     * The main account's id sets (or its instance's info): each is loaded once and kept when the
     * screen comes back.
     */
    override fun onResume() {
        super.onResume()
        if (isFinishing) return
        launch {
            if (viewModel.serviceType == ServiceType.Mastodon) {
                AutoLoadMastodonInstanceInfoUseCase(this@FennoRia).loadAsync(false)
            } else {
                AutoLoadFollowFollowerIdsUseCase(this@FennoRia).loadAsync(false)
                AutoLoadBlocksUserIdsUseCase(this@FennoRia).loadAsync(false)
                AutoLoadBlocksTweetIdsUseCase(this@FennoRia).loadAsync()
                AutoLoadNoRetweetsIdsUseCase(this@FennoRia).loadAsync(false)
            }
        }
    }

    /**
     * Settings and the tab editor come back here: what they changed is read again and the tabs
     * are made again. When the tabs changed, the pages come from a new adapter: the old one keeps
     * each page's saved state by position, which would go to the tab now standing there.
     */
    private val configLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        TPConfig(logger).load()
        val tabs = viewModel.deckValue.map { it.toJsonText() }
        viewModel.loadDeck()
        if (viewModel.deckValue.map { it.toJsonText() } == tabs) {
            updateAllTabs()
        } else {
            mFragmentPagerAdapter = MainPagerAdapter().also { binding.pager.adapter = it }
            binding.pager.setCurrentItem(viewModel.currentPage.value!!, false)
        }
    }

    /**
     * Settings or the tab editor, opened from the menus: what they change is read again on return.
     */
    fun launchConfig(intent: Intent) = configLauncher.launch(intent)

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        keyDispatcher.onKeyDown(keyCode, event, this) || super.onKeyDown(keyCode, event)

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean =
        keyDispatcher.onKeyLongPress(keyCode, event, this) || super.onKeyLongPress(keyCode, event)

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        keyDispatcher.onKeyUp(keyCode, event, this) || super.onKeyUp(keyCode, event)

    /**
     * No setting hides the bottom toolbar by itself in this program: it is only brought back.
     */
    fun showBottomToolbarIfAutoHideMode(show: Boolean) {
        if (show) binding.bottomToolbarWrapper.visibility = View.VISIBLE
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, R.string.menu_config, Menu.NONE, R.string.menu_config)
        menu.add(Menu.NONE, R.string.menu_page_config, Menu.NONE, R.string.menu_page_config)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.string.menu_config -> configLauncher.launch(activityProvider.createConfigActivityIntent(this))
            // the tab editor, by name: it is another module's screen
            R.string.menu_page_config -> configLauncher.launch(Intent().setClassName(this, "com.fennoria.tab_edit.TabEditActivity"))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onStart() {
        super.onStart()
        adDelegate.onStart(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        adDelegate.onConfigurationChanged(this, newConfig)
        pagerTabStripPresenter.onConfigurationChanged(newConfig)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        adDelegate.onWindowFocusChanged(hasFocus)
    }

    override fun updateAllTabs() {
        mFragmentPagerAdapter?.notifyDataSetChanged()
    }

    override fun showAppBarLayoutToolbar(show: Boolean) {
        if (show) supportActionBar?.show() else supportActionBar?.hide()
    }

    override fun <T> getCurrentFragmentAs(clazz: Class<T>): T? =
        mFragmentPagerAdapter?.getFragment(binding.pager.currentItem)?.takeIf { clazz.isInstance(it) }?.let { clazz.cast(it) }

    /**
     * One page per tab of the deck, titled with the tab's default title. The pages come from the
     * timeline module; while it is not there, each page is empty.
     */
    inner class MainPagerAdapter : FragmentStatePagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private val fragments = SparseArray<Fragment>()

        override fun getCount() = viewModel.tabCount

        override fun getPageTitle(position: Int): CharSequence = viewModel.paneInfo(position).getDefaultPageTitle(this@FennoRia)

        override fun getItem(position: Int): Fragment {
            val createFragment = getKoin().getOrNull<CreateFragmentByPaneTypeUseCase>()
            val fragmentProvider = getKoin().getOrNull<FragmentProvider>()
            if (createFragment == null || fragmentProvider == null) return Fragment()
            return createFragment.create(fragmentProvider, position, viewModel.paneInfo(position))
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any =
            super.instantiateItem(container, position).also { fragments.put(position, it as Fragment) }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            fragments.remove(position)
            super.destroyItem(container, position, obj)
        }

        // Every page is made again on notifyDataSetChanged.
        override fun getItemPosition(obj: Any) = POSITION_NONE

        fun getFragment(position: Int): Fragment? = fragments[position]
    }
}
