/*
 * Tests the widget and its update service together on the simulated phone. Phone places a widget,
 * the provider asks for the service, and the test creates the service from that request. The test
 * then advances the main looper's clock, so the service redraws the widget's image once for each
 * second passed. Assertions read the service's state preference, notifications, started intents
 * and pixel rows of the drawn bitmap, compared against text that the test draws with the same
 * paints and positions. Tests that depend on the hour shift the default time zone, and restoreZone
 * puts it back after each test.
 */
package com.solbenix.clockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.provider.AlarmClock;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {

    /**
     * Captured before any test moves the zone, so that restoreZone can undo a shift that would
     * otherwise reach later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final ShadowApplication phone = shadowOf(Phone.app());

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Reads the value written by saveState.
     */
    private static String serviceState() {
        return Phone.app().getSharedPreferences("SPYSERVICE_KEY", Context.MODE_PRIVATE)
                .getString("SPYSERVICE_STATE", null);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The local time, at the given hour through the default time zone, clear of a minute's end. */
    private static Calendar localTimeAt(int hour) throws InterruptedException {
        int second = Calendar.getInstance().get(Calendar.SECOND);
        // With fewer than six seconds left in the minute, it sleeps into the next minute: at
        // second 57 it sleeps 4 s and lands near second 1, so the minute read below matches the
        // minute that the widget draws.
        if (second > 54) Thread.sleep((61 - second) * 1000L);
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is kept within -12..+11. For hour 0 at UTC hour 15: floorMod(-3, 24) - 12 =
        // 9, and 15 + 9 wraps to 0.
        int offset = Math.floorMod(hour - utcHour + 12, 24) - 12;
        // %+03d gives a sign and two digits, as in GMT+09:00; whole-hour offsets leave the minute
        // unchanged.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
        return Calendar.getInstance();
    }

    /** The widget's smaller lines, in its default font and style. */
    private static Paint line(Paint.Align align) {
        return Phone.paint("arial", Typeface.BOLD, 30, align);
    }

    /**
     * Counts the pixels in rows top to bottom - 1 that exactly equal the colour; anti-aliased
     * edges do not count.
     */
    private static int count(Bitmap bitmap, int color, int top, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == color) n++;
            }
        }
        return n;
    }

    @Test
    public void placingTheWidgetMakesTheServiceDrawTheClockEverySecond() {
        // Version 18 keeps the migration from dropping Color2, so the tint can be checked.
        Phone.prefs().edit().putInt("version", 18).putString("Color", "#FF9800").putString("Color2", "#2196F3")
                .apply();
        int widgetId = Phone.placeWidget();
        WidgetUpdateService2 service = Phone.createRequestedService().get();
        // The service runs in the foreground with notification id 1.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("STARTED", serviceState());

        Phone.pass(1);
        Bitmap clock = Phone.clock(widgetId);
        assertEquals(600, clock.getWidth());
        assertEquals(300, clock.getHeight());
        int orange = Color.parseColor("#FF9800");
        // placeWidget sent level 80 of 100; x 400 lies below 80% of the width of 600, which is
        // 480.
        assertEquals("battery bar at 80%", orange, clock.getPixel(400, 5));
        // More than 2000 exact orange pixels in rows 40 to 139 show that the time is drawn in
        // Color.
        assertTrue("time in the stored colour", count(clock, orange, 40, 140) > 2000);
        Bitmap widget = Phone.render(Phone.widgets().getViewFor(widgetId), 600, 300);
        assertEquals("background tinted", Color.parseColor("#2196F3"), widget.getPixel(300, 250));
        Phone.pass(1);
        // A further second yields a new bitmap object, so each tick draws a fresh image.
        assertNotSame(clock, Phone.clock(widgetId));
    }

    @Test
    public void tappingTheTimeOpensTheAlarmsAndSendsStart() {
        int widgetId = Phone.placeRunningWidget();
        Phone.widgets().getViewFor(widgetId).findViewById(R.id.imageViewTime).performClick();
        Phone.pass(0);
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, phone.getNextStartedActivity().getAction());
        // The tap also sends START to the service.
        assertEquals("START", phone.getNextStartedService().getAction());
    }

    @Test
    public void withOnClickAlSettingsOffTheTimeHasNoTap() {
        Phone.prefs().edit().putBoolean("onClickAlSettings", false).apply();
        int widgetId = Phone.placeRunningWidget();
        // performClick returns false when no click listener is attached.
        assertFalse(Phone.widgets().getViewFor(widgetId).findViewById(R.id.imageViewTime).performClick());
        Phone.pass(0);
        assertNull(phone.getNextStartedActivity());
        assertNull(phone.getNextStartedService());
    }

    @Test
    public void tappingTheSettingsButtonOpensSettingsAndSendsStart() {
        int widgetId = Phone.placeRunningWidget();
        Phone.widgets().getViewFor(widgetId).findViewById(R.id.imageButton).performClick();
        Phone.pass(0);
        assertEquals(SettingsActivity.class.getName(),
                phone.getNextStartedActivity().getComponent().getClassName());
        assertEquals("START", phone.getNextStartedService().getAction());
    }

    @Test
    public void removingTheLastWidgetStopsTheServiceAndASecondStopStartsNothing() {
        int widgetId = Phone.placeWidget();
        WidgetUpdateService2 service = Phone.createRequestedService().get();
        Phone.pass(1);
        Phone.removeWidget(widgetId);
        Intent stop = phone.getNextStartedService();
        assertEquals("STOP", stop.getAction());
        // Hands the STOP to the running instance, which stops itself and saves STOPPED.
        service.onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("STOPPED", serviceState());

        new WidgetProvider().onDisabled(Phone.app());
        // With STOPPED already saved, a second disable starts no service.
        assertNull(phone.getNextStartedService());
    }

    @Test
    public void countdownShowsTimeLeftThenNotifiesOnceAndCancels() throws Exception {
        // Pinning 10 o'clock keeps the hour arithmetic below away from midnight.
        Calendar now = localTimeAt(10);
        // One year ahead less one minute: every field borrows from the next.
        SharedPreferences.Editor event = Phone.prefs().edit().putBoolean("countdownSwState", true)
                .putBoolean("showSecond", false)
                .putInt("eventYear", now.get(Calendar.YEAR) + 1)
                .putInt("eventMonth", now.get(Calendar.MONTH) + 1)
                .putInt("eventDay", now.get(Calendar.DAY_OF_MONTH))
                .putInt("eventHour", now.get(Calendar.HOUR_OF_DAY) - (now.get(Calendar.MINUTE) == 0 ? 1 : 0))
                .putInt("eventMinute", Math.floorMod(now.get(Calendar.MINUTE) - 1, 60));
        event.apply();
        int widgetId = Phone.placeRunningWidget();
        Bitmap expected = Phone.blank();
        // One minute short of a year leaves one day fewer than the month's length, for example 29d
        // in a 30-day month.
        int days = now.getActualMaximum(Calendar.DAY_OF_MONTH) - 1;
        new Canvas(expected).drawText("0y 11m " + days + "d 23h 59min", 300, 273, line(Paint.Align.CENTER));
        // Rows 245 to 299 hold the countdown line, with baseline 273.
        Phone.assertRows(expected, Phone.clock(widgetId), 245, 300);
        // Notification 2 is posted only once the event is reached.
        assertNull(notifications().getNotification(2));

        // Reached: the end string, and notification 2 posted once however many seconds pass.
        event.putInt("eventYear", now.get(Calendar.YEAR)).apply();
        Phone.pass(1);
        expected = Phone.blank();
        new Canvas(expected).drawText(Phone.app().getString(R.string.end), 300, 273, line(Paint.Align.CENTER));
        Phone.assertRows(expected, Phone.clock(widgetId), 245, 300);
        Notification posted = notifications().getNotification(2);
        Phone.pass(3);
        // The same object after three more seconds means the notification was not posted again.
        assertSame(posted, notifications().getNotification(2));

        event.putInt("eventYear", now.get(Calendar.YEAR) + 1).apply();
        Phone.pass(1);
        assertNull("an event ahead again cancels it", notifications().getNotification(2));

        event.putInt("eventYear", now.get(Calendar.YEAR)).apply();
        Phone.pass(1);
        // notificationSent records that the end notification went out.
        assertTrue(Phone.prefs().getBoolean("notificationSent", false));
        Phone.prefs().edit().putBoolean("countdownSwState", false).apply();
        Phone.pass(1);
        assertNull("countdown off cancels it", notifications().getNotification(2));
    }

    @Test
    public void tappingTheEndNotificationTurnsTheCountdownOff() throws Exception {
        // No event is stored, and the test relies on the default event already counting as
        // reached, so the first tick posts notification 2.
        Phone.prefs().edit().putBoolean("countdownSwState", true).apply();
        Phone.placeRunningWidget();
        // Sending the content intent records the activity start that a tap would cause.
        notifications().getNotification(2).contentIntent.send();
        Intent opened = phone.getNextStartedActivity();
        assertEquals(NotificationClickedActivity.class.getName(), opened.getComponent().getClassName());
        NotificationClickedActivity activity =
                Robolectric.buildActivity(NotificationClickedActivity.class, opened).setup().get();
        // Opening the activity turns the countdown off and then closes it.
        assertFalse(Phone.prefs().getBoolean("countdownSwState", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void twelveHourClockShowsTwelveForMidnightAndNoonAndOneAfterNoon() throws Exception {
        Phone.prefs().edit().putBoolean("12HourMode", true).putBoolean("showSecond", false)
                .putBoolean("showBatteryStatus", false).apply();
        int widgetId = Phone.placeRunningWidget();
        String[][] cases = {{"0", "12", "AM"}, {"12", "12", "PM"}, {"13", "01", "PM"}};
        for (String[] hourShownMarker : cases) {
            // Each case moves the clock to its hour; Phone.pass(1) lets the widget redraw before
            // the comparison.
            Calendar now = localTimeAt(Integer.parseInt(hourShownMarker[0]));
            Phone.pass(1);
            Bitmap expected = Phone.blank();
            Canvas canvas = new Canvas(expected);
            // The AM/PM marker is right-aligned at x 590 on baseline 120, in the smaller line
            // paint.
            canvas.drawText(hourShownMarker[2], 590, 120, line(Paint.Align.RIGHT));
            // The time uses bold arial at size 100, centred on baseline 136, with the minute
            // zero-padded.
            canvas.drawText(String.format("%s:%02d", hourShownMarker[1], now.get(Calendar.MINUTE)),
                    300, 136, Phone.paint("arial", Typeface.BOLD, 100, Paint.Align.CENTER));
            // Rows 0 to 149 are compared; the battery status is turned off, so no bar is expected
            // in them.
            Phone.assertRows(expected, Phone.clock(widgetId), 0, 150);
        }
    }

    @Test
    public void settingsMigrationDropsTheKeysOfEachOlderVersionAndStamps18() {
        Phone.placeRunningWidget();
        int[] versions = {3, 15, 17};
        // kept[i][k] says whether keys[k] survives migrating from versions[i]: version 3 drops all
        // four, while 15 and 17 keep menuStyle and Color2 but drop font and Style.
        boolean[][] kept = {{false, false, false, false}, {true, true, false, false}, {true, true, false, false}};
        String[] keys = {"menuStyle", "Color2", "font", "Style"};
        for (int i = 0; i < versions.length; i++) {
            Phone.prefs().edit().putInt("version", versions[i]).putString("menuStyle", "x")
                    .putString("Color2", "#2196F3").putString("font", "arial").putString("Style", "bold")
                    .apply();
            // The running service migrates on its next tick; the settings screen is never opened
            // here.
            Phone.pass(1);
            for (int k = 0; k < keys.length; k++) {
                assertEquals(versions[i] + " " + keys[k], kept[i][k], Phone.prefs().contains(keys[k]));
            }
            // Each migration stamps 18, whichever version it started from.
            assertEquals(18, Phone.prefs().getInt("version", 0));
        }
    }
}
