/*
 * Holds a user known by screen name; the second constructor fills every field from a loaded User.
 */
package com.fennoria.domain

import twitter4j.User

/**
 * 画面名で知っているユーザ。userId は不明なら -1、user は読み込み済みのときだけ入る。
 */
class ScreenNameUser(val screenName: ScreenName, val userId: Long, val user: User?) {
    constructor(user: User) : this(ScreenName(user.screenName), user.id, user)
}
