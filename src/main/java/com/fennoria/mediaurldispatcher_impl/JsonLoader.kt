package com.fennoria.mediaurldispatcher_impl

/**
 * Handed to a MovieUrlExtractor so it can fetch a site's JSON; no extractor in this program
 * fetches any yet.
 */
interface JsonLoader
