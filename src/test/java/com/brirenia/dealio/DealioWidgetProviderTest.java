/*
 * Checks what the home screen widget shows and where its taps lead. Each test places a widget
 * through Robolectric's AppWidgetManager the way a host would, which makes the provider's onUpdate
 * fill the layout. Data saved with saveWidgetData before placing is shown; with nothing saved, the
 * defaults appear.
 */
package com.brirenia.dealio;

import static com.brirenia.dealio.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class DealioWidgetProviderTest {

    /**
     * The same application context serves both the widget manager and saveWidgetData, so saved
     * data and the placed widget meet.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Places a widget as the host does; the provider's onUpdate fills it. */
    private View placeWidget() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget returns the new widget's id, and getViewFor returns the view built for that
        // id after onUpdate ran.
        return widgets.getViewFor(widgets.createWidget(DealioWidgetProvider.class, R.layout.widget_dealio));
    }

    private static int storeColor(View widget) {
        // Assumes the store label's background is a plain ColorDrawable; any other background type
        // makes this cast throw.
        return ((ColorDrawable) widget.findViewById(R.id.widget_deal_store).getBackground()).getColor();
    }

    @Test
    public void showsDefaultsBeforeAnyData() {
        View widget = placeWidget();

        assertEquals("Smart Watch — Heart Rate, Sleep Tracking, 1.85in Display", text(widget, R.id.widget_deal_title));
        assertEquals("$18.49", text(widget, R.id.widget_deal_price));
        assertEquals("AliExpress", text(widget, R.id.widget_deal_store));
        // An ARGB value with full alpha, the color expected for the default store.
        assertEquals(0xFFE62E04, storeColor(widget));
        assertEquals("🔔 0 items on your watchlist", text(widget, R.id.widget_watch_count));
    }

    @Test
    public void showsSavedDealWithUnknownStoreInDefaultGreen() {
        // Saved before placing, so the first onUpdate already reads it; the store name is unknown,
        // so the label falls back to green.
        DealioWidgetProvider.saveWidgetData(app, "Desk Lamp", "$9.99", "Corner Shop", 1);
        View widget = placeWidget();

        assertEquals("Desk Lamp", text(widget, R.id.widget_deal_title));
        assertEquals("Corner Shop", text(widget, R.id.widget_deal_store));
        assertEquals(0xFF008B45, storeColor(widget));
        // A count of 1 gives the singular "item"; 0 and 3 give "items".
        assertEquals("🔔 1 item on your watchlist", text(widget, R.id.widget_watch_count));
    }

    @Test
    public void tapTargetsOpenTheAppAtTheirDeepLinks() {
        View widget = placeWidget();
        // Parallel arrays: each target's expected data string sits at the same index, and the root
        // opens the app with no link at all.
        int[] targets = {R.id.widget_root, R.id.widget_deal_area, R.id.widget_watch_count, R.id.widget_search_btn};
        String[] links = {null, "dealio://deals", "dealio://watchlist", "dealio://search"};

        for (int i = 0; i < targets.length; i++) {
            widget.findViewById(targets[i]).performClick();
            // Started intents come off a queue, so each click's intent is read once and in order.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(links[i], started.getDataString());
        }
    }
}
