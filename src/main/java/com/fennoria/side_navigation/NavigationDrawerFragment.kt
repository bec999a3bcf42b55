/*
 * Builds the side menu from the hosting FennoRia activity's view model and this fragment's
 * NavigationDrawerViewModel. The header shows the main account's screen name at once and its
 * display name once the view model has loaded the user. The tab list is rebuilt from the
 * activity's deck whenever the activity asks to set up or show the side menu. A tap only writes
 * the chosen index to the activity's currentPage and raises closeSideMenuEvent, and the activity
 * acts on those.
 */
package com.fennoria.side_navigation

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.fennoria.FennoRia
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme
import com.fennoria.icon_api.toDrawable
import com.fennoria.main.databinding.FragmentNavigationDrawerBinding
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder

/**
 * The side menu of the main screen: the main account (a tap opens the account list), the tabs of
 * the deck (a tap moves to the tab) and the tab editor button.
 */
class NavigationDrawerFragment : Fragment() {
    private val viewModel: NavigationDrawerViewModel by viewModels()
    private val adapter = GroupAdapter<GroupieViewHolder>()
    /**
     * Cast on each read: the host must be FennoRia and the fragment attached, or this throws.
     */
    private val tp get() = requireActivity() as FennoRia

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentNavigationDrawerBinding.inflate(inflater, container, false)
        binding.tabListRecyclerView.layoutManager = LinearLayoutManager(inflater.context)
        binding.tabListRecyclerView.adapter = adapter
        // Every item in the adapter is a TabListItem, whose index is its position in the deck.
        adapter.setOnItemClickListener { item, _ ->
            tp.viewModel.currentPage.value = (item as TabListItem).index
            tp.viewModel.closeSideMenuEvent.call()
        }

        val account = tp.accountRepository.getAccountByAccountId(tp.accountProvider.mainAccountIdWIN)
        // With no stored main account the screen name stays empty and loadUser is skipped, so the
        // name row stays blank too.
        binding.profileScreenName.text = account?.let { "@" + it.screenNameWIN } ?: ""
        binding.profileIcon.setOnClickListener { viewModel.showAccountListMenu(activity) }
        binding.profileScreenName.setOnClickListener { viewModel.showAccountListMenu(activity) }
        // Both observers write the same view, so whichever user the view model publishes fills the
        // name.
        viewModel.twitterUser.observe(viewLifecycleOwner) { binding.profileName.text = it.name }
        viewModel.mastodonUser.observe(viewLifecycleOwner) { binding.profileName.text = it.displayName }
        account?.let { viewModel.loadUser(it) }

        binding.pageConfigButton.setOnClickListener {
            tp.viewModel.closeSideMenuEvent.call()
            // the tab editor, by name: it is another module's screen
            tp.launchConfig(Intent().setClassName(tp, "com.fennoria.tab_edit.TabEditActivity"))
        }
        // the tab editor is the home deck's
        if (viewModel.visiblePageConfigButton.value == null) viewModel.visiblePageConfigButton.value = tp.viewModel.isHome
        // The value is seeded from isHome only while it is unset; the view model outlives the
        // view, so a recreated view keeps the earlier value.
        viewModel.visiblePageConfigButton.observe(viewLifecycleOwner) {
            binding.pageConfigButton.visibility = if (it) View.VISIBLE else View.GONE
        }

        // Both events rebuild the list, so the tab set and the current-tab marker match the deck
        // each time the menu is set up or shown.
        tp.viewModel.setupSideMenuEvent.observe(viewLifecycleOwner) { setupTabList() }
        tp.viewModel.showSideMenuEvent.observe(viewLifecycleOwner) { setupTabList() }
        // Built once now as well, so the list is filled before either event arrives.
        setupTabList()
        return binding.root
    }

    /**
     * One row per tab of the deck; the current tab is marked on its left.
     */
    private fun setupTabList() {
        val context = requireContext()
        // A null currentPage counts as tab 0, so the first row is marked.
        val current = tp.viewModel.currentPage.value ?: 0
        // Row text is dark on a light theme and light otherwise; the row background is
        // transparent.
        val textColor = if (Theme.currentTheme.isLightTheme) TPColor.COLOR_BLACK1 else TPColor.COLOR_WHITE1
        adapter.update(tp.viewModel.deckValue.mapIndexed { index, paneInfo ->
            TabListItem(
                index,
                IconWithColor(paneInfo.iconId, paneInfo.getColorOrDefaultIconColor(TPColor.DEFAULT_TAB_ICON_COLOR)).toDrawable(context),
                paneInfo.getDefaultPageTitle(context),
                textColor,
                TPColor.COLOR_TRANSPARENT,
                paneInfo.useAutoUpdate
            ).also { it.setLeftLabelColorIndicatorEnable(index == current) }
        })
    }
}
