/*
 * Turns a nullable count into display text grouped every three digits, such as 1234567 as
 * 1,234,567 with a comma separator, and null as "0".
 */
package com.fennoria.pf_profile_fragment_impl.util

import java.text.DecimalFormat

object ProfileFragmentUtil {
    fun formatCountText(count: Int?): CharSequence {
        val countString = if (count != null) {
            val format = DecimalFormat("#,###") // 3桁ごとにカンマ区切り
            format.format(count.toLong())
        } else {
            "0" // countがnullのときは0を表示する
        }
        return countString
    }
}
