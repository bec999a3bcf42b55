/*
 * Applies a locale string such as ja_JP to both the JVM default locale and the app resources. An
 * empty string, or one without an underscore, falls back to the locale captured by
 * saveDefaultLocale. The companion fields currentLocale and currentLang record what was last
 * applied. currentLocale stays uninitialized until setLocale runs or the default already matches.
 */
package com.fennoria.domain

import android.content.Context
import android.content.res.Configuration
import java.util.Locale
import jp.quasatro.util.MyLogger

class LocaleConfig(private val logger: MyLogger) {
    private fun setDefaultLocale(context: Context) {
        val locale = Locale.getDefault()
        // If the current default equals the saved one, only the recorded fields are refreshed.
        // Otherwise the saved locale is reapplied, which does nothing while saveDefaultLocale has
        // never been called.
        if (sDefaultLocale != null && sDefaultLocale == locale) {
            currentLocale = locale
            currentLang = locale.language
            logger.d("applyLocale: not set default locale, s[" + sDefaultLocale + "], current[" + locale + "]")
        } else {
            logger.d("applyLocale: set default locale[$sDefaultLocale]")
            setLocale(context, sDefaultLocale)
        }
    }

    private fun setLocale(context: Context, locale: Locale?) {
        if (locale == null) return
        currentLocale = locale
        currentLang = locale.language
        Locale.setDefault(locale)
        val config = Configuration()
        config.locale = locale
        context.resources.updateConfiguration(config, null)
    }

    /**
     * 言語設定反映
     *
     * locale[ja_JP]
     */
    fun applyLocale(context: Context, locale: String?) {
        if (locale == null || locale.isEmpty()) {
            logger.d("applyLocale: no locale[$locale]")
            setDefaultLocale(context)
            return
        }
        // Only the first underscore splits the string, so "zh_Hant_TW" gives language "zh" and
        // country "Hant_TW".
        val cpos = locale.indexOf('_')
        if (cpos == -1) {
            logger.d("applyLocale: invalid locale[$locale]")
            setDefaultLocale(context)
            return
        }
        val language = locale.substring(0, cpos)
        val country = locale.substring(cpos + 1)
        logger.d("applyLocale: set locale[" + locale + "], language[" + language + "], country[" + country + "]")
        setLocale(context, Locale(language, country))
    }

    companion object {
        lateinit var currentLocale: Locale
        var currentLang = ""
        private var sDefaultLocale: Locale? = null
        /**
         * Captures whatever Locale.getDefault returns at call time; it must run before applyLocale
         * can restore a default.
         */
        fun saveDefaultLocale() {
            sDefaultLocale = Locale.getDefault()
        }
    }
}
