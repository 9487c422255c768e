// Stand-in for flutter_local_notifications' StyleInformation (not the real library): the base of
// a notification's style details.
package com.dexterous.flutterlocalnotifications.models.styles;

public abstract class StyleInformation {
}
