/*
 * Fills the search settings screen by appending one language list and four switches directly to
 * root, in the order they are created. The language list pairs labels from a string-array resource
 * with a fixed array of language codes and defaults to "all". Two switches use literal keys with a
 * default of true, and two take their keys and defaults from TPConfig entries.
 */
package com.fennoria.config_impl.ui

import androidx.activity.ComponentActivity
import androidx.preference.ListPreference
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreference
import com.fennoria.config_impl.ConfigColor
import com.fennoria.config_impl.R
import com.fennoria.domain.TPIcons
import com.fennoria.shared_core.TPConfig
import g3.PauseIcon

/**
 * Search-related settings page whose content comes from its override of addPreferenceContents.
 */
class SearchSettingsFragment : ConfigFragmentBase() {
    /**
     * Nothing here depends on the edition, so every item is added on each call.
     */
    override fun addPreferenceContents(
        activity: ComponentActivity,
        root: PreferenceScreen
    ) {
        // ListPreference: Search language
        ListPreference(activity).apply {
            key = "SearchLang"
            setTitle(R.string.config_search_lang)
            summary = "%s"
            val entries = activity.resources.getStringArray(R.array.config_search_lang_entries)
            // Matched by index to the 52 labels of config_search_lang_entries, so that resource
            // must keep the same count and order. "all" comes first and is the default.
            val entryValues = arrayOf(
                "all", "en", "ja", "ko", "am", "ar", "bg", "bn", "bo", "chr", "da", "de", "dv", "el", "es",
                "fa", "fi", "fr", "gu", "iw", "hi", "hu", "hy", "in", "is", "it", "iu", "ka", "km", "kn", "lo", "lt",
                "ml", "my", "ne", "nl", "no", "or", "pa", "pl", "pt", "ru", "si", "sv", "ta", "te", "th", "tl", "tr",
                "ur", "vi", "zh"
            )
            // The local vals shadow the ListPreference properties, so `this.` is needed to assign
            // them.
            this.entries = entries
            this.entryValues = entryValues
            setDefaultValue("all")
            setIcon(PauseIcon.SEARCH, ConfigColor.APP)
        }.let {
            root.addPreference(it)
        }

        // SwitchPreference: Exclude RT from search
        SwitchPreference(activity).apply {
            // Literal key, on by default.
            key = "ExcludeRTFromSearch"
            setTitle(R.string.config_exclude_rt)
            setSummary(R.string.config_exclude_rt_summary)
            setIcon(TPIcons.retweet.icon, ConfigColor.APP)
            setDefaultValue(true)
        }.let {
            root.addPreference(it)
        }

        SwitchPreference(activity).apply {
            // Literal key in mixed case, on by default.
            key = "showSoftKeyboardActivatedPlainSearchTab"
            setTitle(R.string.config_show_soft_keyboard_activated_plain_search_tab)
            setSummary(R.string.config_show_soft_keyboard_activated_plain_search_tab_summary)
            setIcon(PauseIcon.KEYBOARD, ConfigColor.APP)
            setDefaultValue(true)
        }.let {
            root.addPreference(it)
        }

        // ユーザー検索結果にフォロー数/フォロワー数を表示する
        SwitchPreference(activity).apply {
            // Key and default come from TPConfig.showFollowCountOnSearchResult.
            key = TPConfig.showFollowCountOnSearchResult.prefKey
            setTitle(R.string.config_show_follow_count_on_search_result)
            setSummary(R.string.config_show_follow_count_on_search_result_summary)
            setIcon(PauseIcon.PROGRESS_2, ConfigColor.APP)
            setDefaultValue(TPConfig.showFollowCountOnSearchResult.defaultValue)
        }.let {
            root.addPreference(it)
        }

        // トレンド検索は別画面で開く
        SwitchPreference(activity).apply {
            // Key and default come from TPConfig.openNewActivityForTrendSearch.
            key = TPConfig.openNewActivityForTrendSearch.prefKey
            setTitle(R.string.config_open_new_activity_for_trend_search)
            setSummary(R.string.config_open_new_activity_for_trend_search_summary)
            setIcon(PauseIcon.POPUP, ConfigColor.APP)
            setDefaultValue(TPConfig.openNewActivityForTrendSearch.defaultValue)
        }.let {
            root.addPreference(it)
        }
    }
}
