/*
 * Gives every app test one stub server for the whole test class, an empty FileProvider cache
 * before each test, and helpers that start the launcher screen, follow the activities it starts
 * and pump the main looper. Subclasses call waitFor whenever background work must finish before
 * they assert.
 */
package it.valnevan.bus.roma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StubServer;

/** Base of the tests that run the app: the stub server answers for the whole class. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Shared by all tests of a subclass. It is set before the first test and stopped after the
     * last, so a test must not stop it.
     */
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** FileProvider keeps the storage roots of its first use, and each test has its own storage. */
    @Before
    public void forgetFileProviderRoots() throws ReflectiveOperationException {
        // The cache is a private static map, so it is read with null as the instance. Clearing it
        // makes the next use read the roots again.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** The app as its user starts it: the manifest's launcher screen. */
    protected static SearchActivity openApp() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        SearchActivity app = Robolectric.buildActivity(SearchActivity.class, launch).setup().get();
        // A condition that is already true still idles the main looper once for 20 ms, which runs
        // what the activity posted during setup.
        waitFor(() -> true);
        return app;
    }

    /** Opens the screen that the activity started last, as the system would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        // This consumes the started intent, so a second call sees the next one. If nothing was
        // started, the null intent fails on getComponent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Runs the main looper while background work finishes, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // Ten seconds of wall-clock time. The timeout is asserted only after a failed check, so a
        // condition that turns true at the last moment still passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The real sleep gives background threads time to post results that the next idle
                // pass then runs.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
