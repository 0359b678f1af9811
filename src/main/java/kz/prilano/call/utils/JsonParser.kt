/*
 * Reads fields from server JSON responses into plain values or models. Each parser returns null
 * for a null object. Any parse failure is logged and swallowed instead of thrown.
 */
package kz.prilano.call.utils

import java.util.ArrayList

import kz.prilano.call.call.model.CallMissedItem
import kz.prilano.call.model.network.NetworkError

import org.json.JSONObject

object JsonParser {

    fun getError(json: JSONObject?): NetworkError? {
        var ret: NetworkError? = null

        if (json != null) {
            // Both code and message must be present, because getString throws on a missing key; if
            // either is absent, ret stays null.
            try {
                val code: String = json.getString("code")
                val message: String = json.getString("message")
                ret = NetworkError(code, message)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        return ret
    }

    fun getLogin(json: JSONObject?): String? {
        var responseString: String? = null

        if (json != null) {
            try {
                responseString = json.getString("xmpp_login")
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        return responseString
    }

    fun getPassword(json: JSONObject?): String? {
        var responseString: String? = null

        if (json != null) {
            try {
                responseString = json.getString("pwd")
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        return responseString
    }

    fun getCallMissed(json: JSONObject?): List<CallMissedItem>? {
        var ret: MutableList<CallMissedItem>? = null

        if (json != null) {
            // The list exists before parsing starts. A missing messages array therefore yields an
            // empty list, and a bad entry partway through keeps the entries already added.
            ret = ArrayList()
            try {
                val arr = json.getJSONArray("messages")
                arr.foreachObject {
                    val phoneNumber = it.getString("from_user")
                    // date is kept as the raw string from the response, with no parsing.
                    val date = it.getString("date")
                    ret.add(CallMissedItem(user = phoneNumber, date = date))
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        return ret
    }
}
