/*
 * Shows payment details and packages fetched from the server, lets the user copy the payment
 * number, open a chat, and upload a screenshot as proof. onCreate checks registration, wires the
 * buttons, then calls load, which fetches on a background thread and posts the result to the
 * main-thread handler for render. render overwrites ecoNumber, which the copy button reads, so a
 * copy made before the fetch returns uses the built-in default. A picked image comes back through
 * onActivityResult, which reads its bytes off the main thread and shows the server's first reply.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject

// Packages and EcoCash details loaded from the server, copy-number button, and payment proof upload.
class PaymentsActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Request code that onActivityResult matches to recognise the screenshot pick.
     */
    private val PICK = 201
    private var ecoNumber = "0770000000"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unregistered users are sent to onboarding, and the return stops the layout and listeners
        // from being set up on an activity that is finishing.
        if (!Store.isRegistered(this)) {
            startActivity(Intent(this, OnboardingActivity::class.java)); finish(); return
        }
        setContentView(R.layout.activity_payments)
        BottomNav.setup(this, "pay")

        findViewById<Button>(R.id.copyBtn).setOnClickListener {
            val cb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cb.setPrimaryClip(ClipData.newPlainText("EcoCash", ecoNumber))
            Toast.makeText(this, "Number copied", Toast.LENGTH_SHORT).show()
        }
        findViewById<Button>(R.id.proofBtn).setOnClickListener {
            val i = Intent(Intent.ACTION_GET_CONTENT); i.type = "image/*"
            try { startActivityForResult(Intent.createChooser(i, "Select payment screenshot"), PICK) }
            catch (e: Exception) { Toast.makeText(this, "No gallery app", Toast.LENGTH_SHORT).show() }
        }
        findViewById<Button>(R.id.chatBtn).setOnClickListener {
            startActivity(Intent(this, ConversationActivity::class.java)
                .putExtra("type", "ai").putExtra("title", "Tete Kelly"))
        }
        load()
    }

    /**
     * Repeats the navigation setup each time the screen comes back into view, not only when it is
     * created.
     */
    override fun onResume() { super.onResume(); BottomNav.setup(this, "pay") }

    private fun load() {
        Thread {
            var info = JSONObject()
            // Any fetch failure leaves an empty object, so render shows the default number and
            // name, and the chat prompt in place of packages.
            try { info = Api.paymentInfo() } catch (e: Exception) { }
            main.post { render(info) }
        }.start()
    }

    private fun render(info: JSONObject) {
        ecoNumber = info.optString("ecocash_number", "0770000000")
        findViewById<TextView>(R.id.ecoNumber).text = ecoNumber
        findViewById<TextView>(R.id.ecoName).text = info.optString("ecocash_name", "Rudo Banda")
        val pk = info.optJSONObject("packages") ?: JSONObject()
        val sb = StringBuilder()
        // Appends one labelled section per gender key, and a missing or empty array adds nothing;
        // for example female = [{tier:"Gold", price:20}] yields "Ladies:" followed by "   • Gold —
        // $20".
        fun add(label: String, key: String) {
            val arr = pk.optJSONArray(key) ?: return
            if (arr.length() == 0) return
            sb.append("$label:\n")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                sb.append("   • ${o.optString("tier")} — $${o.optInt("price")}\n")
            }
        }
        add("Ladies", "female")
        add("Men", "male")
        // trim drops the trailing newline; if neither section had entries the text is empty and
        // the chat prompt is shown instead.
        findViewById<TextView>(R.id.packages).text = sb.toString().trim()
            .ifEmpty { "Chat with Tete Kelly for package details." }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Ignores results from other requests and picks the user cancelled.
        if (requestCode != PICK || resultCode != RESULT_OK) return
        val uri: Uri = data?.data ?: return
        Toast.makeText(this, "Sending proof…", Toast.LENGTH_SHORT).show()
        Thread {
            try {
                // If the stream cannot be opened, an empty byte array is sent rather than failing.
                val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
                val replies = Api.uploadProof(Store.name(this), Store.phone(this), bytes)
                // Shows the server's first reply if there is one, otherwise a generic
                // confirmation.
                main.post { Toast.makeText(this, replies.firstOrNull() ?: "Proof sent ✓",
                    Toast.LENGTH_LONG).show() }
            } catch (e: Exception) { main.post { Toast.makeText(this, "Couldn't send proof", Toast.LENGTH_SHORT).show() } }
        }.start()
    }
}
