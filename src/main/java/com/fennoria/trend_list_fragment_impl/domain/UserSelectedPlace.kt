/*
 * Saved trend place; a null name or a woeid of -1 means no place was chosen.
 */
package com.fennoria.trend_list_fragment_impl.domain

internal data class UserSelectedPlace(
    val name: String?,
    val woeid: Int,
    val countryCode: String?,
)
