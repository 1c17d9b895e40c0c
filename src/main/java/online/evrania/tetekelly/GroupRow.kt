/*
 * One row for GroupAdapter: kind "community" renders as a header, and any other kind as a group.
 */
package online.evrania.tetekelly

data class GroupRow(val id: Int, val name: String, val kind: String, val gender: String,
                    val icon: String, val members: Int, val joined: Boolean,
                    val lastText: String?, val lastTs: String?)
