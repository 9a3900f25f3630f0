/*
 * Builds one widget layout, makes a tap on its flash icon send an explicit broadcast to
 * FlashlightWidgetReceiver, and pushes that same view set to every given widget id in a single
 * update.
 */
package com.velvolia.easytapflashlight;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/** Places the widget; a tap on its icon is broadcast to FlashlightWidgetReceiver. */
public class FlashlightWidgetProvider extends AppWidgetProvider
{
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.easytapflashlight_widget);
        Intent intent = new Intent(context, FlashlightWidgetReceiver.class);
        // Request code 0 with the same intent means all widget instances share one PendingIntent.
        views.setOnClickPendingIntent(R.id.imageFlash2,
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
