/*
 * Holds a Mastodon account known by name; building from an Account takes its id and names it
 * relative to instanceName.
 */
package com.fennoria.domain

import mastodon4j.api.entity.Account

/**
 * ScreenNameUser の Mastodon 版。screenNameWIN はタブのインスタンスから見たアカウント名。
 */
class ScreenNameUserWIN(val screenNameWIN: ScreenNameWIN, val userId: Long, val account: Account?) {
    constructor(account: Account, instanceName: InstanceName) :
        this(account.toScreenNameWIN(instanceName), account.id, account)
}
