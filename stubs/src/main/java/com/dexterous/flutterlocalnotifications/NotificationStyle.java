// Stand-in for flutter_local_notifications' NotificationStyle (not the real library): the styles
// the app uses.
package com.dexterous.flutterlocalnotifications;

public enum NotificationStyle {
    BigText
}
