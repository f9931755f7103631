/*
 * Runs as a WorkManager job on the IO dispatcher. It fetches and caches lunar data, then redraws
 * the small, medium, large and narrow widgets in turn. A failed fetch is returned as retry, so
 * WorkManager runs the job again and the widgets keep their current contents. The companion works
 * out how long remains until the next 00:01 local time.
 */
package ua.com.ixrevan.lunawidget.worker

import android.content.Context
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ua.com.ixrevan.lunawidget.data.LunarEventsParser
import ua.com.ixrevan.lunawidget.provider.LunaWidgetProviderLarge
import ua.com.ixrevan.lunawidget.provider.LunaWidgetProviderMedium
import ua.com.ixrevan.lunawidget.provider.LunaWidgetProviderNarrow
import ua.com.ixrevan.lunawidget.provider.LunaWidgetProviderSmall

class LunaUpdateWorker(private val context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    companion object {
        private const val TAG = "LunaUpdateWorker"

        /**
         * Calculates the time interval in milliseconds from the current time
         * to the next 00:01.
         */
        fun calculateDelayToMidnight(): Long {
            val now = Calendar.getInstance()
            val midnight = Calendar.getInstance()

            // If it's already 00:01 or later today, the target time is tomorrow.
            if (now.get(Calendar.HOUR_OF_DAY) > 0 || (now.get(Calendar.HOUR_OF_DAY) == 0 && now.get(Calendar.MINUTE) >= 1)) {
                midnight.add(Calendar.DAY_OF_YEAR, 1)
            }

            midnight.set(Calendar.HOUR_OF_DAY, 0)
            midnight.set(Calendar.MINUTE, 1)
            midnight.set(Calendar.SECOND, 0)
            midnight.set(Calendar.MILLISECOND, 0)

            return midnight.timeInMillis - now.timeInMillis
        }
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        Log.d(TAG, "Starting periodic lunar data update.")

        // The refresh below runs only after a successful fetch, so the widgets redraw from the
        // newly cached data.
        val dataFetchSuccessful = LunarEventsParser.fetchAndCacheData(context)

        if (dataFetchSuccessful) {
            // Trigger an immediate UI update for all active widgets
            updateAllWidgetsConfigs() 
            
            Log.d(TAG, "Data update completed successfully.")
            Result.success()
        } else {
            Log.e(TAG, "Data fetch failed. Retrying.")
            Result.retry()
        }
    }

    private fun updateAllWidgetsConfigs() {
        // Delegated calls to companion methods in Provider classes
        LunaWidgetProviderSmall.updateAllWidgets(context)
        LunaWidgetProviderMedium.updateAllWidgets(context)
        LunaWidgetProviderLarge.updateAllWidgets(context)
        LunaWidgetProviderNarrow.updateAllWidgets(context)
    }
}
