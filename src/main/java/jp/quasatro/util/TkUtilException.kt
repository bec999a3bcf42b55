package jp.quasatro.util

/**
 * TkUtil 系の処理 (画像の読み込みや保存など) の失敗を包む例外.
 */
class TkUtilException(cause: Throwable) : Exception(cause)
