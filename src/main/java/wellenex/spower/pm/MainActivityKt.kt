@file:JvmName("MainActivityKt")

package wellenex.spower.pm

/**
 * These are codes for the what field of messages sent to mHandler.
 */
val LOGIN :Int = 1
val SENDCOMMAND :Int = 10
val UPDATEDEVICE :Int = 13
val REFRESH :Int = 20

val POWERSTATUS_ON     = "N"
val POWERSTATUS_OFF    = "F"

val ALARM_WATERSINK    = 31
val ALARM_TEMPERATURE_L1 = 41
val ALARM_TEMPERATURE_L2 = 42
