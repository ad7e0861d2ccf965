/*
 * Periodic coroutine job that sends a heartbeat to the backend. It reads the device ID and access
 * token, gathers build details, and posts them as JSON to the configured backend URL along with
 * any stored pending acknowledgements. On a 2xx reply it clears those acknowledgements and records
 * the send time. Three preference files hold its state: "mdm_prefs" (device_id, pending_acks,
 * backend_url), "auth_prefs" (access_token) and "fms_mdm_prefs" (last_heartbeat_time). Every
 * failure path returns retry, so WorkManager reschedules with the backoff set when the work was
 * built.
 */
package com.dalbenor.app.workers

import android.content.Context
import android.os.Build
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters

import com.google.gson.Gson
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import java.util.concurrent.TimeUnit

/**
 * WorkManager worker for MDM heartbeat.
 * Sends device status to backend every 15 minutes.
 */
class MdmHeartbeatWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

 /**
  * The outer catch turns any exception into retry, so this method never returns failure.
  */
 override suspend fun doWork(): Result {
  return try {
   Log.i("FMS-MdmHeartbeat", "MDM heartbeat work started")

   val context = applicationContext
   val prefs = context.getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE)
   // A missing key reads as an empty string, and the check below treats that as not yet available.
   val deviceId = prefs.getString("device_id", "").orEmpty()
   val accessToken = context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
    .getString("access_token", "").orEmpty()

   // Missing credentials give retry, not failure, so the attempt is rescheduled with backoff until
   // another part of the app stores them.
   if (deviceId.isEmpty() || accessToken.isEmpty()) {
    Log.w("FMS-MdmHeartbeat", "Device ID or access token not available, will retry")
    return Result.retry()
   }

   // Collect device info
   val deviceInfo = buildDeviceInfo()

   // Read pending ACKs (a JSON array, sent with the heartbeat)
   val pendingAcks = prefs.getString("pending_acks", "[]") ?: "[]"

   // Send heartbeat
   val success = sendHeartbeat(deviceId, accessToken, deviceInfo, pendingAcks)

   if (success) {
    // Clear pending ACKs after successful send
    prefs.edit().putString("pending_acks", "[]").apply()
    // The timestamp goes to "fms_mdm_prefs", a different file from the "mdm_prefs" that holds the
    // device ID and acknowledgements.
    context.getSharedPreferences("fms_mdm_prefs", Context.MODE_PRIVATE).edit()
     .putLong("last_heartbeat_time", System.currentTimeMillis()).apply()
    Log.i("FMS-MdmHeartbeat", "MDM heartbeat work completed successfully")
    Result.success()
   } else {
    Log.w("FMS-MdmHeartbeat", "Heartbeat send failed, will retry")
    Result.retry()
   }
  } catch (e: Exception) {
   Log.e("FMS-MdmHeartbeat", "MDM heartbeat work failed", e)
   Result.retry()
  }
 }

 private suspend fun buildDeviceInfo(): Map<String, Any?> {
  // The "device_id" here holds Build.ID and ends up nested under device_info, apart from the
  // stored ID sent at the top level of the payload.
  return mapOf(
   "device_id" to Build.ID,
   "manufacturer" to Build.MANUFACTURER,
   "model" to Build.MODEL,
   "android_version" to Build.VERSION.SDK_INT,
   "timestamp" to System.currentTimeMillis()
  )
 }

 private suspend fun sendHeartbeat(
  deviceId: String?,
  accessToken: String,
  deviceInfo: Map<String, Any?>,
  pendingAcks: String,
 ): Boolean {
  return try {
   val prefs = applicationContext.getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE)
   val backendUrl = prefs.getString("backend_url", "") ?: ""
   // A missing or empty URL returns false, which doWork turns into retry.
   if (backendUrl.isEmpty()) {
    Log.w("FMS-MdmHeartbeat", "Backend URL not configured")
    return false
   }

   // 30 second timeouts
   val client = OkHttpClient.Builder()
    .connectTimeout(30L, TimeUnit.SECONDS)
    .readTimeout(30L, TimeUnit.SECONDS)
    .writeTimeout(30L, TimeUnit.SECONDS)
    .build()

   val payload = JsonObject()
   // A null deviceId is written as JSON null instead of leaving the key out.
   payload.add("device_id", if (deviceId == null) JsonNull.INSTANCE else JsonPrimitive(deviceId))
   payload.add("device_info", Gson().toJsonTree(deviceInfo))
   // The stored string is parsed so the acknowledgements go out as a JSON array, not a quoted
   // string. Malformed text throws, and the catch below returns false.
   payload.add("pending_acks", JsonParser.parseString(pendingAcks))
   payload.add("timestamp", JsonPrimitive(System.currentTimeMillis()))

   // The body looks like {"device_id":"…","device_info":{…},"pending_acks":[],"timestamp":…}.
   val requestBody = payload.toString().toRequestBody("application/json".toMediaType())

   val request = Request.Builder()
    .url("$backendUrl/api/mdm/heartbeat")
    .addHeader("Authorization", "Bearer $accessToken")
    .addHeader("Content-Type", "application/json")
    .method("POST", requestBody)
    .build()

   // This is a synchronous call. Connection errors and the 30-second timeouts throw and end in the
   // catch below.
   val response = client.newCall(request).execute()
   // Only 2xx codes count as success. For example, 401 or 500 returns false, and the work is
   // retried.
   val success = response.code in 200..299

   if (success) {
    // The body is read only on success, and string() consumes it.
    Log.d("FMS-MdmHeartbeat", "Heartbeat response: ${response.body?.string()}")
   } else {
    Log.w("FMS-MdmHeartbeat", "Heartbeat failed: ${response.code}")
   }

   // Closing the response releases its connection back to the client.
   response.close()
   success
  } catch (e: Exception) {
   Log.e("FMS-MdmHeartbeat", "Heartbeat send error", e)
   false
  }
 }
}
