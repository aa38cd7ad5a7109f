/*
 * Holds an access code and email; RecyclerAdapter1 hands it to every row holder.
 */
package wellenex.spower.pm

data class cUserInfo(
    val accessCode: String,
    val emailAddress: String

)
