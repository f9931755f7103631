/*
 * Binds the large widget to its layout and sets both size flags, which in the base class enables
 * the refresh button.
 */
package ua.com.ixrevan.lunawidget.provider

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import ua.com.ixrevan.lunawidget.R

class LunaWidgetProviderLarge : BaseLunaWidgetProvider() {

    override fun getDefaultWidgetLayoutId(): Int = R.layout.widget_large

    override val isMedium: Boolean = true

    override val isLarge: Boolean = true

    companion object {
        fun updateAllWidgets(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, LunaWidgetProviderLarge::class.java))
            // Uses a throwaway provider instance to redraw every placed large widget from the
            // current cache, without going through an update broadcast.
            val provider = LunaWidgetProviderLarge()
            for (id in ids) {
                provider.updateAppWidget(context, appWidgetManager, id)
            }
        }
    }
}
