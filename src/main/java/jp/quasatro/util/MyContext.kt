/*
 * Holds a weakly referenced Context; reading context unset or after collection throws
 * NullPointerException.
 */
package jp.quasatro.util

import android.content.Context

import java.lang.ref.WeakReference

object MyContext {

    private var sContextRef: WeakReference<Context>? = null

    fun setContext(context: Context) {
        sContextRef = WeakReference<Context>(context)
    }

    val context: Context
        get() = sContextRef!!.get()!!
}
