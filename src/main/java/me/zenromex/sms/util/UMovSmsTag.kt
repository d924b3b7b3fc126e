/*
 * Exposes one fixed string through a singleton so callers share it.
 */
package me.zenromex.sms.util

object UMovSmsTag {
    val TAG = "uMov SMS"
}
