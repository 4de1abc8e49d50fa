package com.brirenia.dealio;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Shows the Dealio web page and hands it the billing bridge (DealioBilling) and the widget
 * bridge (DealioWidget).
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new BillingBridge(this, webView), "DealioBilling");
        webView.addJavascriptInterface(new WidgetBridge(this), "DealioWidget");
        setContentView(webView);

        // A widget deep link (dealio://deals, dealio://watchlist, dealio://search) opens its
        // section: the page address followed by the link's host.
        String url = getString(R.string.page_url);
        Uri deepLink = getIntent().getData();
        if (deepLink != null) {
            url += deepLink.getHost();
        }
        webView.loadUrl(url);
    }

    /** Lets the page feed the home screen widget. */
    static class WidgetBridge {

        private final Context context;

        WidgetBridge(Context context) {
            this.context = context.getApplicationContext();
        }

        @JavascriptInterface
        public void update(String title, String price, String store, int watchCount) {
            DealioWidgetProvider.saveWidgetData(context, title, price, store, watchCount);
            DealioWidgetProvider.updateWidgets(context);
        }
    }
}
