package com.fennoria.mediaurldispatcher_api

/**
 * A detector's answer: the real image URL, or a message that ends the search.
 */
class ActualUrlWithErrorMessage(val actualUrl: String?, val errorMessage: String? = null)
