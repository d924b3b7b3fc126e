// Stand-in for the phone's SMS service (the device's ISms), which Robolectric lacks: it answers the
// two questions SmsManager.divideMessage asks of the device and nothing else. Compiled with the
// tests only; Robolectric's ShadowSmsManager records what is sent.
package me.zenromex.sms.stubs

import android.telephony.TelephonyManager
import com.android.internal.telephony.ISms
import java.lang.reflect.Proxy
import org.robolectric.util.ReflectionHelpers

object PhoneSmsService {
    const val SUBSCRIPTION_ID = 1

    fun install() {
        val service = Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, method, _ ->
            when (method.name) {
                "getPreferredSmsSubscription" -> SUBSCRIPTION_ID
                "isImsSmsSupportedForSubscriber" -> false
                else -> throw UnsupportedOperationException("ISms.${method.name} is not stood in for")
            }
        }
        ReflectionHelpers.setStaticField(TelephonyManager::class.java, "sISms", service)
    }
}
