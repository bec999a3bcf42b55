/*
 * Helpers for unit conversion, downloading text, string and URL parsing, version and configuration
 * queries, the clipboard and view settings. The Context-taking conversions get Resources through
 * resourcesOf and delegate to the Resources overloads, and the Int forms round the Float result.
 * downloadStringWithRedirect builds on OkHttp3Util and closes the response it receives.
 * getParamsFromUrl decodes through StringUtil.urlDecode, and getAppVersionString reads
 * VersionInfo.
 */
package jp.quasatro.util

import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.util.TypedValue
import android.view.View

import androidx.annotation.StringRes

import okhttp3.OkHttpClient

import java.io.FileFilter
import java.io.IOException

object TkUtil {

    private val TWITTER_GIF_IMAGE_URL_REGEX = Regex("^https?://(pbs|video)\\.twimg\\.com/tweet_video(_thumb)?/.+")

    /**
     * dip を画面密度に応じたピクセル数に変換する (四捨五入). context が null ならシステムの密度を使う.
     */
    fun dipToPixel(context: Context?, dip: Int): Int = dipToPixel(resourcesOf(context), dip)

    fun dipToPixel(context: Context?, dip: Float): Float = dipToPixel(resourcesOf(context), dip)

    /**
     * Adding 0.5 before truncating rounds halves up for positive sizes. 3 dip at density 1.5 is
     * 4.5 px, which gives 5.
     */
    fun dipToPixel(resources: Resources, dip: Int): Int = (dipToPixel(resources, dip.toFloat()) + 0.5f).toInt()

    fun dipToPixel(resources: Resources, dip: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, resources.displayMetrics)

    /**
     * sp (フォントの拡大率込み) をピクセル数に変換する.
     */
    fun spToPixel(context: Context?, sp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resourcesOf(context).displayMetrics)

    private fun resourcesOf(context: Context?): Resources = context?.resources ?: Resources.getSystem()

    /**
     * url の内容を文字列で取得する. リダイレクトは辿る. 失敗時は null.
     */
    fun downloadStringWithRedirect(client: OkHttpClient, url: String): String? {
        val response = OkHttp3Util.getUrlResponseWithRedirect(client, url) ?: return null
        return try {
            // use closes the response even when reading the body throws. A response without a body
            // gives null.
            response.use { it.body?.string() }
        } catch (e: IOException) {
            MyLog.ee(e)
            null
        }
    }

    /**
     * text の先頭 length 文字を返却する. サロゲートペアの途中では切らない.
     */
    fun getHeadingText(text: String, length: Int): String {
        val heading = text.take(length)
        // A high surrogate as the last kept char means the cut split a pair, so it is dropped. "a"
        // followed by a two-char emoji, cut to 2, gives "a". When nothing was cut, the text comes
        // back whole.
        return if (heading.length < text.length && heading.isNotEmpty() && heading.last().isHighSurrogate()) {
            heading.dropLast(1)
        } else {
            heading
        }
    }

    /**
     * Twitter の GIF 動画 (tweet_video) の URL か.
     */
    fun isTwitterGifImageUrl(url: String?): Boolean {
        // A whole-string match on host pbs or video and path tweet_video or tweet_video_thumb.
        return url != null && TWITTER_GIF_IMAGE_URL_REGEX.matches(url)
    }

    /**
     * Android 12 (API 31) 以降では PendingIntent.FLAG_MUTABLE, それより前は 0.
     */
    val pendingIntentMutableFlagIfOverS: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0

    fun visibilityToText(visibility: Int): String {
        return when (visibility) {
            View.VISIBLE -> "VISIBLE"
            View.INVISIBLE -> "INVISIBLE"
            View.GONE -> "GONE"
            else -> "UNKNOWN($visibility)"
        }
    }

    fun setTextToClipboard(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
    }

    /**
     * ファイル名全体が regex にマッチするファイルだけを通すフィルタ.
     */
    fun getFileRegexFilter(regex: String): FileFilter {
        val r = Regex(regex)
        // Directories are rejected, and the whole name must match. ".*\\.png" accepts "a.png" but
        // not "a.png.bak".
        return FileFilter { it.isFile && r.matches(it.name) }
    }

    /**
     * url のクエリパラメータを (デコードして) 出現順の Map で返却する.
     */
    fun getParamsFromUrl(url: String): Map<String, String> {
        // The query is the text after the first '?', up to any '#'. With no '?' the map is empty,
        // since the single empty piece is filtered out.
        val query = url.substringAfter('?', "").substringBefore('#')
        // For a repeated key the last value wins, but the key keeps its first position:
        // "a=1&b=&a=2" gives a=2 and an empty b. A part without '=' gets an empty value, and a
        // part that fails to decode is kept raw.
        return query.split('&').filter { it.isNotEmpty() }.associate {
            val key = it.substringBefore('=')
            val value = it.substringAfter('=', "")
            (StringUtil.urlDecode(key) ?: key) to (StringUtil.urlDecode(value) ?: value)
        }
    }

    /**
     * "<appNameResId の文字列> v<versionName>/r<versionCode>".
     */
    @Suppress("DEPRECATION")
    fun getAppVersionString(context: Context, @StringRes appNameResId: Int): String {
        val info = VersionInfo.getVersionInfo(context)
        // Example: "MyApp v1.2/r12". When version info cannot be read, "x.x.x" and "?" are used
        // instead.
        return context.getString(appNameResId) + " v" + (info?.name ?: "x.x.x") + "/r" + (info?.code ?: "?")
    }

    fun isDarkModeConfiguration(context: Context): Boolean {
        // uiMode also carries the UI type bits, so only the night bits are compared.
        val nightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return nightMode == Configuration.UI_MODE_NIGHT_YES
    }

    fun setViewLayerTypeToSoftware(view: View?) {
        view?.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }
}
