package com.fennoria.mediaurldispatcher_api

/**
 * What checking a URL found: the URL, its movie and type, and the page's HTML when a movie was
 * looked up in it. A check always starts from a URL, so url is that URL ("" if none was given).
 */
class MediaUrlCheckResult(url: String?, val movieUrlWithType: MovieUrlWithType, val movieHtml: String?) {
    val url: String = url.orEmpty()
}
