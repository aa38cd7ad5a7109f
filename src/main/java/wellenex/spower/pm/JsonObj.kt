/*
 * Data class holding one read-only list of cCommandInfo values, named result.
 */
package wellenex.spower.pm

data class JsonObj (
    val result: List<cCommandInfo>
)
