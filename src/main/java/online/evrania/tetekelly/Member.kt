/*
 * Holds one member's profile fields, and the last four flags have defaults so callers may omit
 * them.
 */
package online.evrania.tetekelly

data class Member(val jid: String, val name: String, val gender: String, val age: String,
                  val bio: String, val photo: String?, val approved: Boolean,
                  val verified: Boolean = false, val online: Boolean = false,
                  val allowDms: Boolean = true, val allowCalls: Boolean = true)
