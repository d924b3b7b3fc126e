/*
 * Unbound started service that sends one text message per start command through SmsManager,
 * splitting long bodies into parts. Before each send it replaces its pair of broadcast receivers
 * and builds matching PendingIntents, so sent and delivery results come back here. A reported
 * failure unregisters both receivers and opens ActivityTransparentOfShowDialog with the recipient
 * number.
 */
package me.zenromex.sms.service

import android.app.Activity
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.telephony.SmsManager
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import me.zenromex.sms.activity.ActivityTransparentOfShowDialog
import me.zenromex.sms.model.SMSModel
import me.zenromex.sms.util.UMovSmsTag

class SendSMSService: Service() {

    /**
     * These action strings are used both in the PendingIntents and in the IntentFilters, so the
     * two must stay identical for results to reach the receivers.
     */
    val SENT = "SMS_SENT"
    val DELIVERED = "SMS_DELIVERED"

    lateinit var sentReceiver: BroadcastReceiver
    lateinit var deliveryReceiver: BroadcastReceiver

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            Log.i(UMovSmsTag.TAG, "Start no SendSmsService")
            val toField = intent.getStringExtra(SMSModel.TO_FIELD)
            val body = intent.getStringExtra(SMSModel.BODY)
            // Only send when both fields are present and the recipient is digits only
            if (!TextUtils.isEmpty(toField) && !TextUtils.isEmpty(body) && TextUtils.isDigitsOnly(toField)) {
                // For example, 5511999990000 passes, while +5511999990000 or a number with spaces
                // is rejected; the isEmpty checks short-circuit, so isDigitsOnly never sees null.
                Log.i(UMovSmsTag.TAG, "Destinatario somente com numero")
                Log.i(UMovSmsTag.TAG, "Enviando o SMS")
                sendSms(SMSModel(toField, body))
            }
        }
        // START_NOT_STICKY lets the system drop the service after killing it rather than restart
        // it with no pending work.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        Log.i(UMovSmsTag.TAG, "Chamado o onDestroy")
        // If no SMS was ever sent, the lateinit fields are uninitialized, and if a failure already
        // unregistered them, unregisterReceiver throws; the catch absorbs both cases.
        try {
            unregisterReceiver(sentReceiver)
            unregisterReceiver(deliveryReceiver)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        super.onDestroy()
    }

    private fun sendSms(sms: SMSModel) {
        // Receivers are registered before sendMultipartTextMessage, so no result broadcast arrives
        // before something listens for it.
        val pendingSentAndDelivered = registerReceiversBySentAndDelivery(sms)
        sendSmsBySmsManager(sms, pendingSentAndDelivered.first, pendingSentAndDelivered.second)
    }

    private fun sendSmsBySmsManager(
        sms: SMSModel,
        sentpending: PendingIntent,
        deliveredpending: PendingIntent
    ) {

        val smsManager: SmsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.getSystemService(SmsManager::class.java)
        } else {
            SmsManager.getDefault()
        }

        // divideMessage splits the body into parts that each fit one SMS. Both PendingIntent lists
        // must match its size, and because every entry is the same PendingIntent, the sent
        // receiver runs once per part, for example three times for a three-part message.
        val multipartText = smsManager.divideMessage(sms.body)
        val sentPendingList = ArrayList<PendingIntent>().apply {
            repeat(multipartText.size) { add(sentpending) }
        }
        val deliveredPendingList = ArrayList<PendingIntent>().apply {
            repeat(multipartText.size) { add(deliveredpending) }
        }
        smsManager.sendMultipartTextMessage(
            sms.toField,
            null,
            multipartText,
            sentPendingList,
            deliveredPendingList
        )
    }

    fun showDialogFromSendSmsFailed(sms: SMSModel) {
        // Unregistering first stops later results for this message from reaching these receivers.
        unregisterReceiver(sentReceiver)
        unregisterReceiver(deliveryReceiver)
        val intent = Intent(this, ActivityTransparentOfShowDialog::class.java)
        // A Service is not an Activity context, so starting an activity from it requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("phoneNumber", sms.toField)
        startActivity(intent)
    }

    private fun createSentReceiver(sms: SMSModel): BroadcastReceiver {
        sentReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // RESULT_OK only shows a toast, the four listed errors open the failure dialog,
                // and any other code is ignored.
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        Toast.makeText(context, "Enviando o SMS!", Toast.LENGTH_SHORT).show()
                    }
                    SmsManager.RESULT_ERROR_GENERIC_FAILURE -> {
                        showDialogFromSendSmsFailed(sms)
                    }
                    SmsManager.RESULT_ERROR_NO_SERVICE -> {
                        showDialogFromSendSmsFailed(sms)
                    }
                    SmsManager.RESULT_ERROR_NULL_PDU -> {
                        showDialogFromSendSmsFailed(sms)
                    }
                    SmsManager.RESULT_ERROR_RADIO_OFF -> {
                        showDialogFromSendSmsFailed(sms)
                    }
                }
            }
        }
        return sentReceiver
    }

    private fun createDeliveryReceiver(sms: SMSModel): BroadcastReceiver {
        deliveryReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Only RESULT_CANCELED on the delivery report counts as failure; every other code
                // is ignored.
                when (resultCode) {
                    Activity.RESULT_CANCELED -> {
                        showDialogFromSendSmsFailed(sms)
                    }
                }
            }
        }
        return deliveryReceiver
    }

    private fun registerReceiversBySentAndDelivery(sms: SMSModel): Pair<PendingIntent, PendingIntent> {
        if (this::sentReceiver.isInitialized) {
            try {
                unregisterReceiver(sentReceiver)
                unregisterReceiver(deliveryReceiver)
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, each send reuses the same PendingIntent per
        // action; FLAG_IMMUTABLE is added from Android M onward.
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val sentPending = PendingIntent.getBroadcast(this, 0, Intent(SENT), flag)
        val deliveredPending = PendingIntent.getBroadcast(this, 0, Intent(DELIVERED), flag)
        // From Android O the overload with flags is used, and RECEIVER_NOT_EXPORTED keeps other
        // apps from delivering broadcasts to these receivers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(
                createSentReceiver(sms),
                IntentFilter(SENT),
                RECEIVER_NOT_EXPORTED
            )
            registerReceiver(
                createDeliveryReceiver(sms),
                IntentFilter(DELIVERED),
                RECEIVER_NOT_EXPORTED
            )
        } else {
            registerReceiver(
                createSentReceiver(sms),
                IntentFilter(SENT)
            )
            registerReceiver(
                createDeliveryReceiver(sms),
                IntentFilter(DELIVERED)
            )
        }
        return Pair(sentPending, deliveredPending)
    }
}
