/*
 * Shows and edits the user's own profile: name, age and gender come from local storage, while bio,
 * photo and package status are fetched from the server. onCreate redirects unregistered users,
 * fills the locally known fields, wires the photo and save actions and starts load. Network calls
 * run on plain threads, and every view update is posted to the main-thread handler. A chosen photo
 * comes back through onActivityResult, which uploads the image bytes and shows the photo the
 * server returns.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

// Own profile: photo, status, bio.
class ProfileActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())
    private val PICK = 301

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!Store.isRegistered(this)) {
            startActivity(Intent(this, OnboardingActivity::class.java)); finish(); return
        }
        setContentView(R.layout.activity_profile)
        BottomNav.setup(this, "profile")

        findViewById<TextView>(R.id.name).text = Store.name(this)
        // Joins the non-blank parts with a dot: age "25" and gender "female" give "25 · Female",
        // while a blank gender leaves just "25".
        val meta = listOf(
            Store.age(this),
            Store.gender(this).replaceFirstChar { it.uppercase() },
        ).filter { it.isNotBlank() }.joinToString(" · ")
        findViewById<TextView>(R.id.meta).text = meta
        // Uses the first letter of the name as a placeholder, or "?" when the name is empty; it is
        // cleared once a photo is shown.
        findViewById<TextView>(R.id.photoInitial).text =
            Store.name(this).firstOrNull()?.uppercase() ?: "?"

        findViewById<TextView>(R.id.changePhoto).setOnClickListener { pickPhoto() }
        findViewById<ImageView>(R.id.photo).setOnClickListener { pickPhoto() }
        findViewById<Button>(R.id.saveBtn).setOnClickListener { save() }
        load()
    }

    override fun onResume() { super.onResume(); BottomNav.setup(this, "profile") }

    private fun load() {
        // Failures are swallowed, leaving only the locally stored fields and no status text.
        Thread {
            try {
                // Only the first component of the server result is used.
                val (me) = Api.me(Store.phone(this))
                main.post {
                    findViewById<EditText>(R.id.bio).setText(me.bio)
                    ImageLoader.load(findViewById(R.id.photo), me.photo, 0)
                    // Hides the initial only when the server returned a photo, so it stays visible
                    // otherwise.
                    if (me.photo != null) findViewById<TextView>(R.id.photoInitial).text = ""
                    val st = findViewById<TextView>(R.id.status)
                    // The approved flag chooses between the active-package text and the
                    // free-member text, each with its own colour.
                    if (me.approved) {
                        st.text = "✓ Active package — you can DM & connect"
                        st.setTextColor(android.graphics.Color.parseColor("#1E8E3E"))
                    } else {
                        st.text = "Free member — pay to connect (DM)"
                        st.setTextColor(android.graphics.Color.parseColor("#B26A00"))
                    }
                }
            } catch (e: Exception) { }
        }.start()
    }

    private fun save() {
        // The bio is read and trimmed on the main thread before the worker starts, and name,
        // gender and age are resent from local storage along with it.
        val bio = findViewById<EditText>(R.id.bio).text.toString().trim()
        Thread {
            try { Api.updateProfile(Store.phone(this), Store.name(this),
                Store.gender(this), Store.age(this), bio)
                main.post { Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show() }
            } catch (e: Exception) { main.post { Toast.makeText(this, "Save failed", Toast.LENGTH_SHORT).show() } }
        }.start()
    }

    private fun pickPhoto() {
        val i = Intent(Intent.ACTION_GET_CONTENT); i.type = "image/*"
        // Any failure to launch the chooser is reported as a missing gallery app.
        try { startActivityForResult(Intent.createChooser(i, "Choose profile photo"), PICK) }
        catch (e: Exception) { Toast.makeText(this, "No gallery app", Toast.LENGTH_SHORT).show() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != PICK || resultCode != RESULT_OK) return
        val uri: Uri = data?.data ?: return
        Toast.makeText(this, "Uploading…", Toast.LENGTH_SHORT).show()
        Thread {
            try {
                // If the stream cannot be opened, an empty byte array is uploaded.
                val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
                val me = Api.uploadPhoto(Store.phone(this), bytes)
                main.post {
                    // Shows the photo reference from the profile the server returns, not the local
                    // file.
                    ImageLoader.load(findViewById(R.id.photo), me.photo, 0)
                    findViewById<TextView>(R.id.photoInitial).text = ""
                    Toast.makeText(this, "Photo updated", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) { main.post { Toast.makeText(this, "Upload failed", Toast.LENGTH_SHORT).show() } }
        }.start()
    }
}
