/*
 * Drives a home-screen widget that spells the time as lit words on a grid of text views: it dims
 * every word, then lights the words that fit the current hour and five-minute block. onEnabled
 * starts a repeating alarm that broadcasts the CLOCK_WIDGET_UPDATE action about once a second.
 * onReceive turns each such broadcast into a redraw of every instance of this provider, and
 * onDisabled cancels the alarm. updateAppWidget does all the drawing and keeps the last drawn hour
 * and minute in static fields shared by all instances, so ticks within the same minute push
 * nothing. onUpdate pushes a fresh layout and forces a redraw for each id it is given.
 */
package com.evlaza.wordclock.wordclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Implementation of App Widget functionality.
 */
public class WCAppWidget extends AppWidgetProvider {

    private static final String LOG_TAG = "WordClock";
    /**
     * Action of the tick broadcast. createClockTickIntent puts it on the alarm's intent, and
     * onReceive compares incoming actions against it to tell ticks from the standard widget
     * broadcasts.
     */
    public static String CLOCK_WIDGET_UPDATE = "com.evlaza.wordclock.wordclock.8BITCLOCK_WIDGET_UPDATE";
    /**
     * Hour (0-11) and minute of the last redraw, checked by updateAppWidget to skip ticks within
     * the same minute. -1 matches no hour, so the first redraw happens at 12:00 too.
     */
    private static int OraPast = -1;
    private static int MinutePast = 0;

    /**
     * Builds the same implicit broadcast each time: the same action, request code 0 and no extras.
     * PendingIntents that match this way are treated as one, so the intent rebuilt in onDisabled
     * cancels the alarm that onEnabled registered. FLAG_UPDATE_CURRENT reuses an existing matching
     * PendingIntent instead of failing or making a second one.
     */
    private PendingIntent createClockTickIntent(Context context) {
        Intent intent = new Intent(CLOCK_WIDGET_UPDATE);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        final int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            Intent intent = new Intent(context, WCAppWidget.class);
            PendingIntent.getActivity(context, 0, intent, 0);
            RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.wcapp_widget);
            appWidgetManager.updateAppWidget(appWidgetId,views);
            // A fresh layout is pushed first, then the word colours are drawn for the current
            // time, even within the minute of the last redraw. The cache is cleared again so the
            // next tick redraws the other widgets too, should this minute be new to them.
            OraPast = -1;
            // Passes a single id through the varargs parameter, so this instance is drawn on its
            // own, apart from the ids still left in the loop.
            updateAppWidget(context,appWidgetManager,appWidgetId);
            OraPast = -1;
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        final int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {
        }
    }

    /**
     * The base class routes this call here when the first instance of the widget is placed. The
     * alarm it starts runs until onDisabled cancels it, not per widget.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.i(LOG_TAG, "Widget Provider enabled.  Starting timer to update widget every second");

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The first tick is one second from now. Example: enabling at 10:15:30.200 gives a first
        // tick at 10:15:31.200 and then one every 1000 ms after that.
        calendar.add(Calendar.SECOND, 1);
        // RTC uses wall-clock time and does not wake a sleeping device, so ticks missed during
        // sleep are delivered when the device wakes.
        alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), 1000, createClockTickIntent(context));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling the base class first keeps the standard widget broadcasts dispatched to
        // onUpdate, onEnabled, onDisabled and onDeleted; only the tick action is handled further
        // here.
        super.onReceive(context, intent);
        Log.i(LOG_TAG, "Received intent " + intent);
        if (CLOCK_WIDGET_UPDATE.equals(intent.getAction())) {
            Log.d(LOG_TAG, "Clock update");
            // The component is built from the runtime class, so the lookup returns the ids of
            // every placed instance of this provider, and all of them are redrawn with one
            // RemoteViews.
            ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = appWidgetManager.getAppWidgetIds(thisAppWidget);
            updateAppWidget(context, appWidgetManager, ids);
        }
    }

    /**
     * Called when the last instance is removed. The alarm can only be cancelled with a
     * PendingIntent matching the one passed to setRepeating, which createClockTickIntent rebuilds.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.i(LOG_TAG, "Widget Provider disabled. Turning off timer");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createClockTickIntent(context));
    }

    /**
     * Static and varargs so that onUpdate can pass one id and onReceive the whole array, while
     * both share the OraPast/MinutePast cache. Only a change of hour or minute leads to a push,
     * and a single push covers every id given.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int... appWidgetIds) {

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.wcapp_widget);

        Calendar c = Calendar.getInstance();
        int minute = c.get(Calendar.MINUTE);
        // Calendar.HOUR is on a 12-hour scale from 0 to 11, with noon and midnight both giving 0.
        // That is why each switch below has cases 0 to 11 and maps 0 to TWELVE. Example: 12:40
        // gives ore 0.
        int ore = c.get(Calendar.HOUR);

        Log.i(LOG_TAG,"updateAppWidget");

        // Redraws only when the hour or minute differs from the last redraw, so most one-second
        // ticks end here. All the given widget ids are drawn together.
        if(OraPast == ore  && MinutePast == minute) {
            Log.i(LOG_TAG,"Nulla di nuovo");
        }else{
            // The cache is stored before drawing, so if drawing throws, the same minute is not
            // tried again on later ticks; the next attempt comes when the minute or hour changes.
            OraPast = ore;
            MinutePast = minute;
            try {

                // Uses the default locale and time zone, with two-digit day and month and a
                // four-digit year, as in 07/09/2024 for the seventh of September.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                String currentDateandTime = sdf.format(new Date());
                views.setTextViewText(R.id.txtData, currentDateandTime);
                // Every word goes back to the shared dim colour first, so the words lit in the
                // previous minute fade, and only the ones chosen below end up white.
                views.setTextColor(R.id.txtIT, Color.parseColor("#847c7c7c"));
                views.setTextColor(R.id.txtIS, Color.parseColor("#847c7c7c"));
                views.setTextColor(R.id.txtTEN, Color.parseColor("#847c7c7c"));
                views.setTextColor(R.id.txtHALF, Color.parseColor("#847c7c7c"));
                views.setTextColor(R.id.txtQUARTER, Color.parseColor("#847c7c7c"));
                views.setTextColor(R.id.txtTWENTY, Color.parseColor("#847c7c7c"));
                views.setTextColor(R.id.txtFIVEMin, Color.parseColor("#847c7c7c"));
                views.setTextColor(R.id.txtMINUTES, Color.parseColor("#847c7c7c"));
                views.setTextColor(R.id.txtPAST, Color.parseColor("#847c7c7c"));
                views.setTextColor(R.id.txtTO, Color.parseColor("#847c7c7c"));
                views.setTextColor(R.id.txtONE, Color.parseColor("#847c7c7c"));
                views.setTextColor(R.id.txtTWO, Color.parseColor("#847c7c7c"));
                views.setTextColor(R.id.txtTHREE, Color.parseColor("#847c7c7c"));
                views.setTextColor(R.id.txtFOUR, Color.parseColor("#847c7c7c"));
                views.setTextColor(R.id.txtFIVE2, Color.parseColor("#847c7c7c"));
                views.setTextColor(R.id.txtSIX, Color.parseColor("#847c7c7c"));
                views.setTextColor(R.id.txtSEVEN, Color.parseColor("#847c7c7c"));
                views.setTextColor(R.id.txtEIGHT, Color.parseColor("#847c7c7c"));
                views.setTextColor(R.id.txtNINE, Color.parseColor("#847c7c7c"));
                views.setTextColor(R.id.txtTenMin, Color.parseColor("#847c7c7c"));
                views.setTextColor(R.id.txtELEVEN, Color.parseColor("#847c7c7c"));
                views.setTextColor(R.id.txtTWELVE, Color.parseColor("#847c7c7c"));
                views.setTextColor(R.id.txtOCLOCK, Color.parseColor("#847c7c7c"));

                // IT, IS, OCLOCK, the date and txtON are lit on every redraw, whatever the time.
                // OCLOCK is therefore also lit beside phrases such as HALF PAST.
                views.setTextColor(R.id.txtIT, Color.WHITE);
                views.setTextColor(R.id.txtIS, Color.WHITE);
                views.setTextColor(R.id.txtOCLOCK, Color.WHITE);
                views.setTextColor(R.id.txtData, Color.WHITE);
                views.setTextColor(R.id.txtON, Color.WHITE);

                // Each five-minute block lights its own minute words, and the blocks don't
                // overlap, so at most one of these branches runs. Minutes 0 to 4 light none of
                // them. Blocks 25 to 29 and 35 to 39 both give TWENTY FIVE MINUTES. The
                // minute-word views txtFIVEMin and txtTenMin are separate from the hour words
                // txtFIVE2 and txtTEN.
                if ((minute > 4) && (minute < 10)) {
                    views.setTextColor(R.id.txtFIVEMin, Color.WHITE);
                    views.setTextColor(R.id.txtMINUTES, Color.WHITE);
                }

                if ((minute > 9) && (minute < 15)) {
                    views.setTextColor(R.id.txtTenMin, Color.WHITE);
                    views.setTextColor(R.id.txtMINUTES, Color.WHITE);
                }

                if ((minute > 14) && (minute < 20)) {
                    views.setTextColor(R.id.txtQUARTER, Color.WHITE);
                }

                if ((minute > 19) && (minute < 25)) {
                    views.setTextColor(R.id.txtTWENTY, Color.WHITE);
                    views.setTextColor(R.id.txtMINUTES, Color.WHITE);
                }

                if ((minute > 24) && (minute < 30)) {
                    views.setTextColor(R.id.txtTWENTY, Color.WHITE);
                    views.setTextColor(R.id.txtFIVEMin, Color.WHITE);
                    views.setTextColor(R.id.txtMINUTES, Color.WHITE);
                }

                if ((minute > 29) && (minute < 35)) {
                    views.setTextColor(R.id.txtHALF, Color.WHITE);
                }

                if ((minute > 34) && (minute < 40)) {
                    views.setTextColor(R.id.txtTWENTY, Color.WHITE);
                    views.setTextColor(R.id.txtFIVEMin, Color.WHITE);
                    views.setTextColor(R.id.txtMINUTES, Color.WHITE);
                }

                if ((minute > 39) && (minute < 45)) {
                    views.setTextColor(R.id.txtTWENTY, Color.WHITE);
                    views.setTextColor(R.id.txtMINUTES, Color.WHITE);
                }

                if ((minute > 44) && (minute < 50)) {
                    views.setTextColor(R.id.txtQUARTER, Color.WHITE);
                }

                if ((minute > 49) && (minute < 55)) {
                    views.setTextColor(R.id.txtTenMin, Color.WHITE);
                    views.setTextColor(R.id.txtMINUTES, Color.WHITE);
                }

                if ((minute > 54)) {
                    views.setTextColor(R.id.txtFIVEMin, Color.WHITE);
                    views.setTextColor(R.id.txtMINUTES, Color.WHITE);
                }

                //stampo ora
                if ((minute < 5)) {
                    switch (ore) {
                        case 0:
                            views.setTextColor(R.id.txtTWELVE, Color.WHITE);
                            break;
                        case 1:
                            views.setTextColor(R.id.txtONE, Color.WHITE);
                            break;
                        case 2:
                            views.setTextColor(R.id.txtTWO, Color.WHITE);
                            break;
                        case 3:
                            views.setTextColor(R.id.txtTHREE, Color.WHITE);
                            break;
                        case 4:
                            views.setTextColor(R.id.txtFOUR, Color.WHITE);
                            break;
                        case 5:
                            views.setTextColor(R.id.txtFIVE2, Color.WHITE);
                            break;
                        case 6:
                            views.setTextColor(R.id.txtSIX, Color.WHITE);
                            break;
                        case 7:
                            views.setTextColor(R.id.txtSEVEN, Color.WHITE);
                            break;
                        case 8:
                            views.setTextColor(R.id.txtEIGHT, Color.WHITE);
                            break;
                        case 9:
                            views.setTextColor(R.id.txtNINE, Color.WHITE);
                            break;
                        case 10:
                            views.setTextColor(R.id.txtTEN, Color.WHITE);
                            break;
                        case 11:
                            views.setTextColor(R.id.txtELEVEN, Color.WHITE);
                            break;
                    }
                } else if (minute < 35 && minute > 4) {
                    views.setTextColor(R.id.txtPAST, Color.WHITE);
                    switch (ore) {
                        case 0:
                            views.setTextColor(R.id.txtTWELVE, Color.WHITE);
                            break;
                        case 1:
                            views.setTextColor(R.id.txtONE, Color.WHITE);
                            break;
                        case 2:
                            views.setTextColor(R.id.txtTWO, Color.WHITE);
                            break;
                        case 3:
                            views.setTextColor(R.id.txtTHREE, Color.WHITE);
                            break;
                        case 4:
                            views.setTextColor(R.id.txtFOUR, Color.WHITE);
                            break;
                        case 5:
                            views.setTextColor(R.id.txtFIVE2, Color.WHITE);
                            break;
                        case 6:
                            views.setTextColor(R.id.txtSIX, Color.WHITE);
                            break;
                        case 7:
                            views.setTextColor(R.id.txtSEVEN, Color.WHITE);
                            break;
                        case 8:
                            views.setTextColor(R.id.txtEIGHT, Color.WHITE);
                            break;
                        case 9:
                            views.setTextColor(R.id.txtNINE, Color.WHITE);
                            break;
                        case 10:
                            views.setTextColor(R.id.txtTEN, Color.WHITE);
                            break;
                        case 11:
                            views.setTextColor(R.id.txtELEVEN, Color.WHITE);
                            break;
                    }
                } else {
                    // Here the hour word is one ahead of ore, because a time of 35 minutes or more
                    // is read as counting down to the next hour.
                    views.setTextColor(R.id.txtTO, Color.WHITE);
                    switch (ore) {
                        case 0:
                            views.setTextColor(R.id.txtONE, Color.WHITE);
                            break;
                        case 1:
                            views.setTextColor(R.id.txtTWO, Color.WHITE);
                            break;
                        case 2:
                            views.setTextColor(R.id.txtTHREE, Color.WHITE);
                            break;
                        case 3:
                            views.setTextColor(R.id.txtFOUR, Color.WHITE);
                            break;
                        case 4:
                            views.setTextColor(R.id.txtFIVE2, Color.WHITE);
                            break;
                        case 5:
                            views.setTextColor(R.id.txtSIX, Color.WHITE);
                            break;
                        case 6:
                            views.setTextColor(R.id.txtSEVEN, Color.WHITE);
                            break;
                        case 7:
                            views.setTextColor(R.id.txtEIGHT, Color.WHITE);
                            break;
                        case 8:
                            views.setTextColor(R.id.txtNINE, Color.WHITE);
                            break;
                        case 9:
                            views.setTextColor(R.id.txtTEN, Color.WHITE);
                            break;
                        case 10:
                            views.setTextColor(R.id.txtELEVEN, Color.WHITE);
                            break;
                        case 11:
                            views.setTextColor(R.id.txtTWELVE, Color.WHITE);
                            break;
                    }
                }
                // A single call pushes the same views to every id passed in. It is reached only
                // when the minute or hour has changed, or when onUpdate has cleared the cache.
                appWidgetManager.updateAppWidget(appWidgetIds, views);
            }catch (Exception e) {
                // Any failure while building or pushing the views is only logged with its message.
                // The widget keeps its previous look until a later minute draws successfully.
                Log.d(LOG_TAG,e.getMessage());
            }
        }

    }
}
