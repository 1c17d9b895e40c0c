/*
 * Opening screen that either logs in an existing member by phone number or registers a new one,
 * then stores the identity locally and opens the chats screen. The click handler reads and
 * normalises the inputs, then hands the backend calls to a background thread. Every view change
 * from that thread is posted back through the main-thread Handler. Store.isRegistered is checked
 * first so a saved identity skips the form entirely.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Toast

class OnboardingActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    // The return stops setContentView and the view lookups from running on an activity that goHome
    // has already finished.
    if (Store.isRegistered(this)) { goHome(); return }
    setContentView(R.layout.activity_onboarding)

    val scroll = findViewById<ScrollView>(R.id.loginScroll)
    val nameInput = findViewById<EditText>(R.id.nameInput)
    val phoneInput = findViewById<EditText>(R.id.phoneInput)
    val ageInput = findViewById<EditText>(R.id.ageInput)
    val genderGroup = findViewById<RadioGroup>(R.id.genderGroup)
    val startBtn = findViewById<Button>(R.id.startBtn)
    val progress = findViewById<ProgressBar>(R.id.progress)
    val main = Handler(Looper.getMainLooper())

    listOf(nameInput, phoneInput, ageInput).forEach { field ->
      field.setOnFocusChangeListener { view, hasFocus ->
        if (hasFocus) keepFieldVisible(scroll, view)
      }
    }
    // Choosing a gender also scrolls, so the group stays above the keyboard like the text fields.
    genderGroup.setOnCheckedChangeListener { group, _ -> keepFieldVisible(scroll, group) }

    startBtn.setOnClickListener {
      val name = nameInput.text.toString().trim()
      val phone = normalizePhone(phoneInput.text.toString())
      val age = ageInput.text.toString().trim()
      val gender = when (genderGroup.checkedRadioButtonId) {
        R.id.genderMale   -> "male"
        R.id.genderFemale -> "female"
        else -> ""
      }
      // Only digits are counted, so "+263 77 123 4567" passes while anything under 9 digits is
      // rejected before any network call.
      if (phone.replace(Regex("[^0-9]"), "").length < 9) {
        phoneInput.error = "Enter your WhatsApp number"; return@setOnClickListener
      }
      // Login-only mode: no profile fields filled in. We'll check with the backend whether
      // this number is already a registered member; if not, the user must switch to registration.
      val loginOnly = name.isEmpty() && age.isEmpty() && gender.isEmpty()
      startBtn.isEnabled = false; progress.visibility = View.VISIBLE
      // Backend calls block, so they run off the main thread.
      Thread {
        var ok = true; var greeting = "Makadii 🙂 ndini Tete Kelly."
        var fetchedName = name; var fetchedAge = age; var fetchedGender = gender
        var loginSuccess = false
        if (loginOnly) {
          // Try to fetch existing member's profile from the backend.
          try {
            val (member, _) = Api.me(phone)
            // A real member has a proper name (not the phone number) and non-empty gender+age.
            val digits = phone.replace("+", "")
            // For phone "+263771234567", digits is "263771234567"; a member whose name equals that
            // string is treated as a placeholder, not a real member.
            val isRealMember = member.name.isNotEmpty() && member.name != digits &&
              member.gender.isNotEmpty() && member.age.isNotEmpty()
            if (isRealMember) {
              fetchedName = member.name
              fetchedAge = member.age
              fetchedGender = member.gender
              loginSuccess = true
            }
          } catch (e: Exception) { ok = (e as? Api.HttpError)?.code == 404 /* unknown number; else a network error */ }
        }
        if (loginOnly && !loginSuccess) {
          // Number not found (or no connection) — user needs to register first
          main.post {
            progress.visibility = View.GONE; startBtn.isEnabled = true
            Toast.makeText(this, if (ok) "Number not found. Fill in Name, Age, and Gender to register."
              else "Could not connect. Check internet and try again.", Toast.LENGTH_LONG).show()
          }
          return@Thread
        }
        // Reaching here without loginSuccess means at least one profile field was typed, so all
        // three are validated for registration.
        if (!loginSuccess) {
          // Validate registration fields
          if (name.isEmpty()) { main.post { nameInput.error = "Enter your name"; progress.visibility = View.GONE; startBtn.isEnabled = true }; return@Thread }
          val ageNum = age.toIntOrNull()
          // "17", "100" and "abc" all fail this check and get the same error.
          if (ageNum == null || ageNum !in 18..99) { main.post { ageInput.error = "Enter your age"; progress.visibility = View.GONE; startBtn.isEnabled = true }; return@Thread }
          if (gender.isEmpty()) { main.post { Toast.makeText(this, "Select your gender", Toast.LENGTH_SHORT).show(); progress.visibility = View.GONE; startBtn.isEnabled = true }; return@Thread }
          // Register with the backend
          try { greeting = Api.register(name, phone) } catch (e: Exception) { ok = false }
          // Save the profile server-side
          if (ok) { try { Api.updateProfile(phone, name, gender, age, "") } catch (e: Exception) { ok = false } }
        } else {
          // Existing member — register again with the fetched name
          try { greeting = Api.register(fetchedName, phone) } catch (e: Exception) { ok = false }
        }
        main.post {
          if (!ok) {
            progress.visibility = View.GONE; startBtn.isEnabled = true
            Toast.makeText(this, "Could not connect. Check internet and try again.", Toast.LENGTH_LONG).show()
            return@post
          }
          // On the registration path the fetched values still hold the typed ones, since they were
          // initialised from them.
          Store.saveIdentity(this, fetchedName, phone, fetchedGender, fetchedAge)
          CallSignalService.ensureBackgroundDelivery(this)
          val hist = Store.loadAiHistory(this)
          // The greeting is seeded only into an empty history, so logging in again does not add a
          // duplicate.
          if (hist.isEmpty()) { hist.add(Msg(greeting, false)); Store.saveAiHistory(this, hist) }
          goHome()
        }
      }.start()
    }
  }

  /**
   * finish removes onboarding from the back stack, so Back from chats does not return here.
   */
  private fun goHome() { startActivity(Intent(this, ChatsActivity::class.java)); finish() }

  private fun keepFieldVisible(scroll: ScrollView, view: View) {
    // The 260 ms delay lets the resize from SOFT_INPUT_ADJUST_RESIZE settle before measuring. For
    // a field bottom at 1500 in a 1000-high scroll view, it scrolls to 720, leaving a 220 px
    // margin. Negative targets are clamped to 0.
    scroll.postDelayed({
      val r = Rect()
      view.getDrawingRect(r)
      scroll.offsetDescendantRectToMyCoords(view, r)
      scroll.smoothScrollTo(0, (r.bottom - scroll.height + 220).coerceAtLeast(0))
    }, 260)
  }

  /**
   * Examples: "0771234567" and "771234567" both become "+263771234567"; "263771234567" gets a
   * leading "+". Input that matches no rule is returned as bare digits without a "+".
   */
  private fun normalizePhone(value: String): String {
    val raw = value.trim()
    val digits = raw.replace(Regex("[^0-9]"), "")
    return when {
      raw.startsWith("+") && digits.length >= 9 -> "+$digits"
      digits.startsWith("0") && digits.length >= 10 -> "+263" + digits.drop(1)
      digits.startsWith("263") -> "+$digits"
      digits.length == 9 && digits.startsWith("7") -> "+263$digits"
      else -> digits
    }
  }
}
