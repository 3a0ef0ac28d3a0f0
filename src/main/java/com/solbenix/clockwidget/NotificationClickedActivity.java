/*
 * Screen with no content of its own: on creation it stores false under "countdownSwState" in the
 * default shared preferences, then hides its task and finishes.
 */
package com.solbenix.clockwidget;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

public class NotificationClickedActivity extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

      final SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putBoolean("countdownSwState", false);
        // apply writes in the background, so finishing right afterwards does not wait on storage.
        editor.apply();
        moveTaskToBack(true); // minimise activity
        finish(); //activity wieder beenden
    }
}
