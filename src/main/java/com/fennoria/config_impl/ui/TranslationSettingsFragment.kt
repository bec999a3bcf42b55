/*
 * Builds the translation section of a settings screen. It always adds an inline-link switch, and
 * adds the cloud-translation, trial, provider and fallback entries only when the subscription
 * guide can be used. Which dependent entries are shown depends on the two cloud switches and on
 * whether the monthly pack is subscribed. The change listeners refresh that visibility through
 * updateCloudSubPreferenceVisibility, which reloads TPConfig after yielding. Turning cloud
 * translation on goes through the subscription guide, and the guide's success callback checks the
 * switch.
 */
package com.fennoria.config_impl.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreference
import com.fennoria.config_impl.ConfigColor
import com.fennoria.config_impl.R
import com.fennoria.shared_api.SubscriptionGuideDelegate
import com.fennoria.shared_core.TPConfig
import g3.PauseIcon
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.yield
import org.koin.core.component.KoinComponent

class TranslationSettingsFragment : ConfigFragmentBase(), KoinComponent {
    /**
     * Lazy, so the cast runs on first use. If the host activity is not a ConfigActivity, that
     * first use throws ClassCastException.
     */
    private val logger by lazy {
        (activity as ConfigActivity).logger
    }

    /**
     * Must be called while the fragment's view exists, because viewLifecycleOwner is read when the
     * call is made.
     */
    private fun updateCloudSubPreferenceVisibility() {
        viewLifecycleOwner.lifecycleScope.launchWhenCreated {
            // 設定の保存が終わってから読み込み直す
            yield()

            val tpConfig = TPConfig(logger)
            // The visibility checks below read TPConfig's static values, so they depend on load()
            // having refreshed them.
            tpConfig.load()

            // クラウド翻訳の利用をONにしているユーザーもしくはお試しユーザーはクラウドの種類選択を表示する
            findPreference<ListPreference>(TPConfig.cloudTranslationProviderType.prefKey)?.let {
                // The provider list is shown if either switch is on. For example, with cloud off
                // and trial on it is still visible.
                it.isVisible = TPConfig.useCloudTranslation.value || TPConfig.useCloudTranslationTrial.value
            }
            // 「クラウド翻訳に失敗した際にMLKit翻訳を使う」はクラウド翻訳ON時のみ表示する
            findPreference<SwitchPreference>(TPConfig.useMLKitTranslationAfterCloudTranslation.prefKey)?.let {
                // The fallback depends only on the paid switch. With only the trial on it stays
                // hidden.
                it.isVisible = TPConfig.useCloudTranslation.value
            }
        }
    }

    override fun addPreferenceContents(activity: ComponentActivity, root: PreferenceScreen) {
        SwitchPreference(activity).apply {
            // インライン翻訳リンク表示
            key = TPConfig.showInlineTranslationLink.prefKey
            setTitle(R.string.config_show_translation_link)
            setSummary(R.string.config_show_translation_link_summary)
            setIcon(R.drawable.ic_g_translate_4285f4_36dp)
            setDefaultValue(TPConfig.showInlineTranslationLink.defaultValue)
        }.let {
            root.addPreference(it)
        }

        // The same cast as the logger. Its billingDelegate supplies the subscription state read
        // throughout this block.
        val configActivity = activity as ConfigActivity
        configActivity.subscriptionGuideDelegate.let { subscriptionGuidedDelegate ->
            // サブスクリプション案内を使える場合のみクラウド翻訳の設定を表示する
            if (subscriptionGuidedDelegate.canUseSubscriptionGuide) {
                SwitchPreference(activity).apply {
                    // クラウド翻訳を使う
                    key = TPConfig.useCloudTranslation.prefKey
                    setTitle(R.string.config_use_cloud_translation)
                    val defaultSummary = getString(R.string.config_use_cloud_translation_summary)
                    // Computed once when the screen is built. It adds the not-subscribed note only
                    // when the switch is stored ON and the monthly pack is absent, and it is not
                    // updated when the value changes later.
                    summary = if (TPConfig.useCloudTranslation.value && !configActivity.billingDelegate.subscribedMonthlyPack) {
                        defaultSummary + "\n" +
                            getString(R.string.config_use_cloud_translation_summary_not_available_due_to_not_subscribed)
                    } else {
                        defaultSummary
                    }
                    setIcon(this, PauseIcon.CLOUD, ConfigColor.APP)
                    setOnPreferenceChangeListener { preference: Preference, newValue: Any ->
                        logger.dd("翻訳の質を上げる [${newValue}]")
                        // Comparing the boxed Boolean to false matches only an OFF change, so
                        // every other value goes to the guide branch.
                        if (newValue == false) {
                            // ON->OFF の場合は利用許諾の画面を出す必要はなく、直接OFFにすれば良い
                            updateCloudSubPreferenceVisibility()

                            // Once cloud translation is off, the trial switch comes back for users
                            // without the monthly pack.
                            findPreference<SwitchPreference>(TPConfig.useCloudTranslationTrial.prefKey)?.let {
                                // 月額プラン未購読ならお試しを表示する
                                it.isVisible = !configActivity.billingDelegate.subscribedMonthlyPack
                            }
                            // Accepting the change persists OFF, which the yield in the refresh
                            // then waits for.
                            true
                        } else {
                            // OFF->ONの場合は利用許諾
                            subscriptionGuidedDelegate.showSubscriptionGuideForCloudTranslation(
                                activity,
                                configActivity.billingDelegate,
                                this@TranslationSettingsFragment,
                                configActivity.logger,
                                {
                                    // Subscribe successfully
                                    (preference as? SwitchPreference)?.isChecked = true
                                    // Checking the switch in code stores the new value, so the
                                    // refresh that follows sees cloud translation as on.
                                    updateCloudSubPreferenceVisibility()

                                    findPreference<SwitchPreference>(TPConfig.useCloudTranslationTrial.prefKey)?.let {
                                        // 有効化されたらお試しを非表示にする
                                        it.isVisible = false
                                    }
                                },
                            )
                        }
                    }
                    setDefaultValue(TPConfig.useCloudTranslation.defaultValue)
                }.let {
                    root.addPreference(it)
                }

                // クラウド翻訳のお試し
                SwitchPreference(activity).apply {
                    // クラウド翻訳を使う
                    key = TPConfig.useCloudTranslationTrial.prefKey
                    setTitle(R.string.config_use_cloud_translation_trial)
                    setSummary(R.string.config_use_cloud_translation_trial_summary)
                    setIcon(R.drawable.ic_g_translate_4285f4_36dp)
                    setDefaultValue(TPConfig.useCloudTranslationTrial.defaultValue)
                    setOnPreferenceChangeListener { _: Preference, newValue: Any ->
                        logger.dd("クラウド翻訳のお試し[${newValue}]")
                        updateCloudSubPreferenceVisibility()
                        true
                    }
                    // The starting visibility matches what the OFF branch above applies: hidden
                    // for monthly-pack subscribers.
                    isVisible = !configActivity.billingDelegate.subscribedMonthlyPack
                }.let {
                    root.addPreference(it)
                }

                // クラウド翻訳の種別を選ぶ
                ListPreference(activity).apply {
                    key = TPConfig.cloudTranslationProviderType.prefKey
                    setTitle(R.string.config_cloud_translation_provider)
                    // The "%s" summary makes the ListPreference display the name of the selected
                    // entry.
                    summary = "%s"
                    val nameList = arrayOf("DeepL", "Google", "DeepL+Google")
                    // Paired with nameList by index, so "DeepL+Google" is stored as "all". Both
                    // arrays must stay the same length and order.
                    val valueList = arrayOf("deepl", "google", "all")
                    entries = nameList
                    entryValues = valueList
                    // The default is turned into a string because a ListPreference stores string
                    // values that must match an entry in valueList.
                    setDefaultValue("" + TPConfig.cloudTranslationProviderType.defaultValue)
                    setIcon(this, PauseIcon.THUNDER_CLOUD, ConfigColor.APP)
                    // The starting visibility uses the same rule as the refresh method, so the
                    // list looks the same before and after any change.
                    isVisible = TPConfig.useCloudTranslation.value || TPConfig.useCloudTranslationTrial.value
                }.let {
                    root.addPreference(it)
                }

                // クラウド翻訳に失敗した際にMLKit翻訳を使う
                SwitchPreference(activity).apply {
                    key = TPConfig.useMLKitTranslationAfterCloudTranslation.prefKey
                    setTitle(R.string.config_use_mlkit_translation_after_cloud_translation)
                    setSummary(R.string.config_use_mlkit_translation_after_cloud_translation_summary)
                    setIcon(R.drawable.ic_g_translate_4285f4_36dp)
                    setDefaultValue(TPConfig.useMLKitTranslationAfterCloudTranslation.defaultValue)
                    // Hidden for trial-only users, matching the refresh rule.
                    isVisible = TPConfig.useCloudTranslation.value
                }.let {
                    root.addPreference(it)
                }
            }
        }
    }
}
