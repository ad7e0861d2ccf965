package com.dalbenor.app

import A0.a_2

import O0.b_2

import P.D_2

import Q.u_2

import X1.e_2

import android.app.AppOpsManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log

import com.dalbenor.app.deviceadmin.FmsDeviceAdminReceiver
import com.dalbenor.app.workers.MdmHeartbeatWorker

import java.util.concurrent.TimeUnit

/**
 * Native Android FMS shell.
 */
class MainActivity : e_2() {
    private val parentalControlKey = "fms.parental_control"
    private val mdmWorkerTag = "fms.mdm_workers"

    companion object {
        const val DEFAULT_VALUE = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleMdmCommand(intent)
        scheduleHeartbeat()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleMdmCommand(intent)
    }

    private fun handleMdmCommand(intent: Intent?) {
        val command = intent?.getStringExtra("mdm_command") ?: return
        when (command) {
            "kiosk_on" -> setKioskMode(b_2.p(packageName), true)
            "kiosk_off" -> setKioskMode(b_2.p(packageName), false)
        }
    }

    private fun scheduleHeartbeat() {
        try {
            Log.i("FMS-MainActivity", "Initializing MDM heartbeat worker")
            val heartbeatBuilder = D_2(
                MdmHeartbeatWorker::class.java,
                15L, TimeUnit.MINUTES,
                5L, TimeUnit.MINUTES
            )
                .d(1, 10L, TimeUnit.SECONDS)
            heartbeatBuilder.d.add("mdm_heartbeat")
            val heartbeatWork = heartbeatBuilder.a()
            u_2.z(this).y("fms_mdm_heartbeat", 2, heartbeatWork)
            Log.i("FMS-MainActivity", "MDM heartbeat worker initialized")
        } catch (e: Exception) {
            Log.e("FMS-MainActivity", "Failed to initialize MDM heartbeat", e)
        }
    }

    private fun getDevicePolicyManager(): DevicePolicyManager {
        return getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    }

    fun isInLockTaskPackages(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                val dpm = getDevicePolicyManager()
                dpm.getLockTaskPackages(
                    ComponentName(
                        this,
                        com.dalbenor.app.deviceadmin.FmsDeviceAdminReceiver::class.java
                    )
                ).contains(packageName)
            } catch (e: Exception) {
                false
            }
        } else true
    }

    fun setKioskMode(packageNames: List<String>, on: Boolean): Boolean {
        val dpm = getDevicePolicyManager()
        if (!dpm.isDeviceOwnerApp(packageName)) return false
        val lockTaskPackages = if (packageNames.isNotEmpty()) packageNames.toTypedArray() else arrayOf(packageName)
        dpm.setLockTaskPackages(
            ComponentName(this, com.dalbenor.app.deviceadmin.FmsDeviceAdminReceiver::class.java),
            lockTaskPackages
        )
        if (on) {
            startLockTask()
        } else {
            stopLockTask()
        }
        return true
    }

    fun hasUsageStatsPermission(): Boolean {
        val appOps = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            a_2.a(appOps, android.os.Process.myUid(), packageName)
        } else {
            appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),
                packageName
            )
        }
        return mode == AppOpsManager.MODE_ALLOWED
    }

    fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", packageName, null)
        }
        startActivity(intent)
    }
}
