// Stand-in for flutter_local_notifications' NotificationChannelAction (not the real library): what
// to do with the notification channel before posting.
package com.dexterous.flutterlocalnotifications.models;

/**
 * Only CreateIfNotExists is defined here; the plugin also has Update.
 */
public enum NotificationChannelAction {
    /** Create the channel from the details' channel fields only when it does not exist yet. */
    CreateIfNotExists
}
