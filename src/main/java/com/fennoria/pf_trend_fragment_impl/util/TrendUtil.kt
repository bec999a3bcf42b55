/*
 * Keeps the first trend seen for each name and drops later ones with the same name, preserving
 * input order.
 */
package com.fennoria.pf_trend_fragment_impl.util

import twitter4j.Trend

object TrendUtil {
    fun removeDuplicatedTrends(trends: Array<out Trend>): List<Trend> {
        val hash = mutableSetOf<String>()
        val filteredList = mutableListOf<Trend>()
        trends.forEach {
            // A trend whose name was already kept is skipped.
            if (hash.contains(it.name)) {
                return@forEach
            }
            hash.add(it.name)
            filteredList.add(it)
        }
        return filteredList
    }
}
