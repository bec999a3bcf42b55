/*
 * Checks a Location's placeName; a null Location matches neither check.
 */
package com.fennoria.trend_list_fragment_impl.domain

import twitter4j.Location

val Location?.isCountry: Boolean
    get() = (this?.placeName == "Country")

val Location?.isSupername: Boolean
    get() = (this?.placeName == "Supername")
