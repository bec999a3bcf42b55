package jp.quasatro.util

/**
 * ライブラリ共通の設定値.
 */
object TkConfig {

    /**
     * デバッグモード. 有効時はデバッグ用メニューやログを出す.
     */
    val debugMode = ConfigValue(false, "DebugMode")
}
