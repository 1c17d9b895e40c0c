/*
 * Tests sign-up and sign-in on OnboardingActivity. fill types the form, optionally ticks a gender,
 * presses start and returns the activity. Success means ChatsActivity was started, and the tests
 * then check what Store and the stub hold.
 */
package online.evrania.tetekelly

import android.widget.EditText
import android.widget.RadioButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class OnboardingTest : AppTest() {
    private fun fill(name: String, phone: String, age: String, female: Boolean?): OnboardingActivity {
        val a = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.nameInput).setText(name)
        a.findViewById<EditText>(R.id.phoneInput).setText(phone)
        a.findViewById<EditText>(R.id.ageInput).setText(age)
        // Null leaves both gender buttons unticked.
        female?.let { a.findViewById<RadioButton>(if (it) R.id.genderFemale else R.id.genderMale).isChecked = true }
        a.click(R.id.startBtn)
        return a
    }

    private fun goesHome(a: OnboardingActivity) =
        waitFor("home") { shadowOf(a).nextStartedActivity?.component?.className == ChatsActivity::class.java.name }

    @Test fun registersANewMember() {
        goesHome(fill("Rudo", "0771 555 001", "27", true))
        // A local number with a leading 0 loses the 0 and its spaces and gains +263.
        assertEquals("+263771555001", Store.phone(app))
        assertEquals("27", stub.members["+263771555001"]!!.age)
        // The greeting from the stub's register reply is saved as the first assistant message.
        assertTrue(Store.loadAiHistory(app).single().text.contains("Makadii Rudo"))
    }

    @Test fun logsInAKnownNumberWithTheFieldsEmpty() {
        val m = member("Tendai", "male")
        // A known number with empty name and age is a login, so name and gender come from the
        // server.
        goesHome(fill("", m.phone, "", null))
        assertEquals("Tendai", Store.name(app))
        assertEquals("male", Store.gender(app))
    }

    @Test fun sendsAnUnknownNumberToRegister() {
        val a = fill("", "0779 999 999", "", null)
        // The stub answers 404 for this number. The start button is enabled again and nothing is
        // stored.
        waitFor("toast") { ShadowToast.getTextOfLatestToast()?.startsWith("Number not found") == true }
        assertTrue(a.findViewById<android.view.View>(R.id.startBtn).isEnabled)
        assertTrue(!Store.isRegistered(app))
    }

    @Test fun checksTheFieldsAndNormalisesThePhone() {
        // Too few digits are rejected at once, before any wait.
        assertEquals("Enter your WhatsApp number", fill("Ann", "0771 23", "30", true).findViewById<EditText>(R.id.phoneInput).error)
        val young = fill("Ann", "0771555010", "17", true)
        waitFor("age error") { young.findViewById<EditText>(R.id.ageInput).error == "Enter your age" }
        fill("Ann", "0771555011", "30", null)
        waitFor("gender toast") { ShadowToast.getTextOfLatestToast() == "Select your gender" }
        // Without a gender, nothing reaches the server.
        assertNull(stub.members["+263771555011"])
        // Nine digits gain +263, a leading 263 gains only a +, and a number with + keeps its own
        // country code; spaces go in every case.
        for ((typed, stored) in listOf("771 555 012" to "+263771555012", "263771555013" to "+263771555013",
                                       "+27 82 555 0014" to "+27825550014")) {
            goesHome(fill("Ann", typed, "30", true))
            assertEquals(stored, Store.phone(app))
            // Blanking the identity lets the next round register afresh.
            Store.saveIdentity(app, "", "", "", "")
        }
    }
}
