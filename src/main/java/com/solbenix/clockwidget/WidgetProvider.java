/*
 * Provides a home-screen widget: it draws each widget's starting image on update and handles taps
 * on the widget. Every update and every recognised tap sends the START action to
 * WidgetUpdateService2. The STOP action is sent only when the system disables the last instance.
 * The tap's action string decides whether the system alarm list or SettingsActivity opens.
 */
package com.solbenix.clockwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.AlarmClock;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider {
    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
        // Asks again for the ids still bound to this provider, so STOP is sent only when none
        // remain.
        final AppWidgetManager mgr = AppWidgetManager.getInstance(context.getApplicationContext());
        final int[] idArray = mgr.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
        if (idArray.length == 0) { //last widget
            WidgetUpdateService2.Companion.startService(context, WidgetUpdateService2.Actions.STOP);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String actionUserTappedOnTVClock = "myOnClickTag2";
        String actionUserTappedOnImageView = "myOnClickTag";
        // A broadcast whose action matches neither string is handled only by the base class call
        // above.
        String intentActionName = intent.getAction();

        if (actionUserTappedOnTVClock.equals(intentActionName)) {
            WidgetUpdateService2.Companion.startService(context, WidgetUpdateService2.Actions.START);
            Intent intent2 = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
            // NEW_TASK is needed because a receiver's context is not an activity.
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent2);
        }
        if (actionUserTappedOnImageView.equals(intentActionName)) {
            WidgetUpdateService2.Companion.startService(context, WidgetUpdateService2.Actions.START);
            Intent intent2 = new Intent(context, SettingsActivity.class);
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent2);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        for (int appWidgetId : appWidgetIds) {
            //setup initial views for widget
            RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.activity_main);
            // Each id gets a fresh RemoteViews with the info1 image, which replaces what that
            // widget showed before.
            updateViews.setImageViewResource(R.id.imageViewTime, R.drawable.info1);
            appWidgetManager.updateAppWidget(appWidgetId, updateViews);
        }
        WidgetUpdateService2.Companion.startService(context, WidgetUpdateService2.Actions.START);
    }
}
