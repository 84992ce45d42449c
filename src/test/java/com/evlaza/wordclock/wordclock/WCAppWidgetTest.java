/*
 * Drives the widget provider through broadcasts under Robolectric, using HomeScreenExample's
 * helpers to bind ids, send actions and read back the lit words. Each test sets the local clock by
 * shifting the default time zone, then either places a widget with an update broadcast or fires
 * the scheduled tick alarm and idles the main looper so the receiver runs before asserting.
 * Overwriting the date view's text shows whether a later tick redrew the widget.
 */
package com.evlaza.wordclock.wordclock;

import static com.evlaza.wordclock.wordclock.HomeScreenExample.litWords;
import static com.evlaza.wordclock.wordclock.HomeScreenExample.place;
import static com.evlaza.wordclock.wordclock.HomeScreenExample.send;
import static com.evlaza.wordclock.wordclock.HomeScreenExample.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The widget's jobs, run through broadcasts to the manifest's receiver as the home screen sends
 * them. Every test draws at times that no other test draws at, since the widget's redraw cache is
 * static and lasts across tests.
 */
@RunWith(RobolectricTestRunner.class)
public class WCAppWidgetTest {

    /**
     * Records alarms set through the application's AlarmManager, so tests can check the tick
     * alarm's type, interval and intent, and fire it by hand.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));

    /** Makes the local clock read hour:minute:20 by moving the default time zone. */
    private static void setClock(int hour, int minute) {
        long day = 24 * 3600_000L;
        // The extra 20 seconds mean a few seconds of test run time cannot carry the clock into the
        // next minute.
        long wanted = (hour * 60 + minute) * 60_000L + 20_000;
        // The offset is the wanted time of day minus the current UTC time of day, so local time
        // equals wanted. For 10:40 it is 38,420,000 ms; if UTC sits at 5,000,000 ms into its day,
        // the offset is 33,420,000 ms. The offset may be negative and stays within one day, so it
        // fits an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (wanted - System.currentTimeMillis() % day), "clock"));
    }

    private static String sentence(String words) {
        // The date uses the shifted default zone, so it shows the same day as the widget.
        return "IT IS " + words + " O'CLOCK ON " + new SimpleDateFormat("dd/MM/yyyy").format(new Date());
    }

    private void tick() throws Exception {
        // Requires an alarm to be scheduled, so ACTION_APPWIDGET_ENABLED must have been sent
        // first; otherwise this throws a NullPointerException.
        alarms.peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView date(int appWidgetId) {
        return view(appWidgetId).findViewById(R.id.txtData);
    }

    @Test
    public void placingAWidgetShowsTheTimeAndDate() {
        setClock(10, 40);
        place(1);
        assertEquals(sentence("TWENTY MINUTES TO ELEVEN"), litWords(1));
    }

    @Test
    public void enablingStartsAOneSecondTickAlarm() {
        send(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(1000, alarm.getIntervalMs());
        assertEquals(WCAppWidget.CLOCK_WIDGET_UPDATE, shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void ticksRedrawOnANewMinuteOnly() throws Exception {
        setClock(3, 35);
        place(1);
        send(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        assertEquals(sentence("TWENTY FIVE MINUTES TO FOUR"), litWords(1));
        setClock(7, 15);
        tick();
        assertEquals(sentence("QUARTER PAST SEVEN"), litWords(1));
        // A second tick in the same minute must leave this marker in place, which shows that the
        // widget did not redraw.
        date(1).setText("undrawn");
        tick();
        assertEquals("undrawn", date(1).getText().toString());

        setClock(12, 34);
        // A broadcast with an unrelated action draws nothing, even though the minute has changed.
        send("com.evlaza.wordclock.wordclock.OTHER");
        assertEquals("undrawn", date(1).getText().toString());
        tick();
        assertEquals(sentence("HALF PAST TWELVE"), litWords(1));
    }

    @Test
    public void everyPlacedWidgetShowsTheTime() throws Exception {
        setClock(0, 0);
        place(1);
        place(2);
        send(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        assertEquals(sentence("TWELVE"), litWords(1));
        assertEquals(sentence("TWELVE"), litWords(2));
        setClock(0, 7);
        tick();
        assertEquals(sentence("FIVE MINUTES PAST TWELVE"), litWords(1));
        assertEquals(sentence("FIVE MINUTES PAST TWELVE"), litWords(2));
        setClock(6, 12);
        // Widget 3 is placed after the clock moves, and the following tick still redraws widget 1
        // at the new minute.
        place(3);
        tick();
        assertEquals(sentence("TEN MINUTES PAST SIX"), litWords(1));
    }

    @Test
    public void wordsFollowTheMinuteBucketsAndHours() {
        // Times sit on both edges of each five-minute bucket. Minute 34 still reads HALF PAST,
        // minute 35 switches to TO with the next hour, hour 0 reads TWELVE, and 11:59 wraps to
        // TWELVE.
        String[] rows = {
                "0:04 TWELVE", "1:05 FIVE MINUTES PAST ONE", "2:09 FIVE MINUTES PAST TWO",
                "3:10 TEN MINUTES PAST THREE", "4:14 TEN MINUTES PAST FOUR", "5:15 QUARTER PAST FIVE",
                "6:19 QUARTER PAST SIX", "7:20 TWENTY MINUTES PAST SEVEN", "8:24 TWENTY MINUTES PAST EIGHT",
                "9:25 TWENTY FIVE MINUTES PAST NINE", "10:29 TWENTY FIVE MINUTES PAST TEN",
                "11:30 HALF PAST ELEVEN", "0:34 HALF PAST TWELVE", "0:35 TWENTY FIVE MINUTES TO ONE",
                "1:39 TWENTY FIVE MINUTES TO TWO", "2:40 TWENTY MINUTES TO THREE",
                "3:44 TWENTY MINUTES TO FOUR", "4:45 QUARTER TO FIVE", "5:49 QUARTER TO SIX",
                "6:50 TEN MINUTES TO SEVEN", "7:54 TEN MINUTES TO EIGHT", "8:55 FIVE MINUTES TO NINE",
                "9:59 FIVE MINUTES TO TEN", "11:59 FIVE MINUTES TO TWELVE", "11:00 ELEVEN"};
        for (String row : rows) {
            String[] time = row.substring(0, row.indexOf(' ')).split(":");
            setClock(Integer.parseInt(time[0]), Integer.parseInt(time[1]));
            place(1);
            assertEquals(row, sentence(row.substring(row.indexOf(' ') + 1)), litWords(1));
        }
    }

    @Test
    public void removingTheLastWidgetStopsTheTicks() {
        setClock(5, 52);
        place(1);
        place(2);
        send(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        send(AppWidgetManager.ACTION_APPWIDGET_DELETED, 1);
        // Deleting one of two widgets leaves the one-second alarm scheduled.
        assertEquals(1000, alarms.peekNextScheduledAlarm().getIntervalMs());
        send(AppWidgetManager.ACTION_APPWIDGET_DELETED, 2);
        send(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        // The alarm is gone only after the last widget is deleted and DISABLED is sent.
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
