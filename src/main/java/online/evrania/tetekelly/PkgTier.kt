/*
 * Holds one package tier name with its integer price.
 */
package online.evrania.tetekelly

data class PkgTier(val tier: String, val price: Int)
