/*
 * Starts MainActivity under Robolectric and checks the WebView it builds: JavaScript enabled, both
 * bridges registered under their page names, the page address loaded and a deep link's host
 * appended to it. The last test places a widget, then calls the page's DealioWidget object and
 * reads the widget back. open is shared with BillingBridgeTest.
 */
package com.brirenia.dealio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String PAGE = "http://localhost:8080/";

    static WebView open(Intent intent) {
        // setup runs the activity through create, start and resume, so onCreate has already loaded
        // the page; a null intent means no deep link.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The WebView is the first child of the content view because the activity sets it directly
        // as its content.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void opensThePageWithBothBridges() {
        WebView webView = open(null);

        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getJavascriptInterface("DealioBilling") instanceof BillingBridge);
        assertTrue(shadowOf(webView).getJavascriptInterface("DealioWidget") instanceof MainActivity.WidgetBridge);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void deepLinkOpensItsSection() {
        // The link's host is "watchlist", which is appended to the page address.
        WebView webView = open(new Intent(Intent.ACTION_VIEW, Uri.parse("dealio://watchlist")));

        assertEquals(PAGE + "watchlist", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pageFeedsThePlacedWidget() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // The widget is placed before the activity opens, so the bridge's update reaches an
        // existing widget id.
        int widgetId = widgets.createWidget(DealioWidgetProvider.class, R.layout.widget_dealio);
        MainActivity.WidgetBridge page =
                (MainActivity.WidgetBridge) shadowOf(open(null)).getJavascriptInterface("DealioWidget");

        // A count of 3 is rendered as "3 items".
        page.update("Desk Lamp", "$9.99", "Temu", 3);
        View widget = widgets.getViewFor(widgetId);
        assertEquals("Desk Lamp", text(widget, R.id.widget_deal_title));
        assertEquals("$9.99", text(widget, R.id.widget_deal_price));
        assertEquals("Temu", text(widget, R.id.widget_deal_store));
        assertEquals("🔔 3 items on your watchlist", text(widget, R.id.widget_watch_count));

        // An empty title keeps the last deal; the count still changes.
        page.update("", "$1.00", "Etsy", 4);
        // The view is fetched again after each update, so the checks see the widget's latest
        // contents.
        widget = widgets.getViewFor(widgetId);
        assertEquals("Desk Lamp", text(widget, R.id.widget_deal_title));
        // The price also stays at $9.99 even though $1.00 was sent, so an empty title keeps the
        // whole previous deal, not just its title.
        assertEquals("$9.99", text(widget, R.id.widget_deal_price));
        assertEquals("🔔 4 items on your watchlist", text(widget, R.id.widget_watch_count));
    }

    /**
     * Also imported by DealioWidgetProviderTest; assumes the id names a TextView and throws
     * otherwise.
     */
    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }
}
