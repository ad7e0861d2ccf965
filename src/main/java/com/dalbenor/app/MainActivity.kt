/*
 * Main activity of the app. When it is created, and again for each new intent, it reads an
 * "mdm_command" extra that turns lock-task kiosk mode on or off. On creation it also schedules the
 * unique periodic heartbeat, registers two MdmMethodHandler instances in modes 0 and 1 under two
 * channel names, and starts MonitoringService in the foreground. Kiosk switching works only when
 * the app is device owner: setKioskMode checks this, then sets the lock-task allow-list against
 * FmsDeviceAdminReceiver's component, and only then starts or stops lock task. Other helpers
 * report allow-list membership and usage-stats access, or open this app's system settings page.
 */
package com.dalbenor.app

import X1.e_2

import android.app.AppOpsManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log

import androidx.work.BackoffPolicy
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import app.devicecontrol.MdmMethodHandler

import com.dalbenor.app.deviceadmin.FmsDeviceAdminReceiver
import com.dalbenor.app.service.MonitoringService
import com.dalbenor.app.workers.MdmHeartbeatWorker

import java.util.concurrent.TimeUnit

/**
 * Native Android FMS shell.
 */
class MainActivity : e_2() {
    private val parentalControlChannel = "fms.parental_control"
    private val mdmWorkersChannel = "fms.mdm_workers"

    companion object {
        const val PARENTAL_CONTROL_MODE = 0

        /** The heartbeat's periodic work, tagged "mdm_heartbeat". */
        fun heartbeatWork(): PeriodicWorkRequest {
            // The 15-minute period with a 5-minute flex lets WorkManager run the job in the last 5
            // minutes of each window. Linear backoff waits 10 s times the attempt count, so
            // retries come after 10 s, 20 s, 30 s and so on.
            return PeriodicWorkRequest.Builder(
                MdmHeartbeatWorker::class.java,
                15L, TimeUnit.MINUTES,
                5L, TimeUnit.MINUTES
            )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10L, TimeUnit.SECONDS)
                .addTag("mdm_heartbeat")
                .build()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The launch intent is handled here, before the heartbeat is scheduled and the handlers
        // are registered.
        handleMdmCommand(intent)
        scheduleHeartbeat()
        setMethodCallHandler(parentalControlChannel, MdmMethodHandler(this, PARENTAL_CONTROL_MODE))
        setMethodCallHandler(mdmWorkersChannel, MdmMethodHandler(this, 1))
        startForegroundService(Intent(this, MonitoringService::class.java))
    }

    /**
     * Commands sent to an activity that is already running arrive here rather than through
     * onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleMdmCommand(intent)
    }

    private fun handleMdmCommand(intent: Intent?) {
        // A missing intent or extra returns early, and unknown commands fall through the when and
        // do nothing. Both known commands allow-list only this package.
        val command = intent?.getStringExtra("mdm_command") ?: return
        when (command) {
            "kiosk_on" -> setKioskMode(listOf(packageName), true)
            "kiosk_off" -> setKioskMode(listOf(packageName), false)
        }
    }

    fun scheduleHeartbeat() {
        try {
            Log.i("FMS-MainActivity", "Initializing MDM heartbeat worker")
            // UPDATE keeps any existing work named "fms_mdm_heartbeat" and updates its request, so
            // calling this on every onCreate does not restart the schedule. Exceptions are logged
            // and swallowed so that startup goes on.
            WorkManager.getInstance(this).enqueueUniquePeriodicWork("fms_mdm_heartbeat", ExistingPeriodicWorkPolicy.UPDATE, heartbeatWork())
            Log.i("FMS-MainActivity", "MDM heartbeat worker initialized")
        } catch (e: Exception) {
            Log.e("FMS-MainActivity", "Failed to initialize MDM heartbeat", e)
        }
    }

    /**
     * The service is fetched again on every access, not cached.
     */
    val devicePolicyManager: DevicePolicyManager get() {
        return getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    }

    fun isInLockTaskPackages(): Boolean {
        // From P upward, this asks whether this package is on the admin component's lock-task
        // allow-list, and any exception counts as false. Below P it always returns true without
        // checking.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                val dpm = devicePolicyManager
                dpm.getLockTaskPackages(
                    ComponentName(
                        this,
                        FmsDeviceAdminReceiver::class.java
                    )
                ).contains(packageName)
            } catch (e: Exception) {
                false
            }
        } else true
    }

    /**
     * Returns false and changes nothing unless this app is device owner. Otherwise the given list
     * replaces the allow-list, and an empty list falls back to this package, even when turning
     * kiosk off. For example, setKioskMode(emptyList(), true) allow-lists [packageName], starts
     * lock task and returns true.
     */
    fun setKioskMode(packageNames: List<String>, on: Boolean): Boolean {
        val dpm = devicePolicyManager
        if (!dpm.isDeviceOwnerApp(packageName)) return false
        val lockTaskPackages = if (packageNames.isNotEmpty()) packageNames.toTypedArray() else arrayOf(packageName)
        dpm.setLockTaskPackages(
            ComponentName(this, FmsDeviceAdminReceiver::class.java),
            lockTaskPackages
        )
        if (on) {
            startLockTask()
        } else {
            stopLockTask()
        }
        return true
    }

    fun hasUsageStatsPermission(): Boolean {
        val appOps = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // On Q and later, unsafeCheckOpNoThrow is used in place of checkOpNoThrow, which Q
        // deprecates.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), packageName)
        } else {
            appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),
                packageName
            )
        }
        // Only MODE_ALLOWED counts, so MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all return
        // false.
        return mode == AppOpsManager.MODE_ALLOWED
    }

    fun openAppSettings() {
        // The package URI points the settings screen at this app's own details page.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", packageName, null)
        }
        startActivity(intent)
    }
}
