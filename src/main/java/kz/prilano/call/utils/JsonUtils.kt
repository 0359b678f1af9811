/*
 * Inline iteration over a JSONArray's objects; any element that is not an object makes
 * getJSONObject throw JSONException.
 */
package kz.prilano.call.utils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
inline fun JSONArray.foreachObject(action: (JSONObject) -> Unit) {
    for (i in 0..length()-1) {
        action.invoke(getJSONObject(i))
    }
}
