/*
 * Stand-in for the RSS reader's checked exception, called as org.b.a.n (not the real library):
 * thrown by m.a(String) when the feed cannot be fetched or parsed.
 */
package org.b.a;

public class n extends Exception {
    public n(Throwable cause) {
        super(cause);
    }
}
