// Stand-in for the app's server (the PHP page at MainActivity.DEFAULTPATH_URL) and for the power
// devices behind it. It listens on 127.0.0.1 only; point the app at it with -Dserver.url=<url>.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

/** Serves the accounts in dataFile: a JSON array of {EmailAddress, AccessCode, Devices}. */
class StubServer(dataFile: File) {
    val accounts = JSONArray(dataFile.readText())
    private val commands = HashMap<String, String>() // SNo to the CommandString its device has yet to carry out
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/BPM/BPMUser/UserPage4AppV03.php"

    init {
        server.createContext("/") { exchange ->
            // Like the page's $_REQUEST: the query string and the posted form together.
            val form = (exchange.requestURI.rawQuery ?: "") + "&" + exchange.requestBody.readBytes().decodeToString()
            val params = form.split("&").filter { "=" in it }.associate {
                val (key, value) = it.split("=", limit = 2)
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }
            val body = answer(params).toString().toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    @Synchronized
    private fun answer(params: Map<String, String>): JSONObject {
        val account = (0 until accounts.length()).map(accounts::getJSONObject).firstOrNull {
            it.getString("EmailAddress") == params["EmailAddress"] && it.getString("AccessCode") == params["AccessCode"]
        } ?: return JSONObject().put("Error", "Unknown EmailAddress or AccessCode")
        val devices = account.getJSONArray("Devices")
        val list = (0 until devices.length()).map(devices::getJSONObject)
        val device = list.firstOrNull { it.getString("SNo") == params["SNo"] }
        when (params["RequestType"]) {
            "LoadDevices" -> list.forEach(::runCommand)
            "SendCommand" -> if (device != null) {
                commands[device.getString("SNo")] = params.getValue("CommandString")
                device.put("IsCalled", params.getValue("IsCalled").toInt())
            }
            "UpdateDevice" -> device?.put("IsCalled", params.getValue("IsCalled").toInt())
        }
        return JSONObject().put("Results", devices)
    }

    /** The device's stand-in: it carries out its waiting command and reports IsCalled 19. */
    private fun runCommand(device: JSONObject) {
        val command = commands.remove(device.getString("SNo")) ?: return
        device.put("PowerStatus", if (command == "ON") "N" else "F").put("IsCalled", 19)
    }
}
