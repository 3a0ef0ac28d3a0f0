/*
 * Stand-in for the support library's obfuscated activity base "android.support.v7.app.c", which no
 * registry serves. NotificationClickedActivity extends it and uses nothing beyond
 * android.app.Activity, so it is a plain Activity.
 */
package android.support.v7.app;

import android.app.Activity;

public class c extends Activity {
}
