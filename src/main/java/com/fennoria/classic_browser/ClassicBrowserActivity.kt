/*
 * Shows the page from the LOCATION extra in a WebView and sends the toolbar, the button bar, long
 * taps, downloads and the page's file inputs to the static handlers in the companion object. Each
 * handler gets this activity as an argument and works on its webView, location and
 * filePathCallback. location is read once in onCreate and stays the page the top button returns
 * to. A file request from the page parks its callback in filePathCallback while
 * fileChooserLauncher asks for a file, and onFileChooserResult answers and clears it, so at most
 * one request is open at a time.
 */
package com.fennoria.classic_browser

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.fennoria.common.util.PrefUtil
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import jp.quasatro.util.MyLogger
import org.json.JSONArray
import org.koin.android.ext.android.inject

/**
 * The in-app browser: a WebView with a toolbar (tap: the page's URL), buttons (back, reload, top
 * page, bookmarks, open in the browser, menu), a long-tap menu on links, downloads and the file
 * chooser. LOCATION is the page to open; BROWSER_URL, when given, is what "open in the browser"
 * opens instead of the current page.
 */
class ClassicBrowserActivity : AppCompatActivity() {
    private val logger = MyLogger("[Browser]: ")
    /**
     * Resolved from Koin on first use, which is the setTheme call at the top of onCreate.
     */
    private val sharedUtilProvider: SharedUtilProvider by inject()
    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var webView: WebView
    /**
     * The LOCATION extra, or empty when absent; currentUrl falls back to it while the WebView has
     * no URL, and the top button loads it again.
     */
    private lateinit var location: String
    /**
     * The page's pending file request: set by onShowFileChooser, answered and cleared by
     * onFileChooserResult, null when none is open.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started. GetContent returns the picked Uri, or null when the user backs out.
     */
    @Suppress("UNCHECKED_CAST")
    private val fileChooserLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent(), BrowserFileChooserResultListener(this) as androidx.activity.result.ActivityResultCallback<Uri?>)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it is in place when the window and views are
        // created.
        sharedUtilProvider.setTheme(this, ThemeType.NO_ACTION_BAR)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_classic_browser)
        location = intent.getStringExtra("LOCATION") ?: ""
        logger.dd("location[$location]")

        val toolbar = findViewById<Toolbar>(R.id.browser_toolbar)
        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
        toolbar.setNavigationOnClickListener(BrowserNavigationClickListener(this))
        toolbar.setOnClickListener(BrowserToolbarClickListener(this))

        val progress = findViewById<ProgressBar>(R.id.browser_progress)
        webView = findViewById(R.id.browser_webview)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // The subtitle takes the URL as soon as a load starts, but the title changes only
                // when the load finishes, so during a load the title still names the previous
                // page.
                toolbar.subtitle = url
            }

            override fun onPageFinished(view: WebView, url: String) {
                toolbar.title = view.title
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress.progress = newProgress
                progress.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }

            override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
                // An earlier request that was never answered gets null first, so its file input is
                // released before the callback is replaced.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = callback
                fileChooserLauncher.launch(params.acceptTypes.firstOrNull { it.isNotEmpty() } ?: "*/*")
                // Returning true tells the WebView that the app shows the chooser and will answer
                // the callback itself.
                return true
            }
        }
        webView.setDownloadListener(BrowserDownloadListener(this))
        webView.setOnLongClickListener(BrowserWebViewLongClickListener(webView, this))

        // These four buttons share one click listener class and one long-click listener class, and
        // onButtonClick tells them apart by view id. Bookmark and menu get their own click
        // listeners and no long-click.
        listOf(R.id.browser_back, R.id.browser_reload, R.id.browser_top, R.id.browser_open_browser).forEach {
            findViewById<View>(it).setOnClickListener(BrowserButtonClickListener(this))
            findViewById<View>(it).setOnLongClickListener(BrowserButtonLongClickListener(this))
        }
        findViewById<View>(R.id.browser_bookmark).setOnClickListener(BrowserBookmarkClickListener(this))
        findViewById<View>(R.id.browser_menu).setOnClickListener(BrowserMenuClickListener(this))

        webView.loadUrl(location)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // System back walks the page history first and leaves the activity only when there is
        // nothing to go back to.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    /**
     * webView.url is null until a page has started loading, and location stands in until then.
     */
    private fun currentUrl(): String = webView.url ?: location

    private fun share(url: String) =
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url), null))

    /**
     * When no app can take the URL, the failure is only logged and the user sees no message.
     */
    private fun openExternal(url: String) = try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        logger.dd("no activity for[$url]")
    }

    /**
     * Labels come from the string ids in list order, so the tapped position which maps back to the
     * same pair's action. The title is left off when null.
     */
    private fun menu(title: Int?, items: List<Pair<Int, () -> Unit>>) {
        AlertDialog.Builder(this).apply { title?.let { setTitle(it) } }
            .setItems(items.map { getString(it.first) }.toTypedArray()) { _, which -> items[which].second() }
            .show()
    }

    companion object {
        /**
         * Preference key under which the bookmark list is written as a JSON array string.
         */
        private const val KEY_BOOKMARKS = "BrowserBookmarks"

        /**
         * Adds the current page to the bookmarks and lists them; a pick opens it.
         */
        @JvmStatic
        fun onBookmarkClick(activity: ClassicBrowserActivity, view: View) {
            val prefs = PrefUtil.sharedPreferences
            val bookmarks = PrefUtil.getStringList(prefs, KEY_BOOKMARKS)
            val url = activity.currentUrl()
            // New URLs go to the front: [a, b] with current page c becomes [c, a, b] and is saved.
            // A URL already listed is neither moved nor saved again.
            if (url !in bookmarks) {
                bookmarks.add(0, url)
                prefs.edit().putString(KEY_BOOKMARKS, JSONArray(bookmarks).toString()).apply()
            }
            // The dialog lists every bookmark, including the one just added, in stored order.
            AlertDialog.Builder(activity).setTitle(R.string.bookmarked_message)
                .setItems(bookmarks.toTypedArray()) { _, which -> activity.webView.loadUrl(bookmarks[which]) }
                .show()
        }

        @JvmStatic
        fun onButtonClick(activity: ClassicBrowserActivity, view: View) {
            when (view.id) {
                // With no history, this button closes the browser, as system back does.
                R.id.browser_back -> if (activity.webView.canGoBack()) activity.webView.goBack() else activity.finish()
                R.id.browser_reload -> activity.webView.reload()
                // Top returns to the LOCATION page, not to the first history entry.
                R.id.browser_top -> activity.webView.loadUrl(activity.location)
                // BROWSER_URL, when the intent carries it, wins over the page currently shown,
                // wherever the user has navigated.
                R.id.browser_open_browser -> activity.openExternal(activity.intent.getStringExtra("BROWSER_URL") ?: activity.currentUrl())
            }
        }

        /**
         * A long tap on a button names it.
         */
        @JvmStatic
        fun onButtonLongClick(activity: ClassicBrowserActivity, view: View): Boolean {
            Toast.makeText(activity, (view as? android.widget.TextView)?.text, Toast.LENGTH_SHORT).show()
            // Returning true consumes the long tap, so no click fires after it.
            return true
        }

        /**
         * The history dialog: index is the current entry when the dialog opened, which the picked
         * entry.
         */
        @JvmStatic
        fun onDialogClick(confirmed: Boolean, activity: ClassicBrowserActivity, index: Int, webView: WebView, dialog: DialogInterface, which: Int) {
            // The offset is relative to the entry that was current when the dialog opened. With
            // index 3, picking 1 goes back two entries and picking 3 stays put. Unconfirmed clicks
            // only dismiss.
            if (confirmed) webView.goBackOrForward(which - index)
            dialog.dismiss()
        }

        @JvmStatic
        fun onWebViewDownloadStart(activity: ClassicBrowserActivity, url: String, userAgent: String, contentDisposition: String, mimeType: String, contentLength: Long) {
            activity.logger.dd("download[$url], [$mimeType], [$contentLength]")
            // The file name is guessed from the URL, the Content-Disposition header and the MIME
            // type.
            val name = URLUtil.guessFileName(url, contentDisposition, mimeType)
            val request = try {
                // DownloadManager.Request throws IllegalArgumentException for URIs other than http
                // and https, such as blob: or data: links; those are logged and dropped. The
                // WebView's user agent is sent along with the request.
                DownloadManager.Request(Uri.parse(url))
                    .setMimeType(mimeType)
                    .addRequestHeader("User-Agent", userAgent)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            } catch (e: IllegalArgumentException) {
                activity.logger.dd("download not supported[$url]")
                return
            }
            (activity.getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            Toast.makeText(activity, name, Toast.LENGTH_SHORT).show()
        }

        /**
         * The picked file goes to the page's file input (none when the chooser was cancelled).
         */
        @JvmStatic
        fun onFileChooserResult(activity: ClassicBrowserActivity, uri: Uri?) {
            activity.filePathCallback?.onReceiveValue(uri?.let { arrayOf(it) })
            // Cleared so the guard in onShowFileChooser does not answer the same callback a second
            // time.
            activity.filePathCallback = null
        }

        @JvmStatic
        fun onMenuClick(activity: ClassicBrowserActivity, view: View) {
            val webView = activity.webView
            // pageUp and pageDown with true jump to the top and the bottom and return Boolean, so
            // Unit ends those lambdas to fit () -> Unit. The URL entry reuses the toolbar dialog.
            activity.menu(null, listOf(
                R.string.browser_reload_button to { webView.reload() },
                R.string.browser_scroll_to_top_button to { webView.pageUp(true); Unit },
                R.string.browser_scroll_to_bottom_button to { webView.pageDown(true); Unit },
                R.string.browser_share_menu to { activity.share(activity.currentUrl()) },
                R.string.browser_show_url_menu to { onToolbarClick(activity, view) },
                R.string.browser_history to {
                    val history = webView.copyBackForwardList()
                    // Entries run from the oldest at index 0, and an entry without a title is
                    // shown by its URL.
                    val titles = (0 until history.size).map { history.getItemAtIndex(it).title ?: history.getItemAtIndex(it).url }
                    // The listener's arguments match onDialogClick's first four parameters:
                    // confirmed, activity, the index that is current now, and the WebView.
                    AlertDialog.Builder(activity).setTitle(R.string.browser_history)
                        .setItems(titles.toTypedArray(), BrowserDialogClickListener(true, activity, history.currentIndex, webView))
                        .show()
                    // The builder chain yields an AlertDialog, so Unit ends the lambda to fit ()
                    // -> Unit.
                    Unit
                },
                R.string.browser_exit_button to { activity.finish() },
            ))
        }

        /**
         * Closes at once and ignores the page history, unlike the back button.
         */
        @JvmStatic
        fun onNavigationClick(activity: ClassicBrowserActivity, view: View) = activity.finish()

        /**
         * The page's URL, with a copy button.
         */
        @JvmStatic
        fun onToolbarClick(activity: ClassicBrowserActivity, view: View) {
            // The URL is read once when the dialog opens, and copy puts that string on the
            // clipboard even if the page has moved on.
            val url = activity.currentUrl()
            AlertDialog.Builder(activity).setTitle(R.string.browser_url_confirm_title).setMessage(url)
                .setPositiveButton(R.string.browser_url_confirm_copy) { _, _ ->
                    (activity.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("url", url))
                    Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton(R.string.browser_url_confirm_cancel, null)
                .show()
        }

        /**
         * A long tap on a link or image: open it here, in the browser, or share it.
         */
        @JvmStatic
        fun onWebViewLongClick(webView: WebView, activity: ClassicBrowserActivity, view: View): Boolean {
            // extra holds the link or image URL for such hits and is null for plain text or empty
            // space. Returning false then leaves the long tap to the WebView's default handling.
            val url = webView.hitTestResult.extra ?: return false
            activity.menu(R.string.browser_long_click_menu_title, listOf(
                R.string.browser_long_click_menu_open to { webView.loadUrl(url) },
                R.string.browser_long_click_menu_open_browser to { activity.openExternal(url) },
                R.string.browser_long_click_menu_share to { activity.share(url) },
            ))
            return true
        }
    }
}
