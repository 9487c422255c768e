// Stand-in for flutter_local_notifications' BigTextStyleInformation (not the real library): the
// text of an expanded big-text notification.
package com.dexterous.flutterlocalnotifications.models.styles;

public class BigTextStyleInformation extends StyleInformation {

    public Boolean htmlFormatTitle;
    public Boolean htmlFormatBody;
    public String bigText;
    public Boolean htmlFormatBigText;
    public String contentTitle;
    public Boolean htmlFormatContentTitle;
    public String summaryText;
    public Boolean htmlFormatSummaryText;

    public BigTextStyleInformation(Boolean htmlFormatTitle, Boolean htmlFormatBody, String bigText,
            Boolean htmlFormatBigText, String contentTitle, Boolean htmlFormatContentTitle,
            String summaryText, Boolean htmlFormatSummaryText) {
        this.htmlFormatTitle = htmlFormatTitle;
        this.htmlFormatBody = htmlFormatBody;
        this.bigText = bigText;
        this.htmlFormatBigText = htmlFormatBigText;
        this.contentTitle = contentTitle;
        this.htmlFormatContentTitle = htmlFormatContentTitle;
        this.summaryText = summaryText;
        this.htmlFormatSummaryText = htmlFormatSummaryText;
    }
}
