/*
 * Binds one shared DataBaseCall, created lazily from the Context that Kodein injects.
 */
package kz.prilano.call.api

import com.github.salomonbrys.kodein.Kodein
import com.github.salomonbrys.kodein.bind
import com.github.salomonbrys.kodein.instance
import com.github.salomonbrys.kodein.singleton

val apiModule = Kodein.Module{
    bind<DataBaseCall>() with singleton { DataBaseCall(instance()) }

}
