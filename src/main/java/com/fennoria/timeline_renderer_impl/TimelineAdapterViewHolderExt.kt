/*
 * Switches a TimelineAdapterViewHolder row between display modes (status, pager, simple label,
 * function button, dummy spacer, muted) purely by setting view visibility. Also wires shared click
 * and long-click listeners and placeholder tags onto its image views. showStatusArea is the common
 * base: most modes first hide the whole status block through it, then switch back on only the
 * views they need, so the order of steps inside each mode matters. Modes set several views both
 * ways because a reused holder may still carry another mode's visibility.
 */
package com.fennoria.timeline_renderer_impl

import android.view.View
import android.widget.ImageView

/**
 * Hides only the five main photo slots and their video marks; quotePhotoImage1 and its mark are
 * left as they are.
 */
fun TimelineAdapterViewHolder.hidePhotoArea() {
    photoImage1.visibility = View.GONE
    photoImage2.visibility = View.GONE
    photoImage3.visibility = View.GONE
    photoImage4.visibility = View.GONE
    photoImage5.visibility = View.GONE
    photoImage1VideoMark.visibility = View.GONE
    photoImage2VideoMark.visibility = View.GONE
    photoImage3VideoMark.visibility = View.GONE
    photoImage4VideoMark.visibility = View.GONE
    photoImage5VideoMark.visibility = View.GONE
}

fun TimelineAdapterViewHolder.mute() {
    // 項目のミュート(=非表示)設定
    (this.bindingAdapter as TimelineAdapterImpl).mutingItemPositions.add(this.currentPosition)

    // すべて非表示にする
    pagerMoreIcon.visibility = View.GONE
    pagerRefreshProgress.visibility = View.GONE
    // Only mute hides tweetSelectedMark and divider; no function in this file makes them visible
    // again.
    tweetSelectedMark.visibility = View.GONE
    showStatusArea(false)
    leftLabelColorIndicator.visibility = View.GONE
    dummySpacer.visibility = View.GONE
    divider.visibility = View.GONE
}

/**
 * ImageView に tag が設定されていない場合、ダミーURLタグを設定する。
 */
fun TimelineAdapterViewHolder.setDummyUrlTagIfNull(imageView: ImageView, num: Int) {
    // Only an empty tag is filled, so a URL already stored in the tag is kept. For example,
    // photoImage3 with a null tag gets "dummy image url3".
    if (imageView.tag == null) {
        imageView.tag = "dummy image url$num"
    }
}

/**
 * UI要素（表示／非表示に関係なく）にダミーURLタグを設定する。
 */
fun TimelineAdapterViewHolder.setDummyUrlTagsToPhotoImagesIfNull() {
    // Photos use 1 to 5 and video marks use 11, 21, 31, 41 and 51, so all ten placeholder tags
    // differ; photoImage2VideoMark, for example, gets "dummy image url21".
    setDummyUrlTagIfNull(photoImage1, 1)
    setDummyUrlTagIfNull(photoImage2, 2)
    setDummyUrlTagIfNull(photoImage3, 3)
    setDummyUrlTagIfNull(photoImage4, 4)
    setDummyUrlTagIfNull(photoImage5, 5)
    setDummyUrlTagIfNull(photoImage1VideoMark, 11)
    setDummyUrlTagIfNull(photoImage2VideoMark, 21)
    setDummyUrlTagIfNull(photoImage3VideoMark, 31)
    setDummyUrlTagIfNull(photoImage4VideoMark, 41)
    setDummyUrlTagIfNull(photoImage5VideoMark, 51)
}

fun TimelineAdapterViewHolder.setImageClickListener(imageClickListener: View.OnClickListener) {
    // One listener serves every view here, so a listener that reacts per view has to branch on the
    // View it receives.
    thumbImage.setOnClickListener(imageClickListener)
    replyUserIcon.setOnClickListener(imageClickListener)
    photoImage1.setOnClickListener(imageClickListener)
    photoImage2.setOnClickListener(imageClickListener)
    photoImage3.setOnClickListener(imageClickListener)
    photoImage4.setOnClickListener(imageClickListener)
    photoImage5.setOnClickListener(imageClickListener)
    photoImage1VideoMark.setOnClickListener(imageClickListener)
    photoImage2VideoMark.setOnClickListener(imageClickListener)
    photoImage3VideoMark.setOnClickListener(imageClickListener)
    photoImage4VideoMark.setOnClickListener(imageClickListener)
    photoImage5VideoMark.setOnClickListener(imageClickListener)
    linkUrlImage.setOnClickListener(imageClickListener)
}

fun TimelineAdapterViewHolder.setImageLongClickListener(longClickListener: View.OnLongClickListener) {
    // The views here differ from the click set: replyUserIcon gets no long-click listener, and
    // linkUrlBorder gets a long-click listener but no click listener.
    thumbImage.setOnLongClickListener(longClickListener)
    photoImage1.setOnLongClickListener(longClickListener)
    photoImage2.setOnLongClickListener(longClickListener)
    photoImage3.setOnLongClickListener(longClickListener)
    photoImage4.setOnLongClickListener(longClickListener)
    photoImage5.setOnLongClickListener(longClickListener)
    photoImage1VideoMark.setOnLongClickListener(longClickListener)
    photoImage2VideoMark.setOnLongClickListener(longClickListener)
    photoImage3VideoMark.setOnLongClickListener(longClickListener)
    photoImage4VideoMark.setOnLongClickListener(longClickListener)
    photoImage5VideoMark.setOnLongClickListener(longClickListener)
    linkUrlImage.setOnLongClickListener(longClickListener)
    linkUrlBorder.setOnLongClickListener(longClickListener)
}

fun TimelineAdapterViewHolder.showAsDummySpacerMode() {
    // 表示対象を減らす
    pagerMoreIcon.visibility = View.GONE
    pagerRefreshProgress.visibility = View.GONE
    // The status block, pager views and label indicator are hidden, leaving dummySpacer as the
    // row's only content from this function.
    showStatusArea(false)
    leftLabelColorIndicator.visibility = View.GONE

    // 表示する物をセットする
    dummySpacer.visibility = View.VISIBLE
}

fun TimelineAdapterViewHolder.showAsFunctionButtonMode() {
    // 表示対象を減らす
    pagerMoreIcon.visibility = View.GONE
    pagerRefreshProgress.visibility = View.GONE
    // This must run before the VISIBLE lines below, because it sets statusAreaLeftTopSpace,
    // bodyText and statusAreaLeftBottomSpace to GONE. Reversing the order would hide the text this
    // mode shows.
    showStatusArea(false)

    // 表示する物をセットする
    statusAreaLeftTopSpace.visibility = View.VISIBLE
    bodyText.visibility = View.VISIBLE
    statusAreaLeftBottomSpace.visibility = View.VISIBLE
    // The retweet views are not covered by showStatusArea, so they are cleared explicitly here.
    retweetIcon.visibility = View.GONE
    retweetUserIcon.visibility = View.GONE
    retweetFollowCountLineText.visibility = View.GONE
    dummySpacer.visibility = View.GONE
    leftLabelColorIndicator.visibility = View.GONE
}

fun TimelineAdapterViewHolder.showAsPagerMode() {
    // 表示する物をセットする
    pagerMoreIcon.visibility = View.VISIBLE
    pagerRefreshProgress.visibility = View.VISIBLE

    // 表示対象を減らす
    showStatusArea(false)
    leftLabelColorIndicator.visibility = View.GONE
    dummySpacer.visibility = View.GONE
}

fun TimelineAdapterViewHolder.showAsSimpleLabelMode() {
    // 表示対象を減らす
    pagerMoreIcon.visibility = View.GONE
    pagerRefreshProgress.visibility = View.GONE
    // As in function-button mode, this clears nameLineText and the spacers first, then the lines
    // below turn them back on.
    showStatusArea(false)

    // 表示する物をセットする
    statusAreaLeftTopSpace.visibility = View.VISIBLE
    nameLineText.visibility = View.VISIBLE
    statusAreaLeftBottomSpace.visibility = View.VISIBLE
    leftLabelColorIndicator.visibility = View.VISIBLE
    dummySpacer.visibility = View.GONE
}

fun TimelineAdapterViewHolder.showAsStatusMode() {
    // 表示対象を減らす
    pagerMoreIcon.visibility = View.GONE
    pagerRefreshProgress.visibility = View.GONE

    // 表示する物をセットする
    showStatusArea(true)
    leftLabelColorIndicator.visibility = View.VISIBLE
    dummySpacer.visibility = View.GONE
}

fun TimelineAdapterViewHolder.showErrorMessageArea(show: Boolean) {
    // Neither this nor showLinkImageTextArea is called by any mode function here, so callers
    // toggle these areas separately.
    errorMessageAreaBorder.visibility = if (show) View.VISIBLE else View.GONE
    errorMessageText.visibility = if (show) View.VISIBLE else View.GONE
}

fun TimelineAdapterViewHolder.showLinkImageTextArea(show: Boolean) {
    linkUrlImage.visibility = if (show) View.VISIBLE else View.GONE
    linkUrlText.visibility = if (show) View.VISIBLE else View.GONE
    linkUrlBorder.visibility = if (show) View.VISIBLE else View.GONE
}

fun TimelineAdapterViewHolder.showQuoteArea(display: Boolean) {
    val visibility = if (display) View.VISIBLE else View.GONE
    quoteAreaBorder.visibility = visibility
    quoteAreaTopSpace.visibility = visibility
    quoteAreaBottomSpace.visibility = visibility
    quoteAreaRightSpace.visibility = visibility
    quoteNameLineText.visibility = visibility
    quoteBodyText.visibility = visibility
    // Only the first quote photo slot and its video mark are toggled.
    quotePhotoImage1.visibility = visibility
    quotePhotoImage1VideoMark.visibility = visibility
}

fun TimelineAdapterViewHolder.showStatusArea(display: Boolean) {
    val visibility = if (display) View.VISIBLE else View.GONE
    pinnedTweetLineText.visibility = visibility
    thumbImage.visibility = visibility
    replyUserIcon.visibility = visibility
    nameLineText.visibility = visibility
    dateText.visibility = visibility
    bodyText.visibility = visibility
    photoImage1.visibility = visibility
    photoImage1VideoMark.visibility = visibility
    photoImage2.visibility = visibility
    photoImage2VideoMark.visibility = visibility
    photoImage3.visibility = visibility
    photoImage3VideoMark.visibility = visibility
    photoImage4.visibility = visibility
    photoImage4VideoMark.visibility = visibility
    photoImage5.visibility = visibility
    photoImage5VideoMark.visibility = visibility
    favoriteSourceLineText.visibility = visibility
    spoilerFlexbox.visibility = visibility
    spoilerText.visibility = visibility
    spoilerButton.visibility = visibility
    voteText.visibility = visibility
    voteAreaBorder.visibility = visibility
    linkUrlImage.visibility = visibility
    linkUrlText.visibility = visibility
    linkUrlBorder.visibility = visibility
    statusAreaLeftTopSpace.visibility = visibility
    linearLayoutForRTLine.visibility = visibility
    statusAreaLeftBottomSpace.visibility = visibility
    // The quote area follows the same flag as the rest of the status block.
    showQuoteArea(display)
    // followersBar is forced GONE even when display is true, so no mode in this file shows it.
    followersBar.visibility = View.GONE
}
