package online.evrania.tetekelly

/** One chat bubble. */
data class Msg(
  val text: String,
  val fromMe: Boolean,
  val ts: Long = System.currentTimeMillis(),
  val senderName: String? = null,   // who sent it
  val senderJid: String? = null,    // the sender's JID
  val serverId: Long = 0,           // the backend's id
  val media: String? = null,        // media attached to this message
  var pending: Boolean = false
)
