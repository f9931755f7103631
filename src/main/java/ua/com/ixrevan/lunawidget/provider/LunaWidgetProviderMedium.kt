/*
 * Binds the medium widget to its layout with isLarge false, so it gets no refresh click handler.
 */
package ua.com.ixrevan.lunawidget.provider

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import ua.com.ixrevan.lunawidget.R

class LunaWidgetProviderMedium : BaseLunaWidgetProvider() {

    override fun getDefaultWidgetLayoutId(): Int = R.layout.widget_medium

    override val isLarge: Boolean = false

    override val isMedium: Boolean = true

    companion object {
        fun updateAllWidgets(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, LunaWidgetProviderMedium::class.java))
            // Uses a throwaway provider instance to redraw every placed medium widget from the
            // current cache, without going through an update broadcast.
            val provider = LunaWidgetProviderMedium()
            for (id in ids) {
                provider.updateAppWidget(context, appWidgetManager, id)
            }
        }
    }
}
