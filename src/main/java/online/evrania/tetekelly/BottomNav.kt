/*
 * Wires the five bottom tabs on any screen that includes them. Each tab is tinted by whether it
 * matches the current key, and a tap on another tab brings that screen forward without animation.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Shared bottom navigation. Call BottomNav.setup(activity, "chats")
 * from each main screen; tapping a tab opens its screen, and the current tab is
 * highlighted.
 */
object BottomNav {
    private const val ACTIVE = "#075E54"   // highlighted tab colour
    private const val IDLE = "#8696A0"     // muted icon colour

    fun setup(a: Activity, current: String) {
        bind(a, R.id.nav_chats, "chats", current, ChatsActivity::class.java)
        bind(a, R.id.nav_groups, "groups", current, GroupsActivity::class.java)
        bind(a, R.id.nav_calls, "calls", current, CallsActivity::class.java)
        bind(a, R.id.nav_pay, "pay", current, PaymentsActivity::class.java)
        bind(a, R.id.nav_profile, "profile", current, ProfileActivity::class.java)
    }

    private fun bind(a: Activity, viewId: Int, tab: String, current: String, target: Class<*>) {
        // A screen without this tab's view skips it.
        val item = a.findViewById<LinearLayout>(viewId) ?: return
        val active = tab == current
        // The tint goes to child 0 as an icon and child 1 as a label; children of other types stay
        // as they are.
        val color = Color.parseColor(if (active) ACTIVE else IDLE)
        (item.getChildAt(0) as? ImageView)?.setColorFilter(color)
        (item.getChildAt(1) as? TextView)?.setTextColor(color)
        item.setOnClickListener {
            // Tapping the tab already shown does nothing.
            if (active) return@setOnClickListener   // already here
            val i = Intent(a, target)
            // An existing instance is moved to the front instead of a new one being stacked, so
            // chats → groups → chats reuses the first chats screen.
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            a.startActivity(i)
            // Turns off the transition so switching tabs looks instant.
            a.overridePendingTransition(0, 0)
        }
    }
}
