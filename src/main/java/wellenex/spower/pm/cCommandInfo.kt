/*
 * Holds one device record whose fields mirror JSON keys the adapter reads, such as SNo and
 * PowerStatus.
 */
package wellenex.spower.pm

data class cCommandInfo(
    var SNo: String,
    var DeviceStatus: String,
    val DeviceID: String,
    val IsValid: Int,
    val IsCalled: Int,
    val PowerStatus : String,
    val ADCValue: Int,
    val WaterSink: Int
    )
