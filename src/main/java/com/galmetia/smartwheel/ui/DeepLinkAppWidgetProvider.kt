/*
 * Widget provider that, on each update, gives every widget id the same layout. Its button opens
 * the app's main page through the navigation graph.
 */
package com.galmetia.smartwheel.ui

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle
import android.widget.RemoteViews
import androidx.navigation.NavDeepLinkBuilder
import com.galmetia.smartwheel.R

class DeepLinkAppWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // One RemoteViews instance is built and applied to all ids passed in.
        val views = RemoteViews(
            context.packageName,
            R.layout.eeyo_power_appwidget
        )

        val args = Bundle()
        args.putString("myarg", "widget")

        // Builds a PendingIntent that starts the activity hosting nav_graph at mainPage, handing
        // over the myarg argument.
        val pendingIntent = NavDeepLinkBuilder(context)
            .setGraph(R.navigation.nav_graph)
            .setDestination(R.id.mainPage)
            .setArguments(args)
            .createPendingIntent()

        views.setOnClickPendingIntent(R.id.deep_link_button, pendingIntent)

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetIds, views)
    }
}
