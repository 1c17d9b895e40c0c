/*
 * Binds a fixed list of Convo items to item_convo rows, filling title, last text and avatar, and
 * passes a tapped row's item to onClick.
 */
package online.evrania.tetekelly

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ConvoAdapter(
    private val items: List<Convo>,
    private val onClick: (Convo) -> Unit
) : RecyclerView.Adapter<ConvoAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val avatar: ImageView = v.findViewById(R.id.avatar)
        val initial: TextView = v.findViewById(R.id.avatarInitial)
        val title: TextView = v.findViewById(R.id.title)
        val subtitle: TextView = v.findViewById(R.id.subtitle)
        val time: TextView = v.findViewById(R.id.time)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_convo, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val c = items[position]
        holder.title.text = c.title
        holder.subtitle.text = c.lastText
        holder.time.text = ""
        // Rows of type "ai" get a fixed "TK" initial and no image. Any other type shows the
        // title's first letter uppercased, or "?" for an empty title, and hands the photo and
        // circle_green to ImageLoader for the avatar.
        if (c.type == "ai") {
            holder.initial.text = "TK"
            // Clearing the drawable matters because holders are recycled and may still hold
            // another row's image.
            holder.avatar.setImageDrawable(null)
        } else {
            holder.initial.text = c.title.firstOrNull()?.toString()?.uppercase() ?: "?"
            ImageLoader.load(holder.avatar, c.photo, R.drawable.circle_green)
        }
        holder.itemView.setOnClickListener { onClick(c) }
    }

    override fun getItemCount() = items.size
}
