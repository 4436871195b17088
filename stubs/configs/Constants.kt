// Stand-in for the account/billing service: the user is not VIP. Only a test's own call sets vip.
package configs

object Constants {
    var vip = false

    fun isVip() = vip
}
