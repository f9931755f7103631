/*
 * Drives home-screen widgets from lunar event data cached as JSON in shared preferences. Each
 * update picks a layout from the widget's reported size, stamps today's date, derives the moon
 * phase from the surrounding new moons, and fills the phase, today's-event and upcoming-event
 * views. Subclasses supply the default layout and the isMedium/isLarge flags. A daily WorkManager
 * job is scheduled when the first widget is enabled, and the refresh tap on large widgets queues a
 * one-time run of the same worker. Rendering reads only the cache, so new data appears only when
 * updateAppWidget runs again.
 */
package ua.com.ixrevan.lunawidget.provider

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import ua.com.ixrevan.lunawidget.R
import ua.com.ixrevan.lunawidget.data.LunarEventsParser
import ua.com.ixrevan.lunawidget.model.LunarResponse
import ua.com.ixrevan.lunawidget.utils.MoonRenderer
import ua.com.ixrevan.lunawidget.worker.LunaUpdateWorker

abstract class BaseLunaWidgetProvider : AppWidgetProvider() {

    companion object {
        private const val TAG = "LunaWidgetProvider"
        private const val PREFS_NAME = "LunaWidgetPrefs"
        private const val PREF_KEY_DATA = "lunar_data"
        /**
         * Broadcast action carried by the refresh button's intent; onReceive matches it to queue
         * an immediate worker run.
         */
        const val ACTION_REFRESH = "ua.com.ixrevan.lunawidget.ACTION_REFRESH"
    }

    /**
     * Of the two flags, only isLarge is read in this class, and it decides whether the refresh
     * button gets a click handler.
     */
    abstract val isMedium: Boolean
    abstract val isLarge: Boolean

    /**
     * Each id is rendered on its own, so every instance picks its layout from its own size
     * options.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Re-rendering on resize lets the same widget switch between the 4x1 layout and the provider's
     * default.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * The periodic job uses a fixed unique name with KEEP, so enabling another provider type
     * leaves an already queued schedule and its timing unchanged.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // The initial delay comes from LunaUpdateWorker.calculateDelayToMidnight, and the job then
        // repeats every day.
        val delay = LunaUpdateWorker.calculateDelayToMidnight()
        val workRequest = PeriodicWorkRequestBuilder<LunaUpdateWorker>(1, TimeUnit.DAYS)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "LunaUpdateWork", ExistingPeriodicWorkPolicy.KEEP, workRequest
        )
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super runs first so the standard widget broadcasts still reach onUpdate, onEnabled and
        // the other callbacks.
        super.onReceive(context, intent)
        if (intent.action == ACTION_REFRESH) {
            // This is plain, non-unique work, so several quick taps can queue several runs.
            val workRequest = OneTimeWorkRequestBuilder<LunaUpdateWorker>().build()
            WorkManager.getInstance(context).enqueue(workRequest)
        }
    }

    /**
     * Layout used whenever the size check does not select the 4x1 layout.
     */
    abstract fun getDefaultWidgetLayoutId(): Int

    /**
     * Returns the layout ID for the space currently available to the widget.
     */
    private fun getLayoutIdForOptions(appWidgetManager: AppWidgetManager, appWidgetId: Int): Int {
        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        // Bundle.getInt returns 0 for a missing key, so an unreported size reads as 0.
        val maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
        
        Log.d(TAG, "Widget ID $appWidgetId specs - minWidth: $minWidth, maxHeight: $maxHeight")

        // A wide but thin widget (height under 100dp) switches to the single-row 4x1 layout.
        if (minWidth >= 250 && maxHeight <= 100 && maxHeight > 0) {
            // For example, minWidth 300 with maxHeight 90 selects widget_4x1, while maxHeight 0
            // (an unreported size) falls through to the default layout.
            return R.layout.widget_4x1
        }

        // Return default layout for this provider (M or L)
        return getDefaultWidgetLayoutId()
    }

    /**
     * Internal so the subclass companions can call it directly. It builds fresh RemoteViews on
     * every call and always pushes them, so the date and click handlers appear even when the cache
     * is missing or cannot be parsed.
     */
    internal fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val layoutId = getLayoutIdForOptions(appWidgetManager, appWidgetId)
        val views = RemoteViews(context.packageName, layoutId)
        setupClickListeners(context, views)
        val sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        
        // Always show today's actual date exactly in DD.MM.YYYY format
        val dfDisplay = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        // The date is set before the cache is read, so it shows even when no data is stored.
        views.setTextViewText(R.id.text_date, dfDisplay.format(Date()))

        val jsonString = sharedPrefs.getString(PREF_KEY_DATA, null)

        if (jsonString != null) {
            try {
                val data = Gson().fromJson(jsonString, LunarResponse::class.java)
                calculateAndRender(context, views, data, layoutId)
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing cached JSON", e)
            }
        }
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    private fun setupClickListeners(context: Context, views: RemoteViews) {
        val intentOpenWeb = Intent(Intent.ACTION_VIEW, Uri.parse("https://lunar-calendar.example/sites/calendar/"))
        val pendingIntentWeb = PendingIntent.getActivity(context, 0, intentOpenWeb, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        
        views.setOnClickPendingIntent(R.id.moon_image, pendingIntentWeb)
        views.setOnClickPendingIntent(R.id.text_date, pendingIntentWeb)

        if (isLarge) {
            // An explicit intent to the concrete subclass, so the broadcast comes back to this
            // provider's onReceive.
            val refreshIntent = Intent(context, javaClass)
            refreshIntent.action = ACTION_REFRESH
            val pendingRefresh = PendingIntent.getBroadcast(context, 1, refreshIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            views.setOnClickPendingIntent(R.id.btn_refresh, pendingRefresh)
        }
    }

    private fun calculateAndRender(context: Context, views: RemoteViews, data: LunarResponse, layoutId: Int) {
        val now = System.currentTimeMillis()
        
        // Phase is the position of "now" between the surrounding new moons
        val newMoons = data.events.filter { it.type == "new_moon" }.map {
            // A missing time defaults to midday. SimpleDateFormat.parse throws on a malformed
            // date, and updateAppWidget catches the exception.
            val timeStr = it.time ?: "12:00"
            val d = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).parse("${it.date} $timeStr")
            d?.time ?: 0L
        }.sorted()
        var prevNew = 0L
        var nextNew = 0L
        
        // Takes the first pair of consecutive new moons that brackets now. With fewer than two new
        // moons the loop does not run.
        for (i in 0 until newMoons.size - 1) {
            if (now in newMoons[i]..newMoons[i + 1]) {
                prevNew = newMoons[i]
                nextNew = newMoons[i + 1]
                break
            }
        }
        // When now lies outside the listed new moons, the missing side is assumed to be 15 days
        // away. For example, if now is 5 days before the first new moon, the span is now−15d to
        // now+5d and the phase is 15/20 = 0.75. With no new moons at all, the phase stays 0.
        if (prevNew == 0L || nextNew == 0L) {
            if (newMoons.isNotEmpty()) {
                if (now < newMoons.first()) {
                    prevNew = now - 15L * 24 * 3600 * 1000
                    nextNew = newMoons.first()
                } else {
                    prevNew = newMoons.last()
                    nextNew = now + 15L * 24 * 3600 * 1000
                }
            }
        }

        var phase = 0.0
        if (nextNew > prevNew) {
            // Fraction of the cycle elapsed. For example, 14.75 days into a 29.5-day span gives
            // 0.5, which is read as a full moon.
            phase = (now - prevNew).toDouble() / (nextNew - prevNew)
        }

        renderMoonBitmap(context, views, phase, layoutId)
        
        // The 4x1 layout gets only the parser's joined lines. The phase name, day and future-event
        // views are left unset there.
        if (layoutId == R.layout.widget_4x1) {
            val eventsLines = LunarEventsParser.getTodayEventsText(context, phase, now)
            views.setTextViewText(R.id.text_events, eventsLines.joinToString("\n"))
        } else {
            renderPhaseText(views, phase, layoutId)
            renderTodayEvents(views, data, now, layoutId)
            renderFutureEvents(views, data, now, layoutId)
        }
    }

    private fun renderMoonBitmap(context: Context, views: RemoteViews, phase: Double, layoutId: Int) {
        // Approx sizes: Large is very big, Medium is standard.
        val baseSizeDp = when (layoutId) {
            R.layout.widget_large -> 80f
            R.layout.widget_medium -> 70f
            else -> 60f
        }
        val sizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, baseSizeDp, context.resources.displayMetrics).toInt()
        val bitmap = MoonRenderer.drawMoon(context, phase, sizePx)
        views.setImageViewBitmap(R.id.moon_image, bitmap)
    }

    private fun renderPhaseText(views: RemoteViews, phase: Double, layoutId: Int) {
        if (layoutId == R.layout.widget_medium || layoutId == R.layout.widget_large) {
            val phaseText = when {
                // Order matters: the new-moon band (≤0.05 or ≥0.95) and the full-moon band
                // (0.45–0.55) are checked before the waxing/waning split at 0.5. For example, 0.3
                // is waxing and 0.7 is waning.
                phase <= 0.05 || phase >= 0.95 -> "Новолуння / New Moon"
                phase in 0.45..0.55 -> "Повний місяць / Full Moon"
                phase < 0.5 -> "Зростаючий місяць / Waxing"
                else -> "Спадаючий місяць / Waning"
            }
            views.setTextViewText(R.id.text_phase_name, phaseText)
        }
    }

    private fun renderTodayEvents(views: RemoteViews, data: LunarResponse, now: Long, layoutId: Int) {
        val dfIso = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val todayStr = dfIso.format(Date(now))
        
        // This is an exact string match, so it only works for events whose date is stored in the
        // same yyyy-MM-dd form.
        val todayEvents = data.events.filter { it.date == todayStr }
        
        var dayNumber: Int? = null
        var dayName: String? = null
        var description: String? = null
        
        // For each field, the last non-null value in list order wins. A puja's name overrides the
        // day name from the same event, but a later event's dayName can replace it.
        for (event in todayEvents) {
            if (event.dayNumber != null) dayNumber = event.dayNumber
            if (event.dayName != null) dayName = event.dayName
            if (event.description != null) description = event.description
            
            // A puja's name is shown as the day name
            if (event.type == "puja" && event.name != null) {
                dayName = event.name
            }
        }
        
        if (dayNumber != null) {
            views.setViewVisibility(R.id.text_day_number, View.VISIBLE)
            views.setTextViewText(R.id.text_day_number, "$dayNumber-й день")
        } else {
            views.setViewVisibility(R.id.text_day_number, View.GONE)
        }

        if (dayName != null) {
            views.setViewVisibility(R.id.text_day_name, View.VISIBLE)
            views.setTextViewText(R.id.text_day_name, dayName)
        } else {
            views.setViewVisibility(R.id.text_day_name, View.GONE)
        }

        // The description view is touched only on medium and large layouts.
        if (layoutId == R.layout.widget_medium || layoutId == R.layout.widget_large) {
            if (description != null) {
                views.setViewVisibility(R.id.text_description, View.VISIBLE)
                views.setTextViewText(R.id.text_description, description)
            } else {
                views.setViewVisibility(R.id.text_description, View.GONE)
            }
        }
    }

    private fun renderFutureEvents(views: RemoteViews, data: LunarResponse, now: Long, layoutId: Int) {
        // Upcoming events are shown only on the large layout.
        if (layoutId != R.layout.widget_large) return
        
        val dfIso = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // Dates parse to local midnight, so this keeps events from the day after tomorrow onward.
        // For example, at 10:00 on the 5th, the 6th (14 h ahead) is skipped and the 7th (38 h
        // ahead) is kept.
        val futureEvents = data.events.filter { 
            val d = dfIso.parse(it.date)
            d != null && d.time > now + 24*3600*1000 
        }.sortedBy { dfIso.parse(it.date)?.time ?: 0L}

        // The earliest qualifying event by date is shown. Other event types are ignored here.
        val nextEvent = futureEvents.firstOrNull { it.type == "lunar_day" || it.type == "puja" }
        if (nextEvent != null) {
            val dShow = dfIso.parse(nextEvent.date)
            val strDate = SimpleDateFormat("dd.MM", Locale.getDefault()).format(dShow)
            val desc = if (nextEvent.type == "puja") {
                "Подія: ${nextEvent.name ?: ""} ($strDate)"
            } else {
                // The listed subtypes map to fixed labels. Any other subtype uses dayNumber if
                // present, otherwise the raw subtype.
                val dayStr = when(nextEvent.subtype) {
                    "day7" -> "7-й день"
                    "day8" -> "8-й день"
                    "day9" -> "9-й день"
                    "day14" -> "14-й день"
                    else -> nextEvent.dayNumber?.let{"$it-й день"} ?: nextEvent.subtype
                }
                "Найбл.: $dayStr ($strDate)"
            }
            views.setTextViewText(R.id.text_event, desc)
        } else {
            views.setTextViewText(R.id.text_event, "Немає найближчих подій")
        }
    }
}
