/*
 * Sends text to the Google Translate app after checking whether that app is installed.
 * translateWithConfirm() opens the app straight away when it is present. When it is missing, the
 * method shows a dialog offering the store page or an attempt to open the app anyway. Both paths
 * end in openGoogleTranslateApp(), which builds an intent that depends on the API level and
 * launches it through the fragment's googleTranslateLauncher.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.auth_api.di.asAuthInstanceProvider
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class TranslateUseCase(
    private val fragment: TimelineFragment
) : KoinComponent {
    /**
     * Resolved lazily from Koin on first use, which is the store URL lookup below.
     */
    private val flavorConstants: FlavorConstants by inject()

    fun translateWithConfirm(text: String) {
        // The URL is read before the check so the positive button's lambda can capture it.
        val googleTranslateAppStoreUrl = flavorConstants.getGoogleTranslateAppStoreUrl()

        if (!SharedUtil.isGoogleTranslateAppInstalled(fragment.requireContext())) {
            val activity = fragment.activity
            MyAlertDialog.Builder(activity)
                    .setTitle(R.string.translate_app_guide_dialog_title)
                    .setMessage(fragment.getString(R.string.translate_app_guide_dialog_message, activity!!.asAuthInstanceProvider().flavorConstants.storeName))
                    .setPositiveButton(R.string.emojipicker_guide_dialog_download) { _, _ ->
                        try {
                            fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(googleTranslateAppStoreUrl)))
                        } catch (e: Exception) {
                            MyLog.e(e)
                        }
                    }
                    .setNeutralButton(R.string.common_no) { _: DialogInterface, _: Int -> openGoogleTranslateApp(text) }
                    .show()
            // Returning here keeps the app from being opened while the dialog still waits for a
            // choice.
            return
        }

        openGoogleTranslateApp(text)
    }

    private fun openGoogleTranslateApp(text: String) {
        try {
            val intent = Intent()
            // From Android M on, PROCESS_TEXT with the read-only flag off allows the translator to
            // return modified text in its result. Older versions fall back to a plain-text
            // ACTION_SEND.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intent.action = Intent.ACTION_PROCESS_TEXT
                intent.setPackage("com.google.android.apps.translate")
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_PROCESS_TEXT, text)
                intent.putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, false)
            } else {
                intent.action = Intent.ACTION_SEND
                intent.setPackage("com.google.android.apps.translate")
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, text)
            }
            fragment.googleTranslateLauncher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            MyLog.e(e)
            Toast.makeText(fragment.activity, "Google Translate app is not installed...", Toast.LENGTH_SHORT).show()
        } catch (e: NullPointerException) {
            MyLog.e(e)
        }
    }
}
