/*
 * Checks the generated view bindings of the five widget layouts. inflate must give a root with the
 * expected number of direct children and fields that point at the views of the same ids. bind on a
 * root that lacks a required view must throw a NullPointerException naming the first view it could
 * not find.
 */
package ua.com.ixrevan.lunawidget.databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BindingsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val inflater = LayoutInflater.from(app)

    @Test
    fun eachBindingBindsItsLayout() {
        val roots = listOf(WidgetSmallBinding.inflate(inflater).root, WidgetMediumBinding.inflate(inflater).root,
            WidgetLargeBinding.inflate(inflater).root, Widget4x1Binding.inflate(inflater).root, WidgetLuna4x1Binding.inflate(inflater).root)
        // These counts fix each layout's top level, so adding or removing a direct child of a root
        // fails here.
        assertEquals(listOf(4, 6, 8, 2, 5), roots.map { it.childCount })
        val large = WidgetLargeBinding.inflate(inflater)
        assertEquals(large.root.findViewById(ua.com.ixrevan.lunawidget.R.id.btn_refresh), large.btnRefresh)
    }

    @Test
    fun bindNamesTheFirstMissingView() {
        val small = WidgetSmallBinding.inflate(inflater).root
        // Each binding gets a small-widget root, which lacks the id paired with it. An empty
        // LinearLayout lacks even moon_image, the small binding's first required view.
        val missing = mapOf<() -> Any, String>({ WidgetMediumBinding.bind(small) } to "text_description",
            { WidgetLargeBinding.bind(small) } to "btn_refresh", { Widget4x1Binding.bind(small) } to "text_events",
            { WidgetLuna4x1Binding.bind(small) } to "text_phase_name", { WidgetSmallBinding.bind(LinearLayout(app)) } to "moon_image")
        for ((bind, id) in missing) {
            val error = assertThrows(NullPointerException::class.java) { bind() }
            assertEquals("Missing required view with ID: ua.com.ixrevan.lunawidget:id/$id", error.message)
        }
    }
}
