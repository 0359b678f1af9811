/*
 * Sends authenticated requests to the chat server's REST API and reports the results. Each
 * function builds its own OkHttp client with an interceptor that adds an HTTP Basic Authorization
 * header. It then blocks on a synchronous call until the response arrives. Feedback and token
 * calls only log the outcome. News, RSS-list and ban calls return nothing and instead post an
 * EventBus event that subscribers read. The news request copies the current selection from
 * share.rssList, so that selection should be filled before getNews is called.
 */
package kz.prilano.VTalk.api

import com.google.gson.Gson

import de.greenrobot.event.EventBus

import java.io.IOException

import kz.prilano.VTalk.Constants
import kz.prilano.VTalk.core.Ban.BanUserEvent
import kz.prilano.VTalk.core.Ban.BanUserJsonBody
import kz.prilano.VTalk.core.Log
import kz.prilano.VTalk.core.RSS.NewsAbstractEvent
import kz.prilano.VTalk.core.RSS.RssList
import kz.prilano.VTalk.core.RSS.RssListJsonBody
import kz.prilano.VTalk.core.RSS.RssListLoadedEvent
import kz.prilano.VTalk.repo.share
import kz.prilano.VTalk.utils.Utils

import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * Tag used by every log line in these functions.
 */
private val TAG = "ServerApi"

/**
 * Posts to the "token" endpoint with a fixed device value of "1" plus the token and language. The
 * outcome is only logged.
 */
fun sendGcmRegistrationToServer(user: String, pass: String, token: String, lang: String) {
    sendRequest(user, pass, "token", "device" to "1", "token" to token, "lang" to lang)
}

fun sendFeedbackToServer(user: String, pass: String, message: String) {
    sendRequest(user, pass, "feedback", "message" to message)
}

/**
 * Builds a flat JSON object from the pairs, POSTs it to the base URL plus api, and logs success or
 * failure. An IOException is caught and printed, so callers learn nothing of the outcome beyond
 * the log.
 */
private fun sendRequest(user: String, pass: String, api: String, vararg params: Pair<String, Any?>) {
    val json = JSONObject()
    // JSONObject.put replaces an existing key, so if two pairs share a name, the later one wins.
    params.forEach {
        json.put(it.first, it.second)
    }
    Log.i(TAG, "sendJsonToServer api $api, json $json")
    // Credentials.basic encodes user and pass into a "Basic ..." header value once. The
    // interceptor below then attaches it to each request made through this client.
    val credential = Credentials.basic(user, pass)
    val client = OkHttpClient.Builder()
            .addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val newRequest = chain.request().newBuilder()
                            .addHeader("Authorization", credential)
                            .build()
                    return chain.proceed(newRequest)
                }
            }).build()
    val urlPrefix = "http://chat-server.example:8000/api/v1/"
    // The api name is appended as is, so "feedback" gives ".../api/v1/feedback".
    val url = urlPrefix + api

    val JSON = MediaType.parse("application/json; charset=utf-8")
    val body = RequestBody.create(JSON, json.toString())
    val request = Request.Builder()
            .url(url)
            .post(body)
            .build()
    try {
        val response = client.newCall(request).execute()
        if (!response.isSuccessful) {
            Log.e(TAG, "sendJsonToServer api: $api, error: $response")
        } else {
            Log.i(TAG, "sendJsonToServer api $api success")
        }
        // The body is never read here; closing it releases the underlying connection.
        response.body()?.close()
    } catch (e: IOException) {
        e.printStackTrace()
    }
}

/**
 * Requests one page of news for the RSS feeds in share.rssList, then posts the given event. If
 * user or pass is empty, nothing is sent and no event is posted, so a subscriber waiting for it
 * receives nothing.
 */
fun getNews(user: String, pass: String, limit: Int, offset: Int, event: NewsAbstractEvent) {
    val requestBody = RssListJsonBody(limit, offset)
    // The list starts empty rather than null, so a null share.rssList still yields an empty
    // "rssList" array in the JSON.
    requestBody.rssList = arrayListOf() // список всех выбранных RSS лент
    share.rssList?.forEach {
        requestBody.rssList!!.add(RssList(it))
    }
    // Gson serialises the body object; the result is re-parsed into a JSONObject so the same text
    // is logged and sent.
    val json = JSONObject(Gson().toJson(requestBody))
    Log.i(TAG, "getNews request: $json")
    if (!(user.isEmpty() || pass.isEmpty())) {
        val credential = Credentials.basic(user, pass)
        val client = OkHttpClient.Builder()
                .addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        val newRequest = chain.request().newBuilder()
                                .addHeader("Authorization", credential)
                                .build()
                        return chain.proceed(newRequest)
                    }
                }).build()
        val url = "http://chat-server.example:8000/api/v1/news"

        val JSON = MediaType.parse("application/json; charset=utf-8")
        val body = RequestBody.create(JSON, json.toString())
        val request = Request.Builder()
                .url(url)
                .post(body)
                .build()
        try {
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                Log.e(TAG, "getNews, error: $response")
                // On a non-2xx reply the event is posted as received, without this code setting
                // responseBody or offset, and as a normal rather than sticky post.
                EventBus.getDefault().post(event)
            } else {
                Log.i(TAG, "getNews 200 offset: $offset")
                // string() reads the whole body into memory and consumes it.
                event.responseBody = response.body()?.string()
                // Lets subscribers tell pages apart; for example, limit 20 with offset 40 is the
                // third page.
                event.offset = offset
                // A sticky post keeps the latest event of this class in EventBus, so a subscriber
                // that registers after the request finishes still receives it.
                EventBus.getDefault().postSticky(event)
            }
            response.body()?.close()
        } catch (e: IOException) {
            e.printStackTrace()
            EventBus.getDefault().post(event)
        }
    }
}

/**
 * Fetches the available RSS feeds with a GET and reports them through a new RssListLoadedEvent.
 * Its responseBody is set only on success, so subscribers can detect failure by it staying unset.
 * Empty credentials send nothing and post nothing.
 */
fun getRssList(user: String, pass: String) {
    Log.i(TAG, "getRssList")
    if (!(user.isEmpty() || pass.isEmpty())) {
        val credential = Credentials.basic(user, pass)
        val client = OkHttpClient.Builder()
                .addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        val newRequest = chain.request().newBuilder()
                                .addHeader("Authorization", credential)
                                .build()
                        return chain.proceed(newRequest)
                    }
                }).build()
        // The build type picks the feed list: APP_ITYS builds ask for "itys", every other build
        // asks for "ruta".
        val endOfUrl =
                if (Utils.getBuildType() == Constants.APP_ITYS)
                    "news/list/itys"
                else
                    "news/list/ruta"

        val url = "http://chat-server.example:8000/api/v1/$endOfUrl"

        val request = Request.Builder()
                .url(url)
                .get()
                .build()
        try {
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                Log.e(TAG, "getRssList, error: $response")
                EventBus.getDefault().post(RssListLoadedEvent())
            } else {
                Log.i(TAG, "getRssList 200")
                val event = RssListLoadedEvent()
                event.responseBody = response.body()?.string()
                // A plain post, unlike getNews: only subscribers registered at this moment receive
                // it.
                EventBus.getDefault().post(event)
            }
            response.body()?.close()
        } catch (e: IOException) {
            e.printStackTrace()
            EventBus.getDefault().post(RssListLoadedEvent())
        }
    }
}

/**
 * Asks the server to ban userXmpp, and on success fills the event with the reply, the user and
 * isBan = true. On failure the event is posted without these fields being set here.
 */
fun banUser(user: String, pass: String, userXmpp: String, event: BanUserEvent) {
    val requestBody = BanUserJsonBody(userXmpp)
    val json = JSONObject(Gson().toJson(requestBody))
    Log.i(TAG, "banUser request: $json")
    if (!(user.isEmpty() || pass.isEmpty())) {
        val credential = Credentials.basic(user, pass)
        val client = OkHttpClient.Builder()
                .addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        val newRequest = chain.request().newBuilder()
                                .addHeader("Authorization", credential)
                                .build()
                        return chain.proceed(newRequest)
                    }
                }).build()
        val urlPrefix = "http://chat-server.example:8000/api/v1/"

        val url = urlPrefix + "ban_user"

        val JSON = MediaType.parse("application/json; charset=utf-8")
        val body = RequestBody.create(JSON, json.toString())
        val request = Request.Builder()
                .url(url)
                .post(body)
                .build()
        try {
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                Log.e(TAG, "banUser, error: $response")
                EventBus.getDefault().post(event)
            } else {
                Log.i(TAG, "banUser 200 user: $userXmpp")
                // apply logs the body text at warn level and passes the same value on unchanged to
                // responseBody.
                event.responseBody = ((response.body()?.string()).apply { Log.w(TAG, this) })
                event.userXmpp = userXmpp
                event.isBan = true
                EventBus.getDefault().post(event)
            }
            // Closing the response also closes its body, which string() has already consumed on
            // the success path.
            response.close()
        } catch (e: IOException) {
            e.printStackTrace()
            EventBus.getDefault().post(event)
        }
    }
}


/**
 * Mirrors banUser against "unban_user", but sets isBan = false on success. Both use BanUserEvent,
 * so subscribers tell ban from unban by isBan. On failure, isBan keeps whatever value the caller
 * gave it.
 */
fun unbanUser(user: String, pass: String, userXmpp: String, event: BanUserEvent) {
    val requestBody = BanUserJsonBody(userXmpp)
    val json = JSONObject(Gson().toJson(requestBody))
    Log.i(TAG, "unbanUser request: $json")
    if (!(user.isEmpty() || pass.isEmpty())) {
        val credential = Credentials.basic(user, pass)
        val client = OkHttpClient.Builder()
                .addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        val newRequest = chain.request().newBuilder()
                                .addHeader("Authorization", credential)
                                .build()
                        return chain.proceed(newRequest)
                    }
                }).build()
        val urlPrefix = "http://chat-server.example:8000/api/v1/"

        val url = urlPrefix + "unban_user"

        val JSON = MediaType.parse("application/json; charset=utf-8")
        val body = RequestBody.create(JSON, json.toString())
        val request = Request.Builder()
                .url(url)
                .post(body)
                .build()
        try {
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                Log.e(TAG, "unbanUser, error: $response")
                EventBus.getDefault().post(event)
            } else {
                Log.i(TAG, "unbanUser 200 user: $userXmpp")
                event.responseBody = ((response.body()?.string()).apply { Log.w(TAG, this) })
                event.userXmpp = userXmpp
                event.isBan = false
                EventBus.getDefault().post(event)
            }
            response.close()
        } catch (e: IOException) {
            e.printStackTrace()
            EventBus.getDefault().post(event)
        }
    }
}
