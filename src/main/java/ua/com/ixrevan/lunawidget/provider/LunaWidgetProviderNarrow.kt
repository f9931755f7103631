/*
 * Sets the default layout for this widget size to widget_4x1 and turns off both the medium and
 * large flags. Its companion redraws every placed widget of this class by looking up their ids and
 * passing each one to updateAppWidget on a single new provider object.
 */
package ua.com.ixrevan.lunawidget.provider

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context

import ua.com.ixrevan.lunawidget.R

class LunaWidgetProviderNarrow : BaseLunaWidgetProvider() {
    override fun getDefaultWidgetLayoutId(): Int = R.layout.widget_4x1
    override val isMedium = false
    override val isLarge = false

    companion object {
        fun updateAllWidgets(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, LunaWidgetProviderNarrow::class.java)
            // Only ids registered for this exact provider class are returned, so other widget
            // sizes are not touched; with none placed the array is empty and nothing runs.
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
            
            // Create instance and update widgets
            val provider = LunaWidgetProviderNarrow()
            appWidgetIds.forEach { widgetId ->
                provider.updateAppWidget(context, appWidgetManager, widgetId)
            }
        }
    }
}
