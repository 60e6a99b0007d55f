/*
 * Two notification kinds: a push notification, or iHomeAVS.
 */
package com.cylevel.ihomecontrol;

enum NotificationType {
    PushNotification,
    iHomeAVS
}
