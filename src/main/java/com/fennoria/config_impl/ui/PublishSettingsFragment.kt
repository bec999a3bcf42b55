/*
 * Builds the posting settings screen by adding three preference categories and their switches and
 * lists to the given root screen. Several items appear only for certain editions, read from the
 * hosting ConfigActivity. Each preference is created, configured inside apply and then appended to
 * root through let, so the on-screen order is the order of the calls below. Most keys and defaults
 * come from TPConfig entries, while some use literal keys and literal defaults. The
 * initial-visibility list keeps its own summary in step with the chosen value. On API 26 and
 * later, a plain row opens the system notification-channel page for this app.
 */
package com.fennoria.config_impl.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.text.SpannableStringBuilder
import androidx.activity.ComponentActivity
import androidx.preference.ListPreference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreference
import com.fennoria.common.Pref
import com.fennoria.config_impl.ConfigColor
import com.fennoria.config_impl.R
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.appendWith
import g3.SymbolIcon
import g3.PauseIcon
import g3.RefreshIcon

/**
 * Settings page whose content comes entirely from its override of addPreferenceContents.
 */
class PublishSettingsFragment : ConfigFragmentBase() {
    /**
     * Called with the screen root. The InlinedApi lint warning is suppressed because the
     * notification-channel Settings constants are referenced only inside the SDK_INT check for
     * Android O.
     */
    @SuppressLint("InlinedApi")
    override fun addPreferenceContents(
        activity: ComponentActivity,
        root: PreferenceScreen
    ) {
        // Unchecked cast: it throws ClassCastException unless the host is a ConfigActivity. After
        // it, the compiler treats activity as ConfigActivity, so edition and logger can be read.
        activity as ConfigActivity
        val edition = activity.edition
        val logger = activity.logger

        // category for UI
        PreferenceCategory(activity)
            .apply {
                // The preferences below are added to root, not to this category, so they sit after
                // its header only because they are added after it.
                title = "UI"
                key = "UI"
                root.addPreference(this)

                // ListPreference: Font size
                ListPreference(activity).apply {
                    key = TPConfig.tweetFontSize.prefKey
                    setTitle(R.string.config_tweet_font_size)
                    // ListPreference replaces %s with the label of the current entry, so the
                    // summary shows "120%" when the stored value is "120".
                    summary = "%s"
                    listOf(
                        "60%" to "60",
                        "80%" to "80",
                        "100%" to "100",
                        "120%" to "120",
                        "150%" to "150",
                        "200%" to "200",
                    ).apply {
                        entries = this.map { it.first }.toTypedArray()
                        entryValues = this.map { it.second }.toTypedArray()
                    }
                    // Going through Float and then Int gives a whole-number string, such as "100"
                    // for 100.0f, which is the form used in entryValues, so the default can match
                    // an entry.
                    setDefaultValue(TPConfig.tweetFontSize.defaultValue.toFloat().toInt().toString())
                    setIcon(RefreshIcon.TEXT_WIDTH, ConfigColor.APP)
                }.let {
                    root.addPreference(it)
                }

                // SwitchPreference: Show remain tweet length.
                SwitchPreference(activity).apply {
                    key = TPConfig.showRemainTweetLength.prefKey
                    // Title and summary go through helpers that also receive the edition, unlike
                    // the plain setTitle calls used elsewhere.
                    setTitleWithReplaceTootsIfMastodonEdition(R.string.config_show_remain_tweet_length, edition)
                    setSummaryWithReplaceTootsIfMastodonEdition(R.string.config_show_remain_tweet_length_summary, edition)
                    setIcon(PauseIcon.PROGRESS_2, ConfigColor.APP)
                    setDefaultValue(TPConfig.showRemainTweetLength.defaultValue)
                }.let {
                    root.addPreference(it)
                }

                // SwitchPreference: Count tweet length as 280
                if (edition.isFull()) {
                    SwitchPreference(activity).apply {
                        key = TPConfig.countTweetAs280.prefKey
                        setTitle(R.string.config_count_tweet_length_as_280)
                        setSummary(R.string.config_count_tweet_length_as_280_summary)
                        setIcon(PauseIcon.PROGRESS_2, ConfigColor.APP)
                        setDefaultValue(TPConfig.countTweetAs280.defaultValue)
                    }.let {
                        root.addPreference(it)
                    }
                }

                // ListPreference: Initial visibility
                if (edition.isぞーぺんorFull()) {
                    ListPreference(activity).apply {
                        key = TPConfig.initialVisibility.prefKey
                        // Logs the currently stored value at debug level while the screen is
                        // built.
                        logger.dd("initialVisibility[${TPConfig.initialVisibility.value}]")
                        title = "" +
                            getString(R.string.config_initial_visibility) +
                            (if (edition.isFull()) "(Mastodon)" else "")

                        setIcon(PauseIcon.GLOBE, ConfigColor.APP)

                        // エントリーと初期値(summary)の設定
                        val entries = Mastodon4jUtil.getVisibilityResources().map {
                            val str = SpannableStringBuilder().apply {
                                appendWith(this, " ").drawable(requireContext(), it.iconId, TPColor.ICON_DEFAULT_COLOR, scale = 1.1f)
                                append(" ")
                                append(getString(it.textId))
                            }
                            Pair(str, it.visibility.value)
                        }
                        this.entries = entries.map { it.first }.toTypedArray()
                        this.entryValues = entries.map { it.second }.toTypedArray()
                        setDefaultValue(TPConfig.initialVisibility.defaultValue)
                        // The summary is set by hand instead of with "%s". It is the label whose
                        // value equals the current TPConfig value, or empty when no entry matches.
                        val currentValue = entries.firstOrNull { it.second == TPConfig.initialVisibility.value }
                        this.summary = currentValue?.first ?: ""
                        // Keeps the summary in step with a new choice by looking up the label for
                        // newValue. Returning true lets the preference store the new value.
                        setOnPreferenceChangeListener { _, newValue ->
                            val selectedValue = entries.firstOrNull { it.second == newValue }
                            this.summary = selectedValue?.first ?: ""
                            true
                        }
                    }.let {
                        root.addPreference(it)
                    }
                }

                // Show tweet confirm dialog
                SwitchPreference(activity).apply {
                    key = TPConfig.showTweetConfirmDialog.prefKey
                    setTitleWithReplaceTootsIfMastodonEdition(R.string.config_show_tweet_confirm_dialog_title, edition)
                    setSummaryWithReplaceTootsIfMastodonEdition(R.string.config_show_tweet_confirm_dialog_summary, edition)
                    // Same pattern as the other switches, with key and default taken from
                    // TPConfig.showTweetConfirmDialog.
                    setIcon(TPIcons.newTweet.icon, ConfigColor.APP)
                    setDefaultValue(TPConfig.showTweetConfirmDialog.defaultValue)
                }.let {
                    root.addPreference(it)
                }

                // ActionbarにTweetボタンを出す
                if (edition.isFull()) {
                    SwitchPreference(activity).apply {
                        // Uses a literal key and a literal default of false instead of a TPConfig
                        // entry.
                        key = "ShowActionbarTweetButton"
                        setTitle(R.string.config_show_actionbar_tweet_button)
                        setSummary(R.string.config_show_actionbar_tweet_button_summary)
                        setIcon(TPIcons.sendButton.icon, ConfigColor.APP)
                        setDefaultValue(false)
                    }.let {
                        root.addPreference(it)
                    }
                }

                // キノコボタンを出す
                SwitchPreference(activity).apply {
                    key = "ShowMushroomButton"
                    setTitle(R.string.config_show_mushroom_button)
                    setSummary(R.string.config_show_mushroom_button_summary)
                    setIcon(PauseIcon.PICTURE, ConfigColor.APP)
                    // Defaults to on, unlike the neighbouring literal-key switches, which default
                    // to off.
                    setDefaultValue(true)
                }.let {
                    root.addPreference(it)
                }

                // 絵文字IMEボタンを出す
                SwitchPreference(activity).apply {
                    key = "ShowEmojiIME"
                    setTitle(R.string.config_show_emoji_ime_title)
                    setSummary(R.string.config_show_emoji_ime_summary)
                    setIcon(PauseIcon.PICTURE, ConfigColor.APP)
                    setDefaultValue(false)
                }.let {
                    root.addPreference(it)
                }

                SwitchPreference(activity).apply {
                    key = "HideComposeReplyAreaByDefault"
                    setTitle(R.string.config_hide_compose_reply_area_by_default_title)
                    setSummary(R.string.config_hide_compose_reply_area_by_default_summary)
                    setIcon(PauseIcon.REPLY, ConfigColor.APP)
                    setDefaultValue(false)
                }.let {
                    root.addPreference(it)
                }
            }

        // Category: Image uploading
        PreferenceCategory(activity).apply {
            // setTitle returns Unit, so inside this apply `key` resolves to the enclosing category
            // and sets its key to "image_upload".
            setTitle(R.string.config_image_uploading_category).apply { key = "image_upload" }
            root.addPreference(this)

            // ListPreference: Image size
            ListPreference(activity).apply {
                key = "UploadImageSize"
                setTitle(R.string.config_upload_image_size_title)
                setIcon(PauseIcon.CAMERA, ConfigColor.APP)
                // Labels and stored values are the same strings. The default "4000" is the largest
                // option.
                entries = arrayOf("800", "1000", "2000", "4000")
                entryValues = arrayOf("800", "1000", "2000", "4000")
                setDefaultValue("4000") // set initial value
                setSummary(R.string.config_upload_image_size_summary)
            }.let {
                root.addPreference(it)
            }
            ListPreference(activity).apply {
                key = "UploadImageQuality"
                setTitle(R.string.config_upload_image_quality_title)
                setIcon(PauseIcon.CAMERA, ConfigColor.APP)
                val names = listOf(
                        R.string.upload_image_quality_good,
                        R.string.upload_image_quality_better,
                        R.string.upload_image_quality_best
                ).map {
                    getString(it)
                }
                entries = names.toTypedArray()
                // Matched by index to the labels above: good → "70", better → "90", best → "100".
                // The default "90" therefore selects the "better" label.
                entryValues = arrayOf("70", "90", "100")
                setDefaultValue("90") // set initial value
                setSummary(R.string.config_upload_image_quality_summary)
            }.let {
                root.addPreference(it)
            }
            ListPreference(activity).apply {
                key = "GalleryAction"
                setTitle(R.string.config_gallery_action)
                setSummary(R.string.config_gallery_action_summary)
                setIcon(PauseIcon.PICTURE, ConfigColor.APP)
                // Labels from the string array are paired by index with Pref.GALLERY_ACTIONS, so
                // both must keep the same length and order. The default is the ACTION_PICK intent
                // action string, and it shows as selected only if that list contains it.
                entries = activity.resources.getStringArray(R.array.config_gallery_actions)
                entryValues = Pref.GALLERY_ACTIONS
                setDefaultValue("android.intent.action.PICK")
            }.let {
                root.addPreference(it)
            }
        }

        // Category: others
        PreferenceCategory(activity).apply {
            // As in the image category, `key` here sets the category's own key, this time to
            // "others".
            setTitle(R.string.another_menu).apply { key = "others" }
            root.addPreference(this)

            // SwitchPreference: Live tweet mode.
            SwitchPreference(activity).apply {
                key = TPConfig.liveTweetMode.prefKey
                setTitleWithReplaceTootsIfMastodonEdition(R.string.config_live_tweet_mode_title, edition)
                setSummaryWithReplaceTootsIfMastodonEdition(R.string.config_live_tweet_mode_summary, edition)
                setIcon(TPIcons.hashtagIcon, ConfigColor.APP)
                setDefaultValue(TPConfig.liveTweetMode.defaultValue)
            }.let {
                root.addPreference(it)
            }

            // SwitchPreference: Use screen name completion.
            if (edition.isFull()) {
                SwitchPreference(activity).apply {
                    key = TPConfig.useScreenNameCompletion.prefKey
                    setTitle(R.string.config_use_screen_name_completion)
                    setSummary(R.string.config_use_screen_name_completion_summary)
                    setIcon(SymbolIcon.AT, ConfigColor.APP)
                    setDefaultValue(TPConfig.useScreenNameCompletion.defaultValue)
                }.let {
                    root.addPreference(it)
                }
            }

            // ListPreference: Auto save count
            ListPreference(activity).apply {
                key = "AutoSaveCount"
                setTitle(R.string.config_auto_save_count)
                // The summary shows the chosen label, for example "None" for the stored value "0".
                summary = "%s"
                setIcon(PauseIcon.SAVE, ConfigColor.APP)
                listOf(
                    "None" to "0",
                    "1" to "1",
                    "3" to "3",
                    "5" to "5",
                    "10" to "10",
                ).apply {
                    entries = this.map { it.first }.toTypedArray()
                    entryValues = this.map { it.second }.toTypedArray()
                    // Although this call sits inside the list's apply, setDefaultValue resolves to
                    // the enclosing ListPreference, giving it a default of "3".
                    setDefaultValue("3")
                }
            }.let {
                root.addPreference(it)
            }

            // 通知設定
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A nested screen used only as a clickable row. It has no key, so nothing is
                // stored for it.
                preferenceManager.createPreferenceScreen(activity).apply {
                    val title = "${getString(R.string.config_notification_category)}(${getString(R.string.pane_name_tweet)})"
                    setTitleWithReplaceTootsIfMastodonEdition(title, edition)
                    setIcon(PauseIcon.RSS, ConfigColor.APP)
                    // Opens the system settings page for the "channel_tweet" channel of this app's
                    // package. Returning true marks the click as handled.
                    setOnPreferenceClickListener {
                        val intent = Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                            putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, "channel_tweet")
                            putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, (activity as ConfigActivity).packageName)
                        }
                        startActivity(intent)
                        true
                    }
                }.let {
                    root.addPreference(it)
                }
            }

            // Use v2 tweet post API mode
            if (edition.isFull()) {
                // Shown only in the full edition. Key and default come from
                // TPConfig.useV2TweetPost.
                SwitchPreference(activity).apply {
                    key = TPConfig.useV2TweetPost.prefKey
                    setTitle(R.string.config_v2_tweet_post_title)
                    setSummary(R.string.config_v2_tweet_post_summary)
                    setIcon(TPIcons.v2TweetPostMode.icon, ConfigColor.APP)
                    setDefaultValue(TPConfig.useV2TweetPost.defaultValue)
                }.let {
                    root.addPreference(it)
                }
            }
        }
    }
}
