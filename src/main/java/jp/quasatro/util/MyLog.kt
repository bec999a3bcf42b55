/*
 * Writes app log lines under one shared tag through Log.println, each level in a plain form and a
 * method-named form. Every public entry point ends in log, which appends a throwable's stack
 * trace. The double-letter forms first pass through withMethod, whose methodName walks the current
 * stack to the first frame outside MyLog and MyLogger. Because frames of both classes are skipped,
 * MyLogger reuses elapsed, withMethod and log and still reports its own caller.
 */
package jp.quasatro.util

import android.util.Log

/**
 * android.util.Log のラッパー.
 *
 * d/i/w/e はメッセージをそのまま出力し, dd/ii/ww/ee は呼び出し元メソッド名 ("Class.method") を先頭に付ける.
 * MyLogger はこのクラスを経由して出力する.
 */
object MyLog {

    /**
     * Internal so that MyLogger writes under the same tag.
     */
    internal const val TAG = "FennoRia"

    // Frames of these classes are skipped when the calling method is looked up.
    private val LOGGER_CLASS_NAMES = setOf(MyLog::class.java.name, MyLogger::class.java.name)

    @JvmStatic fun d(msg: String?) = log(Log.DEBUG, TAG, msg.orEmpty(), null)
    @JvmStatic fun d(th: Throwable) = log(Log.DEBUG, TAG, th.toString(), th)
    @JvmStatic fun d(msg: String?, th: Throwable) = log(Log.DEBUG, TAG, msg.orEmpty(), th)
    /**
     * Example: Foo.bar calling dd("x") logs "Foo.bar: x". A null message becomes empty before the
     * method name is added.
     */
    @JvmStatic fun dd(msg: String?) = log(Log.DEBUG, TAG, withMethod(msg.orEmpty()), null)
    /**
     * The only overload here that takes its own tag, and its message must be non-null.
     */
    @JvmStatic fun dd(tag: String, msg: String) = log(Log.DEBUG, tag, withMethod(msg), null)
    @JvmStatic fun dd(th: Throwable) = log(Log.DEBUG, TAG, withMethod(th.toString()), th)
    @JvmStatic fun dd(msg: String?, th: Throwable) = log(Log.DEBUG, TAG, withMethod(msg.orEmpty()), th)

    @JvmStatic fun i(msg: String?) = log(Log.INFO, TAG, msg.orEmpty(), null)
    @JvmStatic fun i(th: Throwable) = log(Log.INFO, TAG, th.toString(), th)
    @JvmStatic fun i(msg: String?, th: Throwable) = log(Log.INFO, TAG, msg.orEmpty(), th)
    @JvmStatic fun ii(msg: String?) = log(Log.INFO, TAG, withMethod(msg.orEmpty()), null)
    @JvmStatic fun ii(th: Throwable) = log(Log.INFO, TAG, withMethod(th.toString()), th)
    @JvmStatic fun ii(msg: String?, th: Throwable) = log(Log.INFO, TAG, withMethod(msg.orEmpty()), th)

    @JvmStatic fun w(msg: String?) = log(Log.WARN, TAG, msg.orEmpty(), null)
    @JvmStatic fun w(th: Throwable) = log(Log.WARN, TAG, th.toString(), th)
    @JvmStatic fun w(msg: String?, th: Throwable) = log(Log.WARN, TAG, msg.orEmpty(), th)
    @JvmStatic fun ww(msg: String?) = log(Log.WARN, TAG, withMethod(msg.orEmpty()), null)
    @JvmStatic fun ww(th: Throwable) = log(Log.WARN, TAG, withMethod(th.toString()), th)
    @JvmStatic fun ww(msg: String?, th: Throwable) = log(Log.WARN, TAG, withMethod(msg.orEmpty()), th)

    @JvmStatic fun e(msg: String?) = log(Log.ERROR, TAG, msg.orEmpty(), null)
    @JvmStatic fun e(th: Throwable) = log(Log.ERROR, TAG, th.toString(), th)
    @JvmStatic fun e(msg: String?, th: Throwable) = log(Log.ERROR, TAG, msg.orEmpty(), th)
    @JvmStatic fun ee(msg: String?) = log(Log.ERROR, TAG, withMethod(msg.orEmpty()), null)
    @JvmStatic fun ee(th: Throwable) = log(Log.ERROR, TAG, withMethod(th.toString()), th)
    @JvmStatic fun ee(msg: String?, th: Throwable) = log(Log.ERROR, TAG, withMethod(msg.orEmpty()), th)

    /**
     * template 中の {elapsed} を startTime (System.currentTimeMillis) からの経過ミリ秒に置き換えて出力する.
     */
    @JvmStatic fun dWithElapsedTime(template: String, startTime: Long) = d(elapsed(template, startTime))
    /**
     * Calls dd inside MyLog, whose frames are skipped, so the logged method is the one that called
     * ddWithElapsedTime.
     */
    @JvmStatic fun ddWithElapsedTime(template: String, startTime: Long) = dd(elapsed(template, startTime))
    @JvmStatic fun iiWithElapsedTime(template: String, startTime: Long) = ii(elapsed(template, startTime))

    /**
     * ログ出力を呼び出したメソッドの, さらに呼び出し元のメソッド名.
     */
    @JvmStatic fun getCallerMethodName(): String = methodName(1)

    /**
     * Property form of getCallerMethodName(), for the callers that read it as a property.
     */
    val callerMethodName: String
        @JvmName("callerMethodName") get() = methodName(1)

    /**
     * Replaces every occurrence, timed when the text is built. "took {elapsed}ms" with startTime
     * 250 ms ago gives "took 250ms".
     */
    internal fun elapsed(template: String, startTime: Long): String =
        template.replace("{elapsed}", (System.currentTimeMillis() - startTime).toString())

    internal fun withMethod(msg: String): String = methodName(0) + ": " + msg

    internal fun log(priority: Int, tag: String, msg: String, th: Throwable?) {
        // A throwable is appended as its stack trace, as Log.d(tag, msg, th) does.
        val text = if (th == null) msg else msg + "\n" + Log.getStackTraceString(th)
        // println takes the priority as an argument, so one method serves all four levels.
        Log.println(priority, tag, text)
    }

    /**
     * "Class.method" of the frame [depth] frames above the first one outside MyLog/MyLogger.
     */
    private fun methodName(depth: Int): String {
        val frames = Throwable().stackTrace
        // The frames of methodName itself and of the MyLog or MyLogger entry points come first.
        // The first other frame is the code that made the logging call.
        val first = frames.indexOfFirst { it.className !in LOGGER_CLASS_NAMES }
        // When the index runs past the end of the stack, the name is "?".
        val frame = frames.getOrNull(first + depth) ?: return "?"
        // Only the simple class name is kept. A nested class still shows its $-separated part.
        return frame.className.substringAfterLast('.') + "." + frame.methodName
    }
}
