/*
 * Owns the single unique name under which the heartbeat is enqueued, so calls from any start path
 * share one schedule. The work request itself comes from MainActivity.heartbeatWork.
 */
package scheduler

import android.content.Context

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.WorkManager

import com.dalbenor.app.MainActivity

object SyncScheduler {
    /** Keeps the heartbeat's periodic work enqueued, leaving a scheduled one as it is. */
    fun schedule(context: Context) {
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork("fms_mdm_heartbeat", ExistingPeriodicWorkPolicy.KEEP, MainActivity.heartbeatWork())
    }
}
