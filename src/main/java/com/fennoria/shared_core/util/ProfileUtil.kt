/*
 * Turns a user's profile description into display text, in one of two forms. The first is a plain
 * string with each shortened link swapped for its expanded URL; the second is styled text with
 * clickable links. extractCommonEntities gathers the mentions and hashtags found by the
 * twitter-text Extractor, together with the user's URL entities, into one list sorted by position.
 * makeDescriptionWithExpandedUrlsAndMentions walks that list to emit HTML anchors, then converts
 * each line with Html.fromHtml. getDescriptionWithExpandedUrls works on the URL entities alone and
 * rewrites the string as it goes.
 */
package com.fennoria.shared_core.util

import android.text.Html
import android.text.SpannableStringBuilder
import android.text.TextUtils
import java.util.Collections
import jp.quasatro.util.MyLog
import twitter4j.URLEntity
import twitter4j.User

class ProfileUtil {
    /**
     * One linkable span of the text. start and end are indices into the source text, linkUrl is
     * the anchor target, and displayText is the anchor's visible text.
     */
    class CommonEntity(
        val displayText: String,
        val originalText: String,
        val linkUrl: String,
        val start: Int,
        val end: Int
    ) {
        override fun toString(): String {
            return "CommonEntity(displayText='$displayText', originalText='$originalText', linkUrl='$linkUrl', start=$start, end=$end)"
        }
    }

    companion object {
        /**
         * Orders by start, then by end, both ascending. When two ranges are equal, the larger
         * displayURL comes first because the comparison is reversed.
         */
        private fun compareUrlEntities(
            lhs: URLEntity,
            rhs: URLEntity
        ): Int {
            // null は発生しない想定

            // 先頭の位置が違えばソート
            if (lhs.start > rhs.start) {
                return 1
            } else if (lhs.start < rhs.start) {
                return -1
            }

            if (lhs.end > rhs.end) {
                return 1
            } else if (lhs.end < rhs.end) {
                return -1
            }

            return rhs.displayURL.compareTo(lhs.displayURL)
        }

        /**
         * Same ordering as compareUrlEntities, with ties on the range broken by displayText in
         * reverse order.
         */
        private fun compareCommonEntities(
            lhs: CommonEntity,
            rhs: CommonEntity
        ): Int {
            // null は発生しない想定

            // 先頭の位置が違えばソート
            if (lhs.start > rhs.start) {
                return 1
            } else if (lhs.start < rhs.start) {
                return -1
            }

            if (lhs.end > rhs.end) {
                return 1
            } else if (lhs.end < rhs.end) {
                return -1
            }

            return rhs.displayText.compareTo(lhs.displayText)
        }

        /**
         * A null text gives an empty list. The result can hold overlapping spans, for example a
         * hashtag inside a URL, so callers must deal with overlaps themselves.
         */
        fun extractCommonEntities(text: String?, urlEntities: Array<URLEntity>?): ArrayList<CommonEntity> {
            text ?: return arrayListOf()
            val commonEntities = ArrayList<CommonEntity>()

            // 自動リンク抽出
            val extractor = com.twitter.twittertext.Extractor()
            val mentions = extractor.extractMentionedScreennamesWithIndices(text)
            if (mentions != null && mentions.size > 0) {
                for (mention in mentions) {
                    // A mention links to the profile URL for its screen name and keeps the @ in
                    // the text shown.
                    val entity = CommonEntity("@" + mention.value,
                            "@" + mention.value,
                            "https://twitter.com/" + mention.value,
                            mention.start!!,
                            mention.end!!)
                    MyLog.d("transformUrl:mention[$entity]")
                    commonEntities.add(entity)
                }
            }
            val hashtags = extractor.extractHashtagsWithIndices(text)
            MyLog.d("transformUrl:hashtags[$hashtags]")
            if (hashtags != null && hashtags.size > 0) {
                for (hashtag in hashtags) {
                    // A hashtag links to a search URL that TwitterUrlUtil builds from the tag,
                    // including its # sign.
                    val entity = CommonEntity("#" + hashtag.value,
                            "#" + hashtag.value,
                            TwitterUrlUtil.createTwitterSearchUrl("#" + hashtag.value),
                            hashtag.start!!,
                            hashtag.end!!)
                    MyLog.d("transformUrl:hashtag[$entity]")
                    commonEntities.add(entity)
                }
            }

            // 通常の URL
            if (urlEntities?.isNotEmpty() == true) {
                for (urlEntity in urlEntities) {
                    if (urlEntity.url == null) {
                        // URL のないエンティティは無視する
                        continue
                    }
                    // A URL entity shows displayURL, keeps the short url as originalText and links
                    // to expandedURL.
                    val entity = CommonEntity(urlEntity.displayURL,
                            urlEntity.url,
                            urlEntity.expandedURL,
                            urlEntity.start,
                            urlEntity.end)
                    MyLog.d("transformUrl:url[$entity]")
                    commonEntities.add(entity)
                }
            }

            // ソート
            if (commonEntities.size >= 2) {
                Collections.sort(commonEntities, Comparator<CommonEntity> { lhs, rhs -> compareCommonEntities(lhs, rhs) })
            }

            return commonEntities
        }

        @JvmStatic
        fun getDescriptionWithExpandedUrls(user: User): String {
            // 説明文のURL展開

            var description = user.description
            val entities = user.descriptionURLEntities
            // The entities are copied into a new list, so sorting leaves the user's entity array
            // in its original order.
            val sortedEntities = ArrayList(entities.toList())

            // ソートしてから offset 計算して置換する
            if (sortedEntities.size >= 2) {
                Collections.sort(sortedEntities, Comparator<URLEntity> { lhs, rhs -> compareUrlEntities(lhs, rhs) })
            }

            if (sortedEntities.size >= 1) {
                // offset is the total length change from earlier replacements, and it shifts the
                // indices of later entities. This works only because entities are visited in
                // ascending start order. For example, a 23-character url at [10,33] replaced by a
                // 30-character expandedURL adds 7, so the next entity at 40..63 is replaced at
                // 47..70.
                var offset = 0
                for (entity in sortedEntities) {
                    val start = entity.start + offset
                    val end = entity.end + offset

                    try {
                        description = description.substring(0, start) + entity.expandedURL + description.substring(end)
                    } catch (e: StringIndexOutOfBoundsException) {
                        MyLog.e(e)
                    }

                    offset += entity.expandedURL.length - entity.url.length
                }
            }

            return description
        }

        fun makeDescriptionWithExpandedUrlsAndMentions(user: User): CharSequence {
            // 説明文のURL展開・メンション追加

            var description = user.description
            // The entities arrive sorted by start, so a single forward-moving cursor can copy the
            // plain text between them.
            val entities = extractCommonEntities(description, user.descriptionURLEntities)
            val html = StringBuilder()
            var cursor = 0
            if (entities.size >= 1) {
                MyLog.d("transformUrl: sorted-- [$description]")
                for (entity in entities) {
                    MyLog.d("transformUrl: [${entity.start},${entity.end}][${entity.linkUrl}][${entity.displayText}]")
                    val start = entity.start
                    val end = entity.end

                    // Skips spans that overlap one already emitted, are reversed, or run past the
                    // text. For example, after [0,5] is emitted, an entity at [3,8] is dropped and
                    // the text from 5 onward stays plain.
                    if (start < cursor || end < start || end > description.length) {
                        MyLog.ww("transformUrl: invalid range [$start,$end]")
                        continue
                    }

                    // All text and attribute values are HTML-escaped, so characters such as < or &
                    // in the description are shown literally rather than read as markup.
                    html.append(TextUtils.htmlEncode(description.substring(cursor, start)))
                    html.append("<a href=\"")
                    html.append(TextUtils.htmlEncode(entity.linkUrl))
                    html.append("\">")
                    html.append(TextUtils.htmlEncode(entity.displayText))
                    html.append("</a>")
                    cursor = end
                }
            }
            // Copies whatever follows the last emitted entity, or the whole description when no
            // entity was emitted.
            html.append(TextUtils.htmlEncode(description.substring(cursor)))
            description = html.toString()

            val result = SpannableStringBuilder()

            // Splitting on newlines and appending them back explicitly keeps the line breaks,
            // because Html.fromHtml treats a raw newline as whitespace. Trailing empty pieces are
            // dropped, so newlines at the very end are lost.
            val split = description.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (i in split.indices) {
                try {
                    if (i > 0) {
                        // 2行目以降を処理する場合は先頭にセパレータ
                        result.append("\n")
                    }
                    result.append(Html.fromHtml(split[i]))
                } catch (e: Throwable) {
                    MyLog.w(e)
                }

            }
            return result
        }
    }
}
