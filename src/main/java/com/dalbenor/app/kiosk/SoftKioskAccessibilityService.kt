/*
 * Watches window changes and, when the soft kiosk applies, brings the main activity back whenever
 * a package outside the allowed set comes to the front. Each event first reads the config and
 * records a blocked reason if kiosk is wanted but no PIN exists. It then stops for a device owner,
 * kiosk off, an override or an open maintenance window. Otherwise it checks the foreground package
 * against the keep-alive list, the allowed packages and the mode, judging Settings by keywords in
 * the event text.
 */
package com.dalbenor.app.kiosk

import kioskcore.KioskAllowlist
import kioskcore.KioskMode
import kioskcore.allowedPackages
import kioskcore.isKioskEnabled
import kioskcore.isKioskOverridden
import kioskcore.readConfig

import android.accessibilityservice.AccessibilityService
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.util.Log
import android.view.accessibility.AccessibilityEvent

import com.dalbenor.app.MainActivity
import com.dalbenor.app.R

import java.util.Locale

class SoftKioskAccessibilityService : AccessibilityService() {
    companion object {
        /**
         * Lowercase fragments matched as substrings of the event's joined text; any hit marks a
         * Settings window as sensitive.
         */
        private val settingsKeywords = listOf(
            "специальные возможности",
            "спец. возможности",
            "accessibility",
            "о приложении",
            "сведения о приложении",
            "app info",
            "application info",
        )
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Only window-state changes are checked, so content or scroll events never cause a
        // redirect.
        if (event == null || event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return

        // Kiosk-mode: if no PIN exists while kiosk is wanted on, record why enforcement is blocked.
        val cfg = readConfig(applicationContext)
        val hasPin = cfg.hasPin()
        // The reason is rewritten on every qualifying event and is never cleared here.
        if (!hasPin && applicationContext
                .getSharedPreferences("kiosk_config_prefs", MODE_PRIVATE)
                .getBoolean("desired_kiosk_on", false)
        ) {
            applicationContext
                .getSharedPreferences("kiosk_config_prefs", MODE_PRIVATE)
                .edit()
                .putString("kiosk_blocked_reason", "no_local_pin")
                .apply()
        }

        val dpm = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val isDo = dpm.isDeviceOwnerApp(packageName)
        val kioskOn = isKioskEnabled(applicationContext)
        val softOverride = isKioskOverridden(applicationContext)
        // Deadline in epoch millis; with the default 0, no maintenance window is open.
        val maintenanceOverride = applicationContext
            .getSharedPreferences("kiosk_config_prefs", MODE_PRIVATE)
            .getLong("kiosk_maintenance_until", 0L) > System.currentTimeMillis()

        if (isDo || !kioskOn || softOverride || maintenanceOverride) return
        // Without a PIN nothing is enforced, even with kiosk on.
        if (!hasPin) return

        val pkg = event.packageName?.toString()
        val config = readConfig(applicationContext)
        val mdmAllowed = allowedPackages(applicationContext, config).toSet()
        val keepAlive = KioskAllowlist.packages
        // Any other mode name falls to the strictest mode.
        val mode = when (config.modeName) {
            "open" -> KioskMode.OPEN
            "targeted" -> KioskMode.TARGETED
            else -> KioskMode.BLOCKED
        }

        val eventText = event.text.joinToString(" ").lowercase(Locale.ROOT)
        val looksLikeSettings = settingsKeywords.any { eventText.contains(it) }
        // A blank resource is ignored, since contains("") is true for every text.
        val localizedSettingsKeyword = getString(R.string.kiosk_settings_keyword)
            .lowercase(Locale.ROOT)
            .let { it.isNotBlank() && eventText.contains(it) }
        val isSensitiveSettingsScreen = looksLikeSettings || localizedSettingsKeyword

        // Order matters: keep-alive packages always pass, and Settings is settled by mode before
        // the allowlist. Example: in targeted mode, a Settings window showing "app info" is a
        // violation, while other Settings screens are not.
        val violation = when {
            // Events with no package name are let through.
            pkg.isNullOrBlank() -> false
            pkg in keepAlive -> false
            pkg == "com.android.settings" -> when (mode) {
                KioskMode.BLOCKED -> true
                KioskMode.TARGETED -> isSensitiveSettingsScreen
                KioskMode.OPEN -> false
            }
            pkg !in mdmAllowed -> true
            else -> false
        }
        if (!violation) return

        try {
            startActivity(Intent(this, MainActivity::class.java).apply {
                // NEW_TASK is required to start an activity from a service context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            })
        } catch (e: Exception) {
            Log.w("FMS-SoftKiosk", "Could not redirect back to FMS", e)
        }
    }

    override fun onInterrupt() {
        Log.w("FMS-SoftKiosk", "Accessibility service interrupted")
    }
}
