package jp.quasatro.util

/**
 * 設定値.
 *
 * @param defaultValue デフォルト値
 * @param prefKey 項目のキー
 */
class ConfigValue<T>(var defaultValue: T, val prefKey: String) {

    /**
     * Starts as defaultValue. Reassigning defaultValue later leaves value as is.
     */
    var value: T = defaultValue

    /**
     * デフォルト値か.
     *
     * @return 設定値がデフォルト値と等しい場合はtrue
     */
    fun isDefaultValue(): Boolean {
        return value == defaultValue
    }

    /**
     * 設定値を文字列で返却する
     */
    override fun toString(): String {
        return value.toString()
    }
}
