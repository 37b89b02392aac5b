/*
 * Stand-in for android-rss's RSSReader (org.mcsoxford.rss, not served on Maven Central): a small
 * working RSS 2.0 reader. load(uri) fetches the feed with HttpURLConnection (so the JVM proxy setting applies)
 * and parses each item's title, description and pubDate with the platform's XmlPullParser
 * (XmlPullParserFactory, names not namespace-processed);
 * the returned RSSFeed's getItems() gives the items.
 */
package org.mcsoxford.rss;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class RSSReader {
    public RSSFeed load(String uri) throws RSSReaderException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            InputStream in = connection.getInputStream();
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, null);
            SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
            RSSFeed feed = new RSSFeed();
            RSSItem item = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("item".equals(name)) {
                        item = new RSSItem();
                    } else if (item != null && "title".equals(name)) {
                        item.title = parser.nextText();
                    } else if (item != null && "description".equals(name)) {
                        item.description = parser.nextText();
                    } else if (item != null && "pubDate".equals(name)) {
                        item.pubDate = rfc822.parse(parser.nextText().trim());
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    feed.items.add(item);
                    item = null;
                }
            }
            return feed;
        } catch (Exception e) {
            // Any failure, parse errors included, becomes RSSReaderException; the real reader
            // throws that for HTTP errors and the unchecked RSSFault for I/O or parse failures.
            throw new RSSReaderException(e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
