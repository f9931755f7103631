/*
 * Downloads a yearly lunar events JSON, keeps it as a string in SharedPreferences, and turns the
 * cached copy into display lines for one day. fetchAndCacheData writes the cache and getCachedData
 * reads it back, both through the same preferences file and key. getTodayEventsText reads that
 * cache, so events appear only after at least one successful fetch; until then it returns just the
 * phase and date lines.
 */
package ua.com.ixrevan.lunawidget.data

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ua.com.ixrevan.lunawidget.model.LunarResponse
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LunarEventsParser {

    companion object {
        private const val TAG = "LunarEventsParser"
        /**
         * This file name and the key below are the only link between the writer and the reader of
         * the cache.
         */
        private const val PREFS_NAME = "LunaWidgetPrefs"
        private const val PREF_KEY_DATA = "lunar_data"
        private const val LUNAR_DATA_URL = "https://lunar-data.example/sites/calendar/data/lunar_2026.json"
        /**
         * Used for both the connect timeout and the read timeout, so each phase may take up to 10
         * seconds.
         */
        private const val TIMEOUT_MS = 10000

        // Downloads the lunar calendar JSON and stores it in shared preferences; returns true on success.
        suspend fun fetchAndCacheData(context: Context): Boolean = withContext(Dispatchers.IO) {
            // Declared outside the try so the finally block can disconnect on every path,
            // including exceptions.
            var connection: HttpURLConnection? = null
            return@withContext try {
                // A JVM system property, when set, takes the place of the default URL.
                val url = URL(System.getProperty("lunar.data.url", LUNAR_DATA_URL))
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS

                val responseCode = connection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // The use block closes the reader even if Gson throws; such an exception
                    // reaches the catch below and the previous cache is left unchanged.
                    val response = InputStreamReader(connection.inputStream).use { reader ->
                        Gson().fromJson(reader, LunarResponse::class.java)
                    }

                    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    // The parsed model is stored, not the raw body, so JSON fields Gson does not
                    // map onto LunarResponse are dropped; apply writes in the background.
                    prefs.edit().putString(PREF_KEY_DATA, Gson().toJson(response)).apply()
                    true
                } else {
                    Log.e(TAG, "Failed data fetch via HTTP: $responseCode")
                    false
                }
            } catch (e: Exception) {
                Log.e(TAG, "Network or parsing error. Msg: ${e.message}")
                false
            } finally {
                connection?.disconnect()
            }
        }

        /**
         * Returns null both when nothing has been cached and when the stored string no longer
         * parses.
         */
        fun getCachedData(context: Context): LunarResponse? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val jsonString = prefs.getString(PREF_KEY_DATA, null) ?: return null
            return try {
                Gson().fromJson(jsonString, LunarResponse::class.java)
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing cached JSON", e)
                null
            }
        }

        fun getTodayEventsText(context: Context, phase: Double, nowMillis: Long): List<String> {
            val lines = mutableListOf<String>()
            val data = getCachedData(context)

            // Both formats use the device locale and time zone, so today is the local calendar
            // date, and event dates must be stored exactly as yyyy-MM-dd to match.
            val dfDisplay = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
            val dfIso = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val dateObj = Date(nowMillis)
            val todayStrIso = dfIso.format(dateObj)
            val todayStrDisplay = dfDisplay.format(dateObj)

            // Map the phase fraction to a waxing/waning label
            val phaseText = when {
                // Checked in order: 0.03 and 0.97 give Waning, 0.52 gives Waxing from the second
                // branch, 0.3 Waxing, 0.7 Waning from the else.
                phase <= 0.05 || phase >= 0.95 -> {
                    "Спадаючий місяць / Waning"
                }
                phase in 0.45..0.55 -> "Зростаючий місяць / Waxing"
                phase < 0.5 -> "Зростаючий місяць / Waxing"
                else -> "Спадаючий місяць / Waning"
            }

            lines.add(phaseText)
            lines.add(todayStrDisplay)

            // Without cached data the result is only the phase and date lines.
            if (data == null) return lines

            val todayEvents = data.events.filter { it.date == todayStrIso }

            for (event in todayEvents) {
                // Each check below is independent, so one event with subtype day8 and dayNumber 7
                // adds both day lines.
                if (event.subtype == "day7" || event.dayNumber == 7) {
                    lines.add("7 день")
                }
                if (event.subtype == "day8" || event.dayNumber == 8) {
                    lines.add("8 день")
                }
                if (event.subtype == "day9" || event.dayNumber == 9) {
                    lines.add("9 день")
                }
                if (event.subtype == "day14" || event.dayNumber == 14) {
                    lines.add("14 день")
                }
                if (event.type == "puja") {
                    // A null name falls back to the generic label, whose English form is then
                    // Puja.
                    val pujaNameUa = event.name ?: "Пуджа"
                    lines.add(pujaNameUa)
                    // English form of the same name
                    val pujaNameEn = pujaNameUa.replace("Пуджа", "Puja")
                    lines.add(pujaNameEn)
                }
                if (event.type == "full_moon") {
                    // The time is appended after a space only when present.
                    lines.add("ПОВНЯ / Full Moon${event.time?.let { " $it" } ?: ""}")
                    if (!event.description.isNullOrBlank()) {
                       lines.add(event.description)
                    } else {
                       lines.add("В Ночь Полнолуния должны медитировать на Шри Раму и отдавать себя на волю Ему для защиты. Читайте Рама Кавач.")
                    }
                }
                if (event.type == "new_moon") {
                    lines.add("МОЛОДИК / New Moon${event.time?.let { " $it" } ?: ""}")
                    if (!event.description.isNullOrBlank()) {
                       lines.add(event.description)
                    } else {
                       lines.add("В ночь новолуния медитируйте на Шри Шиву. Читайте мантру Шри Шиве, 108 имен Шри Шиве.")
                    }
                }
            }
            // Removes repeated lines across events, keeping first-seen order; two events both on
            // day 7 yield one day line.
            return lines.distinct()
        }
    }
}
