/*
 * Transparent activity that tells the user an SMS failed and, when OK is pressed, opens an SMS
 * compose screen addressed to the phoneNumber extra before finishing. The dialog is rebuilt on
 * every onResume and dismissed in onPause, so it appears each time the activity returns to the
 * foreground.
 */
package me.zenromex.sms.activity

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import me.zenromex.sms.databinding.ActivityTransparentBinding

class ActivityTransparentOfShowDialog: AppCompatActivity() {

    private lateinit var binding: ActivityTransparentBinding
    /**
     * Kept only so onPause can dismiss the dialog currently shown.
     */
    private var failedSendSmsDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTransparentBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }

    override fun onResume() {
        super.onResume()

        showDialogFromFailedSendSms()
    }

    override fun onPause() {
        // Dismissing here keeps the dialog window from outliving the paused activity; onResume
        // builds a fresh one.
        failedSendSmsDialog?.dismiss()
        super.onPause()
    }

    private fun showDialogFromFailedSendSms() {
        Handler(Looper.getMainLooper()).post {
            val builder = AlertDialog.Builder(this)
            val dialog = builder.create()
            failedSendSmsDialog = dialog
            dialog.setTitle("Atenção !")
            dialog.setMessage("Existe sms com falha de envio !")
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", createListenerToOkButton())
            dialog.show()
        }
    }

    private fun createListenerToOkButton(): DialogInterface.OnClickListener {
        val activity = this
        return object : DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                // ACTION_SENDTO with an smsto URI opens a messaging app prefilled with the number
                // rather than sending directly.
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.setData(Uri.parse("smsto:" + activity.intent.getStringExtra("phoneNumber")))
                activity.startActivity(intent)
                dialogInterface!!.dismiss()
                activity.finish()
            }
        }
    }
}
