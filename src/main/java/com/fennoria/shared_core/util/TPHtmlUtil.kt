package com.fennoria.shared_core.util

import android.os.Build
import android.text.Html
import android.text.Spanned
import java.util.regex.Pattern
import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil

object TPHtmlUtil {

    fun fromHtml(source: String?): Spanned {
        // On N and later FROM_HTML_MODE_LEGACY is passed; below N only the single-argument form is
        // available, so both branches give the legacy parsing.
        @Suppress("DEPRECATION")
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(source)
        }
    }

    /**
     * タグ外の空白を &nbsp; に、改行を <br> に置き換えて、Html.fromHtml で空白や改行が無視される問題に対応する.
     */
    fun fromHtmlCompat(content: String): Spanned {
        val sb = StringBuilder()
        var isInTag = false
        // A tag runs from '<' to the next '>'. Spaces inside it are kept so attributes still
        // parse.
        for (i in content.indices) {
            val ch = content[i]
            if (isInTag) {
                // タグ内の文字は変換しない
                sb.append(ch)
                if (ch == '>') {
                    isInTag = false
                }
            } else {
                if (ch == '<') {
                    isInTag = true
                    sb.append(ch)
                } else if (ch == ' ') {
                    sb.append("&nbsp;")
                } else {
                    sb.append(ch)
                }
            }
        }
        val tmpContent = sb.toString()
        // This replaces over the whole string, tags included, after the space scan.
        val str = tmpContent.replace("\n", "<br>")
        // Example: "a  b c" becomes "a&nbsp;&nbsp;b&nbsp;c", then "a&nbsp;&nbsp;b c". Only runs of
        // two or more spaces stay as &nbsp;.
        val convertedStr = replaceSingleSpace(str)
        return fromHtml(convertedStr)
    }

    fun replaceSingleSpace(text: String): String {
        try {
            val pattern = Pattern.compile("(&nbsp;)+", Pattern.DOTALL)
            val matcher = pattern.matcher(text)

            val sb = StringBuffer()
            while (matcher.find()) {
                var group = matcher.group(0)
                // A run of exactly one &nbsp; becomes a plain space. Longer runs are written back
                // unchanged.
                if (group.length == 6) { // "&nbsp;" は 6 文字
                    group = " "
                }
                matcher.appendReplacement(sb, group)
            }

            matcher.appendTail(sb)
            return sb.toString()
        } catch (e: Exception) {
            MyLog.e(e.message, e)
        }
        // If the regex step throws, the input is returned unchanged.
        return text
    }

    /**
     * Order matters: </p> becomes a blank line and the trailing one is trimmed before the tags are
     * removed. Example: "<p>a</p><p>b</p>" gives "a\n\nb".
     */
    fun stripMastodonStyleTagsToView(note: String): String {
        var replaced = note
        // <br> を \n に置き換え
        replaced = Regex("<br.*?>").replace(replaced, "\n")
        // </p> を \n\n に置き換え
        replaced = Regex("</p>").replace(replaced, "\n\n")
        // 末尾の空白を削除
        replaced = SharedUtil.trimTrailingWhitespace(replaced).toString()
        // タグを削除
        replaced = StringUtil.stripTags(replaced)
        return replaced
    }
}
