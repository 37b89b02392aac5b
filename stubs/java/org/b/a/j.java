/*
 * Stand-in for the RSS reader's feed item, called as org.b.a.j (not the real library):
 * a() title, b() description (HTML), d() pubDate.
 */
package org.b.a;

import java.util.Date;

public class j {
    String title;
    String description;
    Date pubDate;

    public String a() {
        return title;
    }

    public String b() {
        return description;
    }

    public Date d() {
        return pubDate;
    }
}
