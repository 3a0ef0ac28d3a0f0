/*
 * Widget provider identical in behaviour to the other two providers. The alarm action starts
 * WidgetUpdateService2 and opens the system alarm list. Before KitKat it instead tries two clock
 * packages in turn and shows an error toast if both are missing. The settings action opens
 * SettingsActivity and refreshes via the service. onUpdate starts the service and pushes the
 * activity_main layout to every widget id it is given.
 */
package com.solbenix.clockwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.Toast;

public class MainActivity3 extends AppWidgetProvider
{


    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts, such as updates, to onUpdate.
        super.onReceive(context, intent);
        String action = intent.getAction();

        // Writing the literal first means a null action does not throw.
        if ("myOnClickTag2".equals(action)){
            context.startService(new Intent(context, WidgetUpdateService2.class)); // Update textview next alarm
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) //android 4.4 (19) oder neuer?
            {
                Intent i = new Intent("android.intent.action.SHOW_ALARMS");
                // A receiver context is not an activity, so the new-task flag is required to start
                // one.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);

            }
            else //android 4.3 (18) oder älter
            {
                Intent mClockIntent = context.getPackageManager().getLaunchIntentForPackage("com.google.android.deskclock");

                if (mClockIntent != null)
                {
                    context.startActivity(mClockIntent);
                }
                else
                {
                    // This second package name is tried only if the first lookup returned no
                    // launch intent.
                    mClockIntent = context.getPackageManager().getLaunchIntentForPackage("com.android.deskclock");
                    if (mClockIntent != null)
                    {
                        context.startActivity(mClockIntent);
                    }
                    else
                    {
                        // Shown only when neither clock package can be launched on these older
                        // systems.
                        Toast.makeText(context, "ERROR", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        if ("myOnClickTag".equals(action)){
            Intent intentt = new Intent(context, SettingsActivity.class); //Öffne Settings
            // The same new-task requirement applies to the settings screen.
            intentt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentt);
            context.startService(new Intent(context, WidgetUpdateService2.class)); // Update textview next alarm
        }
    }



    @Override
    public void onUpdate(Context context, AppWidgetManager appwidgetmanager, int[] appwidgetid) {

        for (int i: appwidgetid) {
            // Nothing is set on these views, so the update sends a plain layout and the service
            // supplies the text.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.activity_main);


            context.startService(new Intent(context.getApplicationContext(), WidgetUpdateService2.class)); // Update textview next alarm
            appwidgetmanager.updateAppWidget(i, views);

        }
    }



}
