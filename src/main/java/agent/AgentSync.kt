/*
 * Reports device state to the MDM backend and runs the kiosk commands it hands out. Every call
 * goes through Backend.call, so each one needs a stored backend URL and token. syncAgent posts the
 * check_* flags from mdm_prefs. syncAgentCommands runs each new kiosk_on or kiosk_off and records
 * an ack_<idempotency key> entry in fms_mdm_prefs. syncAgentReports later posts those acks and
 * removes them after a 2xx reply. Both posting calls fall back to the stored device id when none
 * is passed.
 */
package agent

import android.content.Context

import com.google.gson.JsonParser

import kioskcore.startMdmCommand

object AgentSync {
    private fun storedDeviceId(context: Context): String =
        context.getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE).getString("device_id", "").orEmpty()

    /** Posts the device id ([deviceId], else the stored one) and the last device checks. */
    fun syncAgent(context: Context, deviceId: String?) {
        // Keys keep their check_ prefix in the posted map, e.g. {"check_device_owner": false,
        // ...}. The call's result is ignored, so a failed sync is neither kept nor retried here.
        val checks = context.getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE).all
            .filterKeys { it.startsWith("check_") }
        Backend.call(
            context,
            "/api/agent/sync",
            mapOf("device_id" to (deviceId ?: storedDeviceId(context)), "checks" to checks)
        )
    }

    /** Posts the stored command acks (ack_<idempotency key> = command id), and drops them once taken. */
    fun syncAgentReports(context: Context, deviceId: String?) {
        val prefs = context.getSharedPreferences("fms_mdm_prefs", Context.MODE_PRIVATE)
        val acks = prefs.all.filterKeys { it.startsWith("ack_") }
        if (acks.isEmpty()) return
        val reports = acks.map { (key, commandId) ->
            mapOf("idempotency_key" to key.removePrefix("ack_"), "command_id" to commandId)
        }
        val body = mapOf("device_id" to (deviceId ?: storedDeviceId(context)), "acks" to reports)
        // A null reply (no URL or token, or a non-2xx status) keeps every ack for the next
        // attempt.
        if (Backend.call(context, "/api/agent/reports", body) == null) return
        val editor = prefs.edit()
        // Only the keys read above are removed, so an ack stored while the post was in flight
        // stays for a later run.
        acks.keys.forEach { editor.remove(it) }
        editor.apply()
    }

    /** Runs the pulled kiosk commands through MainActivity and acks them as setCommandAck does. */
    fun syncAgentCommands(context: Context) {
        val commands = Backend.call(context, "/api/agent/commands") ?: return
        val prefs = context.getSharedPreferences("fms_mdm_prefs", Context.MODE_PRIVATE)
        for (element in JsonParser.parseString(commands).asJsonArray) {
            val command = element.asJsonObject
            val ackKey = "ack_" + command.get("idempotency_key").asString
            val name = command.get("command").asString
            // An ack written with apply is visible to contains at once, so a key repeated within
            // the same reply runs only once. Other command names are skipped and get no ack.
            if (prefs.contains(ackKey) || (name != "kiosk_on" && name != "kiosk_off")) continue
            startMdmCommand(context, name)
            // The ack is written right after the command is handed to MainActivity, so a later
            // pull with the same key skips it.
            prefs.edit().putString(ackKey, command.get("command_id").asString).apply()
        }
    }
}
