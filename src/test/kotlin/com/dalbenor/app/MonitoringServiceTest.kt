/*
 * Tests MonitoringService's tick against a loopback MdmBackend that serves a kiosk status and one
 * kiosk_on command. It checks which calls the tick makes and in what order, what it stores from
 * the status, and how acks move between the report and command steps. It also checks that nothing
 * happens without a token. Enqueued heartbeat work marks the end of a tick, so the tests await it
 * before checking.
 */
package com.dalbenor.app

import agent.AgentSync

import androidx.work.WorkManager

import backend.MdmBackend

import com.dalbenor.app.service.MonitoringService

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MonitoringServiceTest : AppTestBase() {
    private val backend = MdmBackend(
        status = """{"desired_kiosk_on":true,"kiosk_mode":"targeted","kiosk_pin":"1234",""" +
            """"kiosk_allowed_packages":["com.example.school"],"kiosk_maintenance_until":1700000000000}""",
        commands = """[{"command_id":"c1","idempotency_key":"k1","command":"kiosk_on"}]""",
    )
    /**
     * A getter, so each read queries WorkManager afresh.
     */
    private val heartbeatWork get() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("fms_mdm_heartbeat").get()

    private fun signIn() {
        prefs("auth_prefs").edit().putString("access_token", "tok").apply()
        // Stores the three values Backend.call needs: the token, the device id and the URL.
        prefs("mdm_prefs").edit().putString("device_id", "dev-1").putString("backend_url", backend.url).apply()
    }

    @After
    fun stopBackend() = backend.stop()

    @Test
    fun tickAppliesStatusSyncsReportsRunsCommandsAndKeepsTheHeartbeat() {
        signIn()
        // A pre-existing ack that the report step should post and then remove.
        prefs("fms_mdm_prefs").edit().putString("ack_k0", "c0").apply()
        val service = Robolectric.buildService(MonitoringService::class.java).create()
        // The create step runs the service in the foreground with a notification.
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        await { heartbeatWork.isNotEmpty() }
        service.destroy()

        // Status comes first, then sync, reports and commands, each carrying the bearer token.
        assertEquals(
            listOf("GET /api/mdm/status", "POST /api/agent/sync", "POST /api/agent/reports", "GET /api/agent/commands"),
            backend.calls.take(4).map { "${it.method} ${it.path}" })
        assertTrue(backend.calls.all { it.authorization == "Bearer tok" })
        // The third call is the report, and it carries the seeded ack.
        assertTrue(backend.calls[2].body.contains("\"idempotency_key\":\"k0\""))
        val kiosk = prefs("kiosk_config_prefs")
        assertTrue(kiosk.getBoolean("desired_kiosk_on", false))
        assertEquals("targeted", kiosk.getString("kiosk_mode", null))
        assertEquals(setOf("com.example.school"), kiosk.getStringSet("kiosk_allowed_packages", null))
        assertEquals(1700000000000L, kiosk.getLong("kiosk_maintenance_until", 0L))
        // ack_k0 was dropped after the report, and ack_k1 was written when the pulled command ran.
        // Reports come before commands, so the new ack survives this tick.
        assertEquals(mapOf("ack_k1" to "c1"), prefs("fms_mdm_prefs").all.filterKeys { it.startsWith("ack_") })
        assertEquals("kiosk_on", shadowOf(app).nextStartedActivity.getStringExtra("mdm_command"))
        // Not device owner under Robolectric, so false was stored; the default of true proves the
        // key was written.
        assertEquals(false, prefs("mdm_prefs").getBoolean("check_device_owner", true))
    }

    @Test
    fun tickWithoutTokenCallsNothing() {
        prefs("mdm_prefs").edit().putString("backend_url", backend.url).apply()
        val service = Robolectric.buildService(MonitoringService::class.java).create()
        // There is no condition to await here, so a fixed wait gives a tick time to run.
        Thread.sleep(500)
        service.destroy()
        // No token means no request at all, and no heartbeat work is enqueued.
        assertTrue(backend.calls.isEmpty())
        assertTrue(heartbeatWork.isEmpty())
    }

    @Test
    fun ackedCommandsAreSkippedAndAFailedStatusKeepsPrefs() {
        signIn()
        // A command whose key is already acked (setCommandAck's ack_<key>) is not run again.
        prefs("fms_mdm_prefs").edit().putString("ack_k1", "c0").apply()
        AgentSync.syncAgentCommands(app)
        // The only call is the command pull; nothing ran and no ack changed.
        assertEquals(1, backend.calls.size)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(mapOf("ack_k1" to "c0"), prefs("fms_mdm_prefs").all)

        // With no status to serve, the status call leaves nothing to apply.
        backend.status = null
        prefs("kiosk_config_prefs").edit().putBoolean("desired_kiosk_on", false).apply()
        val service = Robolectric.buildService(MonitoringService::class.java).create()
        await { heartbeatWork.isNotEmpty() }
        service.destroy()
        assertEquals("GET /api/mdm/status", backend.calls[1].let { "${it.method} ${it.path}" })
        // Only the locally seeded value remains: a failed status neither clears nor changes the
        // kiosk prefs.
        assertEquals(mapOf("desired_kiosk_on" to false), prefs("kiosk_config_prefs").all)
    }
}
