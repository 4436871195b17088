// Stand-in for the billing service's one-time template trial: none is left. Only a test's own call sets it.
package configs

object FKUtils {
    var canTryTemp = false

    fun isCanTryTemp() = canTryTemp
}
