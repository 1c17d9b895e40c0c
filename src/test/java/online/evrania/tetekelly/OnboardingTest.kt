package online.evrania.tetekelly

import android.widget.EditText
import android.widget.RadioButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class OnboardingTest : AppTest() {
    @Test fun registersANewMember() {
        val a = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.nameInput).setText("Rudo")
        a.findViewById<EditText>(R.id.phoneInput).setText("0771 555 001")
        a.findViewById<EditText>(R.id.ageInput).setText("27")
        a.findViewById<RadioButton>(R.id.genderFemale).isChecked = true
        a.click(R.id.startBtn)
        waitFor("home") { shadowOf(a).nextStartedActivity?.component?.className == ChatsActivity::class.java.name }
        assertEquals("+263771555001", Store.phone(a))
        assertEquals("27", stub.members["+263771555001"]!!.age)
        assertTrue(Store.loadAiHistory(a).single().text.contains("Makadii Rudo"))
    }
}
