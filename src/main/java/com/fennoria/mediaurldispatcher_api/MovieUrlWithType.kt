package com.fennoria.mediaurldispatcher_api

/**
 * A movie's URL (null when the player finds it itself) and how to open it.
 */
class MovieUrlWithType(val urlType: MediaUrlType, val movieUrl: String?)
