/*
 * Stand-in for the android-rss library's RSSItem (org.mcsoxford.rss, not served on Maven Central):
 * getTitle(), getDescription() (HTML), getPubDate().
 */
package org.mcsoxford.rss;

import java.util.Date;

public class RSSItem {
    String title;
    String description;
    Date pubDate;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Date getPubDate() {
        return pubDate;
    }
}
