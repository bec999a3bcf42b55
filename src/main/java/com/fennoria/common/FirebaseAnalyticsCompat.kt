/*
 * Open analytics hooks whose methods do nothing unless a subclass overrides them.
 */
package com.fennoria.common

open class FirebaseAnalyticsCompat {
    open fun login(method: String) {}
    open fun tutorialBegin() {}
    open fun tutorialComplete() {}
    open fun selectItem(path: String) {}
}
