/*
 * Drives SettingsActivity on a phone simulated by Robolectric. Each test opens the screen, then
 * acts by clicking its views or the buttons of the latest alert dialog. After each action it runs
 * the main looper's due tasks so that posted work finishes. It then checks the default shared
 * preferences and the shown views. Several tests go on to place a running widget through Phone, to
 * see that the service draws what the screen stored and leaves the stored values as they are.
 */
package com.solbenix.clockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    private SettingsActivity open() {
        // setup() takes the activity through create, start and resume, so its views are filled
        // from the stored settings before any assertion reads them.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Collects the views that show this text (the presets' names stand twice). */
    private static void withText(View view, String text, List<View> found) {
        // contentEquals compares characters, so a shown text that is not a String still matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) found.add(view);
        // Children are visited in order, depth first, so found lists the views in layout order,
        // and tap's nth picks the first or second copy as the screen places them.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                withText(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    /** Taps the nth view of the screen that shows this text. */
    private static void tap(SettingsActivity screen, String text, int nth) {
        List<View> found = new ArrayList<>();
        // The search starts at the screen's root layout, so views outside it, such as dialogs, are
        // never found.
        withText(screen.findViewById(R.id.activity_settings), text, found);
        // Fewer than nth + 1 matches throws IndexOutOfBoundsException, which fails the test at the
        // tap itself.
        found.get(nth).performClick();
        // Zero seconds runs only the tasks already due, without moving the clock.
        Phone.pass(0);
    }

    private static AlertDialog dialog() {
        // Robolectric records every AlertDialog that is shown, so this returns the one that the
        // last tap opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        Phone.pass(0);
    }

    private static String text(SettingsActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int background(SettingsActivity screen) {
        // The cast assumes that the root's background is a plain colour drawable.
        return ((ColorDrawable) screen.findViewById(R.id.activity_settings).getBackground()).getColor();
    }

    private static Intent started() {
        // Each call removes the oldest recorded activity start, so successive calls see the starts
        // in the order they happened.
        return shadowOf(Phone.app()).getNextStartedActivity();
    }

    @Test
    public void openingMigratesAnOlderVersionThenShowsWhatIsStored() {
        // Version 3 is older than the current one, so opening the screen must drop these keys.
        Phone.prefs().edit().putInt("version", 3).putString("menuStyle", "x").putString("Color2", "#2196F3")
                .putString("font", "GARA").apply();
        open();
        assertFalse(Phone.prefs().contains("menuStyle"));
        assertFalse(Phone.prefs().contains("Color2"));
        assertFalse(Phone.prefs().contains("font"));
        // 18 is the version that the migration stamps once it is done.
        assertEquals(18, Phone.prefs().getInt("version", 0));

        // Stores one value of each kind that the screen shows, so every view below has something
        // other than its default.
        Phone.prefs().edit().putString("Color", "#2196F3").putString("Color2", "#FF9800")
                .putString("font", "GARA").putString("Style", "italic").putBoolean("countdownSwState", true)
                .putBoolean("showSecond", false).putBoolean("12HourMode", true).putString("eventName", "Trip")
                .putInt("eventDay", 15).putInt("eventMonth", 1).putInt("eventYear", 2027)
                .putInt("eventHour", 13).putInt("eventMinute", 5).apply();
        SettingsActivity screen = open();
        TextView preview = screen.findViewById(R.id.textView5);
        assertEquals(Color.parseColor("#2196F3"), preview.getCurrentTextColor());
        assertEquals(Typeface.ITALIC, preview.getTypeface().getStyle());
        // The background is Color2 with alpha 0x55 put in front: #FF9800 becomes #55FF9800.
        assertEquals(Color.parseColor("#55FF9800"), background(screen));
        assertTrue(((CompoundButton) screen.findViewById(R.id.switch1)).isChecked());
        assertFalse(((CompoundButton) screen.findViewById(R.id.switch2)).isChecked());
        assertTrue(((CompoundButton) screen.findViewById(R.id.italic)).isChecked());
        assertFalse(((CompoundButton) screen.findViewById(R.id.bold)).isChecked());
        assertEquals("GARA", text(screen, R.id.buttonFont));
        assertEquals("Trip", text(screen, R.id.textView10));
        // The date line is the day, the one-based month and the year, followed by "r ".
        assertEquals("15, 1, 2027r ", text(screen, R.id.textView11));
        // In 12-hour mode, hour 13 with minute 5 shows as 01:05PM, with a zero-padded hour.
        assertEquals("01:05PM", text(screen, R.id.textView12));
    }

    @Test
    public void presetsStoreTheirColourAndPreviewIt() {
        SettingsActivity screen = open();
        // The first "Purple" sets the text colour (Color), and the second sets the background
        // (Color2).
        tap(screen, "Purple", 0);
        assertEquals("#AA00FF", Phone.prefs().getString("Color", null));
        assertEquals(Color.parseColor("#AA00FF"),
                ((TextView) screen.findViewById(R.id.textView5)).getCurrentTextColor());
        tap(screen, "Purple", 1);
        assertEquals("#AA00FF", Phone.prefs().getString("Color2", null));
        assertEquals(Color.parseColor("#55AA00FF"), background(screen));
    }

    @Test
    public void customColourBarsStartAtTheStoredColourAndOnlyOkStores() {
        // The version is set to 18 so that no migration removes Color2 before the bars read it.
        Phone.prefs().edit().putInt("version", 18).putString("Color", "#FF9800").putString("Color2", "#2196F3")
                .apply();
        SettingsActivity screen = open();
        tap(screen, "Custom", 0);
        View bars = shadowOf(dialog()).getView();
        // The bars split the stored colour: #FF9800 gives red 0xFF = 255, green 0x98 = 152 and
        // blue 0; seekBar, seekBar2 and seekBar3 hold red, green and blue.
        assertEquals(255, ((SeekBar) bars.findViewById(R.id.seekBar)).getProgress());
        assertEquals(152, ((SeekBar) bars.findViewById(R.id.seekBar2)).getProgress());
        ((SeekBar) bars.findViewById(R.id.seekBar3)).setProgress(64);
        // The negative button discards the moved bar, and the stored colour stays as it was.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("#FF9800", Phone.prefs().getString("Color", null));

        tap(screen, "Custom", 0);
        ((SeekBar) shadowOf(dialog()).getView().findViewById(R.id.seekBar3)).setProgress(64);
        press(DialogInterface.BUTTON_POSITIVE);
        // Blue 64 is 0x40, so #FF9800 with blue 0x40 becomes #FF9840.
        assertEquals("#FF9840", Phone.prefs().getString("Color", null));
        assertEquals(Color.parseColor("#FF9840"),
                ((TextView) screen.findViewById(R.id.textView5)).getCurrentTextColor());

        tap(screen, "Custom", 1);
        bars = shadowOf(dialog()).getView();
        // 0x96 = 150 is the green of the stored background #2196F3.
        assertEquals(0x96, ((SeekBar) bars.findViewById(R.id.seekBar2)).getProgress());
        ((SeekBar) bars.findViewById(R.id.seekBar)).setProgress(0);
        press(DialogInterface.BUTTON_POSITIVE);
        // Red 0 replaces 0x21, while green and blue keep their starting values, giving #0096F3.
        assertEquals("#0096F3", Phone.prefs().getString("Color2", null));
    }

    @Test
    public void styleTogglesStoreAndPreviewTheStyleThatTheWidgetDraws() {
        SettingsActivity screen = open();
        screen.findViewById(R.id.italic).performClick();
        // Bold is on by default, so tapping italic stores both styles joined by "|".
        assertEquals("bold|italic", Phone.prefs().getString("Style", null));
        screen.findViewById(R.id.bold).performClick();
        assertEquals("italic", Phone.prefs().getString("Style", null));
        assertEquals(Typeface.ITALIC,
                ((TextView) screen.findViewById(R.id.textView5)).getTypeface().getStyle());
        screen.findViewById(R.id.italic).performClick();
        // Both toggles off store "normal".
        assertEquals("normal", Phone.prefs().getString("Style", null));

        assertNotNull(Phone.clock(Phone.placeRunningWidget()));
        // Drawing the widget must not change the stored style.
        assertEquals("normal", Phone.prefs().getString("Style", null));
    }

    @Test
    public void fontDialogListsTheFontsAndThePickIsStoredShownAndDrawn() {
        SettingsActivity screen = open();
        screen.findViewById(R.id.buttonFont).performClick();
        // The font dialog's content view is the list itself.
        ListView list = (ListView) shadowOf(dialog()).getView();
        assertTrue(list.getAdapter() instanceof FontListAdapter);
        // 25 matches the number of entries in Fonts.Font.
        assertEquals(25, list.getAdapter().getCount());
        // Building a row loads its typeface from assets, so a missing .ttf file fails here.
        assertNotNull(((TextView) list.getAdapter().getView(11, null, list)).getTypeface());
        // Position 11 in Fonts.Font is GARA.
        list.performItemClick(null, 11, 11);
        assertEquals("GARA", Phone.prefs().getString("font", null));
        assertEquals("GARA", text(screen, R.id.buttonFont));

        // showAlTime is turned off before the widget is placed, so the compared rows should hold
        // only the date line drawn below.
        Phone.prefs().edit().putBoolean("showAlTime", false).apply();
        Bitmap drawn = Phone.clock(Phone.placeRunningWidget());
        assertEquals("GARA", Phone.prefs().getString("font", null));
        Calendar now = Calendar.getInstance();
        // Indexed by DAY_OF_WEEK - 1, because Calendar numbers Sunday 1 through Saturday 7.
        int[] days = {R.string.SUN, R.string.MON, R.string.TUE, R.string.WED, R.string.THU, R.string.FRI,
            R.string.SAT};
        Bitmap expected = Phone.blank();
        // The expected line is the weekday name, then day-month-year as dd-MM-yyyy with month + 1
        // for Calendar's zero-based months. It is centred at x 300 on baseline 182, in bold GARA
        // at size 30.
        new Canvas(expected).drawText(Phone.app().getString(days[now.get(Calendar.DAY_OF_WEEK) - 1])
                + String.format("%02d-%02d-%d", now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH) + 1,
                now.get(Calendar.YEAR)), 300, 182, Phone.paint("GARA", Typeface.BOLD, 30, Paint.Align.CENTER));
        // Only rows 150 to 199 are compared, the band that holds that line.
        Phone.assertRows(expected, drawn, 150, 200);
    }

    @Test
    public void eventDialogsStoreNameDateAndTimeAndShowThem() {
        SettingsActivity screen = open();
        screen.findViewById(R.id.textView10).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText("  Trip  ");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Trip", Phone.prefs().getString("eventName", null));
        assertEquals("Trip", text(screen, R.id.textView10));
        screen.findViewById(R.id.textView10).performClick();
        // The neutral button clears the name to an empty string.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("", Phone.prefs().getString("eventName", null));
        // An empty name shows the placeholder string instead of nothing.
        assertEquals(Phone.app().getString(R.string.nazwa_wydarzenia), text(screen, R.id.textView10));

        screen.findViewById(R.id.textView11).performClick();
        ((DatePicker) shadowOf(dialog()).getView()).updateDate(2027, 0, 15);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, Phone.prefs().getInt("eventMonth", 0));
        assertEquals("15, 1, 2027r ", text(screen, R.id.textView11));

        screen.findViewById(R.id.textView12).performClick();
        TimePicker time = (TimePicker) shadowOf(dialog()).getView();
        time.setHour(13);
        time.setMinute(5);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(13, Phone.prefs().getInt("eventHour", 0));
        // With 12HourMode unset, the time shows in 24-hour form with no marker.
        assertEquals("13:05", text(screen, R.id.textView12));
    }

    @Test
    public void eventLinesShowTwelveHourFormsAndThePlaceholderForABlankName() {
        // eventHour is left out here because the loop below sets it for each case.
        Phone.prefs().edit().putBoolean("12HourMode", true).putInt("eventMinute", 5).apply();
        SettingsActivity screen = open();
        // Each pair is a stored hour and its shown form: 0 becomes 12AM, 12 stays 12PM, and 13
        // becomes 01PM.
        String[][] hourShown = {{"0", "12:05AM"}, {"11", "11:05AM"}, {"12", "12:05PM"}, {"13", "01:05PM"}};
        for (String[] c : hourShown) {
            Phone.prefs().edit().putInt("eventHour", Integer.parseInt(c[0])).apply();
            // Re-reads the preferences into the event lines without reopening the screen.
            screen.refreshEventDisplay();
            assertEquals(c[1], text(screen, R.id.textView12));
        }
        screen.findViewById(R.id.textView10).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText("   ");
        // A name of only spaces trims to empty, so the placeholder stays.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Phone.app().getString(R.string.nazwa_wydarzenia), text(screen, R.id.textView10));
    }

    @Test
    public void saveStoresEverySwitchAndTheWidgetFollows() {
        SettingsActivity screen = open();
        // switches[i] is stored under keys[i]; the two arrays must stay the same length and in the
        // same order.
        int[] switches = {R.id.textView6, R.id.switch1, R.id.switch2, R.id.sw12, R.id.swSettingsButton,
            R.id.swBatteryStatus, R.id.swBatteryStatusBig, R.id.switch4, R.id.switch5, R.id.swOnClickAlSettings};
        String[] keys = {"Color2X", "countdownSwState", "showSecond", "12HourMode", "showSettingsButton",
            "showBatteryStatus", "showBatteryStatusBig", "showDate", "showAlTime", "onClickAlSettings"};
        for (int id : switches) {
            CompoundButton sw = screen.findViewById(id);
            // Each switch is flipped from its starting state, so the check holds whatever the
            // defaults are.
            sw.setChecked(!sw.isChecked());
        }
        // Save stores every switch and then closes the screen.
        tap(screen, "Save", 0);
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], ((CompoundButton) screen.findViewById(switches[i])).isChecked(),
                    Phone.prefs().getBoolean(keys[i], false));
        }
        assertTrue(screen.isFinishing());

        int widgetId = Phone.placeRunningWidget();
        ImageView button = Phone.widgets().getViewFor(widgetId).findViewById(R.id.imageButton);
        // Flipping showSettingsButton from its default hides the widget's button, whose drawable
        // then holds no bitmap.
        assertNull("settings button hidden", ((BitmapDrawable) button.getDrawable()).getBitmap());
    }

    @Test
    public void resetClearsEverySettingAndCloses() {
        Phone.prefs().edit().putString("Color", "#FF9800").putInt("version", 18).apply();
        SettingsActivity screen = open();
        tap(screen, "Reset", 0);
        // Reset removes every key, including version.
        assertTrue(Phone.prefs().getAll().isEmpty());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void infoUninstallAndRateStartTheirIntents() {
        SettingsActivity screen = open();
        tap(screen, "Info", 0);
        View info = shadowOf(dialog()).getView();
        String[] pages = {"http://apps.clockmaker.example", "http://apps.clockmaker.example/dotacja.html",
            "mailto:contact@clockmaker.example"};
        int[] buttons = {R.id.button, R.id.button3, R.id.button4};
        // pages[i] is the page that buttons[i] must open.
        for (int i = 0; i < buttons.length; i++) {
            info.findViewById(buttons[i]).performClick();
            Intent page = started();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(pages[i], page.getDataString());
        }
        tap(screen, "Uninstall", 0);
        Intent uninstall = started();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        // Uninstall asks to delete this app's own package, named in a package: URI.
        assertEquals("package:com.solbenix.clockwidget", uninstall.getDataString());
        tap(screen, "Rate", 0);
        assertEquals("market://details?id=com.clockmaker.clockwidget", started().getDataString());
    }
}
