/*
 * Ties each photo thumbnail layout to its fixed stored integer code.
 */
package com.fennoria.domain

/**
 * 写真サムネイルの並べ方。rawValue は TPConfig.thumbnailLayoutType に保存される値なので変えないこと。
 */
enum class ThumbnailLayoutType(val rawValue: Int) {
    FennoRiaOriginal(0),
    TwitterOfficialAppOld(1),
    TwitterOfficialAppNew(2),
}
