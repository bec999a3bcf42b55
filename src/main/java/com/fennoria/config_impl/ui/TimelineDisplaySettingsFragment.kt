/*
 * Shows the timeline display switches under a sample row. The preference list from
 * ConfigFragmentBase is inflated inside a layout whose top part is the preview. Each switch takes
 * its key and default from a TPConfig ConfigValue, so the switch and the config agree on both.
 * While the fragment is resumed, any preference change reloads TPConfig and repaints the preview.
 */
package com.fennoria.config_impl.ui

import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreference
import com.fennoria.config_impl.ConfigColor
import com.fennoria.config_impl.R
import com.fennoria.config_impl.databinding.FragmentTimelineDisplaySettingsWithPreviewBinding
import com.fennoria.domain.FontSize
import com.fennoria.domain.Theme
import com.fennoria.shared_core.TPConfig
import g3.IconDrawableSource
import g3.PauseIcon
import g3.RefreshIcon
import jp.quasatro.util.ConfigValue

/**
 * Timeline display settings, with a sample row above the list that is drawn again on each change.
 */
class TimelineDisplaySettingsFragment : ConfigFragmentBase() {
    private var binding: FragmentTimelineDisplaySettingsWithPreviewBinding? = null

    /**
     * The listener ignores which key changed. TPConfig is reloaded first, so renderPreview and the
     * preview adapter read the new values. It is held in a field because SharedPreferences keeps
     * only weak references to its listeners.
     */
    private val onChanged = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        TPConfig((requireActivity() as ConfigActivity).logger).load()
        renderPreview()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = FragmentTimelineDisplaySettingsWithPreviewBinding.inflate(inflater, container, false)
        // the settings list below the preview
        val list = super.onCreateView(inflater, b.root, savedInstanceState)
        // A height of 0 with weight 1 lets the list take all the space left under the preview,
        // which needs a vertical LinearLayout root.
        b.root.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        b.refresh.isEnabled = false
        binding = b
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The preview rows are created only once, with the current theme. Later changes just
        // notify their adapter.
        ConfigPreview.show(binding!!.previewList, requireActivity() as ConfigActivity, Theme.currentTheme)
        renderPreview()
    }

    override fun onResume() {
        super.onResume()
        // Listening runs from onResume to onPause only, so no repaint happens while the page is
        // not in front. The ?. skips registering when the manager has no preferences.
        preferenceManager.sharedPreferences?.registerOnSharedPreferenceChangeListener(onChanged)
    }

    override fun onPause() {
        preferenceManager.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(onChanged)
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    private fun renderPreview() {
        val b = binding ?: return
        val theme = Theme.currentTheme
        b.previewArea.setBackgroundColor(theme.bgColor.value)
        b.textPreview.setTextColor(theme.titleTextColor.value)
        // The text size follows FontSize, which can change with the reloaded config.
        b.textPreview.textSize = FontSize.listTitleSize
        b.textPreview.setText(R.string.theme_preview)
        b.myListDivider.setBackgroundColor(theme.listDividerColor.value)
        // Redraws the sample rows with the reloaded config, if ConfigPreview has given the list an
        // adapter.
        b.previewList.adapter?.notifyDataSetChanged()
    }

    override fun addPreferenceContents(activity: ComponentActivity, root: PreferenceScreen) {
        // Takes the key and default from the ConfigValue, so a switch never disagrees with what
        // TPConfig reads.
        fun addSwitch(value: ConfigValue<Boolean>, title: Int, summary: Int, icon: IconDrawableSource) {
            SwitchPreference(activity).apply {
                key = value.prefKey
                setTitle(title)
                setSummary(summary)
                setIcon(icon, ConfigColor.APP)
                setDefaultValue(value.defaultValue)
            }.let {
                root.addPreference(it)
            }
        }
        // The source app and name line switches share the same icon.
        addSwitch(TPConfig.showSourceApp, R.string.config_show_source_app, R.string.config_show_source_app_summary, RefreshIcon.TEXT_WIDTH)
        addSwitch(TPConfig.wrapNameLine, R.string.config_wrap_name_line, R.string.config_wrap_name_line_summary, RefreshIcon.TEXT_WIDTH)
        addSwitch(TPConfig.useRoundedThumbnail, R.string.config_use_rounded_thumbnail, R.string.config_use_rounded_thumbnail_summary, PauseIcon.PICTURE)
    }
}
