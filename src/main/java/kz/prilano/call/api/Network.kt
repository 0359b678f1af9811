/*
 * Sends a NetQuery to a fixed server with OkHttp and reduces the JSON reply to a NetworkResult
 * holding a success flag and the "data" object. GET requests carry only the path, while POST
 * serializes the query params into a JSON body. When basicAuth is set, an interceptor adds it to
 * each request. Each sendQuery builds a fresh client and executes synchronously on the caller's
 * thread.
 */
package kz.prilano.call.api

import android.util.Log
import kz.prilano.VTalk.NetMethod
import kz.prilano.call.model.base.NetQuery
import kz.prilano.call.model.network.NetworkResult
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * When basicAuth is non-null, it is sent as the exact Authorization header value.
 */
class Network(private val basicAuth: String?) {
    val URL: String = "http://call-server.example:8000"
    private val TAG = javaClass.simpleName
    private val JSON = MediaType.parse("application/json; charset=utf-8")

    /**
     * Every sendQuery call builds a new client with 20-second connect, write and read timeouts.
     */
    private fun configureClient(): OkHttpClient {
        val clientBuilder = OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
        basicAuth?.let {
            clientBuilder.addInterceptor(object : Interceptor {
                @Throws(IOException::class)
                override fun intercept(chain: Interceptor.Chain): Response {
                    val newRequest = chain.request().newBuilder()
                            .addHeader("Authorization", basicAuth)
                            .build()
                    return chain.proceed(newRequest)
                }
            })
        }
        return clientBuilder.build()
    }

    /**
     * Flattens the query.params pairs into one JSON object. String, Int, Long, Boolean and Array
     * values are written, with array elements put into a JSONArray as they are. Values of any
     * other type are logged but left out. For example, ("id", 5) and ("tags", arrayOf("a","b"))
     * give {"id":5,"tags":["a","b"]}.
     */
    private fun createBody(query: NetQuery): RequestBody {
        Log.d(TAG, "createBody json")
        val json = JSONObject()
        for (param in query.params) {
            if (param.second is String) {
                json.put(param.first, param.second as String)
            } else if (param.second is Int) {
                json.put(param.first, param.second as Int)
            } else if (param.second is Long) {
                json.put(param.first, param.second as Long)
            } else if (param.second is Boolean) {
                json.put(param.first, param.second as Boolean)
            } else if (param.second is Array<*>) {
                val jsonArr = JSONArray()
                val arr = param.second as Array<*>
                for (arrParam in arr) {
                    jsonArr.put(arrParam)
                }
                json.put(param.first, jsonArr)
            }
            Log.d(TAG, "param ${param.first}, value ${param.second}")
        }
        return RequestBody.create(JSON, json.toString())
    }

    fun sendQuery(query: NetQuery): NetworkResult {
        val client = configureClient()
        var result: JSONObject? = null
        var succ = false
        var data: JSONObject? = null
        try {
            // GET ignores query.params entirely, so only POST sends them.
            val request: Request = when (query.method) {
                NetMethod.get -> Request.Builder()
                        .url("$URL${query.url}")
                        .build()
                NetMethod.post -> {
                    val body = createBody(query)
                    Request.Builder()
                            .url("$URL${query.url}")
                            .post(body)
                            .build()
                }
            }
            Log.d(TAG, "send start, request = $request")
            // execute() blocks until a response arrives or a timeout fires, so callers run this
            // off the Android main thread.
            val response = client.newCall(request).execute()
            Log.d(TAG, "response $response")
            // A network error, a non-JSON body or a missing "data" object all end in the catch.
            // When only "data" is missing, result is already set, so success can be true while
            // data stays null.
            result = JSONObject(response.body()?.string())
            Log.d(TAG, "result $result")
            data = result.getJSONObject("data")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Success requires the top-level "result" to equal "success". For example,
        // {"result":"error"} or an unreachable server gives false.
        if (result != null && result.has("result")) {
            succ = result.getString("result") == "success"
        }
        Log.d(TAG, "send finish ${succ}")
        return NetworkResult(succ, data)
    }
}
