/*
 * Shared Android helpers with no state of their own: restarting activities, building settings,
 * store and file URIs, styling windows and TextViews, formatting colours and version strings, and
 * showing edition-specific dialogs and toasts. The only state is flavorConstants, which Koin
 * injects lazily the first time a helper reads it. The launcher-icon and emoji-picker helpers
 * depend on that injected value. Every other helper works only from its arguments and platform
 * calls, so none of them needs to be called in any order.
 */
package com.fennoria.shared_core.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.domain.TPColor
import com.fennoria.shared_api.FennoRiaEdition
import com.fennoria.shared_core.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.asMainActivityProvider
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.AppUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkUtil
import jp.quasatro.util.VersionInfo
import jp.quasatro.util.fixTextViewFallbackLineSpacingOnAndroid9OrLater
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import twitter4j.TwitterException
import java.io.File

object SharedUtil : KoinComponent {

    /**
     * Resolved by Koin on first access, so Koin must be started before createSnackbarLauncherIcon
     * or showEmojiPickerInstallConfirmDialogIfNotInstalled runs.
     */
    val flavorConstants: FlavorConstants by inject()

    /**
     * 指定の Activity を再起動
     *
     * @param activity 再起動する Activity
     * @param startupTab viewPager の初期表示ページ
     */
    fun doRestartFennoRiaActivity(activity: Activity, startupTab: Int? = null) {
        val intent = Intent()
        intent.setClass(activity, activity.javaClass)
        // The extra is added for null or any non-zero tab, for example 2, and omitted for 0, so
        // the restarted activity falls back to its default when it reads no STARTUP_TAB.
        if (startupTab == null || startupTab != 0) {
            // 0 以外(null を含む)の場合に追加
            intent.putExtra("STARTUP_TAB", startupTab)
        }
        activity.startActivity(intent)
        // Finishing right after starting the same class replaces the current instance instead of
        // stacking a second copy on top of it.
        activity.finish()
    }

    /**
     * 絵文字キノコ (Emoji Picker for FennoRia) がインストール済みか
     */
    private fun isEmojiMushroomAppInstalled(context: Context): Boolean {
        return AppUtil.isAnyApplicationInstalled(context.packageManager,
            arrayOf("com.fennoria.emojipicker4t"))
    }

    /**
     * @return 自アプリの詳細設定画面を開くためのインテント
     */
    fun createApplicationDetailsSettingsOpenIntent(context: Context): Intent {
        val uri = Uri.parse("package:" + context.packageName)
        return Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
    }

    fun createSnackbarLauncherIcon(resources: Resources): Drawable? {
        // SnackBarの左端にランチャーアイコンを追加する
        return ResourcesCompat.getDrawable(resources,
            flavorConstants.launcherDrawableRes, null)?.also {
            // The drawable is drawn without a view to size it, so explicit bounds of 24dp squared
            // are set. Without them it would keep its default bounds.
            val iconSizeInPixel = TkUtil.dipToPixel(resources, 24f).toInt()
            it.setBounds(0, 0, iconSizeInPixel, iconSizeInPixel)
        }
    }

    fun doRestartAfter1Second(context: Context) {
        MyLog.dd("start RestartActivity")
        val appContext = context.applicationContext

        // RestartMainActivity であるが,作成するIntentはアプリに合わせて作成する
        val intent = appContext.asMainActivityProvider().activityProvider
            .createRestartActivityIntent(context)
        // The intent comes from the application's activity provider, and it is launched from the
        // application context rather than from the caller.
        appContext.startActivity(intent)
    }

    /**
     * [View] 内の [TextView] でフォールバック行間が効いてしまう問題を修正する。
     *
     * @return 処理対象のTextViewの数
     */
    fun fixAllTextViewFallbackLineSpacingOnAndroid9OrLater(root: View): Int {
        // Only descendants are visited. A root that is itself a TextView but not a ViewGroup
        // returns 0 and is left unchanged.
        if (root !is ViewGroup) {
            return 0
        }
        var foundCount = 0
        (0 until root.childCount).forEach { i ->
            val v = root.getChildAt(i)
            if (v is TextView) {
                foundCount += 1
                v.fixTextViewFallbackLineSpacingOnAndroid9OrLater()
            }
            if (v is ViewGroup) {
                // Recursion adds the nested count. For example, a root holding one TextView plus a
                // layout with two TextViews returns 1 + 2 = 3.
                foundCount += fixAllTextViewFallbackLineSpacingOnAndroid9OrLater(v)
            }
        }
        return foundCount
    }

    fun getSelectableItemBackgroundResourceId(context: Context?): Int {
        val outValue = TypedValue()
        context?.theme?.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        // If context is null or the attribute does not resolve, outValue is never filled, and the
        // default resourceId of 0 is returned.
        return outValue.resourceId
    }

    fun getUriForFileProvider(context: Context, path: String): Uri {
        // The authority is the package name plus ".fileprovider", so it must match the provider
        // declared in the manifest. FileProvider throws IllegalArgumentException for a path
        // outside its configured roots.
        val uri = FileProvider.getUriForFile(
            context, context.packageName + ".fileprovider",
            File(path)
        )

        MyLog.dd("uri[$uri]")

        return uri
    }

    /**
     * 16進数の色を表す文字列を返す
     */
    fun hex(color: TPColor): String {
        // Alpha is dropped and each channel is shifted down to 0..255. For example, 0xFF3366CC
        // gives r=0x33, g=0x66 and b=0xCC, and the result is "3366cc", in lowercase with no "#".
        val rgb = 0xffffff and color.value
        val r = rgb and 0xff0000 shr 16 // 0xff0000 -> 0xff
        val g = rgb and 0x00ff00 shr 8 // 0x00ff00 -> 0xff
        val b = rgb and 0x0000ff shr 0 // 0x0000ff -> 0xff

        return String.format("%02x%02x%02x", r, g, b)
    }

    /**
     * Google 翻訳 がインストール済みか
     *
     * @param context コンテキスト
     * @return true: インストール済み
     */
    fun isGoogleTranslateAppInstalled(context: Context): Boolean {
        return AppUtil.isApplicationInstalled(context, "com.google.android.apps.translate")
    }

    fun makeVersionWithModelText(context: Context): String {
        val versionInfo = VersionInfo.getVersionInfo(context)

        // Missing version info falls back to "?" for the code and "x.x.x" for the name, so the
        // text is always produced.
        val code = versionInfo?.code ?: "?"
        val name = versionInfo?.name ?: "x.x.x"

        // アプリ/Android情報
        var versionWithModel = ""

        // アプリ/Android情報
        versionWithModel += context.getString(R.string.app_name)
        versionWithModel += " v$name/r$code"
        versionWithModel += "/" + Build.MANUFACTURER
        versionWithModel += "/" + Build.MODEL
        versionWithModel += "/" + Build.VERSION.RELEASE
        // The result has the form "AppName v1.2.3/r45/Maker/Model/Release", with the app label
        // first and then the build fields taken from the platform.
        return versionWithModel
    }

    /**
     * Subsバージョンの場合に文字列を置換
     */
    fun replaceSubsVersion(edition: FennoRiaEdition, versionString: String): String {
        // These names are assigned in each branch that falls through. The research and other
        // branches return early without using them.
        val orgName: String
        val newName: String
        when (edition) {
            FennoRiaEdition.PremiumWithSubscription -> {
                orgName = "FennoRia+"
                newName = "FennoRia+S"
            }
            FennoRiaEdition.FreeWithSubscription -> {
                orgName = "FennoRia"
                newName = "FennoRia/S"
            }
            FennoRiaEdition.ZonePaneWithSubscription -> {
                orgName = "ZonePane"
                newName = "ZonePane/S"
            }
            FennoRiaEdition.ResearchWithSubscription -> {
                return versionString
                    .replace("ついぺんリサーチ", "ついぺんリサーチ/S")
                    .replace("FennoRiaResearch", "FennoRiaResearch/S")
            }
            else -> {
                return versionString
            }
        }
        // String.replace substitutes every occurrence of orgName, not just the first.
        return versionString.replace(orgName, newName)
    }

    fun setRequestedOrientation(activity: Activity) {
        try {
            // If the platform refuses the request with IllegalStateException, the exception is
            // swallowed and the current orientation stays in effect.
            activity.requestedOrientation = TPConfig.screenOrientation.value.toInt()
        } catch (e: IllegalStateException) {
            // 無視する
        }
    }

    fun setStatusBarColor(window: Window, color: TPColor) {
        // Drawing of the system bar background is turned off only when both the new status colour
        // and the current navigation-bar colour are opaque black.
        if (color.value == 0xFF000000.toInt() && window.navigationBarColor == 0xFF000000.toInt()) {
            // 黒に設定しようとしていて、かつナビゲーションバーの色も黒の場合
            // -> システムバー背景描画フラグをOFFにする
            window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        } else {
            // それ以外の場合はシステムバー背景描画フラグをONにする
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        // The colour is assigned in both branches, after the flag has been set.
        window.statusBarColor = color.value
    }

    /**
     * 絵文字キノコがインストールされていない場合にインストール画面へ遷移する
     *
     * @return true: 未インストールで、ユーザーに対してインストールの意思を確認するダイアログを表示した場合
     */
    fun showEmojiPickerInstallConfirmDialogIfNotInstalled(context: Context): Boolean {

        // すでにインストールされている場合はなにもしない
        if (isEmojiMushroomAppInstalled(context)) {
            return false
        }

        // A flavor without a market URL returns false and shows nothing, even though the picker is
        // not installed.
        val url = flavorConstants.emojiPicker4TMarketUrl ?: return false

        val storeName = flavorConstants.storeName

        MyAlertDialog.Builder(context)
            .setTitle(R.string.emojipicker_guide_dialog_title)
            .setIcon(R.drawable.twemoji_1f603)
            .setMessage(context.getString(R.string.emojipicker_guide_dialog_message, storeName))
            .setPositiveButton(R.string.emojipicker_guide_dialog_download) { _, _ ->
                try {
                    // ストア表示
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    // A launch failure, such as no app handling the URL, is only logged, and the
                    // dialog still closes.
                    context.startActivity(intent)
                } catch (e: Exception) {
                    MyLog.e(e)
                }
            }
            .setNeutralButton(R.string.common_no) { _, _ -> }
            .show()

        // True means the dialog was shown, not that the user chose to install.
        return true
    }

    /**
     * プライベートアカウントのタイムライン表示時等に認証エラーになった場合にその旨のTOASTを表示する
     *
     * @return true: プライベートアカウントの情報が見れなくて当然だった場合
     */
    fun showPrivateAccountTimelineWarningToast(context: Context, e: TwitterException?): Boolean {
        val message = e?.message

        MyLog.w("error message[$message]")

        // Both substrings must appear. A null exception or a null message skips the toast and
        // returns false.
        if (message != null && message.contains("401") && message.contains("Authentication credentials")) {
            MyLog.i("private のTLは見れなくて当然なので無視する")

            Toast.makeText(context,
                R.string.cannot_view_private_account_timeline, Toast.LENGTH_LONG).show()

            return true
        }

        return false
    }

    fun trimTrailingWhitespace(source: CharSequence?): CharSequence {

        if (source == null)
            return ""

        // The loop pre-decrements from the end until it reaches a non-whitespace character. For
        // "ab  " (length 4), i stops at 1, and subSequence(0, 2) gives "ab". An all-whitespace
        // input stops at -1 and returns an empty sequence.
        var i = source.length

        // loop back to the first non-whitespace character
        while (--i >= 0 && Character.isWhitespace(source[i])) {
        }

        return source.subSequence(0, i + 1)
    }
}
