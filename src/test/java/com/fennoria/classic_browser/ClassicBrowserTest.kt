/*
 * Drives the in-app browser activity, built from the intent that the Koin-registered
 * ActivityProvider creates from a page address and a separate original address. The first test
 * follows each listener the activity sets on its WebView and buttons. It checks the page loaded,
 * the original address opened outside, a bookmark saved to preferences, a download handed to
 * DownloadManager and a file chooser answered. The second test checks that an address no app
 * handles and a download of a data: address leave the activity running.
 */
package com.fennoria.classic_browser

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebChromeClient
import com.fennoria.R
import com.fennoria.common.util.PrefUtil
import com.fennoria.shared_api.ActivityProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The in-app browser as ActivityProvider opens it, with the listeners it registers. */
@RunWith(RobolectricTestRunner::class)
class ClassicBrowserTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun theBrowserOpensTheLinkAndJoinsItsButtonsBookmarksDownloadsAndFileChooser() {
        val url = "http://127.0.0.1/page"
        // The third argument is the address the open-in-browser button hands on, not the page that
        // is loaded.
        val intent = GlobalContext.get().get<ActivityProvider>().createInternalClassicBrowserIntent(context, url, "https://example.com/original")
        val browser = Robolectric.buildActivity(ClassicBrowserActivity::class.java, intent).setup().get()
        val web = shadowOf(browser.webView)
        assertEquals(url, web.lastLoadedUrl)

        browser.findViewById<View>(R.id.browser_open_browser).performClick()
        assertEquals("https://example.com/original", shadowOf(browser).nextStartedActivity.dataString)

        browser.findViewById<View>(R.id.browser_bookmark).performClick()
        // Bookmarks are stored as a string list under BrowserBookmarks. One tap stores the page
        // address once.
        assertEquals(listOf(url), PrefUtil.getStringList(PrefUtil.sharedPreferences, "BrowserBookmarks"))

        web.downloadListener.onDownloadStart("http://127.0.0.1/a.zip", "ua", "", "application/zip", 10)
        // The shadow DownloadManager counts the requests enqueued, so 1 means exactly one download
        // was handed on.
        assertEquals(1, shadowOf(context.getSystemService(DownloadManager::class.java)).requestCount)

        var picked: List<Uri>? = null
        // The callback receives the picked Uri array or null. toList turns it into a list that
        // compares by content.
        web.webChromeClient.onShowFileChooser(browser.webView, { picked = it?.toList() }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        })
        val chooser = shadowOf(browser).nextStartedActivityForResult.intent
        // The chooser is expected to carry the accept type from the params as its MIME type.
        assertEquals("image/*", chooser.type)
        // receiveResult delivers the picker's answer to the browser as its activity result, which
        // is expected to reach the callback above.
        shadowOf(browser).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/1")))
        assertEquals(listOf(Uri.parse("content://files/1")), picked)
    }

    @Test
    fun aLinkThatNoAppOpensAndADownloadOfADataAddressLeaveTheBrowserOpen() {
        val intent = GlobalContext.get().get<ActivityProvider>().createInternalClassicBrowserIntent(context, "http://127.0.0.1/page", "foo:bar")
        val browser = Robolectric.buildActivity(ClassicBrowserActivity::class.java, intent).setup().get()
        // With checkActivities on, starting an intent that no activity resolves throws in
        // Robolectric. The foo:bar address has no handler, so the click takes the path where no
        // app opens the link.
        shadowOf(context).checkActivities(true)
        browser.findViewById<View>(R.id.browser_open_browser).performClick()

        shadowOf(browser.webView).downloadListener.onDownloadStart("data:text/plain,hi", "ua", "", "text/plain", 2)
        // A data: address is expected to produce no DownloadManager request.
        assertEquals(0, shadowOf(context.getSystemService(DownloadManager::class.java)).requestCount)
        assertFalse(browser.isFinishing)
    }
}
