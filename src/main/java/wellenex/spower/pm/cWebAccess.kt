/*
 * Sends HTTP POST and GET requests through OkHttp without blocking and reports the outcome through
 * fields that the caller polls. Each request method turns a JSONObject's key-value pairs into a
 * form body or a query string, enqueues the call and returns at once. OkHttp's callback thread
 * later writes ResponseString and ResponseValue, then sets IsResponded. IsResponded stays true
 * after a result, so ClearValues has to run before the instance is reused, or a new result cannot
 * be told apart from the old one.
 */
package wellenex.spower.pm

import android.util.Log

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

class cWebAccess {
    @Volatile var ResponseString = "-"
    var IsCalled = false
    @Volatile var IsResponded = false
    @Volatile var IsWaiting = false
    /**
     * Becomes 1 whenever onResponse runs, which includes HTTP error statuses, and -1 when
     * onFailure runs.
     */
    @Volatile var ResponseValue = 0

    /**
     * Leaves ResponseValue alone, so it still holds the previous outcome until the next callback
     * overwrites it.
     */
    fun ClearValues(){
        IsResponded = false
        IsCalled = false
        IsWaiting = false
        ResponseString = "-"
    }

    /**
     * Sends the parameters as a URL-encoded form body, converting each value with getString, and
     * returns before the server answers.
     */
    fun Request_POST(pageAddress : String, Params : JSONObject){
        Log.d("[Param-POST]", Params.toString())
        val mediaType: MediaType? = "application/json; charset=utf-8".toMediaTypeOrNull()
        val requestBody = FormBody.Builder()
        var pkeys = Params.keys()
        while(pkeys.hasNext()) {
            var pkey = pkeys.next()
            requestBody.add(pkey, Params.getString(pkey))
        }
        val request = Request.Builder()
                .url(pageAddress)
                .post(requestBody.build())
                .build()
        // A fresh client with OkHttp's default timeouts, unlike the GET methods, which set their
        // own.
        var client = OkHttpClient()

        // Set before enqueue so that a fast callback clearing it cannot be followed by this
        // assignment.
        IsWaiting = true
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // Runs before the assignment below, so it logs the previous ResponseString.
                Log.d("[Responded]", ResponseString)
                val body = response.body?.string()
                // When the body is null, calling toString on it gives the text "null" rather than
                // throwing.
                ResponseString = body.toString()
                Log.d("[Response]", ResponseString)
                ResponseValue = 1
                IsResponded = true
                IsWaiting = false
            }
            override fun onFailure(call: Call, e: IOException) {
                Log.d("요청 실패", "${e.toString()}")
                ResponseValue = -1
                IsResponded = true
                IsWaiting = false
            }
        })
        Log.d("[REQ-POST]", "request : "+ request.toString())
    }

    /**
     * Builds the query by appending key=value& for each entry, with values URL-encoded as UTF-8
     * and keys left as they are. For example, "base" with {"q":"a b"} becomes "base?q=a+b&",
     * keeping the trailing "&".
     */
    fun Request_GET(pageAddress: String, Params: JSONObject){
        var url = pageAddress +"?"
        var pkeys = Params.keys()
        while(pkeys.hasNext()) {
            var pkey = pkeys.next()
            url += pkey + "=" + URLEncoder.encode(Params.getString(pkey), "UTF-8") + "&"
        }
        val request = Request.Builder()
                .url(url)
                .build()
        // Connect and write are limited to 3 s and read to 10 s; exceeding any of them ends in
        // onFailure with ResponseValue -1.
        var client = OkHttpClient.Builder()
                .writeTimeout(3, TimeUnit.SECONDS)
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
        Log.d("[REQ-GET]", "request : "+ request.toString())
        IsWaiting = true
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                Log.d("[RES-G]", "response : " + body)
                ResponseString = body.toString()
                ResponseValue = 1
                IsResponded = true
                IsWaiting = false
            }
            override fun onFailure(call: Call, e: IOException) {
                Log.d("요청 실패", "${e.toString()}")
                ResponseValue = -1
                IsResponded = true
                IsWaiting = false
            }
        })
    }

    /**
     * Same as Request_GET except the read timeout is 300 s. It never sets or clears IsWaiting, so
     * that flag keeps whatever value it had before.
     */
    fun Request_GET5m(pageAddress: String, Params: JSONObject){
        var url = pageAddress +"?"
        var pkeys = Params.keys()
        while(pkeys.hasNext()) {
            var pkey = pkeys.next()
            url += pkey + "=" + URLEncoder.encode(Params.getString(pkey), "UTF-8") + "&"
        }
        val request = Request.Builder()
                .url(url)
                .build()
        var client = OkHttpClient.Builder()
                .writeTimeout(3, TimeUnit.SECONDS)
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .build()
        Log.d("[REQ-GET5m]", "request : "+ request.toString())
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                Log.d("[RES-G]", "response : " + body)
                ResponseString = body.toString()
                ResponseValue = 1
                IsResponded = true
            }
            override fun onFailure(call: Call, e: IOException) {
                Log.d("요청 실패", "${e.toString()}")
                ResponseValue = -1
                IsResponded = true
            }
        })
    }

    /**
     * Same as Request_GET5m with a 600 s read timeout; IsWaiting is likewise left unchanged.
     */
    fun Request_GET10m(pageAddress: String, Params: JSONObject){
        var url = pageAddress +"?"
        var pkeys = Params.keys()
        while(pkeys.hasNext()) {
            var pkey = pkeys.next()
            url += pkey + "=" + URLEncoder.encode(Params.getString(pkey), "UTF-8") + "&"
        }
        val request = Request.Builder()
                .url(url)
                .build()
        var client = OkHttpClient.Builder()
                .writeTimeout(3, TimeUnit.SECONDS)
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(600, TimeUnit.SECONDS)
                .build()
        Log.d("[REQ-GET10m]", "request : "+ request.toString())
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                Log.d("[RES-G]", "response : " + body)
                ResponseString = body.toString()
                ResponseValue = 1
                IsResponded = true
            }
            override fun onFailure(call: Call, e: IOException) {
                Log.d("요청 실패", "${e.toString()}")
                ResponseValue = -1
                IsResponded = true
            }
        })
    }
}
