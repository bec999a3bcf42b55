/*
 * Imports a shared display design from a link. A tweet's URL entities, or a URL passed in
 * directly, lead to a confirmation dialog. On OK, the link chooses the main theme and its query
 * parameters become custom colors for that theme in shared preferences. The theme is saved before
 * `Theme.currentTheme.id` is read to key the colors. The activity is then relaunched so it starts
 * with the new settings.
 */
package com.fennoria.main_usecase_impl

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri

import com.fennoria.common.util.PrefUtil
import com.fennoria.core.FennoRiaInterface
import com.fennoria.domain.Theme
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.theme.ThemeConfig

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil

import twitter4j.Status

class ImportDesignUseCase(private val mActivity: Activity) {
    /**
     * Falls back to a new logger when the activity does not implement `FennoRiaInterface`.
     */
    private val logger: MyLogger = (mActivity as? FennoRiaInterface)?.logger ?: MyLogger("")

    fun showImportDesignConfirm(status: Status) {
        val urlList = status.urlEntities.map { it.expandedURL }
        // Only the first expanded URL with this exact prefix is used. Other links, including https
        // ones, only produce an error log.
        val url = urlList.firstOrNull { it.startsWith("http://fennoria.com/d/") }

        if (url != null) {
            showImportDesignConfirm(url)
        } else {
            logger.e("showImportDesignConfirm: url not found")
        }
    }

    /**
     * The import runs only from the OK button; cancelling changes nothing.
     */
    fun showImportDesignConfirm(url: String) {
        logger.d("showImportDesignConfirm: url[$url]")

        // 確認ダイアログを表示する
        MyAlertDialog.Builder(mActivity)
            .setMessage(R.string.import_confirm_message)
            .setPositiveButton(R.string.common_ok) { _, _ ->
                doImportDesign(url)
            }
            .setNegativeButton(R.string.common_cancel)
            .show()
    }

    private fun decodeDesignColorNumber(str: String?): String? {
        // Accepts exactly six lowercase hex digits. For example, "ff8800" becomes "#ff8800", while
        // "FF8800", "fff" or null give null.
        if (str != null && Regex("^[0-9a-f]{6}$").matches(str)) {
            return "#$str"
        }
        return null
    }

    @SuppressLint("ApplySharedPref")
    private fun doImportDesign(url: String) {
        val uri = Uri.parse(url)
        val params = TkUtil.getParamsFromUrl(url)
        // For other URLs the host itself is taken as the theme name.
        var theme = uri.host
        logger.dd("[$theme][$url]")
        for (key in params.keys) {
            logger.dd(" [$key=" + params[key] + "]")
        }

        // The fennoria.com host names no theme, so for these links the theme comes from the
        // "theme" parameter instead. Other URLs use the host itself as the theme name.
        if (url.startsWith("http://fennoria.com/d/")) {
            theme = params["theme"]
        }

        // テーマ設定
        run {
            // The theme is stored only when it equals one of these raw values. An unknown or null
            // theme leaves the current theme as it is, and `break` stops after the first match.
            for (themeValue in ThemeConfig.PREF_MAIN_THEME_VALUES) {
                if (themeValue.rawValue == theme) {
                    // アクティビティの再起動が必要なため即時書き込む
                    PrefUtil.getSharedPreferences().edit().putString("Theme", theme).commit()

                    // 再読み込み
                    TPConfig(logger).load()
                    break
                }
            }
        }

        // テーマごとのカスタムカラー
        val currentThemeId = Theme.currentTheme.id

        val editor = PrefUtil.getSharedPreferences().edit()
        val bg = params["bg"]
        if (bg != null) {
            // "0" switches the custom background off and skips all background colors. Any other
            // value switches it on, even if it is not a valid color; in that case `bgColor` keeps
            // its previous value.
            if (bg == "0") {
                // 背景を標準に戻す
                editor.putBoolean("customBg" + currentThemeId, false)
            } else {
                // 背景色を設定する
                editor.putBoolean("customBg" + currentThemeId, true)

                putDesignColorFromParam(editor, bg, "bgColor" + currentThemeId)
                putDesignColorFromParam(
                    editor,
                    params["mentionbg"],
                    "bgMentionColor" + currentThemeId
                )
                putDesignColorFromParam(editor, params["rtbg"], "bgRtColor" + currentThemeId)
            }
        }

        // "g" takes priority over "grad" when both are present.
        val grad: String? = if (!params.containsKey("g")) params["grad"] else params["g"]
        if (grad == null) {
            // 指定無し => 未設定を使う
            editor.remove("bgGradDiffLevel" + currentThemeId)
        } else {
            // The value is hex: "-ff" gives -255 and "100" gives 256, which is out of range. A
            // non-hex value is treated the same as an out-of-range one.
            val x = grad.toIntOrNull(16)
            // For example, "-80" stores -128.
            if (x != null && -255 <= x && x <= 255) {
                editor.putInt("bgGradDiffLevel" + currentThemeId, x)
            } else {
                // 異常値 => 未設定を使う
                editor.remove("bgGradDiffLevel" + currentThemeId)
            }
        }

        // Long and short parameter names write the same key, so the later line wins when both are
        // valid. For example, title=000000&t=ffffff stores "#ffffff". A missing or invalid value
        // leaves the stored color unchanged.
        putDesignColorFromParam(editor, params["title"], "titleTextColor" + currentThemeId)
        putDesignColorFromParam(editor, params["t"], "titleTextColor" + currentThemeId)
        putDesignColorFromParam(editor, params["date"], "dateTextColor" + currentThemeId)
        putDesignColorFromParam(editor, params["d"], "dateTextColor" + currentThemeId)
        putDesignColorFromParam(editor, params["body"], "bodyTextColor" + currentThemeId)
        putDesignColorFromParam(editor, params["b"], "bodyTextColor" + currentThemeId)
        putDesignColorFromParam(editor, params["mention"], "mentionTextColor" + currentThemeId)
        putDesignColorFromParam(editor, params["reply"], "mentionTextColor" + currentThemeId)
        putDesignColorFromParam(editor, params["r"], "mentionTextColor" + currentThemeId)
        putDesignColorFromParam(editor, params["mytweet"], "mytweetTextColor" + currentThemeId)
        putDesignColorFromParam(editor, params["my"], "mytweetTextColor" + currentThemeId)
        putDesignColorFromParam(editor, params["m"], "mytweetTextColor" + currentThemeId)
        putDesignColorFromParam(editor, params["read"], "readTextColor" + currentThemeId)
        putDesignColorFromParam(editor, params["re"], "readTextColor" + currentThemeId)
        putDesignColorFromParam(editor, params["url"], "urlColor" + currentThemeId)
        putDesignColorFromParam(editor, params["u"], "urlColor" + currentThemeId)
        putDesignColorFromParam(editor, params["tab"], "tabColor" + currentThemeId)
        putDesignColorFromParam(editor, params["actionbar"], "actionBarColor" + currentThemeId)
        putDesignColorFromParam(editor, params["statusbar"], "statusBarColor" + currentThemeId)
        // `commit` writes synchronously, so the colors are saved before the activity restarts.
        editor.commit()

        // 自身を再起動する
        val intentSelf = Intent()
        // Starts a fresh instance of the same activity class and then finishes this one.
        intentSelf.setClass(mActivity, mActivity.javaClass)
        mActivity.startActivity(intentSelf)
        mActivity.finish()
    }

    private fun putDesignColorFromParam(
        editor: SharedPreferences.Editor,
        param: String?,
        key: String
    ) {
        // An invalid or missing color writes nothing, so the existing preference is kept.
        decodeDesignColorNumber(param)?.let {
            editor.putString(key, it)
        }
    }

}
