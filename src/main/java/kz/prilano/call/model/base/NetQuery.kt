/*
 * Describes one API request: its path, its NetMethod and its ordered named parameters.
 */
package kz.prilano.call.model.base

import kz.prilano.VTalk.NetMethod

interface NetQuery {
    val url: String

    val method: NetMethod

    val params: List<Pair<String, Any?>>

}
