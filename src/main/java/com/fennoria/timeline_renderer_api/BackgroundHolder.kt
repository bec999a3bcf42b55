package com.fennoria.timeline_renderer_api

import android.graphics.drawable.Drawable

/**
 * Per-row cache of the background and divider drawables last applied, so a rebind with the same
 * look can keep them instead of building new ones.
 */
class BackgroundHolder {
    var background: Drawable? = null

    /**
     * Top and bottom colours of background.
     */
    var backgroundColors: IntArray? = null
    var divider: Drawable? = null
}
