/*
 * Counts tweet length with the twitter-text Validator, using 23 as the short URL length.
 * getTweetLength2X first rewrites the text so that each matched emoji sequence becomes "E2" and
 * each code point outside the single-width ranges becomes "XY". It then counts the rewritten ASCII
 * text, making those items weigh 2. convertTo140RuleCount halves such a count.
 */
package com.fennoria.shared_core.util

import java.util.HashMap

import jp.quasatro.util.MyLog

object TwitterTextUtil {
    /**
     * Code points in these ranges count as one; every other code point is rewritten as "XY".
     */
    private fun isSingleChar(codePoint: Int): Boolean {
        return (
                codePoint in 0..0x10ff
                        || codePoint in 0x2000..0x200d
                        || codePoint in 0x2010..0x201f
                        || codePoint in 0x2032..0x2037
            )
    }

    // Maps the char offset of each emoji match to its char length
    private fun createEmojiOffsetToLengthMap(text: String): HashMap<Int, Int> {
        val offsetToLength = HashMap<Int, Int>()

        val matcher = com.twitter.twittertext.TwitterTextEmojiRegex.VALID_EMOJI_PATTERN.matcher(text)
        while (matcher.find()) {
            val offset = matcher.start()
            val length = matcher.end() - offset

            // Offsets and lengths are in UTF-16 chars, not code points.
            offsetToLength[offset] = length
        }

        return offsetToLength
    }

    fun getTweetLength(text: String): Int {
        val counter = com.twitter.twittertext.Validator()
        // Every URL in the text counts as 23, whatever its real length.
        counter.shortUrlLength = 23
        return counter.getTweetLength(text)
    }

    fun getTweetLength2X(text: String): Int {
        // code points of the text
        val codePoints = jp.quasatro.util.CodePointUtil.toCodePointArray(text)

        val offsetToLength = createEmojiOffsetToLengthMap(text)
        MyLog.dd("[$text], length[${text.length}], emojiMap[$offsetToLength]")

        // Re-create text and convert emoji codePoints to "E2".
        // &#x1f467;&#x200d;&#x1f467; 　の絵文字がそのままだと２つで が4 になるので
        // E2 として length = 2に直す。
        // 日本語スペースも2で数えられるので E2 は２つに直す。
        val sb = StringBuilder(codePoints.size * 2)

        // idx walks code points, while offset tracks the UTF-16 position that the emoji map is
        // keyed by. For the two-emoji sequence joined by U+200D, which spans 5 chars, count goes
        // 5, 3, 2, 0 across three code points, and one "E2" replaces them.
        var idx = 0
        var offset = 0
        while (idx < codePoints.size) {
            val c = codePoints[idx]
            if (offsetToLength.containsKey(offset)) {
                // Merged Emoji
                sb.append("E2")
                val codePointsLenToSkip = offsetToLength[offset]!!
                offset += codePointsLenToSkip
                var count = codePointsLenToSkip
                while (count > 0) {
                    count -= Character.charCount(codePoints[idx])
                    idx++
                }
            } else {
                if (isSingleChar(c)) {
                    // single char
                    sb.appendCodePoint(c)
                } else {
                    // multi bytes char
                    sb.append("XY")
                }
                offset += Character.charCount(c)
                idx++
            }
        }
        MyLog.dd("[$text] -> [$sb]")

        return getTweetLength(sb.toString())
    }

    /**
     * Halves a count, rounding odd values up only above 280: 281 gives 141, 280 gives 140, 279
     * gives 139.
     */
    fun convertTo140RuleCount(lengthValueOnAndroidPhone: Int): Int {
        // 2で割って切り捨て、280文字を超えていてfractional partが残っていれば切り上げる
        val halfSize = lengthValueOnAndroidPhone / 2
        return if (lengthValueOnAndroidPhone > 280) {
            // 280文字を超えていて
            if ((lengthValueOnAndroidPhone % 2) == 1) {
                // 奇数なら切り上げる。
                halfSize + 1
            } else {
                // 偶数ならそのまま。
                halfSize
            }
        } else {
            // 280文字までなら切り捨て
            halfSize
        }
    }
}
