/*
 * Finds the launcher activity through the package manager's launch intent instead of naming it,
 * builds it, and checks that it is SearchActivity with an action bar and a SearchFragment. It then
 * opens the drawer and checks its menu. Native graphics mode lets snapshot draw the decor view
 * into a real bitmap, saved as PNG both before and after the drawer opens.
 */
package it.valnevan.bus.roma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the manifest's launcher activity comes up with its toolbar, the search screen and the
 * drawer; a picture of each goes to target/. The README's start command runs this class.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void launcherShowsTheSearchScreenAndTheDrawer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher's class name comes from the manifest, so the test follows whatever activity
        // is declared there.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        waitFor(() -> true);

        assertEquals(SearchActivity.class, activity.getClass());
        assertNotNull(activity.getSupportActionBar());
        assertTrue(activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_fragment_container) instanceof SearchFragment);
        snapshot(activity, "target/start.png");

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opening without animation, followed by the wait, leaves the drawer fully open before the
        // snapshot.
        drawer.openDrawer(Gravity.START, false);
        waitFor(() -> drawer.isDrawerOpen(Gravity.START));
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // At least 14 menu entries are expected; more entries still pass.
        assertTrue(navigation.getMenu().size() >= 14);
        snapshot(activity, "target/start-drawer.png");
    }

    private static void snapshot(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size; createBitmap throws if either side is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if target/
        // does not exist.
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
