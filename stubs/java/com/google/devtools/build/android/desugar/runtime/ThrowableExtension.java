/*
 * Stand-in for the desugar runtime's ThrowableExtension (not served on Maven Central):
 * only the member the app calls, printing the stack trace.
 */
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {
    private ThrowableExtension() {
    }

    public static void a(Throwable throwable) {
        throwable.printStackTrace();
    }
}
