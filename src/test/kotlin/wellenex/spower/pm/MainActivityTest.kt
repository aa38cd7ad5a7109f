/*
 * Drives MainActivity under Robolectric against a StubServer built from stubs/accounts.json, with
 * a new stub and a new activity for each test. Tests type credentials through the real fields and
 * button, then wait with waitFor, which sleeps and runs the main looper in turn, because the
 * answers arrive on other threads. Assertions read the row views and also the stub's own device
 * JSON, which the stub changes as it answers, so a test can check both the screen and the server
 * side. The stub is stopped after each test.
 */
package wellenex.spower.pm

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/** The app as its users run it: MainActivity against the stub server with the sample accounts. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val code = "0123456789abcdef0123456789abcdef"
    /**
     * Properties initialise in declaration order, so server.url is set to this stub's address
     * before the activity on the next line is created; the stub's own comment names server.url as
     * the property that points the app at it.
     */
    private val stub = StubServer(File("stubs/accounts.json")).also { System.setProperty("server.url", it.url) }
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @After
    fun stop() = stub.stop()

    /**
     * Polls for up to 15 seconds, and a throw from done counts as not yet done. Each round sleeps
     * 50 ms for background work and then advances the main looper 50 ms so that posted UI updates
     * and timers run.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!runCatching(done).getOrDefault(false)) { // rows are briefly gone while a new list is laid out
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
            // Without this the paused Robolectric main looper would never run the callbacks that
            // redraw the list, and every wait would time out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    private fun enter(email: String, accessCode: String) {
        activity.findViewById<EditText>(R.id.et_emailaddress).setText(email)
        activity.findViewById<EditText>(R.id.et_accesscode).setText(accessCode)
        activity.findViewById<Button>(R.id.bt_enterinfo).performClick()
        // idle runs only the tasks already queued, which is enough for the input check and its
        // toast but not for a network answer.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position that is not laid out, so the !!
     * throws; inside waitFor that throw just means "try again".
     */
    private fun row(position: Int): View =
        activity.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(position)!!.itemView

    private fun rowText(position: Int, id: Int) = row(position).findViewById<TextView>(id).text.toString()

    private fun signIn() {
        enter("kim@example.com", code)
        // A holder at position 3 means all four sample devices are on screen.
        waitFor { activity.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(3) != null }
    }

    /**
     * Returns the live object inside the stub's first account, so changes made here, or by the
     * stub while it answers, are seen by both sides; first throws if no device has that SNo.
     */
    private fun stubDevice(sNo: String) = stub.accounts.getJSONObject(0).getJSONArray("Devices").let { devices ->
        (0 until devices.length()).map(devices::getJSONObject).first { it.getString("SNo") == sNo }
    }

    @Test
    fun opensWithHintsOrTheSavedLogin() {
        assertEquals("Email@Address", activity.findViewById<EditText>(R.id.et_emailaddress).hint)
        assertEquals("(Paste it from your email)", activity.findViewById<EditText>(R.id.et_accesscode).hint)

        // commit writes synchronously, so the values are stored before the second activity below
        // is built and fills its fields from them.
        activity.getPreferences(Context.MODE_PRIVATE).edit()
            .putString("AccessCode", code).putString("EmailAddress", "kim@example.com").commit()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("kim@example.com", again.findViewById<EditText>(R.id.et_emailaddress).text.toString())
        assertEquals(code, again.findViewById<EditText>(R.id.et_accesscode).text.toString())
    }

    @Test
    fun badInputSendsNothing() {
        // Two bad inputs: a 31-character code, made by dropping one character, and an email with
        // no '@'.
        for ((email, accessCode) in listOf("kim@example.com" to code.drop(1), "kim.example.com" to code)) {
            enter(email, accessCode)
            assertEquals("Check Access Code or Email Address", ShadowToast.getTextOfLatestToast())
            // Neither flag is set, so no request was started.
            assertFalse(activity.WebAccess.IsWaiting || activity.WebAccess.IsResponded)
        }
        assertEquals("", activity.getPreferences(Context.MODE_PRIVATE).getString("AccessCode", ""))
    }

    @Test
    fun signInShowsTheDevicesAndSavesTheLogin() {
        // Threads alive before sign-in, so the wait below looks only at Timer- threads that
        // sign-in started.
        val threads = Thread.getAllStackTraces().keys
        signIn()
        waitFor { Thread.getAllStackTraces().keys.none { it !in threads && it.name.startsWith("Timer-") } } // the poll's timer ends
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_intro).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bt_refresh).visibility)
        assertEquals(4, activity.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        assertEquals(code, activity.getPreferences(Context.MODE_PRIVATE).getString("AccessCode", ""))
    }

    @Test
    fun rowsFollowPowerStatusAndAlarms() {
        signIn()
        assertEquals("Kitchen heater", rowText(0, R.id.tv_mastername))
        assertEquals("1001", rowText(0, R.id.tv_commandno))
        assertEquals(" 끄기 호출", rowText(0, R.id.bt_commandname))
        assertEquals("512", rowText(0, R.id.et_newname))
        assertEquals(R.drawable.power_on, shadowOf(row(0).findViewById<ImageView>(R.id.iv_onoff).drawable).createdFromResId)
        assertEquals(R.drawable.power_off, shadowOf(row(1).findViewById<ImageView>(R.id.iv_onoff).drawable).createdFromResId)
        assertEquals("켜기 호출", rowText(1, R.id.bt_commandname))
        assertEquals("연결 안됨", rowText(2, R.id.bt_commandname))
        val alarms = listOf(
            Triple("Alarm : WATERSINK", Color.CYAN, Color.BLUE),
            Triple("Alarm : TOO HOT", Color.WHITE, Color.RED),
            Triple("Alarm : Over 50'C", Color.CYAN, Color.YELLOW))
        // Alarm i is checked on row i + 1; row 0 has no alarm and shows its plain value. The
        // background must be a ColorDrawable for the cast.
        alarms.forEachIndexed { i, (text, colour, background) ->
            val field = row(i + 1).findViewById<EditText>(R.id.et_newname)
            assertEquals(text, field.text.toString())
            assertEquals(colour, field.currentTextColor)
            assertEquals(background, (field.background as ColorDrawable).color)
        }
    }

    @Test
    fun switchTurnsTheDeviceOnAndClearsItsCall() {
        signIn()
        row(1).findViewById<Button>(R.id.bt_commandname).performClick()
        // In the stub, SendCommand only stores the command, and a later LoadDevices carries it out
        // and sets IsCalled to 19, so 0 here means a further request reset it.
        waitFor { rowText(1, R.id.bt_commandname) == " 끄기 호출" && stubDevice("1002").getInt("IsCalled") == 0 }
        // The stub sets "N" only when the stored command was "ON".
        assertEquals("N", stubDevice("1002").getString("PowerStatus"))
    }

    @Test
    fun refreshShowsTheServersChange() {
        signIn()
        // Changes the device on the server side only; the screen shows 640 once the refresh has
        // read the list again.
        stubDevice("1001").put("ADCValue", 640)
        activity.findViewById<Button>(R.id.bt_refresh).performClick()
        waitFor { rowText(0, R.id.et_newname) == "640" }
    }

    @Test
    fun refusedSignInShowsTheNoticeOnTheNextRequestUntilAListIsRead() {
        // The reversed code matches no account, so the stub answers with an Error object.
        enter("kim@example.com", code.reversed())
        waitFor { activity.ExceptionStatus }
        enter("kim@example.com", code.reversed())
        assertEquals("Please check Access-code or Email-address", ShadowToast.getTextOfLatestToast())
        assertEquals("Please check Access Code or Email Address", activity.findViewById<TextView>(R.id.tv_notice).text.toString())

        // Wait until the refused request is over so that the good sign-in is actually sent;
        // reading a list then clears ExceptionStatus.
        waitFor { !activity.WebAccess.IsWaiting }
        enter("kim@example.com", code)
        waitFor { !activity.ExceptionStatus }
    }
}
