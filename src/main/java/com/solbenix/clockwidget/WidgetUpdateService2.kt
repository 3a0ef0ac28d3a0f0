/*
 * Keeps a home-screen clock widget redrawn about once per second from a foreground service, and
 * posts a notification when a user-set countdown ends. The companion startService sends START or
 * STOP intents, onStartCommand routes them to the private startService or stopService, and the
 * private startService launches a coroutine loop that calls updateWidget each second until
 * foregroundStarted turns false. updateWidget reads every setting from the default
 * SharedPreferences, draws time, date, alarm, battery bar and countdown onto a 600x300 bitmap, and
 * pushes it through RemoteViews to all WidgetProvider instances. The countdown's
 * "notificationSent" preference is shared with cancelNotification, so the end notification is
 * posted once and cleared when the countdown no longer reads as ended.
 */
package com.solbenix.clockwidget

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import android.widget.RemoteViews

import androidx.preference.PreferenceManager

import app.widget.common.Fonts
import app.widget.common.ServiceState
import app.widget.common.saveState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import java.util.Calendar
import java.util.Locale

class WidgetUpdateService2 : Service() {
    /**
     * Shared by the private startService, stopService and the update loop: the private
     * startService sets it true, stopService sets it false, and the loop checks it after each
     * delay, so clearing it ends the loop within about one second.
     */
    var foregroundStarted = false
    /**
     * Broadcast action set on the settings-button click intent in updateWidget.
     */
    val clickTag = "myOnClickTag"
    /**
     * Broadcast action set on the time-image click intent in updateWidget, when the
     * "onClickAlSettings" preference is on.
     */
    val clickTag2 = "myOnClickTag2"




    override fun onBind(intent: Intent): IBinder? {
        // Used only in case of bound services.
        Log.d("WUS2", "Some component want to bind with the service")
        // Returning null means clients can only start this service with intents, never bind to it.
        return null
    }

    /**
     *   Called by the system when the service is first created. Do not call this method directly.
     * */
    override fun onCreate() {
        super.onCreate()
        Log.d("WUS2", "The service has been created".uppercase(Locale.ROOT))
        // Calling startForeground here, during creation, puts the service in the foreground soon
        // after the companion's startForegroundService call on Android O and later, as that
        // platform requires. Id 1 keeps this notification apart from the countdown notification,
        // which uses id 2.
        val notification = createNotification()
        startForeground(1, notification)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("WUS2", "The service has been destroyed".uppercase(Locale.ROOT))
    }


    /**
     *   Called by the system every time a client starts the service.
     *   Handles the START and STOP actions sent by [startService].
     * */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // by returning this we make sure the service is restarted if the system kills the service
        Log.d("WUS2", "onStartCommand executed with startId: $startId")
        // After START_STICKY restarts the service, the intent is null, so only the log runs and
        // the update loop stays off until a new START intent arrives.
        if (intent != null) {
            val action = intent.action
            Log.d("WUS2", "using an intent with action $action")
            when (action) {
                Actions.START.name -> startService()
                Actions.STOP.name -> stopService()
                else -> Log.d("WUS2", "This should never happen. No action in the received intent")
            }
        } else {
            Log.d("WUS2", "with a null intent. It has been probably restarted by the system.")
        }
        // START_STICKY asks the system to recreate the service after killing it, redelivering no
        // intent.
        return START_STICKY
    }


    //creates a new notification for the service.
    private fun createNotification(): Notification {
        // Tapping the service's notification opens SettingsActivity.
        val intent = Intent(this, SettingsActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this,0,intent,0)
        val notificationChannelId = "ENDLESS SERVICE CHANNEL"
        // depending on the Android API that we're dealing with we will have
        // to use a specific method to create the notification
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // IMPORTANCE_MIN keeps this ongoing notification as quiet as the platform allows;
            // creating a channel whose id already exists does not make a second channel.
            val channel = NotificationChannel(
                    notificationChannelId,
                    "WidgetUpdateService",
                    NotificationManager.IMPORTANCE_MIN
            ).let {
                it.description = "WidgetUpdateService"
                it.enableLights(false)
                it
            }
            notificationManager.createNotificationChannel(channel)
        }

        // On O and later a builder must name a channel id, or the notification is not shown, so
        // the id registered above is passed here.
        val builder: Notification.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(
                    this,
                    notificationChannelId
            ) else Notification.Builder(this)

        builder.setContentTitle("ClockWidget is working")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_none)
                .run {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // VISIBILITY_SECRET doesn't show anything on the lock screen.
                        this.setVisibility(Notification.VISIBILITY_SECRET)
                    } else {
                        this
                    }
                }
                .run {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        // On devices running Android versions lower than Android Oreo (8,0)
                        // the minimum priority keeps the notification out of the status bar
                        this.setPriority(Notification.PRIORITY_MIN)
                    } else {
                        this
                    }
                }
        return builder.build()

    }

    /**
     *  Starts the foreground service task that keeps the widget updated
     * */
    private fun startService() {
        // Guards against duplicate START intents, which would otherwise launch a second loop and
        // redraw the widget twice per second.
        if (foregroundStarted) {
            // service is already running
            return
        }
        Log.d("WUS2", "Starting the foreground service task")
        foregroundStarted = true
        saveState(this, ServiceState.STARTED)
        // The loop runs on the main thread, so updateWidget's RemoteViews and preference work
        // happens there. GlobalScope ties the job to no lifecycle, so the flag is what ends it.
        GlobalScope.launch(Dispatchers.Main){
            while (foregroundStarted) {
                updateWidget(this@WidgetUpdateService2)
                // One redraw per 1000 ms keeps the seconds display current. Each redraw also takes
                // time, so the period drifts slightly above one second.
                delay(1000L)
            }
        }
    }
    /**
     * Stops the foreground service.
     * */
    private fun stopService() {
        Log.d("WUS2", "Stopping the foreground service")
        // stopForeground(true) also removes the service notification. Any exception is logged and
        // swallowed, so the flag and stored state below are still reset.
        try {
            stopForeground(true)
            stopSelf()
        } catch (e: Exception) {
            Log.d("WUS2", "Service stopped without being started: ${e.message}")
        }
        foregroundStarted = false
        // Stores STOPPED, so a later STOP request from the companion startService is dropped
        // before it sends an intent.
        saveState(this, ServiceState.STOPPED)
    }

    fun cancelNotification(){
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val notificationSent: Boolean = sharedPreferences.getBoolean("notificationSent", false)
        // Only acts while the flag says the countdown notification was posted. The loop calls this
        // every second, so the check keeps repeated cancels and preference writes away.
        if (notificationSent){
            val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Id 2 is the id the countdown-end notification is posted with in updateWidget.
            notificationManager.cancel(2)
            // updating notificationSent  preference
            val editor = sharedPreferences.edit()

            // Resetting the flag lets the notification be posted again the next time a countdown
            // ends.
            editor.putBoolean("notificationSent", false)
            editor.apply()
        }
    }
    fun getBatteryLevel(): Float {
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast just returns
        // its last intent, without a callback. The !! throws if no such intent is available.
        val  batteryIntent =  registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))!!

        val level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        val scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Error checking that probably isn't needed but I added just in case.
        return if(level == -1 || scale == -1) 50.0f else level.toFloat() / scale.toFloat() * 100.0f;
    }

    fun getContrastColor(color: Int): Int {
        // Weighted brightness from 0 to 255 using 299/587/114 per mille weights. White
        // (255,255,255) gives 255 and returns BLACK; pure blue (0,0,255) gives 29 and returns
        // WHITE.
        val y = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000
        return if (y >= 128) Color.BLACK else Color.WHITE
    }

    /**
     * The names of these constants travel as intent actions, and onStartCommand matches them by
     * name.
     */
    enum class Actions {
        START, STOP
    }

    companion object {
        /*
        * ========================================
        * variables and functions related to WUS
        * ========================================
        * */

        /*
        * Start/Stop WUS service
        * */
        fun startService(context: Context, action: Actions) {
            // a STOP request for a service that is already stopped is ignored
            val prefs = context.getSharedPreferences("SPYSERVICE_KEY", Context.MODE_PRIVATE)
            // If no state is stored, it reads as STOPPED. ServiceState.valueOf throws if the
            // stored string is not a constant name.
            val state = ServiceState.valueOf(
                    prefs.getString(
                            "SPYSERVICE_STATE",
                            ServiceState.STOPPED.toString()
                    )!!
            )
            // Only a STOP while the stored state is STOPPED is dropped. A START always sends an
            // intent, and the private startService's flag then ignores it if the loop is already
            // running.
            if (state == ServiceState.STOPPED && action == Actions.STOP) return
            Intent(context, WidgetUpdateService2::class.java).also {
                it.action = action.name
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Log.d("WUS2", "Starting the service in >=26 Mode")
                    // On O and later, startForegroundService lets an app start a service from the
                    // background, on the condition that the service calls startForeground soon,
                    // which onCreate does. The return skips the plain startService call below.
                    context.startForegroundService(it)
                    return
                }
                Log.d("WUS2", "Starting the service in < 26 Mode")
                context.startService(it)
            }
        }

        fun updateWidget(service: WidgetUpdateService2) {

            val time =     Calendar.getInstance()
            // Every time part is zero-padded to two digits, e.g. minute 7 becomes "07". A
            // four-digit year comes out unchanged.
            val minute = String.format("%02d", time.get(Calendar.MINUTE))

            val hour1 = String.format("%02d", time.get(Calendar.HOUR_OF_DAY))
            val date = String.format("%02d", time.get(Calendar.DAY_OF_MONTH))
            // Calendar.MONTH counts from 0, so 1 is added to show January as "01".
            val month = String.format("%02d", time.get(Calendar.MONTH) + 1)
            val year = String.format("%02d", time.get(Calendar.YEAR))
            //******Widget START********
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(service)
            //For new versions
            val oldVer = sharedPreferences.getInt("version", 0)
            val editor = sharedPreferences.edit()
            if (oldVer < 4) {
                editor.remove("menuStyle")
                editor.remove("Color2")
                editor.putInt("version", 4)
                // apply updates the in-memory preferences at once, so removed keys read back as
                // their defaults in the reads below, in this same call.
                editor.apply()
            }
            if (oldVer < 16) {
                editor.remove("font")
                editor.apply()
            }
            if (oldVer < 18) {
                editor.remove("Style")
                editor.remove("font")
                editor.apply()
            }
            if (oldVer != 18) {
                editor.putInt("version", 18)
                editor.apply()
            }
            //******Widget Settings*******
            val color = sharedPreferences.getString("Color", "#FFFFFF")
            // parseColor throws on a string it cannot parse, so the stored "Color" must be a valid
            // color string.
            val color_ = Color.parseColor(color)
            val color2 = sharedPreferences.getString("Color2", "#000000")
            val Style = sharedPreferences.getString("Style", "bold")
            val showcolor2 = sharedPreferences.getBoolean("Color2X", true)
            //******Widget  Event INITIALIZATION*******
            var eventName =  sharedPreferences.getString("eventName", service.resources.getString(R.string.bez_nazwy))
            val eventDay = sharedPreferences.getInt("eventDay", 1)
            val eventMonth = sharedPreferences.getInt("eventMonth", 1)
            val eventYear = sharedPreferences.getInt("eventYear", 2017)
            val eventHour = sharedPreferences.getInt("eventHour", 0)
            val eventMinute = sharedPreferences.getInt("eventMinute", 0)
            // Length of the current month, e.g. 31 or 28. The countdown borrow below uses it when
            // days go negative.
            val daysPerMonth = time.getActualMaximum(Calendar.DAY_OF_MONTH);
            //****Additional functions are variables ***
            var countdownSwState =  sharedPreferences.getBoolean("countdownSwState", false)
            var showSecond =  sharedPreferences.getBoolean("showSecond", true)
            var  notificationSent = sharedPreferences.getBoolean("notificationSent", false)
            val use12Hour = sharedPreferences.getBoolean("12HourMode", false);
            val showBatteryStatus = sharedPreferences.getBoolean("showBatteryStatus", true);
            val batteryProgressBigger = sharedPreferences.getBoolean("showBatteryStatusBig", false);
            val showDateConfig = sharedPreferences.getBoolean("showDate", true);
            val showAlTimeConfig = sharedPreferences.getBoolean("showAlTime", true);
            val showSettingsButtonConfig = sharedPreferences.getBoolean("showSettingsButton", true);
            val onClickAlSettings = sharedPreferences.getBoolean("onClickAlSettings", true);
            var currentFont = Fonts.Font.indexOf(sharedPreferences.getString("font", "arial"))
            val fontScale = sharedPreferences.getFloat("fontScale", 1.0f)


            // A fresh RemoteViews is built on each tick, and updateAppWidget replaces what the
            // widget showed.
            val views = RemoteViews(service.packageName, R.layout.activity_main)
            views.setInt(R.id.imageButton,  "setBackgroundColor", Color.TRANSPARENT)// Change bg color to transparent
            if (showSettingsButtonConfig){
                views.setImageViewResource(R.id.imageButton, R.drawable.ic_settings_white_24dp)
                views.setInt(R.id.imageButton,  "setColorFilter", color_) // Change img color
            }
            else{
                // Hiding the button clears its image and tint, but it keeps the click intent set
                // below.
                views.setImageViewBitmap(R.id.imageButton, null)
                views.setInt(R.id.imageButton,  "setColorFilter", Color.TRANSPARENT) // Change img color
            }
            /*******************************************************************/
            var dayOfWeek = ""
            if (time.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                dayOfWeek = service.resources.getString(R.string.SUN)
            if (time.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
                dayOfWeek = service.resources.getString(R.string.MON)
            if (time.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY)
                dayOfWeek = service.resources.getString(R.string.TUE)
            if (time.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY)
                dayOfWeek = service.resources.getString(R.string.WED)
            if (time.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY)
                dayOfWeek = service.resources.getString(R.string.THU)
            if (time.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
                dayOfWeek = service.resources.getString(R.string.FRI)
            if (time.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
                dayOfWeek = service.resources.getString(R.string.SAT)

            var date_and_day = ""
            if(showDateConfig){
                // E.g. day name + "05-03-2024" style text: day-month-year joined with dashes after
                // the day-of-week string.
                date_and_day  = dayOfWeek + date + '-' + month +'-' + year
            } else {
                date_and_day = ""
            }
            var android_nextAlarm: String?
            if(showAlTimeConfig){
                // May be null when the system has no formatted next alarm. The null and empty
                // checks before drawing then leave the date line without an alarm part.
                android_nextAlarm = Settings.System.getString(service.contentResolver,
                        Settings.System.NEXT_ALARM_FORMATTED)
            } else {
                android_nextAlarm = ""
            }

            var  android_time:String
            if (showSecond){

                val second = String.format("%02d", time.get(Calendar.SECOND))
                // In 12-hour mode, 13:07 gives 01:07, 12:07 stays 12, and 00:07 gives 12:07.
                if (use12Hour) {
                    android_time = "$hour1:$minute:$second"
                    // 12-hour mode
                    if (time.get(Calendar.HOUR_OF_DAY) > 11)  {
                        android_time = (time.get(Calendar.HOUR_OF_DAY) ).let { "%02d".format(it) }+ ":" + minute + ":" + second
                    }
                    if (time.get(Calendar.HOUR_OF_DAY) > 12)  {
                        android_time = (time.get(Calendar.HOUR_OF_DAY) - 12).let { "%02d".format(it) }+ ":" + minute + ":" + second
                    }

                    if (time.get(Calendar.HOUR_OF_DAY) == 0) {
                        android_time = "12:" + minute + ":" + second //00->12
                    }
                } else {
                    android_time = "$hour1:$minute:$second"
                }
            }
            else{
                if(use12Hour) {
                    android_time = "$hour1:$minute"
                    // 12-hour mode
                    if (time.get(Calendar.HOUR_OF_DAY) > 11)  {
                        android_time = (time.get(Calendar.HOUR_OF_DAY) ).let { "%02d".format(it) }+ ":" + minute
                    }
                    if (time.get(Calendar.HOUR_OF_DAY) > 12)  {
                        android_time = (time.get(Calendar.HOUR_OF_DAY) - 12).let { "%02d".format(it) }+ ":" + minute
                    }

                    if (time.get(Calendar.HOUR_OF_DAY) == 0) {
                        android_time = "12:$minute" //00->12
                    }
                } else {
                    android_time = "$hour1:$minute"
                }
            }
            //*******
            // AM/PM marker, shown only in 12-hour mode
            var amPmText:String
            // Hours 0 to 11 read as AM and 12 to 23 as PM. The branches for hours above 12 and for
            // hour 0 give the same result as the first test.
            if(use12Hour) {
                amPmText = "AM" //default
                if (time.get(Calendar.HOUR_OF_DAY) > 11)  {
                    amPmText = "PM"
                }
                if (time.get(Calendar.HOUR_OF_DAY) > 12)  {
                    amPmText = "PM"
                }
                if (time.get(Calendar.HOUR_OF_DAY) == 0) {
                    amPmText = "AM"
                }
            } else {
                amPmText = ""
            }
            //*******
            var eventTime:String? = null
            if (countdownSwState){
                // An empty stored name is replaced with the default string resource, so the name
                // line is never blank.
                if(eventName == "")
                    eventName = service.resources.getString(R.string.bez_nazwy)
                // Each field is a plain difference of target and current parts. The borrows below
                // then move negative fields into range, like subtraction by hand.
                var yearsLeft: Int = eventYear - time.get(Calendar.YEAR)
                var monthsLeft: Int= eventMonth - (time.get(Calendar.MONTH) + 1)
                var daysLeft: Int= eventDay - time.get(Calendar.DAY_OF_MONTH)
                var hoursLeft: Int= eventHour - time.get(Calendar.HOUR_OF_DAY)
                var minutesLeft: Int= eventMinute - time.get(Calendar.MINUTE)
                // Worked case in a 31-day month: now day 30 at 15:50, event next month on day 2 at
                // 10:10. The raw values are 0y 1m -28d -5h -40min; the borrows turn them into
                // 20min with -6h, then 18h with -29d, then 2d with 0m, giving "0y 0m 2d 18h
                // 20min".
                if (minutesLeft < 0) {
                    minutesLeft += 60
                    hoursLeft--
                }
                if (hoursLeft < 0) {
                    hoursLeft += 24
                    daysLeft--
                }
                if (daysLeft< 0) {
                    // Borrowing uses the current month's length, not the length of the month the
                    // event falls in.
                    daysLeft += daysPerMonth
                    monthsLeft--
                }
                if (monthsLeft < 0) {
                    monthsLeft += 12
                    yearsLeft--
                }

                // A countdown whose borrowed fields are negative, i.e. past the target, or whose
                // fields are all zero in the target minute, shows the "end" string instead of a
                // duration.
                eventTime = if (yearsLeft < 0 || monthsLeft < 0 || daysLeft < 0 || minutesLeft < 0 || hoursLeft < 0 || yearsLeft == 0 && monthsLeft == 0 && daysLeft == 0 && hoursLeft == 0 && minutesLeft == 0) {
                    service.resources.getString(R.string.end)
                } else ("$yearsLeft" + "y " + monthsLeft + "m " + daysLeft + "d " + hoursLeft
                        + "h " + minutesLeft + "min")

                //removeNotification service
                if (eventTime != service.resources.getString(R.string.end))
                    service.cancelNotification()
                //  NOTIFICATION ---------------------------------
                else{
                    // The flag makes the end notification post once per ended countdown, even
                    // though this branch runs every second.
                    if(!notificationSent) {
                        val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        // On Android O+ notification channels must be registered with the system
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val importance = NotificationManager.IMPORTANCE_HIGH
                            // The "Countdown" channel is high importance with lights and
                            // vibration, unlike the minimal service channel.
                            val mChannel = NotificationChannel("Countdown", "Countdown", importance)
                            mChannel.description = "Countdown"
                            mChannel.enableLights(true)
                            mChannel.enableVibration(true)
                            mChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
                            notificationManager.createNotificationChannel(mChannel)
                        }
                        // Create an explicit intent for tapping the notification
                        val intent1 = Intent(service, WidgetProvider::class.java)

                        val pendingIntentA = PendingIntent.getActivity(service, 0, intent1, 0)
                        val builder:Notification.Builder
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            builder = Notification.Builder(service, "Countdown")
                        } else {
                            builder = Notification.Builder(service)
                        }
                        val resultIntent = Intent(service, NotificationClickedActivity::class.java)

                        val pendingIntent = PendingIntent.getActivity(service, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                        val notification = builder.setContentTitle(service.resources.getString(R.string.odliczanie_do) + " " + eventName + " " +
                                service.resources.getString(R.string.zakoncone))
                                .setContentText(service.resources.getString(R.string.NotificationInfo)).setContentIntent(pendingIntentA)
                                .setSmallIcon(R.drawable.ic_access_time_purple_800_36dp).setContentIntent(pendingIntent)
                                .setPriority(Notification.PRIORITY_HIGH)
                                .build()


                        // Setting flags replaces all of the builder's flags with
                        // FLAG_ONGOING_EVENT, so the user cannot swipe the notification away. It
                        // stays until cancelNotification cancels id 2.
                        notification.flags = Notification.FLAG_ONGOING_EVENT
                        notificationManager.notify(2, notification)
                        // updating notificationSent  preference

                        val editor = sharedPreferences.edit()
                        // Read by cancelNotification, which clears this flag again once the
                        // countdown is off or shows a future time.
                        editor.putBoolean("notificationSent", true)
                        editor.apply()
                    }// ---------------------------------------
                }

            }
            else{
                // With the countdown switched off, any posted end notification is removed.
                service.cancelNotification()
            }
            /********** Bitmap text*****/
            val bitmapWidth:Int = 600
            val bitmapHeight:Int =300
            val bitmap:Bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
            val canvas:Canvas = Canvas(bitmap)
            val paint = Paint()
            paint.color = Color.TRANSPARENT // Text Color
            paint.style = Paint.Style.FILL
            // Filling with TRANSPARENT leaves the canvas fully clear, so only the drawn text and
            // bars show over the widget background.
            canvas.drawPaint(paint)

            // Fonts.Font and Fonts.FontSize are indexed by the stored font name's place in
            // Fonts.Font, so the name must be one of its entries.
            paint.typeface = Typeface.createFromAsset(service.assets, "${Fonts.Font[currentFont]}.ttf")
            val font = paint.typeface
            // Any other Style value keeps the asset typeface as loaded, with no style applied.
            when (Style) {
                "bold" -> paint.typeface = Typeface.create(font, Typeface.BOLD)
                "italic" -> paint.typeface = Typeface.create(font, Typeface.ITALIC)
                "bold|italic" -> paint.typeface = Typeface.create(font, Typeface.BOLD_ITALIC)
                "normal" -> paint.typeface = Typeface.create(font, Typeface.NORMAL)
            }
            // Secondary text is 0.3 of the font's base size times the user scale. If a base size
            // were 100 with scale 1.0, the text would be 30 px and the time 100 px.
            var textSize = (Fonts.FontSize[currentFont] * 0.3 * fontScale).toFloat()  //dynamic size
            paint.isAntiAlias = true
            //***********************
            if (showBatteryStatus) {
                if (batteryProgressBigger){
                    // For a six-digit "#RRGGBB" color, inserting 55 after the hash gives
                    // "#55RRGGBB": the same color with alpha 0x55, about one third opaque, for the
                    // bar's track.
                    paint.color =Color.parseColor(color!!.replace("#", "#55")) //Transparent
                    paint.strokeWidth = 80f
                    // The stroke is centred on y=0, so only its lower half shows on the canvas: a
                    // 40 px band here, 22.5 px in the smaller variant.
                    canvas.drawLine(100f, 0f, 100f + 400f, 0f, paint)

                    paint.color = color_ // Color
                    // The fill runs 4 px per percent from x=100, so 100% reaches x=500 and covers
                    // the 400 px track exactly, while 45% ends at x=280.
                    canvas.drawLine(100f, 0f, 100f + service.getBatteryLevel() * 4 , 0f, paint)

                    // The percentage text sits on the filled bar, so it uses black or white,
                    // whichever contrasts with the user's color.
                    paint.color  = service.getContrastColor(color_)
                    paint.textAlign = Paint.Align.CENTER
                    textSize  = (Fonts.FontSize[currentFont] * 0.3 * fontScale).toFloat()
                    paint.textSize = textSize
                    // The battery level is read again here, so the drawn text and the bar could
                    // come from two separate readings.
                    canvas.drawText("${service.getBatteryLevel().toInt()}%", 300f, 35f, paint)

                }else{
                    paint.color =Color.parseColor(color!!.replace("#", "#55")) //Transparent
                    paint.strokeWidth = 45f
                    canvas.drawLine(100f, 0f, 100f + 400f, 0f, paint)

                    paint.color = color_ // Color
                    canvas.drawLine(100f, 0f, 100f + service.getBatteryLevel() * 4 , 0f, paint)

                    paint.color  = service.getContrastColor(color_)
                    paint.textAlign = Paint.Align.CENTER
                    textSize = (Fonts.FontSize[currentFont] * 0.2 * fontScale).toFloat()
                    paint.textSize = textSize
                    canvas.drawText("${service.getBatteryLevel().toInt()}%", 300f, 20f, paint)
                }
            }
            //***********************
            textSize = (Fonts.FontSize[currentFont] * 0.3 * fontScale).toFloat()  //dynamic size
            paint.textSize = textSize //reset
            paint.color = color_ // Color
            paint.textAlign = Paint.Align.RIGHT
            // Right-aligned at x=590, the AM/PM marker ends 10 px from the bitmap's right edge. In
            // 24-hour mode it is empty and draws nothing.
            canvas.drawText("$amPmText", 590f, 120f, paint)

            // The time is the only text drawn at the full base size, centred at x=300, the
            // bitmap's horizontal middle.
            paint.textSize = Fonts.FontSize[currentFont] * fontScale  //dynamic size
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText(android_time , 300f, 136f, paint)

            paint.textSize = textSize
            // The alarm part is added only when one exists. With the date shown the line reads
            // "<date> | ⏰<alarm>", and with the date hidden it reads just the alarm.
            if (android_nextAlarm != null){
                if(android_nextAlarm !="") {
                    if (showDateConfig) {
                        date_and_day = "$dayOfWeek$date-$month-$year | ⏰$android_nextAlarm"
                    }
                    else {
                        date_and_day = "⏰$android_nextAlarm"
                    }
                }
            }
            canvas.drawText(date_and_day , 300f, 182f, paint)
            if (countdownSwState ) {
                paint.textAlign = Paint.Align.LEFT
                // The event name is left-aligned at x=15 and the remaining time is centred below
                // it. Both are set whenever countdownSwState is true, which the !! relies on.
                canvas.drawText(eventName!!, 15f, 231f, paint)
                paint.textAlign = Paint.Align.CENTER
                canvas.drawText(eventTime!!, 300f, 273f, paint)
            }
            views.setImageViewBitmap(R.id.imageViewTime,bitmap)
            //***************
            if (showcolor2){
                // The background drawable is tinted with color2 through a color filter. parseColor
                // throws if color2 is not a valid color string.
                views.setImageViewResource(R.id.backgroundImage,  R.xml.mywidget_stylewhite)
                views.setInt(R.id.backgroundImage,  "setColorFilter", Color.parseColor(color2)) // Change img color
            }
            else{
                views.setImageViewBitmap(R.id.backgroundImage, null)
                views.setInt(R.id.backgroundImage,  "setColorFilter", Color.TRANSPARENT) // Change img color
            }

            // Updating by ComponentName refreshes every placed instance of the WidgetProvider
            // widget at once.
            val componentName = ComponentName(service, WidgetProvider::class.java)

            // Attach an on-click listener to the icon
            //****************************
            val intent1 = Intent(service, WidgetProvider::class.java)
            intent1.action =  service.clickTag
            // Both click PendingIntents use request code 0 but carry different actions, so the
            // system keeps them as separate intents instead of merging them.
            val pendingIntent1 = PendingIntent.getBroadcast(service, 0, intent1, 0)
            views.setOnClickPendingIntent(R.id.imageButton, pendingIntent1)
            //******

            val pendingIntent2 = if (onClickAlSettings){
                val intent2 = Intent(service, WidgetProvider::class.java)
                intent2.action = service.clickTag2
                PendingIntent.getBroadcast(service, 0, intent2, 0)
            } else {
                null
            }
            // Passing null removes the click handler from the time image when the
            // "onClickAlSettings" preference is off.
            views.setOnClickPendingIntent(R.id.imageViewTime, pendingIntent2)
            //******

            // Instruct the widget manager to update the widget
            AppWidgetManager.getInstance(service).updateAppWidget(componentName, views)

            val m_intent =  Intent(service, WidgetProvider::class.java)
            m_intent.action =  "android.appwidget.action.APPWIDGET_UPDATE"
            val pref_intent = PendingIntent.getActivity(service, 0, m_intent, 0)
        }
    }
}
