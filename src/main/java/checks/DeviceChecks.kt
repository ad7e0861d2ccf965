/*
 * Samples four protection facts from the system and stores them as booleans in mdm_prefs.
 * syncAgent later posts every check_* key as it stands, and each run overwrites the previous
 * values.
 */
package checks

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.provider.Settings

import com.dalbenor.app.deviceadmin.FmsDeviceAdminReceiver
import com.dalbenor.app.kiosk.SoftKioskAccessibilityService

object DeviceChecks {
    /** Stores the device's protection flags in mdm_prefs (check_*), for AgentSync.syncAgent. */
    fun runChecks(context: Context) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Any lock-task state other than NONE, whether LOCKED or PINNED, is stored as active.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The setting is a colon-separated list of flattened component names, matched exactly
        // against the soft kiosk's own name. A null setting becomes empty and matches nothing.
        val enabledServices = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ).orEmpty()
        val softKiosk = ComponentName(context, SoftKioskAccessibilityService::class.java).flattenToString()
        context.getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("check_device_owner", dpm.isDeviceOwnerApp(context.packageName))
            .putBoolean(
                "check_device_admin_active",
                dpm.isAdminActive(ComponentName(context, FmsDeviceAdminReceiver::class.java))
            )
            .putBoolean("check_soft_kiosk_enabled", enabledServices.split(':').contains(softKiosk))
            .putBoolean("check_lock_task_active", am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE)
            .apply()
    }
}
