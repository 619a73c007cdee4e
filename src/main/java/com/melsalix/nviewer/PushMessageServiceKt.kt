/*
 * Shared notification channel ID and user-visible name for push notifications.
 */
package com.melsalix.nviewer

const val CHANNEL_ID = "SEQURINET_NOTIFICATION"
const val CHANNEL_NAME = "SEQURINET_NOTIFICATION_CHANNEL"
