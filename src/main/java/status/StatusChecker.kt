/*
 * Mirrors the backend's status object into kiosk_config_prefs, where the kiosk readers pick it up.
 * A failed call returns before the editor opens, so stored values are left untouched.
 */
package status

import agent.Backend

import android.content.Context

import com.google.gson.JsonParser

object StatusChecker {
    /**
     * Copies each field of the backend's status into kiosk_config_prefs under its own name, by its
     * type: a boolean, a number as a long, a string, an array as a string set.
     */
    fun fetchAndApplyStatus(context: Context, token: String) {
        val status = Backend.call(context, "/api/mdm/status", token = token) ?: return
        val editor = context.getSharedPreferences("kiosk_config_prefs", Context.MODE_PRIVATE).edit()
        // The reply must be a JSON object. Keys it lacks keep their stored values, since the
        // editor is never cleared.
        for ((key, value) in JsonParser.parseString(status).asJsonObject.entrySet()) {
            when {
                value.isJsonArray -> editor.putStringSet(key, value.asJsonArray.map { it.asString }.toSet())
                // Nested objects and JSON null are skipped.
                !value.isJsonPrimitive -> continue
                value.asJsonPrimitive.isBoolean -> editor.putBoolean(key, value.asBoolean)
                // For example, "kiosk_maintenance_until":1700000000000 is stored with putLong.
                value.asJsonPrimitive.isNumber -> editor.putLong(key, value.asLong)
                else -> editor.putString(key, value.asString)
            }
        }
        editor.apply()
    }
}
