/*
 * Runs as a foreground service that repeats one fixed sequence while an access token is stored:
 * status fetch, agent, report and command syncs, kiosk sync, device checks, then sync scheduling.
 * onCreate creates the notification channel, starts in the foreground and launches a single loop
 * coroutine, and onDestroy cancels it. START_STICKY lets the system recreate the service after it
 * is killed, which runs onCreate and starts a new loop.
 */
package com.dalbenor.app.service

import agent.AgentSync
import checks.DeviceChecks
import kioskcore.syncKiosk
import scheduler.SyncScheduler
import status.StatusChecker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Foreground service that drives the status-check + kiosk-sync loop every 3 minutes.
 */
class MonitoringService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Guards against launching a second loop in this instance.
     */
    private var monitorJob: Job? = null

    override fun onCreate() {
        super.onCreate()

        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "fms_monitoring",
                "FMS Monitoring",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "FMS Monitoring"
                setShowBadge(false)
            }
            nm.createNotificationChannel(channel)
        }

        // Ongoing, silent and low priority keep the required notification present but quiet.
        val notification = NotificationCompat.Builder(this, "fms_monitoring")
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle("FMS активен")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setSilent(true)
            .build()

        // Android 14+ requires an explicit foreground service type on start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                1001,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            // The same notification id 1001 is used on both branches.
            startForeground(1001, notification)
        }
        if (monitorJob == null) {
            monitorJob = scope.launch { monitorLoop() }
        }
    }

    @Suppress("UNUSED_PARAMETER")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // scope.cancel alone would also cancel the job.
        monitorJob?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun monitorLoop() {
        while (true) {
            try {
                // A missing token becomes an empty string.
                val token = applicationContext
                    .getSharedPreferences("auth_prefs", MODE_PRIVATE)
                    .getString("access_token", "") ?: ""
                // Without a token the tick does nothing but still waits the full delay.
                if (token.isNotEmpty()) {
                    StatusChecker.fetchAndApplyStatus(applicationContext, token)
                    AgentSync.syncAgent(applicationContext, null)
                    AgentSync.syncAgentReports(applicationContext, null)
                    AgentSync.syncAgentCommands(applicationContext)
                    syncKiosk(applicationContext)
                    DeviceChecks.runChecks(applicationContext)
                    SyncScheduler.schedule(applicationContext)
                }
            } catch (t: Throwable) {
                Log.w("FMS-MonitoringService", "monitoring tick failed", t)
            }
            // 180,000 ms is three minutes, counted from the end of each tick, so the period grows
            // by each tick's run time.
            delay(180_000L)
        }
    }
}
