package wellenex.spower.pm

data class cUserInfo(
    val AccessCode: String,
    val EmailAddress: String

)
