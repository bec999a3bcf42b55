/*
 * String helpers for regex and delimiter extraction, bitrate formatting, tag stripping, UTF-8 URL
 * encoding and decoding, and HTML entity unescaping. Each works on its input alone. urlDecode logs
 * through MyLog and returns null instead of throwing.
 */
package jp.quasatro.util

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale
import java.util.regex.Pattern

object StringUtil {

    /**
     * text 中で regex に最初にマッチした部分の 1 番目のグループを返却する.
     * text が null, マッチしない場合は defaultValue.
     */
    fun extractMatchString(regex: String, text: String?, defaultValue: String?): String? {
        if (text == null) return defaultValue
        val m = Pattern.compile(regex).matcher(text)
        // groupCount guards against a regex without a group. A group that exists but took no part
        // in the match still gives null, not defaultValue.
        return if (m.find() && m.groupCount() >= 1) m.group(1) else defaultValue
    }

    /**
     * text 中の最初の start と, その後ろの最初の end に挟まれた文字列を返却する.
     * text が null, どちらかが見つからない場合は defaultValue.
     */
    fun extractBetweenStringNotNull(text: String?, start: String, end: String, defaultValue: String): String {
        if (text == null) return defaultValue
        val s = text.indexOf(start)
        if (s < 0) return defaultValue
        // The search for end begins only after start ends, so "a[b]c" with "[" and "]" gives "b".
        val e = text.indexOf(end, s + start.length)
        if (e < 0) return defaultValue
        return text.substring(s + start.length, e)
    }

    /**
     * bps の数値文字列を "1.50 Mbps", "128 kbps" のような表記にする. 数値でなければそのまま返却する.
     */
    fun formatBitrate(bitrate: String?): String {
        // Non-integer text such as "1.5" is returned as is, and null gives the string "null".
        val bps = bitrate?.toLongOrNull() ?: return bitrate.toString()
        return when {
            bps >= 1_000_000 -> String.format(Locale.US, "%.2f Mbps", bps / 1_000_000.0)
            // Integer division truncates, so 128999 gives "128 kbps". 1500000 takes the branch
            // above and gives "1.50 Mbps".
            bps >= 1_000 -> "${bps / 1_000} kbps"
            else -> "$bps bps"
        }
    }

    /**
     * HTML タグを取り除く.
     */
    fun stripTags(text: String): String {
        // An unclosed "<" with no later ">" stays in the text.
        return text.replace(Regex("<[^>]*>"), "")
    }

    /**
     * UTF-8 で URL エンコードする.
     */
    fun urlEncodeNN(text: String): String {
        return URLEncoder.encode(text, "UTF-8")
    }

    /**
     * UTF-8 で URL デコードする. 不正な文字列の場合は null.
     */
    fun urlDecode(text: String): String? {
        return try {
            URLDecoder.decode(text, "UTF-8")
        } catch (e: IllegalArgumentException) {
            MyLog.e(e)
            null
        } catch (e: UnsupportedEncodingException) {
            MyLog.e(e)
            null
        }
    }

    /**
     * HTML の特殊文字 (&amp; &lt; &gt; &quot; &apos; と数値文字参照) を元の文字に戻す.
     */
    fun unescapeHtmlSpecialChars(text: String): String {
        return Regex("&(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);").replace(text) {
            // The replacement runs in a single pass, so "&amp;lt;" becomes "&lt;", not "<".
            when (val name = it.groupValues[1]) {
                "amp" -> "&"
                "lt" -> "<"
                "gt" -> ">"
                "quot" -> "\""
                "apos" -> "'"
                else -> {
                    // "&#65;" and "&#x41;" both give "A". A number too large for an Int, or not a
                    // code point, leaves the entity unchanged.
                    val code = if (name.startsWith("#x")) name.substring(2).toIntOrNull(16) else name.substring(1).toIntOrNull()
                    if (code != null && Character.isValidCodePoint(code)) String(Character.toChars(code)) else it.value
                }
            }
        }
    }
}
