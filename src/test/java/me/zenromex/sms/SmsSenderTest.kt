/*
 * Robolectric tests cover the whole SMS flow. ActivitySmsSender checks SEND_SMS and READ_SMS and
 * passes the number and text to SendSMSService. The service sends the text as a multipart message
 * through SmsManager, its receivers react to the sent and delivery results, and a failure opens
 * ActivityTransparentOfShowDialog, which leads to the phone's SMS app. Robolectric queues started
 * services and activities without running them, and work posted to the main looper waits until a
 * test idles it.
 */
package me.zenromex.sms

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.telephony.SmsManager
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import me.zenromex.sms.activity.ActivitySmsSender
import me.zenromex.sms.activity.ActivityTransparentOfShowDialog
import me.zenromex.sms.model.SMSModel
import me.zenromex.sms.service.SendSMSService
import me.zenromex.sms.stubs.PhoneSmsService
import me.zenromex.sms.util.VerifyMarshmallowOrHigherVersionManifestPermissions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SmsSenderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val number = "5551234"
    /**
     * Accented letters force the 16-bit encoding, which holds at most 70 characters per part, and
     * this text is well past that, so the message must be split.
     */
    private val text = "Olá! Esta mensagem é longa o bastante para ser dividida em mais de uma parte pelo SmsManager, " +
        "pois passa com folga do limite de setenta caracteres de uma parte com acentos."

    /**
     * Runs before every test so SmsManager's queries for the preferred subscription and IMS
     * support reach the ISms proxy that PhoneSmsService puts into TelephonyManager.
     */
    @Before
    fun installPhone() = PhoneSmsService.install()

    private fun smsIntent(target: Class<*>, to: String = number, body: String = text) =
        Intent(app, target).putExtra(SMSModel.TO_FIELD, to).putExtra(SMSModel.BODY, body)

    /**
     * Flags 0 and start id 1. The controller is returned so a test can send a further command to
     * the same service instance.
     */
    private fun runService(intent: Intent) =
        Robolectric.buildService(SendSMSService::class.java, intent).create().startCommand(0, 1)

    /**
     * This is null until a multipart send has been recorded, which the last test relies on.
     */
    private fun lastSms() = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun assertContent(activity: Activity) =
        assertTrue(activity.findViewById<View>(R.id.activity_transparent) is RelativeLayout)

    @Test
    fun sendsTheSmsWhenThePermissionsAreGranted() {
        // With both permissions granted up front, the activity forwards the message without asking
        // and finishes at once.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS)
        val activity = Robolectric.buildActivity(ActivitySmsSender::class.java, smsIntent(ActivitySmsSender::class.java)).setup().get()
        assertContent(activity)
        assertTrue(activity.isFinishing)
        val started = shadowOf(app).nextStartedService
        assertEquals(SendSMSService::class.java.name, started.component!!.className)
        assertEquals(number, started.getStringExtra(SMSModel.TO_FIELD))
        assertEquals(text, started.getStringExtra(SMSModel.BODY))

        runService(started)
        val sms = lastSms()
        assertEquals(number, sms.destinationAddress)
        assertTrue(sms.parts.size > 1)
        // Joining the parts must rebuild the text unchanged, and each part needs its own sent and
        // delivery PendingIntent.
        assertEquals(text, sms.parts.joinToString(""))
        assertEquals(sms.parts.size, sms.sentIntents.size)
        assertEquals(sms.parts.size, sms.deliveryIntents.size)
    }

    @Test
    fun asksForThePermissionsAndClosesWhenTheUserDeniesOne() {
        val activity = Robolectric.buildActivity(ActivitySmsSender::class.java, smsIntent(ActivitySmsSender::class.java)).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(VerifyMarshmallowOrHigherVersionManifestPermissions.UMOV_SMS_PERMISSION, request.requestCode)
        assertEquals(listOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS), request.requestedPermissions.toList())
        assertEquals(app.getString(R.string.permissionDeniedByUser2), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)

        // Only one of the two answers is a denial, and that alone must lead to the warning dialog
        // instead of a send.
        activity.onRequestPermissionsResult(VerifyMarshmallowOrHigherVersionManifestPermissions.UMOV_SMS_PERMISSION, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Atenção !", shadowOf(dialog).title)
        assertEquals(app.getString(R.string.permissionDeniedByUser), shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun reportsTheSendStatus() {
        val service = runService(smsIntent(SendSMSService::class.java))
        // Firing the first part's sent PendingIntent with a result code reaches the service's
        // receiver just as the platform's report after a send would.
        val sent = lastSms().sentIntents[0]
        sent.send(app, Activity.RESULT_OK, null)
        idle()
        assertEquals("Enviando o SMS!", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)

        // a second message while the service lives takes the place of the first one's receivers
        service.withIntent(smsIntent(SendSMSService::class.java)).startCommand(0, 2)
        // The count of two shows the second command replaced the receivers rather than adding
        // more. Both are registered not exported, so only this app can broadcast to them.
        assertEquals(listOf(Context.RECEIVER_NOT_EXPORTED, Context.RECEIVER_NOT_EXPORTED),
            shadowOf(app).registeredReceivers.map { it.flags })
        // The first message's intent still reaches the replacing receivers, and an error code
        // makes them start the failure dialog exactly once.
        sent.send(app, SmsManager.RESULT_ERROR_NO_SERVICE, null)
        idle()
        assertFailureDialogStarted()
        assertNull(shadowOf(app).nextStartedActivity)

        runService(smsIntent(SendSMSService::class.java))
        lastSms().deliveryIntents[0].send(app, Activity.RESULT_CANCELED, null)
        idle()
        assertFailureDialogStarted()
    }

    private fun assertFailureDialogStarted() {
        // nextStartedActivity removes the intent from Robolectric's queue, so a later assertNull
        // proves no second start.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ActivityTransparentOfShowDialog::class.java.name, started.component!!.className)
        // The activity is started from a service, not an activity, which Android allows only with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(number, started.getStringExtra("phoneNumber"))
    }

    @Test
    fun failureDialogOpensThePhonesSmsApp() {
        val intent = Intent(app, ActivityTransparentOfShowDialog::class.java).putExtra("phoneNumber", number)
        val activity = Robolectric.buildActivity(ActivityTransparentOfShowDialog::class.java, intent).setup().get()
        assertContent(activity)
        // The dialog appears through posted work, so the looper must run before it can be fetched.
        idle()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("Existe sms com falha de envio !", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, opened.action)
        assertEquals(Uri.parse("smsto:$number"), opened.data)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sendsNothingWithoutADigitsOnlyNumberAndAText() {
        // Letters in the number, an empty number and an empty text must each leave the service
        // sending nothing.
        for ((to, body) in listOf("555a1234" to text, "" to text, number to "")) {
            runService(smsIntent(SendSMSService::class.java, to, body))
        }
        assertNull(lastSms())
    }
}
