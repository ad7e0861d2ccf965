/*
 * Exercises the fms.mdm_workers channel of MainActivity. It covers cancelling and reinitializing
 * the heartbeat work, storing command acks and the auth context in their prefs, and forcing a
 * heartbeat against a loopback MdmBackend. It also checks that the heartbeat worker returns retry
 * when the token, device id or URL is missing or the reply fails. Tests read the stored prefs and
 * the backend's recorded calls to see the effects.
 */
package com.dalbenor.app

import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder

import backend.MdmBackend

import com.dalbenor.app.workers.MdmHeartbeatWorker
import com.google.gson.JsonParser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MdmWorkersChannelTest : AppTestBase() {
    private val channel = "fms.mdm_workers"

    /**
     * Returns every request under the heartbeat tag, cancelled ones included, since finished work
     * stays queryable.
     */
    private fun heartbeatStates() =
        WorkManager.getInstance(app).getWorkInfosByTag("mdm_heartbeat").get().map { it.state }

    @Test
    fun workersAreCancelledAndInitializedAgain() {
        val activity = launch()
        assertEquals(true, activity.call(channel, "cancelAllWorkers"))
        // After cancelling, exactly one request remains, now CANCELLED.
        assertEquals(listOf(WorkInfo.State.CANCELLED), heartbeatStates())
        assertEquals(true, activity.call(channel, "initializeMdmWorkers"))
        // any is used because the cancelled request may still be listed next to the new one.
        assertTrue(heartbeatStates().any { !it.isFinished })
        assertEquals(true, (activity.call(channel, "getWorkersStatus") as Map<*, *>)["heartbeat_scheduled"])
    }

    @Test
    fun commandAckAndAuthContextAreStored() {
        val activity = launch()
        assertEquals(true, activity.call(channel, "setCommandAck", "command_id" to "c1", "idempotency_key" to "k1"))
        // Stored as ack_<idempotency key> = command id, the form AgentSync reads and posts.
        assertEquals("c1", prefs("fms_mdm_prefs").getString("ack_k1", null))
        // Missing arguments become empty strings.
        assertEquals(true, activity.call(channel, "setCommandAck"))
        assertEquals("", prefs("fms_mdm_prefs").getString("ack_", null))

        assertEquals(true, activity.call(channel, "syncMdmAuthContext",
            "access_token" to "tok", "device_id" to "dev-1", "backend_url" to "http://127.0.0.1:1"))
        // One call fills three prefs files: the device id and URL in mdm_prefs and the token in
        // auth_prefs, where Backend.call reads them.
        assertEquals("dev-1", prefs("mdm_prefs").getString("device_id", null))
        assertEquals("http://127.0.0.1:1", prefs("mdm_prefs").getString("backend_url", null))
        assertEquals("tok", prefs("auth_prefs").getString("access_token", null))
    }

    @Test
    fun forcedHeartbeatReachesTheBackendAndIsReported() {
        val backend = MdmBackend()
        val activity = launch()
        // The time is 0 before any heartbeat has run.
        assertEquals(0L, (activity.call(channel, "getWorkersStatus") as Map<*, *>)["last_heartbeat_time"])
        activity.call(channel, "syncMdmAuthContext", "access_token" to "tok", "device_id" to "dev-1", "backend_url" to backend.url)
        // Seeds a pending ack list stored as a JSON array string, which the heartbeat must carry
        // and then reset.
        prefs("mdm_prefs").edit().putString("pending_acks", "[\"k0\"]").apply()

        assertEquals(true, activity.call(channel, "forceHeartbeat"))
        // forceHeartbeat enqueues work tagged with the worker's class name; awaiting SUCCEEDED
        // covers the backend round trip.
        await {
            WorkManager.getInstance(app).getWorkInfosByTag(MdmHeartbeatWorker::class.java.name).get()
                .any { it.state == WorkInfo.State.SUCCEEDED }
        }

        val heartbeat = backend.calls.first()
        assertEquals("POST /api/mdm/heartbeat", "${heartbeat.method} ${heartbeat.path}")
        assertEquals("Bearer tok", heartbeat.authorization)
        val payload = JsonParser.parseString(heartbeat.body).asJsonObject
        assertEquals("dev-1", payload.get("device_id").asString)
        // The stored string is sent as a real JSON array, not as a quoted string.
        assertEquals("[\"k0\"]", payload.get("pending_acks").toString())
        // After a successful post the list is reset to an empty array.
        assertEquals("[]", prefs("mdm_prefs").getString("pending_acks", null))
        val status = activity.call(channel, "getWorkersStatus") as Map<*, *>
        assertTrue(status["last_heartbeat_time"] as Long > 0L)
        backend.stop()
    }

    @Test
    fun heartbeatRetriesWithoutCredentialsOrOnAFailedReply() {
        val backend = MdmBackend()
        // Runs the worker directly, outside WorkManager, so each run returns its Result.
        fun run() = TestListenableWorkerBuilder.from(app, MdmHeartbeatWorker::class.java).build().startWork().get()
        // The first run has no token or device id.
        assertEquals(ListenableWorker.Result.retry(), run())

        prefs("auth_prefs").edit().putString("access_token", "tok").apply()
        prefs("mdm_prefs").edit().putString("device_id", "dev-1").apply()
        assertEquals(ListenableWorker.Result.retry(), run())  // no backend URL

        prefs("mdm_prefs").edit().putString("backend_url", backend.url + "/missing").apply()
        assertEquals(ListenableWorker.Result.retry(), run())  // 404
        // Only the 404 attempt reached the backend; the earlier runs stopped before any request.
        assertEquals(1, backend.calls.size)
        // A failed reply records no heartbeat time.
        assertEquals(0L, prefs("fms_mdm_prefs").getLong("last_heartbeat_time", 0L))
        backend.stop()
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // Unknown methods answer notImplemented instead of failing.
        assertTrue(launch().invokeMethod(channel, "reboot", emptyMap()).notImplemented)
    }
}
