package jp.quasatro.util

/**
 * 処理の区間ごとの経過時間をログ出力する (デバッグ用).
 */
class SplitTimeLogger {

    private val startedAt = System.currentTimeMillis()
    private var lastAt = startedAt

    /**
     * 前回の add (初回は生成時) からの経過時間と, 生成時からの経過時間を label 付きで出力する.
     */
    fun add(label: String) {
        val now = System.currentTimeMillis()
        MyLog.d("${MyLog.getCallerMethodName()}: [$label] split[${now - lastAt}ms] total[${now - startedAt}ms]")
        lastAt = now
    }
}
