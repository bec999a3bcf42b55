/*
 * Distinguishes Twitter from Mastodon for accounts and tabs.
 */
package com.fennoria.domain

/**
 * アカウントやタブのサービス種別
 */
enum class ServiceType {
    Twitter,
    Mastodon,
}
