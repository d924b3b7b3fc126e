/*
 * Transparent activity that checks runtime permissions each time it resumes. Once they pass, it
 * hands the recipient and body extras it was started with to SendSMSService and closes itself.
 * When the user denies a requested permission, onRequestPermissionsResult shows a modal dialog and
 * sets a flag. While that flag is set, onResume skips the check and only shows a toast. Pressing
 * OK on the dialog clears the flag and finishes the activity.
 */
package me.zenromex.sms.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import me.zenromex.sms.R
import me.zenromex.sms.databinding.ActivityTransparentBinding
import me.zenromex.sms.model.SMSModel
import me.zenromex.sms.service.SendSMSService
import me.zenromex.sms.util.UMovSmsTag
import me.zenromex.sms.util.VerifyMarshmallowOrHigherVersionManifestPermissions

class ActivitySmsSender : AppCompatActivity() {

    private lateinit var binding: ActivityTransparentBinding
    /**
     * True while the denial dialog is pending; onResume reads it so it does not check permissions
     * again behind that dialog.
     */
    private var isShowAlertDialogDangerousPermission: Boolean = false
    private val verifyMarshmallowOrHigherVersionManifestPermissions: VerifyMarshmallowOrHigherVersionManifestPermissions =
        VerifyMarshmallowOrHigherVersionManifestPermissions(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTransparentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        isShowAlertDialogDangerousPermission = false
    }

    override fun onResume() {
        super.onResume()

        Log.i(UMovSmsTag.TAG, "ActivitySmsSender - Entrei no onResume")

        // This also runs after the system permission prompt closes, so a grant made there is
        // picked up by this check.
        val isPermissionGranted = if (!isShowAlertDialogDangerousPermission) {
            val verifyPermissions = verifyMarshmallowOrHigherVersionManifestPermissions.verifyPermissions()
            Log.i(UMovSmsTag.TAG, "ActivitySmsSender - Status das permissões: $verifyPermissions")
            verifyPermissions
        } else {
            false
        }

        if (isPermissionGranted) {
            startServiceSendSmsService()
            finish()
        } else {
            Toast.makeText(this, resources.getString(R.string.permissionDeniedByUser2), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == VerifyMarshmallowOrHigherVersionManifestPermissions.UMOV_SMS_PERMISSION) {
            val listPermisionNotGranted = ArrayList<String>()
            for (index in permissions.indices) {
                // grantResults is index-aligned with permissions, so each index gives the name of
                // a denied entry.
                if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                    listPermisionNotGranted.add(permissions[index])
                }
            }
            if (listPermisionNotGranted.isEmpty()) {
                // Its return value is discarded here.
                verifyMarshmallowOrHigherVersionManifestPermissions.verifyPermissions()
            } else {
                showDangerousPermissionDeniedByUserMessage(this)
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun showDangerousPermissionDeniedByUserMessage(activityContext: Activity) {
        isShowAlertDialogDangerousPermission = true
        // Posting to the main looper shows the dialog after the current callback returns, not
        // inside it.
        Handler(Looper.getMainLooper()).post {
            val builder = AlertDialog.Builder(activityContext)
            val alertDialog = builder.create()
            alertDialog.setTitle("Atenção !")
            alertDialog.setMessage(activityContext.resources.getString(R.string.permissionDeniedByUser))
            alertDialog.setButton(
                AlertDialog.BUTTON_NEUTRAL,
                "OK"
            ) { dialog, which ->
                isShowAlertDialogDangerousPermission = false
                activityContext.finish()
            }
            alertDialog.show()
        }
    }

    private fun startServiceSendSmsService() {
        val intent = Intent(this, SendSMSService::class.java)
        // Both extras are forwarded under the same keys; a missing one arrives as null, and the
        // service then sends nothing.
        intent.putExtra(SMSModel.TO_FIELD, this.intent.getStringExtra(SMSModel.TO_FIELD))
        intent.putExtra(SMSModel.BODY, this.intent.getStringExtra(SMSModel.BODY))
        startService(intent)
    }
}
