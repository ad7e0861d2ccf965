/*
 * Exercises the parental-control method channel under Robolectric, acting as the Dart side. Each
 * test sets up shadow system state (device owner, granted permissions, battery, usage stats, app
 * ops), launches the activity, sends channel calls, and checks both the reply and the shadow state
 * the handler changed. Device-owner status comes only from registering the admin component with
 * the shadow DevicePolicyManager, so tests that skip that step run as an ordinary app. Shadows are
 * set before launch, except the app-ops mode in the telemetry test, which is changed afterwards to
 * show that usage access is checked on every call.
 */
package com.dalbenor.app

import android.Manifest
import android.app.AppOpsManager
import android.app.admin.DevicePolicyManager
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.os.BatteryManager
import android.provider.Settings

import com.dalbenor.app.deviceadmin.FmsDeviceAdminReceiver

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager

class ParentalControlChannelTest : AppTestBase() {
    /**
     * Must match the channel name the activity registers its handler under; any other name gets a
     * not-implemented reply.
     */
    private val channel = "fms.parental_control"
    /**
     * The receiver component given to setDeviceOwner, and used to read lock-task packages and
     * grant states back from the shadow policy manager.
     */
    private val admin = ComponentName(app, FmsDeviceAdminReceiver::class.java)
    private val dpm = app.getSystemService(DevicePolicyManager::class.java)!!

    @Test
    fun kioskModeAsDeviceOwner() {
        shadowOf(dpm).setDeviceOwner(admin)
        val activity = launch()
        val packages = listOf(app.packageName, "com.example.school")
        assertEquals(true, activity.call(channel, "setKioskMode", "enabled" to true, "allowedPackages" to packages))
        // Compared as a list, so the handler must pass the packages through in the order given,
        // adding or dropping none.
        assertEquals(packages, dpm.getLockTaskPackages(admin).toList())
        // The shadow records whether lock-task mode was started on this activity.
        assertTrue(shadowOf(activity).isLockTask)
        assertEquals(true, activity.call(channel, "isInLockTaskMode"))
        assertEquals(true, activity.call(channel, "isDeviceOwner"))

        // Missing arguments: kiosk off, and the lock-task list falls back to this app alone.
        assertEquals(true, activity.call(channel, "setKioskMode"))
        assertEquals(listOf(app.packageName), dpm.getLockTaskPackages(admin).toList())
        // Disabling kiosk mode also stops lock-task mode on the activity.
        assertFalse(shadowOf(activity).isLockTask)
    }

    @Test
    fun withoutDeviceOwnerKioskAndAutoGrantAreRefused() {
        val activity = launch()
        // Without device owner, the request is refused with false rather than an error, and
        // lock-task mode never starts.
        assertEquals(false, activity.call(channel, "setKioskMode", "enabled" to true))
        assertFalse(shadowOf(activity).isLockTask)
        assertEquals(false, activity.call(channel, "isDeviceOwner"))
        assertEquals(false, activity.call(channel, "isInLockTaskMode"))
        val payload = activity.call(channel, "autoGrantRecommendedPermissions") as Map<*, *>
        // Exact map equality, so a refusal must carry just these three keys, with an empty granted
        // list.
        assertEquals(mapOf("success" to false, "message" to "device_owner_required", "granted" to emptyList<String>()), payload)
    }

    @Test
    fun autoGrantAsDeviceOwnerGrantsNotifications() {
        shadowOf(dpm).setDeviceOwner(admin)
        val payload = launch().call(channel, "autoGrantRecommendedPermissions") as Map<*, *>
        assertEquals(true, payload["success"])
        assertEquals("ok", payload["message"])
        // The grant is read back from the policy manager for the app's own package, so it must be
        // made as a device-owner grant state.
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
            dpm.getPermissionGrantState(admin, app.packageName, Manifest.permission.POST_NOTIFICATIONS))
    }

    @Test
    fun permissionStatusAndTelemetry() {
        // Only the microphone permission is granted, so the status below reports it but not the
        // notification permission.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val battery = app.getSystemService(BatteryManager::class.java)
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        shadowOf(battery).setIsCharging(true)
        // 5,430,000 ms is 90.5 minutes, and the expected screen time is 90, so the handler
        // truncates to whole minutes rather than rounding.
        val usage = ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
            .setPackageName("com.example.school").setTotalTimeInForeground(5_430_000L)
            .setFirstTimeStamp(System.currentTimeMillis() - 1).setLastTimeStamp(System.currentTimeMillis()).build()
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(UsageStatsManager.INTERVAL_DAILY, usage)
        val activity = launch()

        val status = activity.call(channel, "getPermissionStatus") as Map<*, *>
        assertEquals(false, status["deviceOwner"])
        assertEquals(false, status["deviceAdminActive"])
        // No app-ops mode has been set yet, and usage access still reads as granted; setting the
        // mode to IGNORED later turns it off.
        assertEquals(true, status["usageAccessGranted"])
        assertEquals(true, status["microphoneGranted"])
        assertEquals(false, status["notificationRuntimeGranted"])
        val telemetry = activity.call(channel, "getParentalTelemetry") as Map<*, *>
        assertEquals(80, telemetry["batteryPercent"])
        assertEquals(true, telemetry["isCharging"])
        assertEquals(90, telemetry["screenTimeMinutes"])

        // Without usage access, screen time is 0.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        // Called on the same activity after the mode change, so the handler must check usage
        // access on each call, not once at launch.
        val denied = activity.call(channel, "getParentalTelemetry") as Map<*, *>
        assertEquals(0, denied["screenTimeMinutes"])
        assertEquals(false, denied["usageAccessGranted"])
    }

    @Test
    fun settingsScreensAndEnrollmentStart() {
        val activity = launch()
        // The microphone entry reuses the app-details screen, so two methods expect the same
        // action.
        val expected = mapOf(
            "openAppDetailsSettings" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            "openUsageAccessSettings" to Settings.ACTION_USAGE_ACCESS_SETTINGS,
            "openBatteryOptimizationSettings" to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            "openNotificationSettings" to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            "openFileAccessSettings" to Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            "openMicrophonePermissionSettings" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            "launchDeviceAdminEnrollment" to DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN,
        )
        // nextStartedActivity takes intents from a queue, so each method must start exactly one
        // activity; one that started none gives null and fails here, and the assertion message
        // names the method.
        for ((method, action) in expected) {
            assertEquals(null, activity.call(channel, method))
            assertEquals(method, action, shadowOf(activity).nextStartedActivity.action)
        }
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // invokeMethod returns the reply itself, whose notImplemented flag shows the handler
        // declined this method name.
        assertTrue(launch().invokeMethod(channel, "reboot", emptyMap()).notImplemented)
    }
}
