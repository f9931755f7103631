/*
 * Drives the four widget providers through Robolectric's widget host. Each test writes the cache
 * and places a widget with placeWidget, which binds an id and sends APPWIDGET_UPDATE, then reads
 * the views the host applied. The tests cover which layout a provider picks from the reported
 * size, the text shown in each view, the result of a missing or broken cache, the tap action, and
 * the phase label taken from the new moons around now. Each placement takes a fresh widget id, so
 * the views placed earlier in a test stay as they were.
 */
package ua.com.ixrevan.lunawidget.provider

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ua.com.ixrevan.lunawidget.DAY
import ua.com.ixrevan.lunawidget.R
import ua.com.ixrevan.lunawidget.cache
import ua.com.ixrevan.lunawidget.calendarJson
import ua.com.ixrevan.lunawidget.event
import ua.com.ixrevan.lunawidget.placeWidget
import ua.com.ixrevan.lunawidget.resizeWidget
import ua.com.ixrevan.lunawidget.today

@RunWith(RobolectricTestRunner::class)
class LunaWidgetProviderTest {

    private val app = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)
    /**
     * Starts at 1 for each test, since JUnit makes a new instance per test; place takes the value
     * and then increases it.
     */
    private var nextId = 1

    /**
     * Sets only the minimum width and the maximum height. A 0 in either one counts as a size that
     * was not reported.
     */
    private fun place(provider: Class<out AppWidgetProvider>, minWidth: Int = 0, maxHeight: Int = 0) =
        placeWidget(app, nextId++, provider, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight)
        })

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE
    /**
     * Robolectric's host tags the widget frame with the layout resource it inflated, and this
     * reads that tag back as the entry name.
     */
    private fun View.layout() = app.resources.getResourceEntryName(getTag(com.android.internal.R.id.widget_frame) as Int)
    /**
     * Caches one timed new_moon at each offset in days, places a medium widget and returns its
     * phase label. An empty list caches a calendar with no events.
     */
    private fun phaseName(newMoonsDaysAhead: List<Double>) =
        cache(app, calendarJson(*newMoonsDaysAhead.map { event(it, "new_moon", time = true) }.toTypedArray()))
            .let { place(LunaWidgetProviderMedium::class.java).text(R.id.text_phase_name) }

    @Test
    fun smallShowsDateMoonAndTodaysLunarDay() {
        cache(app, calendarJson(event(0.0, "lunar_day", "day7", dayNumber = 7, dayName = "Сьомий день")))
        val view = place(LunaWidgetProviderSmall::class.java)
        assertEquals("widget_small", view.layout())
        assertEquals(today("dd.MM.yyyy"), view.text(R.id.text_date))
        assertNotNull(view.findViewById<ImageView>(R.id.moon_image)!!.drawable)
        // The widget writes the day as "7-й день", unlike the parser's "7 день".
        assertEquals("7-й день", view.text(R.id.text_day_number))
        assertEquals("Сьомий день", view.text(R.id.text_day_name))

        cache(app, calendarJson(event(1.0, "lunar_day", dayNumber = 8, dayName = "Восьмий день")))
        val otherDay = place(LunaWidgetProviderSmall::class.java)
        // A calendar whose only lunar day is tomorrow hides both day views.
        assertEquals(false, otherDay.shown(R.id.text_day_number) || otherDay.shown(R.id.text_day_name))

        // A removed cache (null) and JSON that cannot be parsed end the same way: the date stays,
        // the day number is empty and the moon has no drawable.
        for (json in listOf(null, "{not json")) {
            cache(app, json)
            val dateAlone = place(LunaWidgetProviderSmall::class.java)
            assertEquals(today("dd.MM.yyyy"), dateAlone.text(R.id.text_date))
            assertEquals("", dateAlone.text(R.id.text_day_number))
            assertNull(dateAlone.findViewById<ImageView>(R.id.moon_image)!!.drawable)
        }
    }

    @Test
    fun mediumAddsPhaseNameAndDescription() {
        // New moons 7 days back and 21 days ahead put now at 7 / 28 = 0.25 of the cycle, which the
        // medium widget calls waxing.
        cache(app, calendarJson(event(-7.0, "new_moon", time = true), event(21.0, "new_moon", time = true),
            event(0.0, "lunar_day", "day8", dayNumber = 8, description = "День посту")))
        val view = place(LunaWidgetProviderMedium::class.java)
        assertEquals("widget_medium", view.layout())
        assertEquals("Зростаючий місяць / Waxing", view.text(R.id.text_phase_name))
        assertEquals("8-й день", view.text(R.id.text_day_number))
        // The description of today's lunar_day event goes to text_description.
        assertEquals("День посту", view.text(R.id.text_description))
    }

    @Test
    fun largeShowsTheNextEventAtLeastTwoDaysAhead() {
        // The event at +1 day is too near. The puja at +2 days is expected, prefixed "Подія:" and
        // dated dd.MM, not the lunar day at +3.
        cache(app, calendarJson(event(1.0, "lunar_day", "day9", dayNumber = 9), event(3.0, "lunar_day", "day14", dayNumber = 14),
            event(2.0, "puja", name = "Пуджа Шиві")))
        val view = place(LunaWidgetProviderLarge::class.java)
        assertEquals("widget_large", view.layout())
        // Computed from now, like the events, so it matches their date unless midnight passes
        // between the two calls.
        val inTwoDays = SimpleDateFormat("dd.MM", Locale.getDefault()).format(Date(System.currentTimeMillis() + 2 * DAY))
        assertEquals("Подія: Пуджа Шиві ($inTwoDays)", view.text(R.id.text_event))

        // A lunar day is prefixed "Найбл.:". day14 alone gives "14-й день", and day3 with
        // dayNumber 3 gives "3-й день". day30 is shown as it stands.
        val labels = listOf(event(2.0, "lunar_day", "day14") to "14-й день", event(2.0, "lunar_day", "day3", dayNumber = 3) to "3-й день",
            event(2.0, "lunar_day", "day30") to "day30")
        for ((next, label) in labels) {
            cache(app, calendarJson(next))
            assertEquals("Найбл.: $label ($inTwoDays)", place(LunaWidgetProviderLarge::class.java).text(R.id.text_event))
        }

        // Neither the lunar day at +1 nor the full moon at +5 is shown, so the fallback text
        // appears.
        cache(app, calendarJson(event(1.0, "lunar_day", "day9", dayNumber = 9), event(5.0, "full_moon")))
        assertEquals("Немає найближчих подій", place(LunaWidgetProviderLarge::class.java).text(R.id.text_event))
    }

    @Test
    fun narrowShowsMoonAndTodaysEventLines() {
        cache(app, calendarJson(event(0.0, "full_moon", description = "Ніч повні")))
        val view = place(LunaWidgetProviderNarrow::class.java)
        assertEquals("widget_4x1", view.layout())
        assertNotNull(view.findViewById<ImageView>(R.id.moon_image)!!.drawable)
        // The same lines as the parser, joined by newlines into one view: label, date, heading and
        // description. Here the label is waning, though the calendar holds no new moon.
        assertEquals("Спадаючий місяць / Waning\n${today("dd.MM.yyyy")}\nПОВНЯ / Full Moon\nНіч повні", view.text(R.id.text_events))
    }

    @Test
    fun wideAndShortWidgetSwitchesTo4x1() {
        // The view returned here keeps the layout it was placed with; after the resize the host
        // holds a new view, which is read by id.
        val view = place(LunaWidgetProviderSmall::class.java)
        val id = nextId - 1
        // A width of 300 and a height of 90 make the small provider switch to widget_4x1.
        resizeWidget(app, id, LunaWidgetProviderSmall::class.java, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 90)
        })
        assertEquals("widget_small", view.layout())
        assertEquals("widget_4x1", shadowOf(manager).getViewFor(id).layout())
    }

    @Test
    fun layoutFollowsTheReportedSize() {
        // Width 250 with height 100 gives 4x1. A width of 249, a height of 101, or no height (0)
        // each give the large layout.
        val sizes = mapOf(250 to 100 to "widget_4x1", 249 to 90 to "widget_large", 300 to 101 to "widget_large", 300 to 0 to "widget_large")
        for ((size, layout) in sizes) {
            assertEquals("$size", layout, place(LunaWidgetProviderLarge::class.java, size.first, size.second).layout())
        }
    }

    @Test
    fun tapOnMoonOrDateOpensTheCalendarPage() {
        val view = place(LunaWidgetProviderMedium::class.java)
        // Both the moon and the date start an ACTION_VIEW of the calendar page.
        for (id in listOf(R.id.moon_image, R.id.text_date)) {
            view.findViewById<View>(id)!!.performClick()
            val started = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(Uri.parse("https://lunar-calendar.example/sites/calendar/"), started.data)
        }
    }

    @Test
    fun phaseLabelsAtTheirBounds() {
        // New moons 100 days apart put now at the given fraction of the cycle.
        val labels = mapOf(0.04 to "Новолуння / New Moon", 0.06 to "Зростаючий місяць / Waxing", 0.44 to "Зростаючий місяць / Waxing",
            0.46 to "Повний місяць / Full Moon", 0.54 to "Повний місяць / Full Moon", 0.56 to "Спадаючий місяць / Waning",
            0.94 to "Спадаючий місяць / Waning", 0.96 to "Новолуння / New Moon")
        for ((phase, label) in labels) {
            // For phase p, new moons lie 100p days back and 100(1 − p) days ahead; e.g. 0.46 gives
            // −46 and +54. Between the tested points, the labels change near 0.05, 0.45, 0.55 and
            // 0.95.
            assertEquals("$phase", label, phaseName(listOf(-100 * phase, 100 * (1 - phase))))
        }
    }

    @Test
    fun phaseOutsideTheNewMoonsAssumesAHalfCycle() {
        // Two past new moons give waxing, two future ones give waning, and a calendar without new
        // moons gives the new-moon label.
        assertEquals("Зростаючий місяць / Waxing", phaseName(listOf(-40.0, -5.0)))
        assertEquals("Спадаючий місяць / Waning", phaseName(listOf(5.0, 40.0)))
        assertEquals("Новолуння / New Moon", phaseName(emptyList()))
    }
}
