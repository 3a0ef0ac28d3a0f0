/*
 * Settings screen for a clock widget, built on the default SharedPreferences. onCreate first
 * upgrades stored keys by a version number. It then fills the switches, the preview text's color,
 * font and style, a translucent background tint and the event's name, date and time from those
 * preferences. Most public methods take a View and act as click handlers: each writes one or more
 * preferences with apply() and then repaints the part of the preview that depends on them. apply()
 * updates the in-memory map before it returns, so the repaint that follows reads the new value
 * even though the disk write is still pending. save copies every switch into preferences, and
 * DefaultSetting wipes them all; both then leave the screen.
 */
package com.solbenix.clockwidget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import app.widget.common.Fonts;

/**
 * Declares no fields. Every method fetches the default SharedPreferences again and finds views by
 * id, so all state lives either in the preference store or in the inflated layout.
 */
public class SettingsActivity extends Activity {

    /**
     * clear() removes every key in the default store, not just the ones this screen sets. That
     * includes "version", so both migration blocks in onCreate run again on the next start. The UI
     * is not redrawn because the activity finishes straight away.
     */
    public void DefaultSetting(View v) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().clear().apply();

        moveTaskToBack(true);
        finish();
    }

    /**
     * S1 to S4 each store one of the four style strings and restyle the preview through testS.
     * Only "bold", "italic", "bold|italic" and "normal" are matched in onCreate, selectFont and
     * testS; any other string leaves the typeface style untouched.
     */
    public void S1(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Style","bold");
        editor.apply();
        testS(v);
    }
    public void S2(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Style","italic");
        editor.apply();
        testS(v);
    }
    public void S3(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Style","bold|italic");
        editor.apply();
        testS(v);
    }
    public void S4(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Style","normal");
        editor.apply();
        testS(v);
    }

    /**
     * Reads the event keys and writes the name, date and time into three text views. Missing keys
     * give day 1, month 1, year 2017 and 00:00. It is called after each event dialog is confirmed
     * and from sw12, so the time text follows the 12-hour switch.
     */
    @SuppressLint("DefaultLocale")
    public final void refreshEventDisplay(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        String eventName = prefs.getString("eventName","");
        int eventDay = prefs.getInt("eventDay",1);
        int eventMonth = prefs.getInt("eventMonth",1);
        int eventYear = prefs.getInt("eventYear",2017);
        int eventHour = prefs.getInt("eventHour",0);
        int eventMinute = prefs.getInt("eventMinute",0);
        boolean H12 = prefs.getBoolean("12HourMode", false);

        // The date has day first and no zero padding: day 5, month 3, year 2024 becomes "5, 3,
        // 2024r ".
        String eventDate = eventDay+", "+eventMonth+", "+eventYear+"r ";
        // In 12-hour mode, hour 12 shows as "12:05PM" (the first check), 13 shows as "01:05PM"
        // (the second check overrides it), and 0 shows as "12:05AM". In 24-hour mode there is no
        // suffix, for example "13:05".
        String eventTime = String.format("%02d",eventHour)+":"+String.format("%02d",eventMinute)+"AM";
        if (H12){
            if(eventHour>11) {
                eventTime = String.format("%02d", eventHour) + ":" + String.format("%02d", eventMinute) + "PM";
               }
            if(eventHour>12) {
                eventTime = String.format("%02d", eventHour - 12) + ":" + String.format("%02d", eventMinute) + "PM";
            }
            if(eventHour==0) {
                eventTime = "12:" + String.format("%02d", eventMinute) + "AM";
            }
        }else{
            // The 24-hour branch overwrites the AM default built above, so no suffix is added.
            // Hour 7 and minute 5 give "07:05".
            eventTime = String.format("%02d",eventHour)+":"+String.format("%02d",eventMinute);
        }
        TextView nameTargetText = findViewById(R.id.textView10);
        // An empty name shows the placeholder string resource instead. zmien trims its input, so a
        // name made only of spaces is stored empty and also shows the placeholder.
        if (!eventName.equals("")) {
            nameTargetText.setText(eventName);
        }else{
            nameTargetText.setText(getResources().getString(R.string.nazwa_wydarzenia));
        }

        TextView dateTargetText = findViewById(R.id.textView11);
        TextView timeTargetText = findViewById(R.id.textView12);
        dateTargetText.setText(eventDate);
        timeTargetText.setText(eventTime);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById below; refreshEventDisplay at the
        // end relies on the same views.
        setContentView(R.layout.activity_settings);


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Migrate stored settings from older versions
        int version = prefs.getInt("version",0);
        // One editor serves all the migration blocks, and each apply() commits what has been
        // queued so far. Removing a key that is not there does nothing.
        SharedPreferences.Editor editor = prefs.edit();
        // version is read only once, so a store at 0 runs both blocks and ends at 18, while a
        // store at 10 skips this block and runs only the font removal. After this block Color2 is
        // absent, so the background falls back to black below.
        if (version<4){
            editor.remove("menuStyle");
            editor.remove("Color2");
            editor.putInt("version",4);
            editor.apply();
        }
        // With "font" removed, every font lookup in this class falls back to "arial".
        if (version<16){
            editor.remove("font");
            editor.apply();
        }
        // Stamping 18, the version that the widget's service stamps, means none of the blocks
        // above run again on later launches, and the service keeps the font and style stored here.
        if (version != 18) {
            editor.putInt("version", 18).apply();
        }

        // Color.parseColor throws IllegalArgumentException on a string it cannot read. Every value
        // written to "Color" or "Color2" must therefore be a color string; this class always
        // writes the form "#RRGGBB".
        String tColor = prefs.getString("Color","#FFFFFF");

        TextView testText = findViewById(R.id.textView5);
        testText.setTextColor(Color.parseColor(tColor));

        String tColor2 = prefs.getString("Color2","#000000");

            // Each switch shows its key's value, or the default given here when the key is missing
            // (a fresh install or after DefaultSetting). For example, seconds start on and 12-hour
            // mode starts off.
            Boolean countdownSwState = prefs.getBoolean("countdownSwState", false);
            Boolean showSecond = prefs.getBoolean("showSecond", true);
            Boolean H12 = prefs.getBoolean("12HourMode", false);

            Boolean showBatteryStatus = prefs.getBoolean("showBatteryStatus", true);
            Boolean bShowDate = prefs.getBoolean("showDate", true);
            Boolean bShowAlTime = prefs.getBoolean("showAlTime", true);
            Boolean bShowBatteryStatusBig = prefs.getBoolean("showBatteryStatusBig", false);
            Boolean bColor2X = prefs.getBoolean("Color2X", true);

            Boolean swSettingsButton = prefs.getBoolean("showSettingsButton",true);
            Boolean swOnClickAlSettings = prefs.getBoolean("onClickAlSettings",true);

            // The view ids do not follow the switch names: the Color2X switch has id textView6 and
            // the countdown switch has id switch1. sw1 and sw2 read these same ids.
            Switch color2XSw = findViewById(R.id.textView6);
            Switch countdownSw = findViewById(R.id.switch1);
            Switch sw = findViewById(R.id.switch2);
            Switch S12H = findViewById(R.id.sw12);

            Switch batteryStatusSw = findViewById(R.id.swBatteryStatus);
            Switch showDate = findViewById(R.id.switch4);
            Switch showAlTime = findViewById(R.id.switch5);
            Switch swBatteryStatusBig = findViewById(R.id.swBatteryStatusBig);

            Switch swShow_SettingsButton = findViewById(R.id.swSettingsButton);
            Switch swOnClick_AlSettings = findViewById(R.id.swOnClickAlSettings);

            color2XSw.setChecked(bColor2X);
            countdownSw.setChecked(countdownSwState);
            sw.setChecked(showSecond);
            S12H.setChecked(H12);
            batteryStatusSw.setChecked(showBatteryStatus);
            showDate.setChecked(bShowDate);
            showAlTime.setChecked(bShowAlTime);
            swBatteryStatusBig.setChecked(bShowBatteryStatusBig);
            swShow_SettingsButton.setChecked(swSettingsButton);
            swOnClick_AlSettings.setChecked(swOnClickAlSettings);

            // Background uses the second color with 0x55 alpha
            RelativeLayout layout = findViewById(R.id.activity_settings);
            // parseColor reads eight hex digits as AARRGGBB. "#000000" becomes "#55000000", which
            // is black at alpha 0x55 = 85 of 255, about one third opaque.
            layout.setBackgroundColor(Color.parseColor(tColor2.replace("#","#55")));


        // A missing style means bold, and the matching branch below also checks the bold toggle.
        String style = prefs.getString("Style","bold");

        ToggleButton tb1 = findViewById(R.id.bold);
        ToggleButton tb2 = findViewById(R.id.italic);

        // Loads "<font>.ttf" from assets, so each stored font name and the default "arial" need a
        // matching asset file. The style branches below build on getTypeface(), which keeps this
        // font.
        testText.setTypeface(Typeface.createFromAsset(getAssets(), prefs.getString("font","arial") +".ttf"));

        // A toggle is checked only when the stored style includes it, so "normal" leaves both off.
        // textStyle later rebuilds the style from these two toggles, so they must match the stored
        // value.
        if (style.equals("bold")){
            testText.setTypeface(testText.getTypeface(), Typeface.BOLD);
            tb1.setChecked(true);
        }
        if (style.equals("italic")){
            testText.setTypeface(testText.getTypeface(), Typeface.ITALIC);
            tb2.setChecked(true);
        }
        if (style.equals("bold|italic")){
            testText.setTypeface(testText.getTypeface(), Typeface.BOLD_ITALIC);
            tb1.setChecked(true);
            tb2.setChecked(true);
        }
        if (style.equals("normal")){
            testText.setTypeface(testText.getTypeface(), Typeface.NORMAL);
        }
        refreshEventDisplay();
        // The font button shows the stored font's name drawn in that same font.
        Button fontButton = findViewById(R.id.buttonFont);
        fontButton.setTypeface(Typeface.createFromAsset(getAssets(), prefs.getString("font","arial") + ".ttf"));
        fontButton.setText(prefs.getString("font","arial"));
    }
    /**
     * Each preset handler from orange to brown writes a fixed "#RRGGBB" into "Color" and repaints
     * the preview text through testColor.
     */
    public void orange(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Color","#FF9800");
        editor.apply();
        testColor(v);
    }
    public void blue(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Color","#2196F3");
        editor.apply();
        testColor(v);
    }
    public void black(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Color","#000000");
        editor.apply();
        testColor(v);
    }
    public void red(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Color","#F44336");
        editor.apply();
        testColor(v);
    }
    public void green(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Color","#CDDC39");
        editor.apply();
        testColor(v);
    }
    public void yellowB(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Color","#FFFF00");
        editor.apply();
        testColor(v);
    }
    public void cyan(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Color","#00FFFF");
        editor.apply();
        testColor(v);
    }
    public void white(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Color","#FFFFFF");
        editor.apply();
        testColor(v);
    }
    public void pink(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Color","#FF00FF");
        editor.apply();
        testColor(v);
    }
    public void purple(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Color","#AA00FF");
        editor.apply();
        testColor(v);
    }
    public void brown(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Color","#795548");
        editor.apply();
        testColor(v);
    }
    /**
     * The presets from orangeB2 to brownB2 mirror the text-color presets but write "Color2" and
     * repaint the tinted background through testColor2.
     */
    public void orangeB2(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Color2","#FF9800");
        editor.apply();
        testColor2(v);
    }
    public void blue2(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Color2","#2196F3");
        editor.apply();
        testColor2(v);
    }
    public void defaultB2(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Color2","#000000");
        editor.apply();
        testColor2(v);
    }
    public void red2(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Color2","#F44336");
        editor.apply();
        testColor2(v);
    }
    public void green2(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Color2","#CDDC39");
        editor.apply();
        testColor2(v);
    }
    public void yellow2(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Color2","#FFFF00");
        editor.apply();
        testColor2(v);
    }
    public void cyan2(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Color2","#00FFFF");
        editor.apply();
        testColor2(v);
    }
    public void white2(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Color2","#FFFFFF");
        editor.apply();
        testColor2(v);
    }
    public void pinkB2(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Color2","#FF00FF");
        editor.apply();
        testColor2(v);
    }
    public void purpleB2(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Color2","#AA00FF");
        editor.apply();
        testColor2(v);
    }
    public void brownB2(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Color2","#795548");
        editor.apply();
        testColor2(v);
    }
    /**
     * Opens a dialog with three seek bars for red, green and blue. Each bar updates one channel,
     * rebuilds the hex string from all three and previews it in the image view. OK saves the hex
     * as "Color"; Cancel saves nothing.
     */
    public void otherColor(View v){
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        View mView = getLayoutInflater().inflate(R.layout.color_settings, null);

        alert.setView(mView);
        // One-element arrays let the anonymous listeners change values captured from this method,
        // which plain local ints would not allow.
        final int[] r = {0};
        final int[] g = {0};
        final int[] b = {0};
        // Matches the initial r/g/b values, so an unchanged black color is still saved correctly
        final String[] hex = {"000000"};

        final ImageView imageView = mView.findViewById(R.id.imageView);

        SeekBar seekBar = mView.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                r[0] = i;
                // "%02X" gives two uppercase hex digits per channel: r=255, g=152, b=0 gives
                // "FF9800". A channel above 255 would give three digits and a string parseColor
                // cannot read, so the bars' maximum must stay at 255 or below.
                hex[0] = String.format("%02X", r[0])+String.format("%02X", g[0])+String.format("%02X", b[0]);
                imageView.setBackgroundColor(Color.parseColor("#"+hex[0]));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        SeekBar seekBar2 = mView.findViewById(R.id.seekBar2);
        seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                g[0] = i;
                hex[0] = String.format("%02X", r[0])+String.format("%02X", g[0])+String.format("%02X", b[0]);
                imageView.setBackgroundColor(Color.parseColor("#"+hex[0]));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        SeekBar seekBar3 = mView.findViewById(R.id.seekBar3);
        seekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                b[0] = i;
                hex[0] = String.format("%02X", r[0])+String.format("%02X", g[0])+String.format("%02X", b[0]);
                imageView.setBackgroundColor(Color.parseColor("#"+hex[0]));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String tColor = prefs.getString("Color","#FFFFFF");
        // The preview starts at the stored color, before any bar moves.
        imageView.setBackgroundColor(Color.parseColor(tColor));

        // Splits "#RRGGBB" by position: characters 1-2 are red, 3-4 green and 5-6 blue. "#2196F3"
        // gives 0x21=33, 0x96=150 and 0xF3=243.
        char rr = tColor.charAt(1);
        char r2 = tColor.charAt(2);
        char gg = tColor.charAt(3);
        char g2 = tColor.charAt(4);
        char bb = tColor.charAt(5);
        char b2 = tColor.charAt(6);
        // setProgress calls onProgressChanged when the value changes, so these three calls also
        // fill r, g, b and hex from the stored color. Order matters: the listeners must be
        // attached first.
        seekBar.setProgress(Integer.parseInt(String.valueOf(rr)+String.valueOf(r2),16));
        seekBar2.setProgress(Integer.parseInt(String.valueOf(gg)+String.valueOf(g2),16));
        seekBar3.setProgress(Integer.parseInt(String.valueOf(bb)+String.valueOf(b2),16));

        alert.setTitle("Select Color:");
        alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Saves whatever hex holds at the moment OK is pressed. That is the loaded color
                // if no bar moved, or the last preview otherwise.
                prefs.edit().putString("Color", "#" + hex[0]).apply();
                testColor(v);
            }
        });
        // Cancel only closes the dialog. The stored color and the preview text keep their old
        // values.
        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        alert.create().show();
    }
    /**
     * Same dialog as otherColor, but it loads and saves "Color2" (black when missing) and confirms
     * through testColor2, so the result shows as the tinted background.
     */
    public void otherColor2(View v){
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        View mView = getLayoutInflater().inflate(R.layout.color_settings, null);

        alert.setView(mView);
        final int[] r = {0};
        final int[] g = {0};
        final int[] b = {0};
        // Matches the initial r/g/b values, so an unchanged black color is still saved correctly
        final String[] hex = {"000000"};

        final ImageView imageView = mView.findViewById(R.id.imageView);

        SeekBar seekBar = mView.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                r[0] = i;
                hex[0] = String.format("%02X", r[0])+String.format("%02X", g[0])+String.format("%02X", b[0]);
                imageView.setBackgroundColor(Color.parseColor("#" + hex[0]));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        SeekBar seekBar2 = mView.findViewById(R.id.seekBar2);
        seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                g[0] = i;
                hex[0] = String.format("%02X", r[0])+String.format("%02X", g[0])+String.format("%02X", b[0]);
                imageView.setBackgroundColor(Color.parseColor("#"+hex[0]));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        SeekBar seekBar3 = mView.findViewById(R.id.seekBar3);
        seekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                b[0] = i;
                hex[0] = String.format("%02X", r[0])+String.format("%02X", g[0])+String.format("%02X", b[0]);
                imageView.setBackgroundColor(Color.parseColor("#"+hex[0]));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Any "Color2" written by this class has the "#RRGGBB" form that the position split below
        // expects.
        String tColor = prefs.getString("Color2","#000000");
        imageView.setBackgroundColor(Color.parseColor(tColor));

        char rr = tColor.charAt(1);
        char r2 = tColor.charAt(2);
        char gg = tColor.charAt(3);
        char g2 = tColor.charAt(4);
        char bb = tColor.charAt(5);
        char b2 = tColor.charAt(6);
        seekBar.setProgress(Integer.parseInt(String.valueOf(rr)+String.valueOf(r2),16));
        seekBar2.setProgress(Integer.parseInt(String.valueOf(gg)+String.valueOf(g2),16));
        seekBar3.setProgress(Integer.parseInt(String.valueOf(bb)+String.valueOf(b2),16));

        alert.setTitle("Select Color:");
        alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Stores the six hex digits without alpha; testColor2 and onCreate add the 0x55
                // alpha only when they paint.
                prefs.edit().putString("Color2", "#" + hex[0]).apply();
                testColor2(v);
            }
        });
        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        alert.create().show();
    }

    /**
     * Dialog for editing the event name, prefilled with the stored name. OK stores the trimmed
     * text, the neutral button stores an empty name, and both redraw the event display.
     */
    public void zmien(View v) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        // The EditText is built with the dialog builder's context so it takes the dialog's theme.
        final EditText edittext = new EditText(alert.getContext());

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = prefs.edit();

        String eventName = prefs.getString("eventName","");

        edittext.setHint(getResources().getString(R.string.nazwa_wydarzenia));
        edittext.getText().clear();
        edittext.setText(eventName);

        alert.setView(edittext);

        alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // trim() drops leading and trailing spaces, so "  Party " is stored as "Party".
                String newEventName = edittext.getText().toString().trim();
                editor.putString("eventName", newEventName).apply();

                refreshEventDisplay();
            }
        });
        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        // Clearing stores an empty string rather than removing the key, and refreshEventDisplay
        // then shows the placeholder name.
        alert.setNeutralButton(getResources().getString(R.string.wyczy), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                editor.putString("eventName","").apply();
                refreshEventDisplay();
            }
        });

        alert.create().show();

    }

    /**
     * Dialog with a DatePicker. OK stores day, month and year as three separate int keys and
     * redraws the event display.
     */
    public void zmien2(View v){

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        final DatePicker picker = new DatePicker(alert.getContext());

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = prefs.edit();

        picker.setCalendarViewShown(false);

        alert.setView(picker);

        alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                int pDay = picker.getDayOfMonth();
                // DatePicker months run from 0 to 11, so adding 1 stores 1 to 12, which matches
                // the default month 1 in refreshEventDisplay. March comes back as 2 and is stored
                // as 3.
                int pMonth = picker.getMonth() + 1;
                int pYear = picker.getYear();

                editor.putInt("eventDay", pDay);
                editor.putInt("eventMonth", pMonth);
                editor.putInt("eventYear", pYear);
                editor.apply();
                refreshEventDisplay();

            }
        });

        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        alert.create().show();

    }
    /**
     * Dialog with a TimePicker, shown in 24-hour view unless 12-hour mode is on. OK stores the
     * hour and minute.
     */
    public void zmien3(View v){

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        final TimePicker picker = new TimePicker(alert.getContext());

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean H12 = prefs.getBoolean("12HourMode", false);
        if (!H12) {
            picker.setIs24HourView(true);
        }
        final SharedPreferences.Editor editor = prefs.edit();


        alert.setView(picker);

        alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // getCurrentHour returns 0 to 23 in either view, so the stored hour is always on a
                // 24-hour scale; refreshEventDisplay converts it for 12-hour display. 1 PM is
                // stored as 13.
                int pHour = picker.getCurrentHour();
                int pMinute = picker.getCurrentMinute();

                editor.putInt("eventHour", pHour);
                editor.putInt("eventMinute", pMinute);
                editor.apply();
                refreshEventDisplay();

            }
        });

        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        alert.create().show();

    }

    /**
     * Reads every switch in turn and stores its current state, whether or not it was touched. sw12
     * also redraws the event text, then the task moves to the back and the activity finishes.
     */
    public void save(View v){
        sw1(v);
        sw2(v);
        sw3(v);
        sw12(v);
        swSettingsButton(v);
        swBatteryStatus(v);
        swBatteryStatusBig(v);
        sw4(v);
        sw5(v);
        swOnClickAlSettings(v);

        moveTaskToBack(true);
        finish();
    }

    /**
     * Shows a spinner dialog that cannot be cancelled while the font list dialog is built,
     * dismisses it, then shows the list. Choosing a font stores it and restyles both the font
     * button and the preview; cancelling the list redraws the button from the stored font.
     */
    public void selectFont(View v){
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        ProgressBar pb = new ProgressBar(alert.getContext());
        alert.setView(pb);
        alert.setCancelable(false);

        final AlertDialog alertDialog = alert.create();
        alertDialog.show();

        final AlertDialog.Builder alert2 = new AlertDialog.Builder(this);
        ListView listview = new ListView(alert2.getContext());
        // The click handler uses the row position i to pick fonts[i], so the list rows must appear
        // in the same order as this array, which is the array given to the adapter.
        final String[] fonts = Fonts.Font;
        FontListAdapter adapter = new FontListAdapter(this, fonts);
        listview.setAdapter(adapter);

        alert2.setView(listview);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Runs when the list dialog is cancelled, for example by Back or a tap outside. It does
        // not run when the dialog is dismissed after a pick.
        alert2.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Button fontButton = findViewById(R.id.buttonFont);
                fontButton.setTypeface(Typeface.createFromAsset(getAssets(), prefs.getString("font","arial") + ".ttf"));
                fontButton.setText(prefs.getString("font","arial"));
            }
        });

        final AlertDialog alertDialog2 = alert2.create();

        alertDialog.dismiss();
        alertDialog2.show();

        // The listener is attached after show(), but clicks only arrive after this method returns
        // to the UI thread, so none are missed.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // After storing the pick it reloads the font asset and applies the stored style on
                // top of it, the same way onCreate does, so the preview keeps both font and style.
                prefs.edit().putString("font",fonts[i]).apply();
                Button fontButton = findViewById(R.id.buttonFont);
                    fontButton.setTypeface(Typeface.createFromAsset(getAssets(), prefs.getString("font","arial") + ".ttf"));
                fontButton.setText(prefs.getString("font","arial"));
                TextView testText = findViewById(R.id.textView5);
                testText.setTypeface(Typeface.createFromAsset(getAssets(), prefs.getString("font","arial") + ".ttf"));
                String style = prefs.getString("Style","bold");
                if (style.equals("bold")){
                    testText.setTypeface(testText.getTypeface(), Typeface.BOLD);
                }
                if (style.equals("italic")){
                    testText.setTypeface(testText.getTypeface(), Typeface.ITALIC);
                }
                if (style.equals("bold|italic")){
                    testText.setTypeface(testText.getTypeface(), Typeface.BOLD_ITALIC);
                }
                if (style.equals("normal")){
                    testText.setTypeface(testText.getTypeface(), Typeface.NORMAL);
                }
                alertDialog2.dismiss();
            }
        });
    }

    /**
     * Each sw method reads one switch at the moment it is called and stores its boolean under the
     * key that onCreate reads back. This is why save can call them all to capture the final state.
     */
    public void sw1(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        // Id textView6 is the Color2X switch, the same view onCreate sets from "Color2X".
        Switch sw = findViewById(R.id.textView6);
        Boolean isChecked = sw.isChecked();
        editor.putBoolean("Color2X", isChecked);
        editor.apply();
    }
    /**
     * Besides storing the flag, it redraws the event time so it switches between "01:05PM" and
     * "13:05" at once.
     */
    public void sw12(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        Switch sw = findViewById(R.id.sw12);
        Boolean isChecked = sw.isChecked();
        editor.putBoolean("12HourMode", isChecked);
        editor.apply();

        refreshEventDisplay();
    }
    public void sw2(View v){

        Switch sw = findViewById(R.id.switch1);
        Boolean isChecked = sw.isChecked();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("countdownSwState", isChecked);
        editor.apply();
    }
    public void sw3(View v){

        Switch sw = findViewById(R.id.switch2);
        Boolean isChecked = sw.isChecked();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("showSecond", isChecked);
        editor.apply();
    }
    public void sw4(View v){

        Switch sw = findViewById(R.id.switch4);
        Boolean isChecked = sw.isChecked();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("showDate", isChecked);
        editor.apply();
    }
    public void sw5(View v){

        Switch sw = findViewById(R.id.switch5);
        Boolean isChecked = sw.isChecked();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("showAlTime", isChecked);
        editor.apply();
    }
    public void swBatteryStatus(View v){

        Switch sw = findViewById(R.id.swBatteryStatus);
        Boolean isChecked = sw.isChecked();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("showBatteryStatus", isChecked);
        editor.apply();
    }
    public void swBatteryStatusBig(View v){

        Switch sw = findViewById(R.id.swBatteryStatusBig);
        Boolean isChecked = sw.isChecked();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("showBatteryStatusBig", isChecked);
        editor.apply();
    }
    public void swOnClickAlSettings(View v){

        Switch sw = findViewById(R.id.swOnClickAlSettings);
        Boolean isChecked = sw.isChecked();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("onClickAlSettings", isChecked);
        editor.apply();
    }
    public void swSettingsButton(View v){

        Switch sw = findViewById(R.id.swSettingsButton);
        Boolean isChecked = sw.isChecked();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("showSettingsButton", isChecked);
        editor.apply();
    }
    /**
     * Repaints the preview text with the stored "Color". The preset handlers, and otherColor's OK
     * button, call it right after writing the key.
     */
    public void testColor(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String tColor = prefs.getString("Color","#111111");
        TextView testText = findViewById(R.id.textView5);
        testText.setTextColor(Color.parseColor(tColor));
    }
    /**
     * Repaints the background with the same 0x55 alpha rule as onCreate, so the preview matches
     * what onCreate shows on reopening.
     */
    public void testColor2(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String tColor2 = prefs.getString("Color2","#000000");
        RelativeLayout layout = findViewById(R.id.activity_settings);
        layout.setBackgroundColor(Color.parseColor(tColor2.replace("#","#55")));
    }
    /**
     * Applies the stored style to the preview. Unlike textStyle and selectFont, it passes null as
     * the base typeface, so the style goes onto the default typeface rather than the stored asset
     * font.
     */
    public void testS(View v){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        TextView testText = findViewById(R.id.textView5);
        String style = prefs.getString("Style","bold");
        if (style.equals("bold")){
            testText.setTypeface(null, Typeface.BOLD);
        }
        if (style.equals("italic")){
            testText.setTypeface(null, Typeface.ITALIC);
        }
        if (style.equals("bold|italic")){
            testText.setTypeface(null, Typeface.BOLD_ITALIC);
        }
        if (style.equals("normal")){
            testText.setTypeface(null, Typeface.NORMAL);
        }
    }
    /**
     * Maps the two toggles to a style: bold only gives "bold", italic only gives "italic", both
     * give "bold|italic" and neither gives "normal". The four conditions do not overlap, so
     * exactly one branch stores and applies a style.
     */
    public void textStyle(View v){

        ToggleButton tb1 = findViewById(R.id.bold);
        ToggleButton tb2 = findViewById(R.id.italic);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();

        TextView testText = findViewById(R.id.textView5);

        // Reloading the asset font first gives each branch a plain base typeface, so a style from
        // an earlier toggle does not carry over.
        testText.setTypeface(Typeface.createFromAsset(getAssets(), prefs.getString("font","arial") + ".ttf"));

        if (tb1.isChecked() && !tb2.isChecked()){
            editor.putString("Style","bold").apply();
            testText.setTypeface(testText.getTypeface(), Typeface.BOLD);
        }
        if (!tb1.isChecked() && tb2.isChecked()){
            editor.putString("Style","italic").apply();
            testText.setTypeface(testText.getTypeface(), Typeface.ITALIC);
        }
        if (tb1.isChecked() && tb2.isChecked()){
            editor.putString("Style","bold|italic").apply();
            testText.setTypeface(testText.getTypeface(), Typeface.BOLD_ITALIC);
        }
        if (!tb1.isChecked() && !tb2.isChecked()){
            editor.putString("Style","normal").apply();
            testText.setTypeface(testText.getTypeface(), Typeface.NORMAL);
        }
    }
    /**
     * Builds an info dialog from a layout. Its three buttons each open a fixed web or mail address
     * through ACTION_VIEW, and OK just closes the dialog.
     */
    public void info(View v){
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.info));
        final View mView = getLayoutInflater().inflate(R.layout.activity_info, null);

        final Button b1 = mView.findViewById(R.id.button);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("http://apps.clockmaker.example");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        });
        final Button b3 = mView.findViewById(R.id.button3);
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("http://apps.clockmaker.example/dotacja.html");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        });
        final Button b4 = mView.findViewById(R.id.button4);
        b4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("mailto:contact@clockmaker.example");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        });

        alert.setView(mView);
        alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alert.create().show();
    }
    /**
     * ACTION_DELETE with a "package:" URI for this app's own package name asks the system to start
     * uninstalling the app.
     */
    public void uninstall(View v){
        String packageName = getPackageName();
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + packageName));
        startActivity(intent);
    }
    /**
     * A "market:" URI with a fixed package id opens that app's store details page in whichever app
     * handles the scheme.
     */
    public void rate(View v){
        Uri uri = Uri.parse("market://details?id=com.clockmaker.clockwidget");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

}
