/*
 * Reads non-negative Long values one at a time from a JSON array text through a single cursor,
 * pos. The init block places pos just past the opening bracket. nextLong then decides whether a
 * number, the closing bracket or the end comes next, and readLiteral scans digits and consumes the
 * separator after them.
 */
package com.fennoria.domain

/**
 * JSON の数値(Long)配列を先頭から1つずつ読み込むトークナイザー
 *
 * たとえば
 * * 「[2525863,2525873,2525876,2525897]」というような文字列を、ループで1つずつ読み込めるようにするために使う。
 * * カンマ区切りの数字(Long)を読み込み、Long型の数を返す。
 * * 最後まで読み込んだら -1 を返す。
 *
 * 使い方。
 *
 *     val t = JSONLongArrayTokenizer("[2525863,2525873,2525876,2525897]")
 *     while (true) {
 *         val id = t.nextLong()
 *         if (id == -1L) break
 *         // id を使う
 *     }
 */
class JSONLongArrayTokenizer(private val jsonText: String) {
    private var pos = 0

    init {
        // Text that does not start with '[' moves pos to the end, so the first nextLong returns -1
        // instead of throwing.
        pos = if (jsonText.isNotEmpty() && jsonText[pos] == '[') {
            pos + 1
        } else {
            jsonText.length
        }
    }

    private fun readLiteral(): String {
        val spos = pos
        while (pos < jsonText.length) {
            val ch = jsonText[pos]
            if (!("0123456789".contains(ch))) {
                if ((ch == ',') || (ch == ']')) {
                    val str = jsonText.substring(spos, pos)
                    pos++ // skip , ]
                    return str
                }
                throw IllegalStateException("String has illegal character: pos[$pos][$jsonText]")
            }
            pos++
        }
        // With no terminator, as in "[12", the remaining digits are returned and pos stops at the
        // text length.
        return jsonText.substring(spos)
    }

    private fun readLong(sstr: String): Long {
        return sstr.toLong(10)
    }

    fun nextLong(): Long {
        if (pos >= jsonText.length) {
            return -1L
        }
        val ch = jsonText[pos]
        if (ch == ']') {
            pos = jsonText.length // 最後に達した (rest data is ignored)
            return -1L
        }
        if ("0123456789".contains(ch)) {
            val sstr = readLiteral()
            return readLong(sstr)
        }
        // Whitespace, a minus sign or a doubled comma all end up here, so "[1, 2]" throws on the
        // space after the first comma.
        throw IllegalStateException("String has illegal character: pos[$pos][$jsonText]")
    }
}
