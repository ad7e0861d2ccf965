/*
 * Device-admin receiver whose component names the admin in the app's DevicePolicyManager calls.
 * When managed-profile provisioning completes, it sets the profile's name to "FMS" and logs the
 * event.
 */
package com.dalbenor.app.deviceadmin

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

class FmsDeviceAdminReceiver : DeviceAdminReceiver() {
    override fun onProfileProvisioningComplete(context: Context, intent: Intent) {
        super.onProfileProvisioningComplete(context, intent)
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        dpm.setProfileName(
            ComponentName(context, FmsDeviceAdminReceiver::class.java),
            "FMS"
        )
        Log.i("FMS-DPC", "Profile provisioning complete")
    }
}
