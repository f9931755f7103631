package ua.com.ixrevan.lunawidget

import android.content.Context
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ua.com.ixrevan.lunawidget.model.LunarEvent
import ua.com.ixrevan.lunawidget.model.LunarResponse
import ua.com.ixrevan.lunawidget.model.Meta

const val DAY = 24L * 3600 * 1000

/** An event on the local date [daysAhead] days from now, at the time of day of that moment. */
fun event(daysAhead: Double, type: String, subtype: String? = null, name: String? = null, dayNumber: Int? = null,
          dayName: String? = null, description: String? = null, time: Boolean = false): LunarEvent {
    val at = Date(System.currentTimeMillis() + (daysAhead * DAY).toLong())
    return LunarEvent(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(at), type, subtype,
        if (time) SimpleDateFormat("HH:mm", Locale.getDefault()).format(at) else null, name, null, dayNumber, dayName, description)
}

fun calendarJson(vararg events: LunarEvent): String = Gson().toJson(LunarResponse(Meta(2026, "UTC"), events.toList()))

/** Writes the app's cache as the worker leaves it; null removes it. */
fun cache(context: Context, json: String?) {
    context.getSharedPreferences("LunaWidgetPrefs", Context.MODE_PRIVATE).edit().putString("lunar_data", json).commit()
}

fun today(pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(Date())
