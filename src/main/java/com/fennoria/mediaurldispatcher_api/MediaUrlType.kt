package com.fennoria.mediaurldispatcher_api

/**
 * How a media URL is opened.
 */
enum class MediaUrlType {
    IMAGE,
    MOVIE_INTERNAL_BROWSER,
    MOVIE_INTERNAL_PLAYER,
    EX_BROWSER,
    OFFICIAL_OLD_GIF,
    ANIMATED_GIF_OR_VIDEO,
    UNKNOWN,
}
