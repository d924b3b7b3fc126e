/*
 * Runs the sender once, acting as a calling app, with the number and text read from system
 * properties, then prints what ShadowSmsManager recorded. Permissions are granted and the ISms
 * proxy installed first, so the activity forwards the message straight to SendSMSService, which is
 * then run by hand.
 */
package me.zenromex.sms

import android.Manifest
import android.content.Intent
import android.telephony.SmsManager
import me.zenromex.sms.activity.ActivitySmsSender
import me.zenromex.sms.model.SMSModel
import me.zenromex.sms.service.SendSMSService
import me.zenromex.sms.stubs.PhoneSmsService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command, run only when named:
 * mvn -q test -Dtest=StartExample -Dnumber=5551234 -Dtext="Bom dia"
 * Starts ActivitySmsSender as a calling app does, with the host's part played by Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Addresses the activity by class name, as an outside app would. An extra stays null when
        // its property is not given.
        val intent = Intent().setClassName(app, ActivitySmsSender::class.java.name)
            .putExtra(SMSModel.TO_FIELD, System.getProperty("number"))
            .putExtra(SMSModel.BODY, System.getProperty("text"))
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS)
        PhoneSmsService.install()
        Robolectric.buildActivity(ActivitySmsSender::class.java, intent).setup()
        // Robolectric only records the start, so the service is run here, and skipped if none was
        // started.
        shadowOf(app).nextStartedService?.let {
            Robolectric.buildService(SendSMSService::class.java, it).create().startCommand(0, 1)
        }
        val sms = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams
        // sms is null when nothing was sent, for example for a number with non-digits or an empty
        // text.
        println(if (sms == null) "Nothing was sent." else "Sent to ${sms.destinationAddress}: ${sms.parts}")
    }
}
