/*
 * Tests cWebAccess against real local HTTP endpoints. Requests answer asynchronously, so each
 * check first waits for IsResponded. One test sends the same parameters through the three GET
 * variants to a StubServer. The other calls a port with no listener to get the failure value and
 * then checks that ClearValues resets the state.
 */
package wellenex.spower.pm

import java.io.File
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class cWebAccessTest {
    /**
     * Uses plain sleeps without idling the main looper, so it depends on IsResponded being set off
     * the main thread's queue.
     */
    private fun waitForAnswer(web: cWebAccess) {
        val end = System.currentTimeMillis() + 10000
        while (!web.IsResponded) {
            check(System.currentTimeMillis() < end) { "no answer" }
            Thread.sleep(20)
        }
    }

    @Test
    fun getFormsSendTheParamsAsAQueryString() {
        val stub = StubServer(File("stubs/accounts.json"))
        try {
            val params = JSONObject().put("RequestType", "LoadDevices")
                .put("EmailAddress", "kim@example.com").put("AccessCode", "0123456789abcdef0123456789abcdef")
            // Bound references with cWebAccess as receiver let one loop body call each variant;
            // each gets a new cWebAccess so flags never carry over between calls.
            val calls = listOf<cWebAccess.(String, JSONObject) -> Unit>(
                cWebAccess::Request_GET, cWebAccess::Request_GET5m, cWebAccess::Request_GET10m)
            for (call in calls) {
                val web = cWebAccess()
                web.call(stub.url, params)
                waitForAnswer(web)
                assertEquals(1, web.ResponseValue)
                assertFalse(web.IsWaiting)
                // Four results are the four devices of the account whose credentials are in
                // params.
                assertEquals(4, JSONObject(web.ResponseString).getJSONArray("Results").length())
            }
        } finally {
            stub.stop()
        }
    }

    @Test
    fun aFailedCallGivesMinusOneAndClearValuesResets() {
        // Binds a free port and closes it at once, so nothing listens there and the request fails.
        val port = ServerSocket(0).use { it.localPort }
        val web = cWebAccess()
        web.Request_GET("http://127.0.0.1:$port/page.php", JSONObject().put("x", 1))
        waitForAnswer(web)
        assertEquals(-1, web.ResponseValue)
        assertTrue(web.IsResponded)

        // Set by hand so that the reset to "-" is visible.
        web.ResponseString = "answer"
        web.ClearValues()
        assertFalse(web.IsResponded || web.IsWaiting)
        assertEquals("-", web.ResponseString)
    }
}
