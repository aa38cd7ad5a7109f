/*
 * Pairs a page address with a JSON object of request parameters.
 */
package wellenex.spower.pm

import org.json.JSONObject

data class cRequestInfo(
    val pageAddress: String,
    val Params: JSONObject
)
