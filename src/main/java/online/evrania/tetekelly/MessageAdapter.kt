/*
 * Binds chat messages into a RecyclerView and picks the outgoing or incoming bubble layout from
 * fromMe. Each bind sets every view's visibility explicitly, because holders are reused for
 * messages of different kinds. Images come from a local content URI or through the shared image
 * loader. Sender names appear only in group mode and only on other people's messages.
 */
package online.evrania.tetekelly

import android.net.Uri
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Bubble list with incoming/outgoing layouts. Optional sender names (group). */
class MessageAdapter(private val items: MutableList<Msg>,
                     private val showSenders: Boolean = false) :
    RecyclerView.Adapter<MessageAdapter.VH>() {

    private val IN = 0
    private val OUT = 1

    override fun getItemViewType(position: Int) = if (items[position].fromMe) OUT else IN

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val layout = if (viewType == OUT) R.layout.item_msg_out else R.layout.item_msg_in
        return VH(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val m = items[position]
        // A message with media but blank text shows only the image, because the text view is
        // hidden below.
        if (!m.media.isNullOrBlank()) {
            holder.image.visibility = View.VISIBLE
            if (m.media.startsWith("content://")) {
                // Local content URIs are shown directly, without the loader.
                holder.image.setImageURI(Uri.parse(m.media))
            } else {
                ImageLoader.load(holder.image, m.media, 0)
            }
        } else {
            holder.image.visibility = View.GONE
        }
        holder.text.text = m.text
        holder.text.visibility = if (m.text.isBlank()) View.GONE else View.VISIBLE
        // Formats the timestamp as a 24-hour clock time, such as 14:05.
        holder.time.text = DateFormat.format("HH:mm", m.ts)
        val s = holder.sender
        if (s != null) {
            if (showSenders && !m.fromMe && !m.senderName.isNullOrBlank()) {
                s.text = m.senderName; s.visibility = View.VISIBLE
            } else s.visibility = View.GONE
        }
    }

    override fun getItemCount() = items.size

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val text: TextView = v.findViewById(R.id.msgText)
        val image: ImageView = v.findViewById(R.id.msgImage)
        val time: TextView = v.findViewById(R.id.msgTime)
        /**
         * This is nullable because a layout without msgSender yields null, and binding then skips
         * the sender step.
         */
        val sender: TextView? = v.findViewById(R.id.msgSender)
    }
}
