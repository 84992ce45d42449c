package com.evlaza.wordclock.wordclock;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start of the widget: Robolectric stands in for the phone, and this example plays its home
 * screen. It places one widget as the host does and prints the words that show lit, then the date.
 * Run it with: mvn -q test -Dtest=HomeScreenExample
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenExample {

    static final int DIMMED = Color.parseColor("#847c7c7c");

    @Test
    public void placeWidget() {
        send(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        place(1);
        System.out.println(litWords(1));
    }

    /** Binds the widget id to this provider, then sends it APPWIDGET_UPDATE, as a home screen does. */
    static void place(int appWidgetId) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(appWidgetId, new ComponentName(context, WCAppWidget.class));
        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE, appWidgetId);
    }

    /** Sends a widget broadcast to the manifest's receiver and lets it run. */
    static void send(String action, int... appWidgetIds) {
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(action).setComponent(new ComponentName(context, WCAppWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The widget's lit words in reading order; every other word must show dimmed. */
    static String litWords(int appWidgetId) {
        StringBuilder lit = new StringBuilder();
        collect(view(appWidgetId), lit);
        return lit.toString();
    }

    static View view(int appWidgetId) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(appWidgetId);
    }

    private static void collect(View view, StringBuilder lit) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), lit);
            }
            return;
        }
        TextView word = (TextView) view;
        if (word.getCurrentTextColor() == Color.WHITE) {
            lit.append(lit.length() > 0 ? " " : "").append(word.getText());
        } else if (word.getCurrentTextColor() != DIMMED) {
            throw new AssertionError(word.getText() + " is neither lit nor dimmed");
        }
    }
}
