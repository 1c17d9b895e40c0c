/*
 * Displays a member profile built entirely from intent extras, with the photo as the only network
 * load. Its buttons start a direct conversation or an outgoing call to that member's jid.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

class MemberProfileActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member)

        // A missing jid becomes an empty string and is still passed to both buttons' intents.
        val jid = intent.getStringExtra("jid") ?: ""
        val name = intent.getStringExtra("name") ?: "Member"
        val gender = intent.getStringExtra("gender") ?: ""
        val age = intent.getStringExtra("age") ?: ""
        val bio = intent.getStringExtra("bio") ?: ""
        val photo = intent.getStringExtra("photo")

        findViewById<ImageButton>(R.id.backBtn).setOnClickListener { finish() }
        findViewById<TextView>(R.id.name).text = name
        // Joins the non-blank parts with " · ", so age "34" and gender "female" give "34 ·
        // Female", while a blank age gives just "Female".
        val meta = listOf(age, gender.replaceFirstChar { it.uppercase() })
            .filter { it.isNotBlank() }.joinToString(" · ")
        findViewById<TextView>(R.id.meta).text = meta
        findViewById<TextView>(R.id.bio).text = if (bio.isBlank()) "No bio yet." else bio
        // A fallback of 0 leaves the image cleared while the photo loads, or for good if there is
        // no photo.
        ImageLoader.load(findViewById<ImageView>(R.id.photo), photo, 0)

        findViewById<Button>(R.id.msgBtn).setOnClickListener {
            startActivity(Intent(this, ConversationActivity::class.java)
                .putExtra("type", "dm").putExtra("peer", jid).putExtra("title", name))
        }
        findViewById<Button>(R.id.callBtn).setOnClickListener {
            startActivity(Intent(this, CallActivity::class.java)
                .putExtra("peer", jid).putExtra("peerName", name).putExtra("incoming", false))
        }
    }
}
