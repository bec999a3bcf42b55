package com.fennoria.shared_core

/**
 * Build-time switches between UI variants.
 */
object FeatureSwitch {
    /**
     * Timeline rows in the FennoRia2 layout (list_row_fennoria2_timeline) instead of the first one.
     */
    @get:JvmName("isFennoRia2Value")
    val isFennoRia2: Boolean = false

    /**
     * Call form of isFennoRia2.
     */
    fun isFennoRia2(): Boolean = isFennoRia2
}
