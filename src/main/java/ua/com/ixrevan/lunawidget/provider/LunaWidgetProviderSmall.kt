/*
 * Sets the default layout for this widget size to widget_small and turns off both the medium and
 * large flags. Its companion looks up every placed widget of this class and redraws each one
 * through one new provider object.
 */
package ua.com.ixrevan.lunawidget.provider

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context

import ua.com.ixrevan.lunawidget.R

class LunaWidgetProviderSmall : BaseLunaWidgetProvider() {
    override fun getDefaultWidgetLayoutId(): Int = R.layout.widget_small
    override val isMedium = false
    override val isLarge = false

    companion object {
        fun updateAllWidgets(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, LunaWidgetProviderSmall::class.java)
            // The ComponentName above limits the lookup to widgets of this class. If the user has
            // placed none, the loop below does nothing.
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
            
            // Create instance and update widgets
            val provider = LunaWidgetProviderSmall()
            appWidgetIds.forEach { widgetId ->
                provider.updateAppWidget(context, appWidgetManager, widgetId)
            }
        }
    }
}
