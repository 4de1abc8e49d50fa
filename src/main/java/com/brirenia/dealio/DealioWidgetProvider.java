/*
 * Drives a home-screen widget that shows one featured deal and a watchlist count. saveWidgetData()
 * stores the values in a private preferences file, and updateWidgets() redraws every placed
 * instance. The system's onUpdate() uses the same drawing path, which falls back to built-in
 * defaults for anything never saved. Each instance gets four tap targets that open MainActivity,
 * three of them with a deep link.
 */
package com.brirenia.dealio;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.widget.RemoteViews;

/**
 * Home screen widget: top deal & watchlist count, read from SharedPreferences.
 */
public class DealioWidgetProvider extends AppWidgetProvider {

    /**
     * Name of the preferences file shared by the writer and the reader; the keys below must match
     * on both sides.
     */
    private static final String PREFS = "dealio_widget";
    private static final String KEY_TITLE = "top_deal_title";
    private static final String KEY_PRICE = "top_deal_price";
    private static final String KEY_STORE = "top_deal_store";
    private static final String KEY_WATCH_COUNT = "watch_count";

    /**
     * Shown until the first deal is saved.
     */
    private static final String DEFAULT_TITLE = "Smart Watch — Heart Rate, Sleep Tracking, 1.85in Display";
    private static final String DEFAULT_PRICE = "$18.49";
    private static final String DEFAULT_STORE = "AliExpress";

    /** Store brand background color (ARGB). */
    static int storeColor(String store) {
        // Null and any unlisted store get the same green default. Matching is exact and
        // case-sensitive.
        if (store == null) return Color.parseColor("#008B45");
        switch (store) {
            case "AliExpress":   return Color.parseColor("#E62E04");
            case "Shein":        return Color.parseColor("#111111");
            case "Vinted":       return Color.parseColor("#007782");
            case "Temu":         return Color.parseColor("#FB7701");
            case "Alibaba":      return Color.parseColor("#FF6A00");
            case "DHgate":       return Color.parseColor("#0057B8");
            case "Etsy":         return Color.parseColor("#F1641E");
            case "Amazon":       return Color.parseColor("#FF9900");
            case "TikTok Shop":  return Color.parseColor("#010101");
            default:             return Color.parseColor("#008B45");
        }
    }

    /** Persists top-deal data and the watchlist count. */
    static void saveWidgetData(Context context, String title, String price, String store, int watchCount) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        // A null or empty title leaves the previous deal untouched but still updates the count.
        // Price and store are written only together with a title, and null becomes "".
        if (title != null && !title.isEmpty()) {
            editor.putString(KEY_TITLE, title);
            editor.putString(KEY_PRICE, price != null ? price : "");
            editor.putString(KEY_STORE, store != null ? store : "");
        }
        editor.putInt(KEY_WATCH_COUNT, watchCount);
        // apply() updates the in-memory preferences at once and writes to disk later, so an
        // immediate updateWidgets() already sees the new values.
        editor.apply();
    }

    /** Refresh all widget instances. */
    static void updateWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, DealioWidgetProvider.class);
        int[] ids = manager.getAppWidgetIds(cn);
        // With no placed widgets there is nothing to draw.
        if (ids.length > 0) {
            onUpdateStatic(context, manager, ids);
        }
    }

    /** Static update used by both onUpdate() and updateWidgets(). */
    private static void onUpdateStatic(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Defaults apply only when a key was never written; a saved "" price shows as blank.
        String title = p.getString(KEY_TITLE, DEFAULT_TITLE);
        String price = p.getString(KEY_PRICE, DEFAULT_PRICE);
        String store = p.getString(KEY_STORE, DEFAULT_STORE);
        int watchCount = p.getInt(KEY_WATCH_COUNT, 0);

        for (int widgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_dealio);

            views.setTextViewText(R.id.widget_deal_title, title);
            views.setTextViewText(R.id.widget_deal_price, price);
            views.setTextViewText(R.id.widget_deal_store, store);
            // For example, 1 gives "1 item", while 0 or 3 give "items".
            views.setTextViewText(R.id.widget_watch_count,
                    "🔔 " + watchCount + (watchCount == 1 ? " item" : " items") + " on your watchlist");

            // Store badge color
            views.setInt(R.id.widget_deal_store, "setBackgroundColor", storeColor(store));

            // Tap targets open the app, the inner areas at a deep link
            views.setOnClickPendingIntent(R.id.widget_root, openApp(context, null));
            views.setOnClickPendingIntent(R.id.widget_deal_area, openApp(context, "dealio://deals"));
            views.setOnClickPendingIntent(R.id.widget_watch_count, openApp(context, "dealio://watchlist"));
            views.setOnClickPendingIntent(R.id.widget_search_btn, openApp(context, "dealio://search"));

            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        onUpdateStatic(context, appWidgetManager, appWidgetIds);
    }

    private static PendingIntent openApp(Context context, String deepLink) {
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity forward and finishes the activities above it,
        // rather than stacking another copy. NEW_TASK is needed because the widget launches from
        // outside an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (deepLink != null) {
            intent.setData(Uri.parse(deepLink));
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The request code is 0 for the plain launch and the link's hash otherwise, which keeps
        // the four PendingIntents apart. FLAG_UPDATE_CURRENT replaces the stored intent of a
        // matching one, and FLAG_IMMUTABLE stops the widget host from altering it.
        return PendingIntent.getActivity(context, deepLink == null ? 0 : deepLink.hashCode(), intent, flags);
    }
}
