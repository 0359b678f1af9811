/*
 * Reports success, along with optional JSON data that defaults to null when left out.
 */
package kz.prilano.call.model.network

import org.json.JSONObject

data class NetworkResult(
    val success: Boolean,
    val data: JSONObject? = null,
)
