package com.fennoria

import android.content.res.Configuration
import android.os.Bundle
import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.core.C
import com.fennoria.core.FennoRiaInterface
import com.fennoria.databinding.ActivityMainBinding
import com.fennoria.shared_api.FragmentProvider
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.timeline_fragment_api.CreateFragmentByPaneTypeUseCase
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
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
        // the edition's expiry check, then its ad area
        adDelegate.onCreate(this)
        adDelegate.onCreateAdView(this)

        viewModel.loadDeck()
        mFragmentPagerAdapter = MainPagerAdapter().also { binding.pager.adapter = it }
        binding.pager.setCurrentItem(viewModel.currentPage.value!!, false)
        binding.pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                viewModel.currentPage.value = position
            }
        })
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
    }

    override fun onStart() {
        super.onStart()
        adDelegate.onStart(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        adDelegate.onConfigurationChanged(this, newConfig)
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
