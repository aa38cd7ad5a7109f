/*
 * Unit-tests cDataManager's parsing helpers on inline JSON and XML, with no server involved. The
 * XML test chains them: parse to a node list, search that list for a tag at any depth, then turn
 * the found node's child elements into a JSONObject.
 */
package wellenex.spower.pm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class cDataManagerTest {
    private val data = cDataManager()

    @Test
    fun string2JSONArrayGivesTheObjectsUnderTheKey() {
        val list = data.String2JSONArray("""{"Results": [{"SNo": "1001"}, {"SNo": "1002"}]}""", "Results")!!
        assertEquals(listOf("1001", "1002"), list.map { it.getString("SNo") })
        // An empty array and text that is not JSON both give null rather than an empty list or an
        // exception.
        assertNull(data.String2JSONArray("""{"Results": []}""", "Results"))
        assertNull(data.String2JSONArray("<Results/>", "Results"))
    }

    @Test
    fun xmlNodesAreFoundAtAnyDepthAndTurnedIntoJSON() {
        val xml = "<root><list><device><SNo>1001</SNo><PowerStatus>N</PowerStatus></device></list></root>"
        assertEquals(1, data.String2XMLList(xml, "device")!!.length)

        val found = data.FindtheNodeList(data.String2XMLList(xml, "root")!!, "device")!!
        val json = data.XMLList2JSON(found)
        assertEquals("1001", json.getString("SNo"))
        assertEquals("N", json.getString("PowerStatus"))
        // A tag that is not present gives null.
        assertNull(data.FindtheNodeList(data.String2XMLList(xml, "root")!!, "missing"))
    }
}
