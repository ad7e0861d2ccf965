package com.dalbenor.app.workers

import D1.J_2

import H1.d_2
import H1.h_2
import H1.i_2
import H1.j_2

import S2.r_2
import S2.s_2

import T2.b_2

import Y.f_2

import android.content.Context
import android.os.Build
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters

/**
 * WorkManager worker for MDM heartbeat.
 * Sends device status to backend every 15 minutes.
 */
class MdmHeartbeatWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

 override suspend fun doWork(): Result {
  return try {
   Log.i("FMS-MdmHeartbeat", "MDM heartbeat work started")

   val context = applicationContext
   val prefs = context.getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE)
   val deviceId = prefs.getString("device_id", "").orEmpty()
   val accessToken = context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
    .getString("access_token", "").orEmpty()

   if (deviceId.isEmpty() || accessToken.isEmpty()) {
    Log.w("FMS-MdmHeartbeat", "Device ID or access token not available, will retry")
    return Result.retry()
   }

   // Collect device info
   val deviceInfo = buildDeviceInfo()

   // Read pending ACKs (the value is not used)
   prefs.getString("pending_acks", "[]")

   // Send heartbeat
   val success = sendHeartbeat(deviceId, accessToken, deviceInfo)

   if (success) {
    // Clear pending ACKs after successful send
    prefs.edit().putString("pending_acks", "[]").apply()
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
 ): Boolean {
  return try {
   val prefs = applicationContext.getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE)
   val backendUrl = prefs.getString("backend_url", "") ?: ""
   if (backendUrl.isEmpty()) {
    Log.w("FMS-MdmHeartbeat", "Backend URL not configured")
    return false
   }

   // 30 second timeouts
   val clientBuilder = r_2()
   clientBuilder.r = b_2.b(30L)
   clientBuilder.t = b_2.b(30L)
   clientBuilder.s = b_2.b(30L)
   val client = s_2(clientBuilder)

   val payload = i_2()
   payload.h("device_id", if (deviceId == null) h_2.d else j_2(deviceId))
   payload.h("device_info", d_2().e(deviceInfo))
   payload.h("pending_acks", d_2().e(emptyList<String>()))
   payload.h("timestamp", j_2(System.currentTimeMillis()))
   val json = payload.toString()

   val requestBody = f_2.g(json, O0.b_2.l("application/json"))

   val requestBuilder = J_2()
   requestBuilder.g("$backendUrl/api/mdm/heartbeat")
   requestBuilder.e("Authorization", "Bearer $accessToken")
   requestBuilder.e("Content-Type", "application/json")
   requestBuilder.f("POST", requestBody)
   val request = requestBuilder.c()

   val response = W2.h_2(client, request).c()
   val success = response.g in 200..299

   if (success) {
    Log.d("FMS-MdmHeartbeat", "Heartbeat response: ${response.j?.j()}")
   } else {
    Log.w("FMS-MdmHeartbeat", "Heartbeat failed: ${response.g}")
   }

   response.close()
   success
  } catch (e: Exception) {
   Log.e("FMS-MdmHeartbeat", "Heartbeat send error", e)
   false
  }
 }
}
