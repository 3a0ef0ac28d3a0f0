package com.solbenix.clockwidget;

import android.graphics.Bitmap;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * README's start: Robolectric does the phone's part. It places the widget, creates the service that
 * the widget asks for, lets three seconds pass, then opens the settings screen, and saves both
 * as PNG files under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1300dp-xhdpi")
public class ClockWidgetStart {

    @Test
    public void start() throws Exception {
        // placeRunningWidget has already let one second pass, so the widget is saved after three.
        int widgetId = Phone.placeRunningWidget();
        Phone.pass(2);
        // The widget is saved at 600 by 300, the size of the image the service draws.
        File widget = save(Phone.widgets().getViewFor(widgetId), 600, 300, "widget.png");

        // The class's qualifiers give a 400dp by 1300dp xhdpi screen, and the decor view is saved
        // at that laid-out size.
        View screen = Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .getWindow().getDecorView();
        File settings = save(screen, screen.getWidth(), screen.getHeight(), "settings.png");
        System.out.println("Widget:   " + widget.getAbsolutePath());
        System.out.println("Settings: " + settings.getAbsolutePath());
    }

    private static File save(View view, int width, int height, String name) throws Exception {
        // The path is relative to the working directory, and FileOutputStream does not create
        // target/, so the directory must already exist.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless; the quality value 100 has no effect on it.
            Phone.render(view, width, height).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
