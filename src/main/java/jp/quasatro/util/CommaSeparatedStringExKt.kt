/*
 * Formats numbers with the default locale's digit grouping, for example 1234567 as "1,234,567" in
 * English; values below 1000, negatives included, use plain toString.
 */
@file:JvmName("CommaSeparatedStringExKt")

package jp.quasatro.util

import java.text.NumberFormat

val Int.toCommaSeparatedString: String
    get() {
        if (this < 1000) {
            return this.toString()
        }
        val nf = NumberFormat.getNumberInstance()
        return nf.format(this.toLong())
    }

val Long.toCommaSeparatedString: String
    get() {
        if (this < 1000L) {
            return this.toString()
        }
        val nf = NumberFormat.getNumberInstance()
        return nf.format(this)
    }
