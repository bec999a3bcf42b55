package com.fennoria.timeline_fragment_impl

/**
 * What a two-finger pinch on a page resizes.
 */
enum class MultiTouchZoomingTarget {
    // 文字サイズ
    Font,

    // 単写真サイズ(%)
    SingleThumbnailImage,

    // 複数写真サイズ(%)
    MultiThumbnailImage,

    // リンク画像サイズ(%)
    LinkThumbnailImage,
}
