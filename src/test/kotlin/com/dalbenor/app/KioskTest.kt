/*
 * Tests the soft-kiosk accessibility service and the kiosk helpers against a configuration with
 * kiosk on, a PIN and one allowed package. Each window change goes to the service, and a
 * MainActivity start means the window was judged a violation. Cases cover allowed and forbidden
 * packages, the Settings app per kiosk mode, the conditions that suspend enforcement, the status
 * dump broadcast, and syncKiosk's choice of command.
 */
package com.dalbenor.app

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.accessibility.AccessibilityEvent

import com.dalbenor.app.deviceadmin.FmsDeviceAdminReceiver
import com.dalbenor.app.kiosk.KioskStatusReceiver
import com.dalbenor.app.kiosk.SoftKioskAccessibilityService

import kioskcore.syncKiosk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class KioskTest : AppTestBase() {
    /**
     * Created with the test instance; edits made through it are what the service reads.
     */
    private val kiosk = prefs("kiosk_config_prefs")
    private val service by lazy { Robolectric.setupService(SoftKioskAccessibilityService::class.java) }

    @Before
    fun storeKioskConfig() {
        kiosk.edit()
            .putBoolean("desired_kiosk_on", true)
            .putString("kiosk_pin", "1234")
            .putStringSet("kiosk_allowed_packages", setOf("com.example.school"))
            .apply()
    }

    /** Sends a window change; true when the service brought MainActivity back. */
    private fun windowChange(pkg: String, text: String = ""): Boolean {
        // TYPE_WINDOW_STATE_CHANGED is the event a window switch produces, carrying the package
        // and text the service judges.
        val event = AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        event.packageName = pkg
        event.text.add(text)
        service.onAccessibilityEvent(event)
        // nextStartedActivity removes the start it returns, so each call sees only the start
        // caused by its own event.
        val started = shadowOf(app).nextStartedActivity ?: return false
        assertEquals(MainActivity::class.java.name, started.component?.className)
        return true
    }

    @Test
    fun forbiddenPackageBringsTheAppBack() {
        assertTrue(windowChange("com.example.game"))
        // The configured package, the app itself and the allowlisted system UI all stay in front.
        assertFalse(windowChange("com.example.school"))
        assertFalse(windowChange(app.packageName))
        assertFalse(windowChange("com.android.systemui"))
    }

    @Test
    fun settingsAreJudgedByKioskMode() {
        // No mode stored: blocked.
        assertTrue(windowChange("com.android.settings", "Wi-Fi"))
        // In targeted mode an ordinary Settings page stays. Pages whose text names Accessibility
        // or the app keyword are brought back.
        kiosk.edit().putString("kiosk_mode", "targeted").apply()
        assertFalse(windowChange("com.android.settings", "Wi-Fi"))
        assertTrue(windowChange("com.android.settings", "Accessibility"))
        assertTrue(windowChange("com.android.settings", "fms"))  // kiosk_settings_keyword
        // Open mode leaves even the Accessibility page alone.
        kiosk.edit().putString("kiosk_mode", "open").apply()
        assertFalse(windowChange("com.android.settings", "Accessibility"))
    }

    @Test
    fun enforcementStopsWithoutPinOrWhenLifted() {
        // Without a PIN nothing is brought back, and the reason is stored as kiosk_blocked_reason.
        kiosk.edit().remove("kiosk_pin").apply()
        assertFalse(windowChange("com.example.game"))
        assertEquals("no_local_pin", kiosk.getString("kiosk_blocked_reason", null))

        // An override suspends enforcement even when a PIN is set.
        kiosk.edit().putString("kiosk_pin", "1234").putBoolean("kiosk_override", true).apply()
        assertFalse(windowChange("com.example.game"))
        // A maintenance end one minute ahead also suspends it. Once that end time has passed,
        // enforcement resumes.
        kiosk.edit().putBoolean("kiosk_override", false)
            .putLong("kiosk_maintenance_until", System.currentTimeMillis() + 60_000).apply()
        assertFalse(windowChange("com.example.game"))
        kiosk.edit().putLong("kiosk_maintenance_until", System.currentTimeMillis() - 1).apply()
        assertTrue(windowChange("com.example.game"))
        // With the kiosk no longer desired, nothing is enforced.
        kiosk.edit().putBoolean("desired_kiosk_on", false).apply()
        assertFalse(windowChange("com.example.game"))
    }

    @Test
    fun dumpBroadcastLogsTheKioskState() {
        // setPackage makes the broadcast explicit to this app, so only its own receivers get it.
        app.sendBroadcast(Intent("com.dalbenor.app.DUMP_KIOSK_STATUS").setPackage(app.packageName))
        // Delivery happens on the main looper, so it must idle before the log is read.
        shadowOf(Looper.getMainLooper()).idle()
        val line = ShadowLog.getLogsForTag("FMS-KioskStatus").single().msg
        // Under Robolectric the app is not device owner and no lock task runs. desired_kiosk_on
        // comes from @Before.
        assertTrue(line, line.startsWith("deviceOwner=false lockTaskActive=false desired_kiosk_on=true"))

        // A different action is ignored, so the log count stays at one.
        KioskStatusReceiver().onReceive(app, Intent("com.example.OTHER"))
        assertEquals(1, ShadowLog.getLogsForTag("FMS-KioskStatus").size)
    }

    @Test
    fun syncKioskAsksMainActivityForTheWantedLockTaskState() {
        // Not device owner, so no command is sent.
        syncKiosk(app)
        assertNull("not device owner", shadowOf(app).nextStartedActivity)

        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        shadowOf(dpm).setDeviceOwner(ComponentName(app, FmsDeviceAdminReceiver::class.java))
        syncKiosk(app)
        // Kiosk desired and lock task NONE, so kiosk_on is sent.
        assertEquals("kiosk_on", shadowOf(app).nextStartedActivity.getStringExtra("mdm_command"))

        kiosk.edit().putBoolean("desired_kiosk_on", false).apply()
        syncKiosk(app)
        // Desired off and already unlocked: the states match and nothing is sent.
        assertNull("already unlocked", shadowOf(app).nextStartedActivity)
        // With lock task LOCKED and kiosk desired off, the mismatch now calls for kiosk_off.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_LOCKED)
        syncKiosk(app)
        assertEquals("kiosk_off", shadowOf(app).nextStartedActivity.getStringExtra("mdm_command"))
    }
}
