package com.fennoria.pf_timeline_fragment_impl.timeline.presenter

import android.graphics.drawable.Drawable

/**
 * Icon and content description of one tap-menu shortcut button. The icon is a ready drawable or a
 * drawable resource id; the drawable wins when both are set.
 */
class ButtonIconDescription(val icon: Icon, val description: String) {

    class Icon(val drawable: Drawable?, val drawableResourceId: Int?)

    constructor(drawable: Drawable, description: String) : this(Icon(drawable, null), description)

    constructor(drawableResourceId: Int, description: String) : this(Icon(null, drawableResourceId), description)
}
