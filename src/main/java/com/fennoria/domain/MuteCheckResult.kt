/*
 * Outcome of a mute check: None, or which kind of rule matched.
 */
package com.fennoria.domain

/**
 * ミュート判定の結果。None 以外はミュートされた理由を表す。
 */
enum class MuteCheckResult {
    None,
    User,
    Word,
    App,
}
