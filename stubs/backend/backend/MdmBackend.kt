/*
 * Stand-in for the MDM backend, the server at backend_url that commands devices (not part of this
 * repo): OkHttp's MockWebServer on a loopback port. It serves the status and the commands it was
 * given, takes heartbeats, agent syncs and reports, and records every request the app makes. A
 * report's acks drop the commands they acknowledge, so a command is served until it is acked.
 */
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonParser

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

/** [status] is the JSON object served at /api/mdm/status (null: 503); [commands] a JSON array. */
class MdmBackend(@Volatile var status: String? = "{}", commands: String = "[]") : Dispatcher() {
    class Call(val method: String, val path: String, val authorization: String?, val body: String) {
        override fun toString() = "$method $path $body"
    }

    private val commands: JsonArray = JsonParser.parseString(commands).asJsonArray
    val calls = CopyOnWriteArrayList<Call>()
    private val server = MockWebServer().also {
        it.dispatcher = this
        it.start(InetAddress.getLoopbackAddress(), 0)
    }
    val url: String get() = server.url("/").toString().trimEnd('/')

    override fun dispatch(request: RecordedRequest): MockResponse {
        val call = Call(request.method.orEmpty(), request.path.orEmpty(), request.getHeader("Authorization"), request.body.readUtf8())
        calls += call
        if (call.authorization?.startsWith("Bearer ") != true) return MockResponse().setResponseCode(401)
        return when ("${call.method} ${call.path}") {
            "GET /api/mdm/status" -> status?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(503)
            "GET /api/agent/commands" -> synchronized(commands) { MockResponse().setBody(commands.toString()) }
            "POST /api/agent/reports" -> {
                val acked = JsonParser.parseString(call.body).asJsonObject.getAsJsonArray("acks")
                    .map { it.asJsonObject.get("idempotency_key").asString }
                synchronized(commands) { commands.asList().removeIf { it.asJsonObject.get("idempotency_key").asString in acked } }
                MockResponse().setBody("{}")
            }
            "POST /api/mdm/heartbeat", "POST /api/agent/sync" -> MockResponse().setBody("{}")
            else -> MockResponse().setResponseCode(404)
        }
    }

    fun stop() = server.shutdown()
}
