/*
 * Builds launcher install-shortcut Intents that open the app on a stop or on a group of stops.
 * Each method wraps an inner Intent, aimed at an activity and carrying the ids as extras, inside
 * an outer INSTALL_SHORTCUT Intent that adds the label and an icon bitmap. The methods only return
 * the Intent; the caller still has to broadcast it. Icons are drawn by copying the launcher
 * drawable onto a new bitmap, and the stop icon also prints the stop id over it.
 */
package it.valnevan.bus.roma.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import it.valnevan.bus.roma.AutobusRomaApplication;
import it.valnevan.bus.roma.BusesActivity;
import it.valnevan.bus.roma.R;
import it.valnevan.bus.roma.StopsGroupsItemListActivity;
import it.valnevan.bus.roma.model.NamedItem;

import java.util.List;

/**
 * A class to create completely independent application shortcuts
 */
public class ShortcutFactory {

    /**
     * Computed once when the class loads, by passing 10 to AutobusRomaApplication.dpToPx, and
     * shared by both icon methods.
     */
    private static final float iconTextSize = AutobusRomaApplication.dpToPx(10);

    /**
     * Creates an Intent containing all the needing information for the homescreen
     * shortcut, without generating dependencies on the rest of application.
     */
    public static Intent createStopShortcut(Context context, NamedItem stop) {
        Intent shortcutIntent = new Intent();
        shortcutIntent.setClass(context.getApplicationContext(), BusesActivity.class);

        shortcutIntent.putExtra("it.valnevan.bus.roma.extra.STOP_ID", stop.getItemId());
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing BusesActivity in the task and finishes the
        // activities above it, instead of stacking another copy.
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Intent result = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        result.putExtra("android.intent.extra.shortcut.INTENT", shortcutIntent);
        result.putExtra("android.intent.extra.shortcut.NAME", stop.getDisplayName());

        Bitmap icon = createStopIcon(context, stop);

        result.putExtra("android.intent.extra.shortcut.ICON", icon);
        return result;
    }

    public static Intent createStopsGroupShortcut(Context context, String stopsGroupID,
                                                  String stopsGroupName, List<String> stopIDs, boolean directlyToBuses) {
        Intent shortcutIntent = new Intent();
        // directlyToBuses picks the target: BusesActivity or StopsGroupsItemListActivity. Both
        // targets get the same group id and name extras.
        if (directlyToBuses) {
            shortcutIntent.setClass(context.getApplicationContext(), BusesActivity.class);
            shortcutIntent.putExtra("it.valnevan.bus.roma.extra.STOPS_GROUP_NAME", stopsGroupName);
            shortcutIntent.putExtra("it.valnevan.bus.roma.extra.STOPS_GROUP_ID", stopsGroupID);
        } else {
            shortcutIntent.setClass(context.getApplicationContext(), StopsGroupsItemListActivity.class);
            shortcutIntent.putExtra("it.valnevan.bus.roma.extra.STOPS_GROUP_ID", stopsGroupID);
            shortcutIntent.putExtra("it.valnevan.bus.roma.extra.STOPS_GROUP_NAME", stopsGroupName);
        }
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Intent result = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        result.putExtra("android.intent.extra.shortcut.INTENT", shortcutIntent);
        result.putExtra("android.intent.extra.shortcut.NAME", stopsGroupName);
        result.putExtra("android.intent.extra.shortcut.ICON", createShortcutIcon(context, directlyToBuses));

        return result;
    }

    public static Bitmap createShortcutIcon(Context context, boolean directlyToBuses) {
        // The launcher drawable must be a BitmapDrawable, because the cast below throws
        // ClassCastException for any other drawable type.
        Drawable busIcon = context.getResources().getDrawable(R.drawable.ic_launcher);

        // The new bitmap takes the drawable's intrinsic size, and the launcher bitmap is drawn at
        // its top-left corner. No text is drawn, so the result shows the launcher icon alone.
        Bitmap icon = Bitmap.createBitmap(busIcon.getIntrinsicWidth(), busIcon.getIntrinsicHeight(),
            Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);

        // paint defines the text color, stroke width and size
        Paint paint = new Paint();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(iconTextSize);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        // shadow to contrast the text against various backgrounds
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setShadowLayer(1f, 1f, 1f, Color.BLACK);

        canvas.drawBitmap(((BitmapDrawable) busIcon).getBitmap(), 0, 0, new Paint());
        // Wrapping the bitmap in a BitmapDrawable and calling getBitmap hands back the same bitmap
        // that was drawn on.
        return new BitmapDrawable(icon).getBitmap();
    }

    /**
     * Creates a Bitmap in order to represent the application shortcut on the homescreen
     */
    public static Bitmap createStopIcon(Context context, NamedItem stop) {
        Drawable busIcon = context.getResources().getDrawable(R.drawable.ic_launcher);
        int iconSize = busIcon.getIntrinsicWidth();
        int iconHeight = busIcon.getIntrinsicHeight();

        Bitmap icon = Bitmap.createBitmap(iconSize, iconHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);

        // paint defines the text color, stroke width and size
        Paint paint = new Paint();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(iconTextSize);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        // shadow to contrast the text against various backgrounds
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setShadowLayer(1f, 1f, 1f, Color.BLACK);

        canvas.drawBitmap(((BitmapDrawable) busIcon).getBitmap(), 0, 0, new Paint());
        // drawText places the baseline at y, so half the text size is added to the center to bring
        // the middle of the text near it, while the center alignment handles x. Example: a
        // 48-pixel icon with 20-pixel text puts x at 24 and the baseline at 34.
        canvas.drawText(stop.getItemId(), iconSize / 2, (iconHeight / 2) + iconTextSize / 2, paint);
        return new BitmapDrawable(icon).getBitmap();
    }
}
