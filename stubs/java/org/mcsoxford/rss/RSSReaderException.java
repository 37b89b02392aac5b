/*
 * Stand-in for the android-rss library's RSSReaderException (org.mcsoxford.rss, not served on
 * Maven Central): thrown by RSSReader.load(String) when the feed cannot be fetched or parsed.
 */
package org.mcsoxford.rss;

public class RSSReaderException extends Exception {
    public RSSReaderException(Throwable cause) {
        super(cause);
    }
}
