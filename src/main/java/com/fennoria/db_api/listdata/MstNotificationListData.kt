/*
 * Mastodon notification row, identified by the notification's own id.
 */
package com.fennoria.db_api.listdata

import mastodon4j.api.entity.Notification

class MstNotificationListData(val notification: Notification) : ListData(Type.MST_NOTIFICATION, notification.id)
