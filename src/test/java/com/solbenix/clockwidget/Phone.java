package com.solbenix.clockwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/** What the phone does for the program, played by Robolectric (../shared/JOBS.md). */
final class Phone {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    /** Every phone holds the last battery broadcast. */
    static void battery(int level) {
        // A sticky broadcast stays with the system, so a receiver registered later still gets this
        // level. Scale 100 makes the level a percentage.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    static int placeWidget() {
        // The battery level is sent before the widget is placed, so the widget's first draw finds
        // one.
        battery(80);
        return widgets().createWidget(WidgetProvider.class, R.layout.activity_main);
    }

    /** Creates the service from the intent that the program last sent to it. */
    static ServiceController<WidgetUpdateService2> createRequestedService() {
        // This takes the started intent out of the queue. A later call returns the next intent, or
        // null if none is left.
        Intent sent = shadowOf(app()).getNextStartedService();
        // startCommand delivers the intent with startId 1, as the system would.
        return Robolectric.buildService(WidgetUpdateService2.class, sent).create().startCommand(0, 1);
    }

    /** Removes the placed widget; the last one's removal sends APPWIDGET_DISABLED. */
    static void removeWidget(int widgetId) {
        // Removal edits the shadow's map by its field name, so renaming that field breaks this
        // call.
        Map<Integer, ?> placed = ReflectionHelpers.getField(widgets(), "widgetInfos");
        placed.remove(widgetId);
        // Only removing the last placed widget sends DISABLED, as on a phone.
        if (placed.isEmpty()) {
            app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                    .setComponent(new ComponentName(app(), WidgetProvider.class)));
        }
        // pass(0) runs the broadcast that was just queued without moving the clock.
        pass(0);
    }

    /** Places the widget, creates the service that it asks for, and lets the first second pass. */
    static int placeRunningWidget() {
        int widgetId = placeWidget();
        createRequestedService();
        pass(1);
        return widgetId;
    }

    static void pass(int seconds) {
        // Moves the main looper's clock and runs every task due by then; 0 runs only what is due
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The image that the service drew onto the placed widget. */
    static Bitmap clock(int widgetId) {
        ImageView time = widgets().getViewFor(widgetId).findViewById(R.id.imageViewTime);
        // The service must have drawn first, as it has after placeRunningWidget's first second.
        return ((BitmapDrawable) time.getDrawable()).getBitmap();
    }

    /** Lays the view out at the given size and draws it, as a screen would show it. */
    static Bitmap render(View view, int width, int height) {
        // EXACTLY specs force the given size whatever the layout asks for.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static Bitmap blank() {
        // Same size as the clock image; a new bitmap is fully transparent.
        return Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
    }

    /** A paint set up as the widget's for a font and style, in the default white. */
    static Paint paint(String font, int style, float size, Paint.Align align) {
        Paint paint = new Paint();
        // The style is applied on top of the asset font, as the widget's text gets it.
        paint.setTypeface(Typeface.create(Typeface.createFromAsset(app().getAssets(), font + ".ttf"), style));
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size);
        paint.setTextAlign(align);
        return paint;
    }

    /**
     * Compares full-width rows from top to bottom, with bottom excluded. Both bitmaps need at
     * least expected's width.
     */
    static void assertRows(Bitmap expected, Bitmap actual, int top, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                if (expected.getPixel(x, y) != actual.getPixel(x, y)) {
                    throw new AssertionError("the widget's image differs at " + x + "," + y);
                }
            }
        }
    }

    private Phone() {
    }
}
