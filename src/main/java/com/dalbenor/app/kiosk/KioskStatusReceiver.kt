package com.dalbenor.app.kiosk

import kioskcore.dumpKioskStatus

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Broadcast receiver that dumps the current kiosk / Lock Task state.
 *
 * Trigger from host machine:
 *   adb shell am broadcast -a com.dalbenor.app.DUMP_KIOSK_STATUS
 *
 * Output goes through [dumpKioskStatus].
 */
class KioskStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored, so only the explicit dump broadcast produces output.
        if (intent.action != "com.dalbenor.app.DUMP_KIOSK_STATUS") return
        // A failed lookup reports false here and the dump still runs with the other value.
        val isOwner = try {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            dpm.isDeviceOwnerApp(context.packageName)
        } catch (e: Exception) {
            false
        }
        val lockTaskActive = try {
            val am = context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            am.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_LOCKED
        } catch (e: Exception) {
            false
        }
        dumpKioskStatus(context, isOwner, lockTaskActive)
    }
}
