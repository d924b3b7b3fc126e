/*
 * Pairs an SMS recipient and body; companion keys name their intent extras.
 */
package me.zenromex.sms.model

class SMSModel(val toField: String?, val body : String?) {

    companion object {
        val TO_FIELD = "me.zenromex.sms.model.toField"
        val BODY = "me.zenromex.sms.model.body"
    }
}
