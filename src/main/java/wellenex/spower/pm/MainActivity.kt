/*
 * Lets the user enter an access code and email address, saves them in preferences, and asks a
 * server for the user's device list, which is then shown in a RecyclerView. Button clicks post
 * JSON requests as messages to mHandler. The handler tags each request with a RequestType, and
 * SendRequest adds the saved credentials before handing it to the shared WebAccess instance. A
 * Timer then polls WebAccess for the reply, and UpdateDeviceList parses it into DeviceList and the
 * list view. UserInfo must be set by the enter button before any request is sent.
 */
package wellenex.spower.pm

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.Timer
import kotlin.concurrent.timerTask

import org.json.JSONArray
import org.json.JSONObject

/**
 * Values for Message.what in mHandler; LOGIN and REFRESH both send LoadDevices and wait for the
 * reply, and UPDATEDEVICE sends without waiting.
 */
val LOGIN :Int = 1
val SENDCOMMAND :Int = 10
val UPDATEDEVICE :Int = 13
val REFRESH :Int = 20

val POWERSTATUS_ON     = "N"
val POWERSTATUS_OFF    = "F"

val ALARM_WATERSINK    = 31
val ALARM_TEMPERATURE_L1 = 41
val ALARM_TEMPERATURE_L2 = 42

class MainActivity : AppCompatActivity() {
    val VALIDATECOMMAND     :Int=0
    /**
     * Read by SendRequest and the refresh button for the credentials sent with every request.
     */
    lateinit var UserInfo :cUserInfo
    var IsNeededAutoRefresh :Boolean = false
    lateinit var editor : SharedPreferences.Editor
    /**
     * Holds the last non-empty Results array; the SENDCOMMAND polling loop scans it, so it must
     * have been filled by an earlier reply.
     */
    lateinit var DeviceList : JSONArray
    var ExceptionStatus :Boolean= false

    lateinit var CommandInfo : cCommandInfo

    /**
     * Counts timer ticks since the latest wait began; it is a field, so any timer still running
     * also advances it.
     */
    var RefreshCount  :Int = 0
    var MessageCount :Int = 0

    /**
     * The poll timer first fires after DELAY_ms and then every PERIOD_ms;
     * TIMELIMIT_WAITINGRESPONSE caps the wait, measured in ticks times PERIOD_ms.
     */
    val PERIOD_ms = 500
    val DELAY_ms  = 1000
    val TIMELIMIT_WAITINGRESPONSE :Int = 10000

    /**
     * One instance serves every request, so a new request clears the state that any earlier poll
     * was reading.
     */
    val WebAccess: cWebAccess = cWebAccess()

    /**
     * The system property "server.url" overrides the built-in endpoint.
     */
    val DEFAULTPATH_URL : String = System.getProperty("server.url", "https://app-server.example/BPM/BPMUser/UserPage4AppV03.php")


    /**
     * Bound to the main looper, so handleMessage runs on the UI thread; the polling task runs on
     * the Timer's own thread.
     */
    val mHandler = object : Handler(Looper.getMainLooper()) { // Handle incoming messages here
        override fun handleMessage (msg: Message) {
            super.handleMessage(msg)
            // Every message sent here must carry a JSONObject in obj, or this cast throws.
            val request :JSONObject = msg.obj as JSONObject
            var isWaitingResponce = false
            val what :Int = msg.what
            MessageCount=MessageCount+1
            Log.d("[msg]", msg.what.toString())

            // A message that arrives while WebAccess reports a pending request is dropped, not
            // queued.
            if(WebAccess.IsWaiting) return
            // Send the request first time.
            if(msg.what==LOGIN) {
                request.put ("RequestType", "LoadDevices")
                SendRequest(request)
                isWaitingResponce = true
            }
            else if(msg.what==UPDATEDEVICE) {
                request.put ("RequestType", "UpdateDevice")
                SendRequest(request)
            }
            else if(msg.what== SENDCOMMAND) {
                request.put ("RequestType", "SendCommand")
                SendRequest(request)
                isWaitingResponce = true
            }
            else if(msg.what==REFRESH) {
                request.put ("RequestType", "LoadDevices")
                SendRequest(request)
                isWaitingResponce = true
            }
            // Only UPDATEDEVICE skips the wait, so its reply is never parsed here.
            if(!isWaitingResponce) return


            RefreshCount=0

            var retryCount = 0
            val period   : Long  = PERIOD_ms.toLong()
            val delay   : Long = DELAY_ms.toLong()
            // Poll for the response until it arrives, the retries run out or the time limit passes.
            val timer = Timer()
            // Each tick checks for a reply; for SENDCOMMAND it keeps reloading devices until one
            // shows the expected IsCalled value.
            timer.schedule(timerTask{
                Log.d("[WebAccess]", "Waiting ................")
                RefreshCount=RefreshCount+1
                if (WebAccess.IsResponded) {
                    UpdateDeviceList()

                    Log.d("[RETRY]", retryCount.toString())
                    // After a command, the device list is scanned for acknowledged devices; other
                    // request types stop polling as soon as any reply is parsed.
                    if(what== SENDCOMMAND) {
                        var isConfirmed=0
                        var IsCalled = -99
                        for (i in 0 until DeviceList.length()) {
                            val dev : JSONObject = DeviceList.getJSONObject(i);
                            try {
                                // Devices without a numeric IsCalled are skipped.
                                IsCalled=dev.getInt("IsCalled")
                            }catch (e :Exception) {
                                continue
                            }
                            // Only devices whose IsCalled equals 19 get an UpdateDevice message
                            // that resets IsCalled to 0.
                            if(IsCalled!= 19 )continue

                            Log.d("[SNo]", dev.getString("SNo")+ ", " + dev.getString("PowerStatus") )
                            val JsonObj = JSONObject()
                            JsonObj.put("RequestType", "UpdateDevice")
                            JsonObj.put("SNo", dev.getString("SNo"))

                            JsonObj.put("IsCalled", 0)
                            // Posted back through this handler, so each reset goes through the
                            // same IsWaiting gate as any other message.
                            sendMessage(obtainMessage(UPDATEDEVICE, JsonObj))
                            isConfirmed=1
                        }
                        // If no device was acknowledged, LoadDevices is sent again, up to 10 times
                        // before polling stops.
                        if(isConfirmed!=0) timer.cancel()
                        else {
                            val JsonObj = JSONObject()
                            JsonObj.put("RequestType", "LoadDevices")

                            SendRequest(JsonObj)
                            ++retryCount
                            if(retryCount>=10) {
                                isWaitingResponce=false
                                timer.cancel()
                                return@timerTask
                            }
                        }
                    }
                    else {
                        timer.cancel()
                    }

                }

                // Example: the first tick is at 1000 ms with RefreshCount 1; at tick 21, elapsed
                // is 21 × 500 = 10500 > 10000, so the timer stops about 11 s after the request.
                val elapsed = RefreshCount* PERIOD_ms
                if(elapsed > TIMELIMIT_WAITINGRESPONSE) {
                    Log.d("[WebAccess]", "Timeout occurred")
                    timer.cancel()
                }

            }, delay, period)

            // The timer has not run yet at this point, so these messages reflect the
            // ExceptionStatus left by the previous parsed reply.
            if(ExceptionStatus) { Toast.makeText(getApplicationContext(), "Please check Access-code or Email-address", Toast.LENGTH_SHORT).show() }

            if(ExceptionStatus) {
                val tv_notice : TextView = findViewById(R.id.tv_notice)
                tv_notice.setText("Please check Access Code or Email Address")
            }
            else {
                val tv_notice : TextView = findViewById(R.id.tv_notice)
                tv_notice.setText("")
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false))


        // Preferences private to this activity hold the last accepted credentials.
        val sp : SharedPreferences = getPreferences(Context.MODE_PRIVATE)
        val AC :String? = sp.getString("AccessCode", "")
        val EA :String?    = sp.getString("EmailAddress", "")

        // Saved values are restored only when the stored code is exactly 32 characters; a missing
        // code reads as "" and shows hints instead.
        if(AC?.length==32) {
            findViewById<EditText>(R.id.et_emailaddress).setText(EA)
            findViewById<EditText>(R.id.et_accesscode).setText(AC)
        }
        else {
            findViewById<EditText>(R.id.et_emailaddress).hint="Email@Address"
            findViewById<EditText>(R.id.et_accesscode).hint="(Paste it from your email)"
        }

        val bt_enterinfo : Button = findViewById(R.id.bt_enterinfo)
        bt_enterinfo.setOnClickListener {
            val editAC :EditText = findViewById(R.id.et_accesscode)
            val AC :String = editAC.text.toString()

            val editEA :EditText = findViewById(R.id.et_emailaddress)
            val EA :String = editEA.text.toString()

            // Input is accepted only when the code has exactly 32 characters and the email
            // contains "@".
            if(AC.length!=32) {
                Toast.makeText(this, "Check Access Code or Email Address", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            if(!EA.contains("@")) {
                Toast.makeText(this, "Check Access Code or Email Address", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // UserInfo is set only from accepted input. The refresh button reads it, so pressing
            // refresh before this has run throws.
            UserInfo = cUserInfo(AC, EA)

            val editor=  sp.edit()
            editor.putString("AccessCode",AC )
            editor.putString("EmailAddress",EA)
            editor.apply()

            val JsonObj = JSONObject()
            JsonObj.put("RequestType", "LoadDevices")
            JsonObj.put("AccessCode", AC)
            JsonObj.put("EmailAddress", EA)

            val msg: Message = mHandler.obtainMessage()
            msg.what = LOGIN
            msg.obj = JsonObj
            msg.arg1 = 11
            mHandler.sendMessage(msg)

        }

        val bt_refresh : Button = findViewById(R.id.bt_refresh)
        bt_refresh.setOnClickListener {
            val JsonObj = JSONObject()
            JsonObj.put("AccessCode", UserInfo.accessCode)
            JsonObj.put("EmailAddress", UserInfo.emailAddress)

            val msg: Message = mHandler.obtainMessage()
            msg.what = REFRESH
            msg.obj = JsonObj
            msg.arg1 = 11
            mHandler.sendMessage(msg)
        }

    }


    /**
     * Credentials from UserInfo overwrite any EmailAddress or AccessCode the caller put in the
     * request.
     */
    fun SendRequest (request: JSONObject ) {
        request.put("EmailAddress", UserInfo.emailAddress)
        request.put("AccessCode", UserInfo.accessCode)

        // Cleared before each post; the polling timer reads IsResponded and ResponseString from
        // this same instance.
        WebAccess.ClearValues()
        WebAccess.Request_POST(DEFAULTPATH_URL, request)
    }


    /**
     * The response must hold a "Results" array whose entries each have a DeviceID. Otherwise
     * ExceptionStatus is set and nothing else changes.
     */
    fun UpdateDeviceList () {
        try {
            val JsonObj : JSONObject = JSONObject(WebAccess.ResponseString)
            val arr = JsonObj.getJSONArray("Results")
            // This is cleared once Results is found, but a later missing DeviceID still ends in
            // the catch and sets it again.
            ExceptionStatus = false
            var i :Int = 0
            var arr2 = JSONArray()
            while (i < arr.length()) {
                val jsonObj :JSONObject = arr.getJSONObject(i)
                // getString throws when an entry lacks DeviceID, which aborts the whole update.
                Log.d("iii$i", jsonObj.getString("DeviceID"))
                arr2.put(i, jsonObj)
                i++
            }
            // An empty Results array leaves the previous DeviceList in place.
            if(i>0)DeviceList=arr2

            if(arr==null)return

            // Views are changed on the UI thread because this runs from the Timer thread.
            runOnUiThread() {
                findViewById<LinearLayout>(R.id.ll_intro).visibility=View.GONE
                findViewById<Button>(R.id.bt_refresh).visibility=View.VISIBLE
                // The adapter gets the raw Results array, the credentials and mHandler, so each
                // reply rebuilds the whole list.
                findViewById<RecyclerView>(R.id.recyclerView).adapter = RecyclerAdapter1(arr, UserInfo, mHandler )
            }
        }catch (e :Exception) {
            // Responses that cannot be read as a device list leave it unchanged and set ExceptionStatus.
            ExceptionStatus = true
        }

    }
}
