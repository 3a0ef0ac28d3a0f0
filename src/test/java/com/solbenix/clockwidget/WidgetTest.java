package com.solbenix.clockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {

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
        Phone.prefs().edit().putString("Color", "#FF9800").apply();
        int widgetId = Phone.placeWidget();
        WidgetUpdateService2 service = Phone.createRequestedService().get();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("STARTED", Phone.app().getSharedPreferences("SPYSERVICE_KEY", Context.MODE_PRIVATE)
                .getString("SPYSERVICE_STATE", null));

        Phone.pass(1);
        Bitmap clock = Phone.clock(widgetId);
        assertEquals(600, clock.getWidth());
        assertEquals(300, clock.getHeight());
        int orange = Color.parseColor("#FF9800");
        assertEquals("battery bar at 80%", orange, clock.getPixel(400, 5));
        assertTrue("time in the stored colour", count(clock, orange, 40, 140) > 2000);
        Phone.pass(1);
        assertNotSame(clock, Phone.clock(widgetId));
    }
}
