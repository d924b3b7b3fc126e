/*
 * Checks whether SMS send and read permissions are granted on Android 6.0 and later, and asks the
 * user for any that are missing. verifyPermissions gates on the API level, then rebuilds the
 * denied list, fills it one permission at a time, and either returns true or starts a request and
 * returns false. The user's answer arrives later through the activity's permission result
 * callback.
 */
package me.zenromex.sms.util

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class VerifyMarshmallowOrHigherVersionManifestPermissions(private val activity: Activity) {
    companion object {
        /**
         * Request code passed to requestPermissions, so the activity can match the matching result
         * callback.
         */
        val UMOV_SMS_PERMISSION = 1000
    }

    /**
     * Recreated on every check, so permissions denied in an earlier run do not linger.
     */
    private var deniedDangerousPermissions: MutableList<String>? = null

    private fun isMarshmallowOrHigherVersion() =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    /**
     * Below API 23, permissions are granted at install time, so no runtime check is needed.
     */
    fun verifyPermissions() =
        if(isMarshmallowOrHigherVersion()) {
            doVerifyPermissionsNeeded()
        } else true

    private fun doVerifyPermissionsNeeded(): Boolean {
        deniedDangerousPermissions = mutableListOf()
        checkPermissionAndReturnPermissionDenied(Manifest.permission.SEND_SMS)
        checkPermissionAndReturnPermissionDenied(Manifest.permission.READ_SMS)

        if (deniedDangerousPermissions!!.isEmpty()) {
            return true
        }

        // Ask the user for every permission that is still denied
        ActivityCompat.requestPermissions(activity, deniedDangerousPermissions!!.toTypedArray(), UMOV_SMS_PERMISSION)

        // False means a request is pending, not that the user refused.
        return false
    }

    private fun checkPermissionAndReturnPermissionDenied(permissionToBeVerify: String) {
        if (ContextCompat.checkSelfPermission(activity, permissionToBeVerify) == PackageManager.PERMISSION_DENIED) {
            deniedDangerousPermissions!!.add(permissionToBeVerify)
        }
    }
}
