/*
 * Drives app start through MainActivity under Robolectric and checks its side effects. A kiosk_on
 * command enters lock task, the heartbeat work is queued, MonitoringService is started, and both
 * channels answer. A later kiosk_off intent leaves lock task. A second test checks the log written
 * when profile provisioning completes.
 */
package com.dalbenor.app

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent

import androidx.work.WorkManager

import com.dalbenor.app.deviceadmin.FmsDeviceAdminReceiver
import com.dalbenor.app.service.MonitoringService

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class AppStartTest : AppTestBase() {
    private val admin = ComponentName(app, FmsDeviceAdminReceiver::class.java)

    @Test
    fun startHandlesKioskCommandSchedulesHeartbeatRegistersChannelsAndStartsMonitoring() {
        // Set before the activity is built so it sees the app as device owner; isDeviceOwner below
        // then answers true.
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(admin)
        val intent = Intent(app, MainActivity::class.java).putExtra("mdm_command", "kiosk_on")
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()

        assertTrue(shadowOf(activity).isLockTask)
        // single fails if the tag matches no work request or more than one.
        val heartbeat = WorkManager.getInstance(app).getWorkInfosByTag("mdm_heartbeat").get().single()
        assertFalse(heartbeat.state.isFinished)
        // Only the first queued service start is read, and it must be MonitoringService.
        assertEquals(MonitoringService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals(true, activity.call("fms.parental_control", "isDeviceOwner"))
        assertEquals(true, activity.call("fms.mdm_workers", "setCommandAck"))

        // Delivered to the already running activity rather than building a new one.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("mdm_command", "kiosk_off"))
        assertFalse(shadowOf(activity).isLockTask)
    }

    @Test
    fun profileProvisioningCompleteNamesTheProfile() {
        FmsDeviceAdminReceiver().onProfileProvisioningComplete(app, Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE))
        // The FMS-DPC log line is the only observable effect checked.
        assertTrue(ShadowLog.getLogsForTag("FMS-DPC").any { it.msg == "Profile provisioning complete" })
    }
}
