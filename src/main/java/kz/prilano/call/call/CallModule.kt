/*
 * Registers a Kodein module that builds one CallManager and one ProximityWakelockManager per
 * container. Their constructor arguments are resolved from bindings here or in the four imported
 * modules.
 */
package kz.prilano.call.call

import com.github.salomonbrys.kodein.Kodein
import com.github.salomonbrys.kodein.bind
import com.github.salomonbrys.kodein.instance
import com.github.salomonbrys.kodein.singleton
import kz.prilano.VTalk.call.repo.repoModule
import kz.prilano.call.activity.history.historyDetailsPresenterModule
import kz.prilano.call.api.apiModule
import kz.prilano.call.service.xmpp.xmppServiceExecutorModule

val callModule = Kodein.Module {
    // Each instance() is resolved by the type of the matching constructor parameter, so every one
    // of the four must have a binding in this container.
    bind<CallManager>() with singleton { CallManager(instance(), instance(), instance(), instance()) }
    bind<ProximityWakelockManager>() with singleton { ProximityWakelockManager(instance()) }

    import(repoModule)
    import(xmppServiceExecutorModule)
    import(apiModule)
    import(historyDetailsPresenterModule)
}
