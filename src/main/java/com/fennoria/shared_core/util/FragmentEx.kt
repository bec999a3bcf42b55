package com.fennoria.shared_core.util

import android.content.Context
import androidx.fragment.app.Fragment

/**
 * The fragment's context, or null while it is not attached to an activity.
 */
fun Fragment.safeGetContext(): Context? = if (isAdded) context else null

/**
 * Plain-function form of safeGetContext.
 */
@JvmName("safeGetContextOf")
fun safeGetContext(f: Fragment): Context? = f.safeGetContext()
