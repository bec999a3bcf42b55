/*
 * Hosts one settings page. onCreate reads the "ConfigMode" int extra, maps it to a fragment
 * through createFragment and places that fragment in the content area. The injected edition
 * detector, subscription guide and billing delegates, and the logger, hang off the activity;
 * ConfigPreview, for one, uses its logger.
 */
package com.fennoria.config_impl.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.fennoria.config_impl.R
import com.fennoria.domain.EditionType
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.shared_api.BillingDelegate
import com.fennoria.shared_api.SubscriptionGuideDelegate
import jp.quasatro.util.MyLogger
import org.koin.android.ext.android.inject

/**
 * The settings screen: shows the settings page that the "ConfigMode" extra names (the settings
 * root when absent).
 */
class ConfigActivity : AppCompatActivity() {
    val logger = MyLogger("")

    private val editionDetector: EditionDetector by inject()
    /**
     * Read from the detector on every access rather than stored.
     */
    val edition: EditionType get() = editionDetector.editionType
    val subscriptionGuideDelegate: SubscriptionGuideDelegate by inject()
    val billingDelegate: BillingDelegate by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra means MODE_ROOT.
        val mode = intent.getIntExtra("ConfigMode", MODE_ROOT)
        logger.dd("mode[$mode]")
        setTitle(R.string.title_activity_config)
        // the fragment manager brings the page back after a re-creation
        if (savedInstanceState == null) {
            // replace puts a single page in android.R.id.content, and it runs only on a fresh
            // start, so no second copy appears after re-creation.
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, createFragment(mode))
                .commit()
        }
    }

    /**
     * Any value without a branch, MODE_ROOT included, gives ConfigRootFragment; for example, 0 or
     * 12 opens the root.
     */
    private fun createFragment(mode: Int): Fragment = when (mode) {
        MODE_PUBLISH -> PublishSettingsFragment()
        MODE_SEARCH -> SearchSettingsFragment()
        MODE_IMAGE_VIEWER -> ImageViewerSettingsFragment()
        MODE_TRANSLATION -> TranslationSettingsFragment()
        MODE_MENU_ICON_COLOR -> MenuIconColorFragment()
        MODE_BACKUP -> BackupSettingsFragment()
        MODE_ADVANCED -> AdvancedSettingsFragment()
        MODE_THEME -> ThemeConfigFragment()
        MODE_TIMELINE_DISPLAY -> TimelineDisplaySettingsFragment()
        MODE_NOTIFICATION -> NotificationSettingsFragment()
        else -> ConfigRootFragment()
    }

    /**
     * ConfigRootFragment sends these through ActivityProvider, so each mode must keep its branch
     * in createFragment or it opens the root instead.
     */
    companion object {
        // the values of the "ConfigMode" extra (ActivityProvider.createConfigActivityIntent)
        const val MODE_ROOT = 1
        const val MODE_PUBLISH = 2
        const val MODE_SEARCH = 3
        const val MODE_IMAGE_VIEWER = 4
        const val MODE_TRANSLATION = 5
        const val MODE_MENU_ICON_COLOR = 6
        const val MODE_BACKUP = 7
        const val MODE_ADVANCED = 8
        const val MODE_THEME = 9
        const val MODE_TIMELINE_DISPLAY = 10
        const val MODE_NOTIFICATION = 11
    }
}
