/*
 * Holds the application's version string as one shared constant.
 */
package me.zenromex.sms

object Version {
    val VERSION = "02.06"
}
