/*
 * Turns tweet or toot text into spanned text for a TextView. For tweets, hashtag and mention spans
 * are laid on the raw text using entity offsets. URL and media entities are then deleted or
 * swapped for their display text by searching the current text, because each edit shifts later
 * positions; spans set earlier move with those edits. For HTML bodies, links from fromHtml are
 * recoloured and kept tappable only when openUrlByTap is on. Both paths run the caller's
 * extraSpans, add a trailing space when openUrlByTap is on, replace emoji with image spans and set
 * the text, logging and swallowing any failure in that last stage.
 */
package com.fennoria.timeline_renderer_impl.util

import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.CharacterStyle
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.widget.TextView

import com.fennoria.core.C
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.domain.InstanceName
import com.fennoria.domain.Theme
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.TPHtmlUtil
import com.fennoria.shared_core.util.setForegroundColorSpan
import com.fennoria.shared_core.util.TwitterUrlUtil

import jp.quasatro.util.MyLog
import jp.quasatro.util.SplitTimeLogger

import twitter4j.EntitySupport
import twitter4j.Status
import twitter4j.TweetEntity

/**
 * Status テキスト Spanning
 */
internal class StatusFormatter(
    private val emojiHelper: EmojiHelper,
    private val theme: Theme,
) {
    /**
     * Removes only the first occurrence of the given text in the builder's current content; when
     * the text is absent the builder is left as is.
     */
    private fun deleteEntityText(ssb: SpannableStringBuilder, urlInText: String) {
        val ssbString = ssb.toString()
        val startIndex = ssbString.indexOf(urlInText)

        // 指定文字列が存在しない場合はスキップ
        if (startIndex < 0) return

        ssb.delete(startIndex, startIndex + urlInText.length)
    }

    /**
     * Finds the short URL in the current text, or failing that the display text already in its
     * place, replaces it with the display text and colours it. A URLSpan to the expanded URL is
     * added only when openUrlByTap is on. With a 16-char short URL at index 4 and a 13-char
     * display text, the span runs from 4 to 17.
     */
    private fun setUrlSpanWithReplacement(ssb: SpannableStringBuilder, urlInText: String, expandedUrl: String, replacement: String) {
        val ssbString = ssb.toString()
        var startPos = ssbString.indexOf(urlInText)
        var strLength = urlInText.length
        if (startPos == -1) {
            startPos = ssbString.indexOf(replacement)
            strLength = replacement.length
        }
        val endPos = startPos + strLength
        // If neither string is found, startPos stays -1 and replace throws
        // IndexOutOfBoundsException; the catch only logs, so the text is left unchanged.
        try {
            ssb.replace(startPos, endPos, replacement)
            val end = startPos + replacement.length
            if (TPConfig.openUrlByTap.value) {
                ssb.setSpan(URLSpan(expandedUrl), startPos, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            ssb.setForegroundColorSpan(theme.urlColor, startPos, end)
        } catch (e: IndexOutOfBoundsException) {
            MyLog.e("ssb[$ssbString] urlInText[$urlInText] expandedUrl[$expandedUrl] replacement[$replacement]", e)
            // 無視する
        }
    }

    fun setHashtagOrMentionAsSpans(ssb: SpannableStringBuilder, entityArray: Array<out TweetEntity>?) {
        if (entityArray == null || entityArray.isEmpty()) {
            return
        }
        for (entity in entityArray) {
            val start = entity.start
            val end = entity.end
            try {
                val tag = ssb.subSequence(start, end).toString()
                val m: CharacterStyle
                if (TPConfig.openUrlByTap.value) {
                    val url = when (tag.startsWith("#") || tag.startsWith("＃")) {
                        true -> TwitterUrlUtil.createTwitterSearchUrl(tag)
                        else -> TwitterUrlUtil.createTwitterUserUrl(tag.substring(1))
                    }
                    m = URLSpan(url)
                } else {
                    m = ForegroundColorSpan(theme.urlColor.value)
                }
                ssb.setSpan(m, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            } catch (e: IndexOutOfBoundsException) {
                MyLog.e(e)
            }
        }
    }

    /**
     * A null view or null text does nothing. Entity processing, including extraSpans, runs only
     * when entitySupport is given; the trailing space and emoji steps run in every case.
     */
    fun setTextWithSpans(
        bodyText: TextView?,
        originalText: String?,
        entitySupport: EntitySupport?,
        imageGetter: Html.ImageGetter?,
        replaceHashtagEmoji: Boolean,
        splitTimeLogger: SplitTimeLogger?,
        extraSpans: ((ssb: SpannableStringBuilder) -> Unit)? = null,
    ) {
        if (bodyText == null || originalText == null) return

        val ssb = SpannableStringBuilder(originalText)

        entitySupport?.let {
            // ハッシュタグ/メンションにスパンを設定
            setHashtagOrMentionAsSpans(ssb, entitySupport.hashtagEntities)
            setHashtagOrMentionAsSpans(ssb, entitySupport.userMentionEntities)

            // URLスパン設定
            var isQuoteCheckPhase = entitySupport is Status
            // 引用ツイートURL処理用
            val statusId = (entitySupport as? Status)?.quotedStatusId ?: -1L

            // check if quoted status
            val isQuoteStatus = when {
                // A quotedStatusId of -1, which is also the fallback when entitySupport is not a
                // Status, means no quote (0); any other value counts as quoted.
                statusId < -1 -> -1
                statusId == -1L -> 0
                else -> 1
            }
            // With a known quote id, the guess-the-first-status-URL phase is turned off, and only
            // the URL whose extracted id equals the quote id is removed below.
            if (isQuoteStatus != 0) {
                isQuoteCheckPhase = false
            }

            for (urlEntity in entitySupport.urlEntities) {
                // 本文中は短縮されたURL(t.co/xxx)で来るので、マッチするものを対応する展開済みURLに置換する
                val urlInText = urlEntity.url
                // t.co/xxx を userが見れるようにdisplayに置換する
                val replacement = urlEntity.displayURL
                // 展開後のURL(long url)用のスパンを作る
                val expandedUrl = urlEntity.expandedURL

                // 引用ツイートの場合は引用ツイートURLを削除する
                val extractStatusIdFromStatusUrl = when {
                    isQuoteStatus != 0 -> TwitterUrlUtil.extractStatusIdFromStatusUrl(expandedUrl)
                    else -> null
                }
                if (extractStatusIdFromStatusUrl != null &&
                    extractStatusIdFromStatusUrl == statusId.toString()
                ) {
                    // この引用ツイートURLを削除する
                    deleteEntityText(ssb, urlInText)
                    continue
                }

                // For a Status without a quote id, the first URL that looks like a status URL is
                // taken as the quote link and deleted; the phase then ends, so later status URLs
                // get normal spans.
                if (isQuoteCheckPhase && TwitterUrlUtil.isStatusUrl(expandedUrl)) {
                    // 引用ツイートURL判定フェーズで、ステータスURLにマッチした場合
                    isQuoteCheckPhase = false
                    deleteEntityText(ssb, urlInText)
                    continue
                }

                // Links matching WEB_TWITTER_LINK_URL_REGEX are dropped, unless the original text
                // just before the entity start ends in an ellipsis and a space, in which case the
                // link is kept. The check reads originalText, not the edited builder, because
                // entity offsets refer to the original.
                val shouldDeleteStatusUrl = run {
                    if (!C.WEB_TWITTER_LINK_URL_REGEX.containsMatchIn(expandedUrl)) return@run false

                    // URL直前が「… 」の場合は切り捨て中と判断してURLを消さない
                    val start = urlEntity.start
                    val beforeText = when (start >= 1) {
                        true -> originalText.substring(0, start)
                        else -> ""
                    }
                    when (beforeText.endsWith("\u2026 ")) { // [… ]
                        true -> {
                            // 切り捨て対策
                            MyLog.dd("直前が[… ]なのでURLを残す([$originalText])")
                            false
                        }
                        else -> {
                            true
                        }
                    }
                }

                if (shouldDeleteStatusUrl) {
                    // Matched with WEB_TWITTER_LINK_URL_REGEX
                    deleteEntityText(ssb, urlInText)
                    continue
                }

                setUrlSpanWithReplacement(ssb, urlInText, expandedUrl, replacement)
            }

            // set media(photo/video) span
            for (mediaEntity in entitySupport.mediaEntities) {
                // s.t.co/xxx
                val urlInText = mediaEntity.url
                // pic.twitter.com/zzz
                val replacement = mediaEntity.displayURL

                // Media URL text is removed only when showImageUrl is false and
                // multiPhotoSizePercent is above 0; otherwise the display text is linked to the
                // HTTPS media URL.
                val hideImageUrl =
                    TPConfig.showImageUrl.value == false &&
                        TPConfig.multiPhotoSizePercent.value > 0

                if (hideImageUrl) {
                    deleteEntityText(ssb, urlInText)
                } else {
                    val mediaUrl = mediaEntity.mediaURLHttps
                    setUrlSpanWithReplacement(ssb, urlInText, mediaUrl, replacement)
                }
            }

            // 拡張処理
            extraSpans?.invoke(ssb)
        }

        if (TPConfig.openUrlByTap.value) {
            ssb.append(" ") // for url link onClick
            splitTimeLogger?.add("  body: append space for url tap")
        }
        try {
            // Hashtag emoji replacement runs before general emoji replacement, and only when the
            // caller asks for it.
            if (replaceHashtagEmoji) {
                emojiHelper.replaceHashtagEmojiToEmojiImageSpan(ssb, imageGetter)
                splitTimeLogger?.add("  body: replace hashtag emoji")
            }
            CoreEmojiUtil.replaceEmojiToTwitterEmojiImageSpanIfEnabled(ssb, emojiHelper, imageGetter)
            splitTimeLogger?.add("  body: replace emoji")

            // Assigning the text is the last step, so if an emoji step throws, the view keeps its
            // previous text and the Throwable is only logged.
            bodyText.setLinkTextColor(theme.urlColor.value)
            bodyText.text = ssb
            splitTimeLogger?.add("  body: set text")
        } catch (ignored: Throwable) {
            MyLog.w(ignored)
        }
    }

    /**
     * Toot body: the HTML becomes spans (links in the URL colour, tappable only when openUrlByTap),
     * then extraSpans runs and, when emoji images are on, emoji become the instance's images.
     */
    fun setHtmlTextWithSpans(
        textView: TextView,
        html: String,
        instanceName: InstanceName,
        imageGetter: Html.ImageGetter?,
        splitTimeLogger: SplitTimeLogger?,
        extraSpans: (ssb: SpannableStringBuilder) -> Unit,
    ) {
        val ssb = SpannableStringBuilder(TPHtmlUtil.fromHtml(html))
        // fromHtml ends paragraphs with blank lines
        while (ssb.isNotEmpty() && ssb[ssb.length - 1] == '\n') {
            // Removes one trailing newline per pass until none is left or the builder is empty, so
            // 'a\n\n' becomes 'a'.
            ssb.delete(ssb.length - 1, ssb.length)
        }
        for (span in ssb.getSpans(0, ssb.length, URLSpan::class.java)) {
            // Start and end are read before any removal, because a removed span no longer has
            // positions; the colour span is then set over the same range whether or not the link
            // stays tappable.
            val start = ssb.getSpanStart(span)
            val end = ssb.getSpanEnd(span)
            if (!TPConfig.openUrlByTap.value) {
                ssb.removeSpan(span)
            }
            ssb.setForegroundColorSpan(theme.urlColor, start, end)
        }
        splitTimeLogger?.add("  body: html")

        // extraSpans sees the text after link styling and before the trailing space and emoji
        // images.
        extraSpans(ssb)

        if (TPConfig.openUrlByTap.value) {
            ssb.append(" ") // for url link onClick
        }
        try {
            // Emoji images are applied only when showTwitterEmoji is on, using a base path built
            // from instanceName.
            if (TPConfig.showTwitterEmoji) {
                emojiHelper.replaceEmojiToEmojiImageSpan(ssb, imageGetter, "https://$instanceName/emoji/")
                splitTimeLogger?.add("  body: replace emoji")
            }

            textView.setLinkTextColor(theme.urlColor.value)
            textView.text = ssb
            splitTimeLogger?.add("  body: set text")
        } catch (ignored: Throwable) {
            MyLog.w(ignored)
        }
    }
}
