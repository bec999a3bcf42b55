/*
 * Holds ad network identifiers and the remote ad config address as compile-time String constants.
 * The device model list is a plain val because Kotlin const cannot hold an array.
 */
package com.fennoria.ads;

object AdConst {
    const val DOUBLE_CLICK_ADX_UNIT_ID = "YOUR_DOUBLE_CLICK_ADX_UNIT_ID"
    const val ADG_LOCATION_ID_FENNORIA = "YOUR_ADG_LOCATION_ID_FENNORIA"
    const val ADG_LOCATION_ID_ZONEPANE = "YOUR_ADG_LOCATION_ID_ZONEPANE"
    const val APS_APP_KEY = "YOUR_APS_APP_KEY"
    const val APS_SLOT_ID = "YOUR_APS_SLOT_ID"

    const val ADG_LOCATION_ID_FENNORIA_SEARCH = "YOUR_ADG_LOCATION_ID_FENNORIA_SEARCH"
    const val AD_CONFIG_URL = "https://files.example/AdConfig.json?dl=1"
    val ALLOW_HARDWARE_RENDERING_ANDROID9_MODELS = arrayOf("PH-1", "VTR-L29")
}
