package com.fennoria.domain

/**
 * ミュート項目の種別。MuteConfig の words / users / apps のどれを対象にするかを表す。
 */
enum class MuteType {
    Word,
    User,
    App,
}
