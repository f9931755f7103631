/*
 * Checks LunarEventsParser.getTodayEventsText, which reads the calendar JSON cached in shared
 * preferences and turns today's events into display lines for a given phase and moment. Each case
 * writes a calendar through cache and calendarJson, then compares the whole list or only its last
 * line. Every result starts with a phase label and today's date, even when nothing is cached.
 */
package ua.com.ixrevan.lunawidget.data

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ua.com.ixrevan.lunawidget.cache
import ua.com.ixrevan.lunawidget.calendarJson
import ua.com.ixrevan.lunawidget.event
import ua.com.ixrevan.lunawidget.model.LunarEvent
import ua.com.ixrevan.lunawidget.today

@RunWith(RobolectricTestRunner::class)
class LunarEventsParserTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Overwrites the cache on each call, so no case sees an earlier case's events; the default
     * phase of 0.3 yields the waxing label.
     */
    private fun lines(vararg events: LunarEvent, phase: Double = 0.3): List<String> {
        cache(app, calendarJson(*events))
        return LunarEventsParser.getTodayEventsText(app, phase, System.currentTimeMillis())
    }

    @Test
    fun todayEventsTextLines() {
        val date = today("dd.MM.yyyy")
        val waxing = "Зростаючий місяць / Waxing"
        // A lunar_day takes its number from dayNumber or from the digits of its subtype, and day9
        // with dayNumber 9 gives one line. The second day7 is dropped as a duplicate, and
        // tomorrow's day8 is left out.
        assertEquals(listOf(waxing, date, "7 день", "8 день", "9 день", "14 день"),
            lines(event(0.0, "lunar_day", "day7"), event(0.0, "lunar_day", dayNumber = 8), event(0.0, "lunar_day", "day9", dayNumber = 9),
                event(0.0, "lunar_day", dayNumber = 14), event(0.0, "lunar_day", "day7"), event(1.0, "lunar_day", "day8")))
        // Each puja gives two lines: its name, then the same name with Puja as the first word. A
        // puja without a name gets the default pair.
        assertEquals(listOf(waxing, date, "Пуджа Ганеші", "Puja Ганеші", "Пуджа", "Puja"),
            lines(event(0.0, "puja", name = "Пуджа Ганеші"), event(0.0, "puja")))
        // time = true fills the event's HH:mm time, which the full-moon heading ends with.
        val fullMoon = event(0.0, "full_moon", time = true)
        assertEquals(listOf(waxing, date, "ПОВНЯ / Full Moon ${fullMoon.time}", "Опис повні"),
            lines(fullMoon.copy(description = "Опис повні")))
        // A description of only a space is treated as absent and replaced by the fixed full-moon
        // text.
        assertEquals("В Ночь Полнолуния должны медитировать на Шри Раму и отдавать себя на волю Ему для защиты. Читайте Рама Кавач.",
            lines(fullMoon.copy(description = " ")).last())
        assertEquals(listOf(waxing, date, "МОЛОДИК / New Moon", "Опис молодика"), lines(event(0.0, "new_moon", description = "Опис молодика")))
        // With no description, the new moon also falls back to a fixed text.
        assertEquals("В ночь новолуния медитируйте на Шри Шиву. Читайте мантру Шри Шиве, 108 имен Шри Шиве.",
            lines(event(0.0, "new_moon")).last())

        // A null cache removes the key, and the result keeps only the label and the date, with no
        // error.
        cache(app, null)
        assertEquals(listOf(waxing, date), LunarEventsParser.getTodayEventsText(app, 0.3, System.currentTimeMillis()))
    }

    @Test
    fun todayEventsPhaseLabels() {
        // Two labels only: 0.05 and below or 0.56 and above give waning, and 0.06 to 0.55 give
        // waxing.
        val labels = mapOf(0.05 to "Спадаючий місяць / Waning", 0.06 to "Зростаючий місяць / Waxing", 0.55 to "Зростаючий місяць / Waxing",
            0.56 to "Спадаючий місяць / Waning", 0.94 to "Спадаючий місяць / Waning", 0.95 to "Спадаючий місяць / Waning")
        for ((phase, label) in labels) assertEquals("$phase", label, lines(phase = phase).first())
    }
}
