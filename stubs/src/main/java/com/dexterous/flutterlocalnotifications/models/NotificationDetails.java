// Stand-in for flutter_local_notifications' NotificationDetails (not the real library): what one
// notification and its channel are made of.
package com.dexterous.flutterlocalnotifications.models;

import com.dexterous.flutterlocalnotifications.NotificationStyle;
import com.dexterous.flutterlocalnotifications.models.styles.StyleInformation;

public class NotificationDetails {

    public Integer id;
    public String title;
    public String body;
    /** Carried to the launch activity as the content intent's "payload" extra. */
    public String payload;

    public String channelId;
    public String channelName;
    public String channelDescription;
    public Boolean channelShowBadge;
    public NotificationChannelAction channelAction;
    public Integer importance;
    public Integer priority;

    public NotificationStyle style;
    public StyleInformation styleInformation;
    public Integer groupAlertBehavior;

    public Boolean playSound;
    public Boolean enableVibration;
    public Boolean enableLights;
    public Boolean autoCancel;
    public Boolean showWhen;
    /** An ARGB colour; null leaves the default. */
    public Integer color;

    public boolean showProgress;
    public Integer maxProgress;
    public Integer progress;
    public boolean indeterminate;
}
