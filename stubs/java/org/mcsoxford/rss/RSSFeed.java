/*
 * Stand-in for the android-rss library's RSSFeed (org.mcsoxford.rss, not served on Maven Central):
 * the feed RSSReader.load(String) returns; getItems() returns its items in document order.
 */
package org.mcsoxford.rss;

import java.util.ArrayList;
import java.util.List;

public class RSSFeed {
    final List<RSSItem> items = new ArrayList<>();

    public List<RSSItem> getItems() {
        return items;
    }
}
