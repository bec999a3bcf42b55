/*
 * A per-component logger that puts a fixed prefix in front of every line and otherwise writes as
 * MyLog does. Each method builds its text and calls MyLog.log directly with the shared tag. The
 * method-named forms go through the private withMethod, which puts the prefix before MyLog's
 * "Class.method: " part. MyLogger is among the classes methodName skips, so the reported method is
 * the one that called this logger.
 */
package jp.quasatro.util

import android.util.Log

import jp.quasatro.util.MyLog.TAG

/**
 * コンポーネント単位のロガー. 各行の先頭に logPrefix を付けて MyLog と同じ形式で出力する.
 *
 * @param logPrefix 各行の先頭に付ける文字列 (例: "[Gallery]: ")
 */
class MyLogger(val logPrefix: String) {

    /**
     * Example: prefix "[Gallery]: " and d("loaded") write "[Gallery]: loaded". A null message
     * leaves only the prefix.
     */
    fun d(msg: String?) = MyLog.log(Log.DEBUG, TAG, logPrefix + msg.orEmpty(), null)
    /**
     * Concatenation uses the throwable's toString, the same text the method-named forms pass on.
     */
    fun d(th: Throwable) = MyLog.log(Log.DEBUG, TAG, logPrefix + th, th)
    fun d(msg: String?, th: Throwable) = MyLog.log(Log.DEBUG, TAG, logPrefix + msg.orEmpty(), th)
    /**
     * Example: called from Foo.bar, dd("x") writes "[Gallery]: Foo.bar: x".
     */
    fun dd(msg: String?) = MyLog.log(Log.DEBUG, TAG, withMethod(msg.orEmpty()), null)
    /**
     * The given tag replaces the shared one, but the prefix and method name are still added.
     */
    fun dd(tag: String, msg: String) = MyLog.log(Log.DEBUG, tag, withMethod(msg), null)
    fun dd(th: Throwable) = MyLog.log(Log.DEBUG, TAG, withMethod(th.toString()), th)
    fun dd(msg: String?, th: Throwable) = MyLog.log(Log.DEBUG, TAG, withMethod(msg.orEmpty()), th)

    fun i(msg: String?) = MyLog.log(Log.INFO, TAG, logPrefix + msg.orEmpty(), null)
    fun i(th: Throwable) = MyLog.log(Log.INFO, TAG, logPrefix + th, th)
    fun i(msg: String?, th: Throwable) = MyLog.log(Log.INFO, TAG, logPrefix + msg.orEmpty(), th)
    fun ii(msg: String?) = MyLog.log(Log.INFO, TAG, withMethod(msg.orEmpty()), null)
    fun ii(th: Throwable) = MyLog.log(Log.INFO, TAG, withMethod(th.toString()), th)
    fun ii(msg: String?, th: Throwable) = MyLog.log(Log.INFO, TAG, withMethod(msg.orEmpty()), th)

    fun w(msg: String?) = MyLog.log(Log.WARN, TAG, logPrefix + msg.orEmpty(), null)
    fun w(th: Throwable) = MyLog.log(Log.WARN, TAG, logPrefix + th, th)
    fun w(msg: String?, th: Throwable) = MyLog.log(Log.WARN, TAG, logPrefix + msg.orEmpty(), th)
    fun ww(msg: String?) = MyLog.log(Log.WARN, TAG, withMethod(msg.orEmpty()), null)
    fun ww(th: Throwable) = MyLog.log(Log.WARN, TAG, withMethod(th.toString()), th)
    fun ww(msg: String?, th: Throwable) = MyLog.log(Log.WARN, TAG, withMethod(msg.orEmpty()), th)

    fun e(msg: String?) = MyLog.log(Log.ERROR, TAG, logPrefix + msg.orEmpty(), null)
    fun e(th: Throwable) = MyLog.log(Log.ERROR, TAG, logPrefix + th, th)
    fun e(msg: String?, th: Throwable) = MyLog.log(Log.ERROR, TAG, logPrefix + msg.orEmpty(), th)
    fun ee(msg: String?) = MyLog.log(Log.ERROR, TAG, withMethod(msg.orEmpty()), null)
    fun ee(th: Throwable) = MyLog.log(Log.ERROR, TAG, withMethod(th.toString()), th)
    fun ee(msg: String?, th: Throwable) = MyLog.log(Log.ERROR, TAG, withMethod(msg.orEmpty()), th)

    /**
     * template 中の {elapsed} を startTimeMills (System.currentTimeMillis) からの経過ミリ秒に置き換えて出力する.
     */
    fun dWithElapsedTime(template: String, startTimeMills: Long) = d(MyLog.elapsed(template, startTimeMills))
    /**
     * Goes through this logger's dd. Frames of this class are skipped in the lookup, so the caller
     * of ddWithElapsedTime is named.
     */
    fun ddWithElapsedTime(template: String, startTimeMills: Long) = dd(MyLog.elapsed(template, startTimeMills))
    fun ddWithElapsedTime(tag: String, template: String, startTimeMills: Long) =
        dd(tag, MyLog.elapsed(template, startTimeMills))
    fun iiWithElapsedTime(template: String, startTimeMills: Long) = ii(MyLog.elapsed(template, startTimeMills))

    /**
     * The prefix goes first, ahead of the method name.
     */
    private fun withMethod(msg: String): String = logPrefix + MyLog.withMethod(msg)
}
