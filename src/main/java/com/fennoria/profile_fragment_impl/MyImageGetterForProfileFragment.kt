/*
 * When a bitmap load finishes, logs whether it succeeded and fires the profile view model's render
 * event, so the screen redraws after both success and failure.
 */
package com.fennoria.profile_fragment_impl

import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import com.fennoria.core.ui.MyImageGetterBase
import jp.quasatro.util.MyLog

class MyImageGetterForProfileFragment(
    activity: ComponentActivity,
    private val viewModel: ProfileFragmentViewModel,
) : MyImageGetterBase(activity) {
    override fun onAfterLoaded(result: Bitmap?) {
        MyLog.dd("result:" + if (result == null) "null" else "not null")
        viewModel.doRenderEvent.call()
    }
}
