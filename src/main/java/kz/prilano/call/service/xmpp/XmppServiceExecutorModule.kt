/*
 * Kodein module that binds one shared XmppServiceExecutor, built lazily with a Context taken from
 * the container through instance().
 */
@file:JvmName("XmppServiceExecutorKt")

package kz.prilano.call.service.xmpp

import com.github.salomonbrys.kodein.Kodein
import com.github.salomonbrys.kodein.bind
import com.github.salomonbrys.kodein.instance
import com.github.salomonbrys.kodein.singleton

val xmppServiceExecutorModule = Kodein.Module {
    bind<XmppServiceExecutor>() with singleton {
        XmppServiceExecutor(instance())
    }
}
