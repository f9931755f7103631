/*
 * Tests how LunaUpdateWorker is scheduled and run. Enabling a widget must enqueue the unique
 * periodic work LunaUpdateWork, repeating daily and first running at the next 00:01, and
 * calculateDelayToMidnight must reach 00:01 in several time zones. The refresh button runs the
 * worker once: it downloads from the lunar.data.url property, here a local HttpServer, caches the
 * body in preferences and redraws all four widgets. A failed download must leave the cache as it
 * was and put the work back in the queue for a retry.
 */
package ua.com.ixrevan.lunawidget.worker

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.startup.AppInitializer
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Calendar
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ua.com.ixrevan.lunawidget.DAY
import ua.com.ixrevan.lunawidget.R
import ua.com.ixrevan.lunawidget.awaitWorkerRun
import ua.com.ixrevan.lunawidget.calendarJson
import ua.com.ixrevan.lunawidget.createManifestProviders
import ua.com.ixrevan.lunawidget.deliver
import ua.com.ixrevan.lunawidget.event
import ua.com.ixrevan.lunawidget.placeWidget
import ua.com.ixrevan.lunawidget.provider.LunaWidgetProviderLarge
import ua.com.ixrevan.lunawidget.provider.LunaWidgetProviderMedium
import ua.com.ixrevan.lunawidget.provider.LunaWidgetProviderNarrow
import ua.com.ixrevan.lunawidget.provider.LunaWidgetProviderSmall

@RunWith(RobolectricTestRunner::class)
class LunaUpdateWorkerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)
    /**
     * The same preferences file and key that the cache helper writes; mode 0 is MODE_PRIVATE.
     */
    private val prefs = app.getSharedPreferences("LunaWidgetPrefs", 0)

    /**
     * Runs for each test instance, so every test gets the manifest's providers, through which
     * WorkManager initializes.
     */
    init {
        createManifestProviders(app)
    }

    /** WorkManager and androidx.startup keep their instances in statics, which outlive each test's application. */
    @After
    fun forgetWorkManager() {
        // Clearing these statics lets the next test's createManifestProviders set up WorkManager
        // for its own application; otherwise getInstance would return the instance built for an
        // earlier one.
        for ((type, name) in listOf(WorkManagerImpl::class.java to "sDelegatedInstance", WorkManagerImpl::class.java to "sDefaultInstance",
                AppInitializer::class.java to "sInstance")) {
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    /** The next 00:01 in the default time zone, as the local clock reads it at [now]. */
    private fun next0001(now: Long) = Calendar.getInstance().apply {
        timeInMillis = now
        // Only a clock still within 00:00 stays on the same day. For example, 00:00:30 gives 00:01
        // that day, while 00:01:00 or 23:30 give 00:01 the next day.
        if (get(Calendar.HOUR_OF_DAY) > 0 || get(Calendar.MINUTE) >= 1) add(Calendar.DAY_OF_YEAR, 1)
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 1); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    @Test
    fun enablingTheFirstWidgetSchedulesTheDailyWork() {
        val before = System.currentTimeMillis()
        deliver(app, LunaWidgetProviderSmall::class.java, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        // single() fails if more than one unique work was enqueued.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("LunaUpdateWork").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(DAY, work.periodicityInfo!!.repeatIntervalMillis)
        // Allows 5 s between reading the clock and the scheduling.
        assertTrue(Math.abs(work.nextScheduleTimeMillis - next0001(before)) < 5000)

        deliver(app, LunaWidgetProviderLarge::class.java, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        // Enabling a second provider keeps the same work id, so the existing unique work is kept
        // and not replaced.
        assertEquals(work.id, WorkManager.getInstance(app).getWorkInfosForUniqueWork("LunaUpdateWork").get().single().id)
    }

    @Test
    fun delayToMidnightEndsAtTheNext0001() {
        val saved = TimeZone.getDefault()
        try {
            // St. John's and Kolkata have offsets that are not whole hours, so the delay cannot
            // assume the hour changes with the offset.
            for (zone in listOf("UTC", "Europe/Kyiv", "America/St_Johns", "Asia/Kolkata")) {
                TimeZone.setDefault(TimeZone.getTimeZone(zone))
                val now = System.currentTimeMillis()
                val delay = LunaUpdateWorker.calculateDelayToMidnight()
                // The delay is positive and at most one day.
                assertTrue(zone, delay in 1..DAY)
                assertTrue(zone, Math.abs(now + delay - next0001(now)) < 1000)
            }
        } finally {
            TimeZone.setDefault(saved)
        }
    }

    @Test
    fun refreshDownloadsCachesAndRedrawsAllSizes() {
        // The handler reads body on each request. null answers 404 with length −1, which the JDK
        // server takes as a response without a body. Port 0 picks a free port.
        var body: String? = calendarJson(event(0.0, "lunar_day", "day9", dayNumber = 9))
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/sites/calendar/data/lunar_2026.json") { exchange ->
                val bytes = body?.toByteArray()
                exchange.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
                bytes?.let { exchange.responseBody.write(it) }
                exchange.close()
            }
            start()
        }
        // Points the worker at the local server. The finally block clears it, so later tests do
        // not see it.
        System.setProperty("lunar.data.url", "http://127.0.0.1:${server.address.port}/sites/calendar/data/lunar_2026.json")
        try {
            val sizes = listOf(LunaWidgetProviderSmall::class.java, LunaWidgetProviderMedium::class.java,
                LunaWidgetProviderLarge::class.java, LunaWidgetProviderNarrow::class.java)
            // Ids 1 to 4 in this order; id 3 is the large widget, the only one here with
            // btn_refresh.
            sizes.forEachIndexed { index, provider -> placeWidget(app, index + 1, provider) }
            val refresh = shadowOf(manager).getViewFor(3).findViewById<View>(R.id.btn_refresh)!!

            refresh.performClick()
            // With nothing known, the first run that finishes or waits for a retry is taken.
            val success = awaitWorkerRun(app, emptyList())!!
            assertEquals(WorkInfo.State.SUCCEEDED, success.state)
            val cached = prefs.getString("lunar_data", null)
            // The cache holds the served body exactly as it came.
            assertEquals(body, cached)
            // The three square widgets show "9-й день", and the narrow one ends its lines with the
            // parser's "9 день".
            for (id in 1..3) assertEquals("9-й день", text(id, R.id.text_day_number))
            assertTrue(text(4, R.id.text_events).endsWith("\n9 день"))

            // From now on the server answers 404.
            body = null
            refresh.performClick()
            // Excludes the first run, so only the new one counts. ENQUEUED after one attempt means
            // the worker asked for a retry, and the cache stays as it was.
            val failure = awaitWorkerRun(app, listOf(success.id))!!
            assertEquals(WorkInfo.State.ENQUEUED, failure.state)
            assertEquals(1, failure.runAttemptCount)
            assertEquals(cached, prefs.getString("lunar_data", null))
        } finally {
            System.clearProperty("lunar.data.url")
            server.stop(0)
        }
    }

    /**
     * Reads the host's current view for the widget, since an update replaces the views placed
     * earlier.
     */
    private fun text(id: Int, viewId: Int) = shadowOf(manager).getViewFor(id).findViewById<TextView>(viewId)!!.text.toString()
}
