/*
 * Edits the main theme's colours and picks the main and dark themes on a hand-built page with a
 * live preview. Two spinners write theme values, and the dark one offers a "same as main" choice.
 * Each colour button keeps a getter in its tag and opens a menu that writes "#" plus hex under its
 * key name plus the theme id, or removes it. The gradation menu stores an Int level. Every change
 * ends in render, which reloads the theme object from the stored main theme value and repaints the
 * buttons and the preview. The theme object and the nullable binding are the state they share.
 */
package com.fennoria.config_impl.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.fennoria.common.Pref
import com.fennoria.common.util.PrefUtil
import com.fennoria.config_impl.R
import com.fennoria.config_impl.databinding.FragmentThemeConfigBinding
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.domain.ThemeId
import com.fennoria.domain.ThemeValue
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.theme.ThemeConfig
import com.fennoria.shared_core.theme.ThemeImpl
import com.fennoria.shared_core.theme.ThemeProperty
import com.fennoria.shared_core.theme.load
import com.fennoria.shared_core.util.SharedUtil
import jp.quasatro.ui.MyAlertDialog

/**
 * The theme page: the main and dark themes, and the design colours of the main theme (stored per
 * theme id as ThemeLoader reads them), with a preview of the tab, the text and a timeline row.
 */
class ThemeConfigFragment : Fragment() {
    /**
     * Null before onCreateView and after onDestroyView. While it is null, render returns without
     * doing anything.
     */
    private var binding: FragmentThemeConfigBinding? = null
    private val prefs get() = PrefUtil.sharedPreferences
    /**
     * The cast throws a ClassCastException if the host is not a ConfigActivity.
     */
    private val logger get() = (requireActivity() as ConfigActivity).logger

    /** The main theme with its saved colours: the theme whose colours this page edits. */
    private val theme = ThemeImpl()

    /**
     * The view is not attached to the container here, because the fragment manager adds the
     * returned root itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentThemeConfigBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // onViewCreated runs right after onCreateView has set the binding.
        val b = binding!!
        b.themeLabel.setText(R.string.theme)
        // The current main theme value is passed in to preselect the spinner.
        setupThemeSpinner(b.themeSpinner, Pref.KEY_MAIN_THEME, ThemeConfig.PREF_MAIN_THEME_VALUES, TPConfig(logger).getMainThemeValue())
        b.darkThemeLabel.setText(R.string.dark_theme)
        setupThemeSpinner(b.darkThemeSpinner, Pref.KEY_DARK_THEME, ThemeConfig.PREF_DARK_THEME_VALUES, TPConfig(logger).getDarkThemeValue())
        b.darkThemeInfoImage.setOnClickListener {
            MyAlertDialog.Builder(requireActivity()).run {
                setMessage(R.string.dark_theme_info)
                setPositiveButton(R.string.common_ok)
                show()
            }
        }
        b.customBgCheck.setText(R.string.theme_change_bg)
        b.customBgCheck.setOnClickListener {
            // The key carries the theme id, so each theme keeps its own flag. Clicks only come
            // after the render at the end of this method, so theme.id is already the main theme's
            // id.
            prefs.edit().putBoolean("customBg${theme.id}", b.customBgCheck.isChecked).apply()
            render()
        }

        // Each call pairs a key prefix with a getter that reads the resulting colour from the
        // loaded theme. render later calls every getter.
        setupColorButton(b.actionbarLabel, b.actionbarButton, R.string.theme_actionbar, "actionBarColor") { it.actionBarColor }
        setupColorButton(b.statusbarLabel, b.statusbarButton, R.string.theme_statusbar, "statusBarColor") { it.statusBarColor }
        setupColorButton(b.tabLabel, b.tabButton, R.string.theme_tab, "tabColor") { it.tabColor }
        setupColorButton(b.titleLabel, b.titleButton, R.string.theme_title, "titleTextColor") { it.titleTextColor }
        // This button has no label of its own, so null is passed.
        setupColorButton(null, b.bgButton, R.string.theme_timeline, "bgColor") { it.bgColor }
        setupColorButton(b.bgMentionLabel, b.bgMentionButton, R.string.theme_bg_reply_for_me, "bgMentionColor") { it.bgMentionColor }
        setupColorButton(b.bgRtLabel, b.bgRtButton, R.string.theme_bg_rt, "bgRtColor") { it.bgRtColor }
        setupColorButton(b.mytweetLabel, b.mytweetButton, R.string.theme_body_my_tweet, "mytweetTextColor") { it.mytweetTextColor }
        setupColorButton(b.readLabel, b.readButton, R.string.theme_body_read, "readTextColor") { it.readTextColor }
        setupColorButton(b.bodyLabel, b.bodyButton, R.string.theme_body, "bodyTextColor") { it.bodyTextColor }
        setupColorButton(b.dateLabel, b.dateButton, R.string.theme_date_rt, "dateTextColor") { it.dateTextColor }
        setupColorButton(b.mentionLabel, b.mentionButton, R.string.theme_body_reply_for_me, "mentionTextColor") { it.mentionTextColor }
        setupColorButton(b.urlLabel, b.urlButton, R.string.theme_name_url_hashtag, "urlColor") { it.urlColor }

        // the gradation of the background: a level added to each colour channel
        b.bgGradLabel.setText(R.string.theme_gradation)
        b.bgGradButton.setOnClickListener {
            val builder = createIconAlertDialogBuilderFromIconProvider(requireActivity())
            builder.setTitle(R.string.theme_gradation)
            builder.addMenu(getString(R.string.theme_default), TPIcons.reset.icon) {
                prefs.edit().remove("bgGradDiffLevel${theme.id}").apply()
                render()
            }
            // The labels come from level.toString(), so -0x10 shows as "-16", and choosing it
            // stores -16.
            for (level in listOf(0, -0x08, -0x10, -0x20, -0x30)) {
                builder.addMenu(level.toString(), TPIcons.colorSampleIcon) {
                    prefs.edit().putInt("bgGradDiffLevel${theme.id}", level).apply()
                    render()
                }
            }
            builder.create().show()
        }

        b.refresh.isEnabled = false
        // Closing the page finishes the whole activity.
        b.okButton.setOnClickListener { requireActivity().finish() }
        render()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    private fun setupThemeSpinner(spinner: Spinner, prefKey: String, values: List<ThemeValue>, current: ThemeValue) {
        // The "same as main theme" entry gets its own wording. Every other value shows the title
        // of its theme.
        val names = values.map {
            if (it == ThemeConfig.DARK_THEME_VALUE_SAME_AS_MAIN_THEME) {
                getString(R.string.dark_theme_same_as_light_theme)
            } else {
                ThemeProperty.get(ThemeId.fromThemeValue(it)).title
            }
        }
        spinner.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, names)
        // A current value not in the list gives index -1, which is raised to 0 to select the first
        // entry. Passing false skips the animation.
        spinner.setSelection(values.indexOf(current).coerceAtLeast(0), false)
        // The listener is set after the preselection, but the spinner can still report its initial
        // selection.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Returns early when the stored raw value already equals the selected one, so a
                // repeated selection writes nothing. When nothing is stored yet, though, any
                // callback writes the shown value.
                if (prefs.getString(prefKey, null) == values[position].rawValue) return
                // 再起動後のメイン画面が読むよう commit() する
                prefs.edit().putString(prefKey, values[position].rawValue).commit()
                // Changing the main theme changes which theme id the colours load from, so the
                // page repaints.
                render()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun setupColorButton(label: TextView?, button: Button, title: Int, name: String, color: (Theme) -> TPColor) {
        label?.setText(title)
        // The tag keeps the getter so that render can find each button's colour later.
        button.tag = color
        button.setOnClickListener {
            val builder = createIconAlertDialogBuilderFromIconProvider(requireActivity())
            builder.setTitle(title)
            builder.addMenu(getString(R.string.theme_default), TPIcons.reset.icon) {
                // Removing the key, for example "bgColor" plus the theme id, lets load fall back
                // to the theme's own colour.
                prefs.edit().remove(name + theme.id).apply()
                render()
            }
            for (c in TPColor.SELECTABLE_COLORS) {
                builder.addMenu("#" + SharedUtil.hex(c), TPIcons.colorSampleIcon, c) {
                    // The stored string uses the same "#" plus hex form as the menu label.
                    prefs.edit().putString(name + theme.id, "#" + SharedUtil.hex(c)).apply()
                    render()
                }
            }
            builder.create().show()
        }
    }

    /**
     * Loads the main theme with its saved colours and shows them on the buttons and the preview.
     */
    private fun render() {
        val b = binding ?: return
        // The id is set again on every call, because a spinner may have changed the main theme.
        theme.setIdByThemeValue(TPConfig(logger).getMainThemeValue())
        theme.load()
        b.customBgCheck.isChecked = theme.customBg
        for (button in listOf(
            b.actionbarButton, b.statusbarButton, b.tabButton, b.titleButton, b.bgButton, b.bgMentionButton, b.bgRtButton,
            b.mytweetButton, b.readButton, b.bodyButton, b.dateButton, b.mentionButton, b.urlButton,
        )) {
            // Every button listed here must have gone through setupColorButton, otherwise its tag
            // is null and the cast throws.
            @Suppress("UNCHECKED_CAST")
            val c = (button.tag as (Theme) -> TPColor)(theme)
            button.text = "#" + SharedUtil.hex(c)
            // The button text is drawn in the very colour it names.
            button.setTextColor(c.value)
        }
        b.bgGradButton.text = theme.bgGradDiffLevel.toString()

        // プレビュー
        b.toolbar.setBackgroundColor(theme.actionBarColor.value)
        b.tabPreview.text = ThemeProperty.get(theme.id).title
        b.tabPreview.setTextColor(theme.tabColor.value)
        b.previewArea.setBackgroundColor(theme.bgColor.value)
        b.textPreview.setText(R.string.theme_preview)
        b.textPreview.setTextColor(theme.titleTextColor.value)
        b.myListDivider.setBackgroundColor(theme.listDividerColor.value)
        // The sample rows are drawn with the edited theme, not with the one currently applied to
        // the app.
        ConfigPreview.show(b.previewList, requireActivity() as ConfigActivity, theme)
    }
}
