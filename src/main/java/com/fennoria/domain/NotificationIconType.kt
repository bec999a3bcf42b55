/*
 * Five small-icon kinds, picked per notification by what triggered it.
 */
package com.fennoria.domain

/**
 * 通知の小アイコンの種別。NotificationUtil の各チャンネルに対応する。
 */
enum class NotificationIconType {
    NewTweet,
    Reply,
    DirectMessage,
    Tweet,
    Download,
}
