/*
 * Summary row for one conversation entry, either AI or direct message.
 */
package online.evrania.tetekelly

data class Convo(
    val type: String,        // "ai" or "dm"
    val peerJid: String?,
    val title: String,
    val photo: String?,
    val lastText: String,
    val lastTs: String
)
