/*
 * Holds the kiosk state kept in kiosk_config_prefs and the ways to act on it. Readers return the
 * PIN, mode, allowed packages, desired state and override. A log dump prints the same keys.
 * startMdmCommand hands kiosk_on or kiosk_off to MainActivity. syncKiosk compares the desired
 * state with the system's lock-task state and sends a command only when the two differ, so it can
 * be called repeatedly.
 */
package kioskcore

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log

import com.dalbenor.app.MainActivity

/** How the soft kiosk judges the system Settings app. */
enum class KioskMode { OPEN, TARGETED, BLOCKED }

/** Packages that keep the device usable and are never a kiosk violation. */
object KioskAllowlist {
    /**
     * A window from one of these packages is not brought back; the kiosk tests expect this for the
     * system UI.
     */
    val packages = setOf("com.android.systemui")
}

/** The kiosk settings that the backend's status stored in kiosk_config_prefs. */
class KioskConfig(
    private val pin: String?,
    val modeName: String?,
    val allowedPackages: Set<String>,
) {
    /**
     * True only for a non-null, non-empty PIN; the PIN value itself is never exposed.
     */
    fun hasPin(): Boolean = !pin.isNullOrEmpty()
}

private fun kioskPrefs(context: Context): SharedPreferences =
    context.getSharedPreferences("kiosk_config_prefs", Context.MODE_PRIVATE)

/**
 * Absent keys read as null for the PIN and mode, and as an empty set for the packages.
 */
fun readConfig(context: Context): KioskConfig {
    val prefs = kioskPrefs(context)
    return KioskConfig(
        prefs.getString("kiosk_pin", null),
        prefs.getString("kiosk_mode", null),
        prefs.getStringSet("kiosk_allowed_packages", null).orEmpty(),
    )
}

/**
 * Defaults to false, so a device that never stored a status reads as kiosk off.
 */
fun isKioskEnabled(context: Context): Boolean = kioskPrefs(context).getBoolean("desired_kiosk_on", false)

fun isKioskOverridden(context: Context): Boolean = kioskPrefs(context).getBoolean("kiosk_override", false)

/** The configured packages plus this app itself. */
fun allowedPackages(context: Context, config: KioskConfig): Set<String> =
    config.allowedPackages + context.packageName

/**
 * Absent strings print as null and an absent maintenance time prints as 0.
 */
fun dumpKioskStatus(context: Context, isOwner: Boolean, lockTaskActive: Boolean) {
    val prefs = kioskPrefs(context)
    Log.i(
        "FMS-KioskStatus",
        "deviceOwner=$isOwner lockTaskActive=$lockTaskActive" +
            " desired_kiosk_on=${isKioskEnabled(context)}" +
            " kiosk_mode=${prefs.getString("kiosk_mode", null)}" +
            " kiosk_override=${isKioskOverridden(context)}" +
            " kiosk_blocked_reason=${prefs.getString("kiosk_blocked_reason", null)}" +
            " kiosk_maintenance_until=${prefs.getLong("kiosk_maintenance_until", 0L)}"
    )
}

/** Hands [command] (kiosk_on / kiosk_off) to MainActivity as its `mdm_command` extra. */
fun startMdmCommand(context: Context, command: String) {
    // FLAG_ACTIVITY_NEW_TASK lets a service or receiver context, which has no task of its own,
    // start the activity.
    context.startActivity(
        Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("mdm_command", command)
    )
}

/** As device owner, brings the lock-task state to desired_kiosk_on through MainActivity. */
fun syncKiosk(context: Context) {
    val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    // Returns without any action unless this app is the device owner.
    if (!dpm.isDeviceOwnerApp(context.packageName)) return
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val lockTaskActive = am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    val desired = isKioskEnabled(context)
    // Desired on with state NONE sends kiosk_on; desired off with LOCKED or PINNED sends
    // kiosk_off; matching states send nothing.
    if (desired != lockTaskActive) startMdmCommand(context, if (desired) "kiosk_on" else "kiosk_off")
}
