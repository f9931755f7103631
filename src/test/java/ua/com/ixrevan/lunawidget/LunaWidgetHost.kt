package ua.com.ixrevan.lunawidget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import java.util.Date
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ua.com.ixrevan.lunawidget.provider.LunaWidgetProviderLarge
import ua.com.ixrevan.lunawidget.provider.LunaWidgetProviderMedium
import ua.com.ixrevan.lunawidget.provider.LunaWidgetProviderNarrow
import ua.com.ixrevan.lunawidget.provider.LunaWidgetProviderSmall
import ua.com.ixrevan.lunawidget.worker.LunaUpdateWorker

/**
 * Creates the content providers that the app's manifest lists, as Android does when it starts the
 * app; Robolectric leaves them out. WorkManager initializes through one of them.
 */
fun createManifestProviders(app: Application) {
    val providers = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers
    for (info in providers.orEmpty()) {
        Robolectric.buildContentProvider(Class.forName(info.name) as Class<ContentProvider>).create(info)
    }
}

/**
 * Delivers a widget broadcast to one provider, as the system does: to a new instance of it.
 * Robolectric's sendBroadcast would hand an explicit intent to every receiver whose filter
 * matches its action.
 */
fun deliver(app: Application, provider: Class<out AppWidgetProvider>, intent: Intent) {
    provider.getDeclaredConstructor().newInstance().onReceive(app, intent.setComponent(ComponentName(app, provider)))
    idleMain()
}

/** Places a widget of [provider] in Robolectric's widget host with the given size options, and updates it as a launcher does. */
fun placeWidget(app: Application, id: Int, provider: Class<out AppWidgetProvider>, options: Bundle = Bundle()): View {
    val manager = AppWidgetManager.getInstance(app)
    shadowOf(manager).bindAppWidgetId(id, ComponentName(app, provider))
    manager.updateAppWidgetOptions(id, options)
    deliver(app, provider, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
    return shadowOf(manager).getViewFor(id)
}

/** Reports a new size through the widget options and APPWIDGET_OPTIONS_CHANGED, as a launcher does on a resize. */
fun resizeWidget(app: Application, id: Int, provider: Class<out AppWidgetProvider>, options: Bundle) {
    AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options)
    deliver(app, provider, Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options))
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Waits, idling the main looper as Android's would run, until a LunaUpdateWorker run that is not
 * in [known] has finished, or has failed once and waits to be retried; null after 30 s.
 */
fun awaitWorkerRun(app: Application, known: Collection<UUID>): WorkInfo? {
    val deadline = System.currentTimeMillis() + 30_000
    while (System.currentTimeMillis() < deadline) {
        val run = WorkManager.getInstance(app).getWorkInfosByTag(LunaUpdateWorker::class.java.name).get().firstOrNull {
            it.id !in known && (it.state.isFinished || (it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0))
        }
        if (run != null) return run
        Thread.sleep(50)
        idleMain()
    }
    return null
}

/**
 * The app's start in its host, not a test: Robolectric's widget host does what the launcher and
 * the system do for the four providers, then prints each widget and writes it to target/ as a PNG.
 * The README's start command runs it, with -Dlunar.data.url pointing at the data server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LunaWidgetHost {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)
    private val host = shadowOf(manager)

    @Test
    fun run() {
        createManifestProviders(app)
        val providers = listOf(LunaWidgetProviderSmall::class.java, LunaWidgetProviderMedium::class.java,
            LunaWidgetProviderLarge::class.java, LunaWidgetProviderNarrow::class.java)
        val ids = providers.mapIndexed { index, provider ->
            deliver(app, provider, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
            placeWidget(app, index + 1, provider)
            provider.simpleName to index + 1
        }.toMap()

        click(ids.getValue("LunaWidgetProviderLarge"), R.id.btn_refresh)
        val workManager = WorkManager.getInstance(app)
        val periodicIds = workManager.getWorkInfosForUniqueWork("LunaUpdateWork").get().map { it.id }
        val oneOff = awaitWorkerRun(app, periodicIds)

        val mediumId = ids.getValue("LunaWidgetProviderMedium")
        val options = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 300)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 90)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 90)
        }
        resizeWidget(app, mediumId, LunaWidgetProviderMedium::class.java, options)

        click(ids.getValue("LunaWidgetProviderSmall"), R.id.moon_image)

        for ((name, id) in ids) {
            val view = host.getViewFor(id)!!
            val layoutId = view.getTag(com.android.internal.R.id.widget_frame) as Int
            println("$name #$id: layout ${app.resources.getResourceEntryName(layoutId)}")
            printTexts(view)
            writePng(view, manager.getAppWidgetOptions(id), File("target/widget-$name.png"))
        }
        for (info in workManager.getWorkInfosForUniqueWork("LunaUpdateWork").get()) {
            println("Periodic work LunaUpdateWork: ${info.state}, next run ${Date(info.nextScheduleTimeMillis)}")
        }
        println("One-off work: ${oneOff?.state}, attempts ${oneOff?.runAttemptCount}")
        val started = shadowOf(app).nextStartedActivity
        println("Tap on the moon started: ${started?.action} ${started?.data}")
    }

    private fun click(widgetId: Int, viewId: Int) {
        host.getViewFor(widgetId).findViewById<View>(viewId)!!.performClick()
        idleMain()
    }

    private fun printTexts(view: View) {
        if (view is TextView) {
            val visibility = if (view.visibility == View.VISIBLE) "VISIBLE" else "GONE"
            println("  ${app.resources.getResourceEntryName(view.id)} [$visibility] ${view.text.toString().replace("\n", " | ")}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    private fun writePng(view: View, options: Bundle, file: File) {
        val width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH).takeIf { it > 0 } ?: 250
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  written to $file")
    }
}
