// Stand-in for the ShowcaseView library 4.x (com.espian.showcaseview), which is not served here:
// only the members this program calls. The view a guide points at.
package com.espian.showcaseview.targets

import android.app.Activity
import android.view.View

class ViewTarget(val view: View) {
    constructor(viewId: Int, activity: Activity) : this(activity.findViewById<View>(viewId))
}
