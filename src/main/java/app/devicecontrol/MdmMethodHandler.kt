/*
 * Dispatches named calls from the main activity to Android device-policy, settings, battery,
 * usage-stats, shared-preferences and WorkManager actions. The constructor's mode picks one of two
 * disjoint command sets: parental-control actions (kiosk, enrollment, permissions, telemetry) or
 * background-work actions (heartbeat scheduling, command acknowledgment, auth context). Every
 * branch ends by handing a value to result.b or by calling result.c. Several actions rely on
 * MainActivity helpers and on its devicePolicyManager.
 */
package app.devicecontrol

import Q1.b_2
import Y.c_2
import android.Manifest
import android.app.admin.DevicePolicyManager
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.dalbenor.app.MainActivity
import com.dalbenor.app.deviceadmin.FmsDeviceAdminReceiver
import com.dalbenor.app.workers.MdmHeartbeatWorker
import i2.l_2
import java.util.Calendar

/**
 * Method channel handler for the main activity.
 * Mode 0 serves kiosk mode, device control and permission calls; any other mode serves
 * MDM worker scheduling and command acknowledgment calls.
 */
class MdmMethodHandler(
    val activity: MainActivity,
    val mode: Int
) : l_2 {

    /**
     * The outer when fixes the command set from mode, and the inner when matches call.e against
     * literal names. A name from the other set falls through to result.c, so "forceHeartbeat" sent
     * to a PARENTAL_CONTROL_MODE handler is not served.
     */
    override fun d(call: c_2, result: b_2) {
        when (mode) {
            MainActivity.PARENTAL_CONTROL_MODE -> when (call.e) {
                "setKioskMode" -> {
                    // Missing arguments fall back to disabled and an empty package list, so a bare
                    // "setKioskMode" call still reaches activity.setKioskMode.
                    val enabled = call.v<Boolean>("enabled") ?: false
                    val allowedPackages = call.v<List<String>>("allowedPackages") ?: emptyList()
                    result.b(activity.setKioskMode(allowedPackages, enabled))
                }
                "openAppDetailsSettings" -> {
                    activity.openAppSettings()
                    result.b(null)
                }
                "isInLockTaskMode" -> result.b(activity.isInLockTaskPackages())
                "isDeviceOwner" ->
                    result.b(activity.devicePolicyManager.isDeviceOwnerApp(activity.packageName))
                "launchDeviceAdminEnrollment" -> {
                    // Names FmsDeviceAdminReceiver as the admin to activate. getPermissionStatus
                    // and autoGrantRecommendedPermissions build the same component, so they all
                    // refer to one admin.
                    val adminComponent = ComponentName(activity, FmsDeviceAdminReceiver::class.java)
                    val enrollIntent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
                        putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent)
                        putExtra(
                            DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                            "FMS требуется доступ администратора устройства для родительского контроля."
                        )
                    }
                    // Only opens the system enrollment screen. result.b(null) runs straight away,
                    // so the caller gets no word on whether the user accepted and must poll
                    // getPermissionStatus to find out.
                    activity.startActivity(enrollIntent)
                    result.b(null)
                }
                "autoGrantRecommendedPermissions" -> {
                    // Starts from a failure payload that the later steps overwrite. The linked map
                    // keeps the keys in success, message, granted order.
                    val payload = linkedMapOf<String, Any>(
                        "success" to false,
                        "message" to "auto_grant_unavailable",
                        "granted" to emptyList<String>()
                    )
                    // Granting permissions through setPermissionGrantState needs device-owner
                    // status, so without it the call stops early and reports
                    // "device_owner_required".
                    val isDo = activity.devicePolicyManager.isDeviceOwnerApp(activity.packageName)
                    if (!isDo) {
                        payload["message"] = "device_owner_required"
                        result.b(payload)
                        return
                    }
                    val granted = mutableListOf<String>()
                    try {
                        val admin = ComponentName(activity, FmsDeviceAdminReceiver::class.java)
                        // Only acts on Android 13+ (TIRAMISU), where POST_NOTIFICATIONS exists as
                        // a runtime permission, and only when it is not already held.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            ContextCompat.checkSelfPermission(
                                activity,
                                Manifest.permission.POST_NOTIFICATIONS
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            activity.devicePolicyManager.setPermissionGrantState(
                                admin,
                                activity.packageName,
                                Manifest.permission.POST_NOTIFICATIONS,
                                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
                            )
                        }
                        // Rechecks the permission instead of trusting the grant call. The list
                        // then holds what is actually in effect, including a permission that was
                        // already granted before this call.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                            granted.add(Manifest.permission.POST_NOTIFICATIONS)
                        }
                        // success is true even when granted is empty. For example, below Android
                        // 13 nothing is attempted and the payload is {success=true, message="ok",
                        // granted=[]}.
                        payload["success"] = true
                        payload["message"] = "ok"
                        payload["granted"] = granted
                    } catch (e: Throwable) {
                        // A thrown error keeps success false and the default empty list, and it
                        // puts the exception text, or "auto_grant_failed" when there is none, into
                        // message.
                        payload["message"] = e.message ?: "auto_grant_failed"
                    }
                    result.b(payload)
                }
                "getPermissionStatus" -> {
                    // Reads the app-level notification switch, which is separate from the runtime
                    // permission below. Both can differ, for example when the permission is
                    // granted but the user turned notifications off.
                    val notifEnabled = NotificationManagerCompat.from(activity).areNotificationsEnabled()
                    val notifGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) ==
                            PackageManager.PERMISSION_GRANTED
                    } else {
                        // Below Android 13 there is no POST_NOTIFICATIONS runtime permission, so
                        // it counts as granted.
                        true
                    }
                    val micGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED
                    val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                    val batteryIgnored = pm.isIgnoringBatteryOptimizations(activity.packageName)
                    // The keys in this map are the contract the caller reads. Renaming one breaks
                    // the status screen silently, because missing keys are not reported.
                    val payload = mapOf(
                        "deviceOwner" to activity.devicePolicyManager.isDeviceOwnerApp(activity.packageName),
                        "deviceAdminActive" to activity.devicePolicyManager.isAdminActive(
                            ComponentName(activity, FmsDeviceAdminReceiver::class.java)
                        ),
                        "usageAccessGranted" to activity.hasUsageStatsPermission(),
                        "notificationsEnabled" to notifEnabled,
                        "notificationRuntimeGranted" to notifGranted,
                        "batteryOptimizationIgnored" to batteryIgnored,
                        "microphoneGranted" to micGranted
                    )
                    result.b(payload)
                }
                "openUsageAccessSettings" -> {
                    activity.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
                    result.b(null)
                }
                "openBatteryOptimizationSettings" -> {
                    val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                    val pkg = activity.packageName
                    // If the app is already exempt, it opens the general optimization list.
                    // Otherwise it opens the per-package request dialog, which needs the
                    // "package:" URI naming this app.
                    val intent = if (pm.isIgnoringBatteryOptimizations(pkg)) {
                        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    } else {
                        Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:$pkg")
                        )
                    }
                    activity.startActivity(intent)
                    result.b(null)
                }
                "openNotificationSettings" -> {
                    // The per-app notification settings action exists from Android 8 (O). Older
                    // devices fall back to the general app details page.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                            putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                        }
                        activity.startActivity(intent)
                    } else {
                        activity.openAppSettings()
                    }
                    result.b(null)
                }
                "openFileAccessSettings" -> {
                    // The all-files-access screen exists from Android 11 (R). Earlier versions
                    // fall back to app settings.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val intent = Intent(
                            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:${activity.packageName}")
                        )
                        activity.startActivity(intent)
                    } else {
                        activity.openAppSettings()
                    }
                    result.b(null)
                }
                "openMicrophonePermissionSettings" -> {
                    // No separate microphone screen is opened. The app details page is used, where
                    // the user can change the RECORD_AUDIO grant.
                    activity.openAppSettings()
                    result.b(null)
                }
                "getParentalTelemetry" -> {
                    val bm = activity.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
                    val batteryPercent = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                    val isCharging = bm.isCharging
                    // Stays 0 when usage access is missing, so the caller must read
                    // usageAccessGranted to tell "no usage" apart from "not permitted".
                    var screenMinutes = 0
                    if (activity.hasUsageStatsPermission()) {
                        val usm = activity.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
                        val now = System.currentTimeMillis()
                        // Moves the calendar back to 00:00:00.000 of the current local day, so
                        // screen time covers today only, from midnight until now.
                        val cal = Calendar.getInstance()
                        cal.set(Calendar.HOUR_OF_DAY, 0)
                        cal.set(Calendar.MINUTE, 0)
                        cal.set(Calendar.SECOND, 0)
                        cal.set(Calendar.MILLISECOND, 0)
                        val start = cal.timeInMillis
                        val stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, start, now)
                        // Adds foreground time across every returned package entry, starting from
                        // 0L so the sum uses long arithmetic.
                        val totalMs = stats.fold(0L) { acc, s -> acc + s.totalTimeInForeground }
                        // Integer division truncates. For example, 5,430,000 ms gives 90 minutes,
                        // and 59,999 ms gives 0.
                        screenMinutes = (totalMs / 60000L).toInt()
                    }
                    // hasUsageStatsPermission is called a second time here, so the flag can in
                    // principle differ from the check that gated screenMinutes above.
                    result.b(
                        mapOf(
                            "batteryPercent" to batteryPercent,
                            "isCharging" to isCharging,
                            "screenTimeMinutes" to screenMinutes,
                            "usageAccessGranted" to activity.hasUsageStatsPermission(),
                            "kioskModeActive" to activity.isInLockTaskPackages()
                        )
                    )
                }
                else -> result.c()
            }
            else -> when (call.e) {
                "initializeMdmWorkers" -> {
                    // Returns true without any check, whatever activity.scheduleHeartbeat does.
                    activity.scheduleHeartbeat()
                    result.b(true)
                }
                "cancelAllWorkers" -> {
                    val success = try {
                        Log.i("FMS-MainActivity", "Canceling all MDM workers")
                        val wm = WorkManager.getInstance(activity)
                        // Cancels only work tagged "mdm_heartbeat". Untagged work, such as the
                        // one-off request from forceHeartbeat, is not matched.
                        wm.cancelAllWorkByTag("mdm_heartbeat")
                        true
                    } catch (e: Exception) {
                        Log.e("FMS-MainActivity", "Error canceling workers", e)
                        false
                    }
                    result.b(success)
                }
                "setCommandAck" -> {
                    // Absent arguments become empty strings. A missing idempotency_key therefore
                    // writes under the bare key "ack_", and later calls without a key overwrite
                    // it.
                    val commandId = call.v<String>("command_id") ?: ""
                    val idempotencyKey = call.v<String>("idempotency_key") ?: ""
                    val success = try {
                        Log.i("FMS-MainActivity", "Setting command ack: $commandId")
                        val prefs = activity.getSharedPreferences("fms_mdm_prefs", Context.MODE_PRIVATE)
                        // Keyed by idempotency key with the command id as the value, in
                        // "fms_mdm_prefs". apply() writes asynchronously, so true means queued,
                        // not yet on disk.
                        prefs.edit().putString("ack_$idempotencyKey", commandId).apply()
                        true
                    } catch (e: Exception) {
                        Log.e("FMS-MainActivity", "Error setting command ack", e)
                        false
                    }
                    result.b(success)
                }
                "syncMdmAuthContext" -> {
                    // Missing values become empty strings, and they overwrite any values stored
                    // earlier rather than keeping them.
                    val accessToken = call.v<String>("access_token") ?: ""
                    val deviceId = call.v<String>("device_id") ?: ""
                    val backendUrl = call.v<String>("backend_url") ?: ""
                    val success = try {
                        // The device id and backend URL go to "mdm_prefs" and the token goes to
                        // "auth_prefs". These are different files from "fms_mdm_prefs", so readers
                        // must use the same names.
                        val mdmPrefs = activity.getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE)
                        val authPrefs = activity.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
                        mdmPrefs.edit()
                            .putString("device_id", deviceId)
                            .putString("backend_url", backendUrl)
                            .apply()
                        authPrefs.edit()
                            .putString("access_token", accessToken)
                            .apply()
                        true
                    } catch (e: Exception) {
                        Log.e("FMS-MainActivity", "Failed to sync MDM auth context", e)
                        false
                    }
                    result.b(success)
                }
                "forceHeartbeat" -> {
                    val success = try {
                        Log.i("FMS-MainActivity", "Forcing immediate MDM heartbeat")
                        // Enqueues a one-off run with no tag and no constraints. It is therefore
                        // invisible to getWorkersStatus and to cancelAllWorkers, which both look
                        // up "mdm_heartbeat".
                        WorkManager.getInstance(activity).enqueue(OneTimeWorkRequest.from(MdmHeartbeatWorker::class.java))
                        true
                    } catch (e: Exception) {
                        Log.e("FMS-MainActivity", "Error forcing heartbeat", e)
                        false
                    }
                    result.b(success)
                }
                "getWorkersStatus" -> {
                    val heartbeatScheduled = try {
                        val wm = WorkManager.getInstance(activity)
                        // Loads the heartbeat's work statuses and waits for them
                        val workInfos = wm.getWorkInfosByTag("mdm_heartbeat").get()
                        // True whenever at least one work info exists for the tag, whatever its
                        // state.
                        workInfos.isNotEmpty()
                    } catch (e: Exception) {
                        Log.w("FMS-MainActivity", "Error checking heartbeat status", e)
                        false
                    }

                    // last_heartbeat_time is read from "fms_mdm_prefs" and is 0 when it was never
                    // written, so the caller can treat 0 as "no heartbeat recorded".
                    result.b(
                        mapOf(
                            "heartbeat_scheduled" to heartbeatScheduled,
                            "last_heartbeat_time" to activity.getSharedPreferences(
                                "fms_mdm_prefs",
                                Context.MODE_PRIVATE
                            ).getLong("last_heartbeat_time", 0L)
                        )
                    )
                }
                else -> result.c()
            }
        }
    }
}
