/*
 * Renders a list of GroupRow items as either community header rows or group rows, picking the
 * layout for each position from the row's kind. Group rows show an icon, a name, a subtitle and a
 * button. The button's label and action depend on whether the user has joined: joined rows call
 * onOpen, and the others call onJoin.
 */
package online.evrania.tetekelly

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Groups + communities list. */
class GroupAdapter(
    private val items: List<GroupRow>,
    private val onOpen: (GroupRow) -> Unit,
    private val onJoin: (GroupRow) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These view type ids must match between getItemViewType and onCreateViewHolder.
     */
    companion object { private const val HEADER = 0; private const val GROUP = 1 }

    class HeaderVH(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(R.id.communityName)
    }

    class GroupVH(v: View) : RecyclerView.ViewHolder(v) {
        val icon: TextView = v.findViewById(R.id.groupIcon)
        val name: TextView = v.findViewById(R.id.groupName)
        val sub: TextView = v.findViewById(R.id.groupSub)
        val btn: Button = v.findViewById(R.id.groupBtn)
    }

    override fun getItemViewType(position: Int) =
        if (items[position].kind == "community") HEADER else GROUP

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        return if (viewType == HEADER)
            HeaderVH(inf.inflate(R.layout.item_community, parent, false))
        else
            GroupVH(inf.inflate(R.layout.item_group, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val g = items[position]
        if (holder is HeaderVH) {
            // trim removes the two spaces when icon is empty, so a header without an icon shows
            // just the name.
            holder.name.text = "${g.icon}  ${g.name}".trim()
        } else if (holder is GroupVH) {
            holder.icon.text = g.icon.ifBlank { "👥" }
            holder.name.text = g.name
            // A joined group with a non-blank last message shows that text. Otherwise it shows the
            // member count, e.g. 1 gives "1 member" while 0 or 3 give "0 members" or "3 members".
            holder.sub.text = if (g.joined && !g.lastText.isNullOrBlank()) g.lastText
                              else "${g.members} member${if (g.members == 1) "" else "s"}"
            holder.btn.text = if (g.joined) "Open" else "Join"
            holder.btn.setOnClickListener { if (g.joined) onOpen(g) else onJoin(g) }
            // The row tap repeats the button's joined check, so tapping anywhere on the row does
            // the same as the button.
            holder.itemView.setOnClickListener { if (g.joined) onOpen(g) else onJoin(g) }
        }
    }

    override fun getItemCount() = items.size
}
