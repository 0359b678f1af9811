package com.github.salomonbrys.kodein.android

import android.app.Service
import com.github.salomonbrys.kodein.Scope
import com.github.salomonbrys.kodein.ScopeRegistry

/**
 * Services Scope.
 *
 * A scope that lets you bind singletons that will be kept in memory at least as long as your service is not destroyed.
 */
object serviceScope: Scope<Service> {

    /**
     * The lock makes the lookup and the insert one step, so each service gets exactly one
     * registry.
     */
    override fun getRegistry(context: Service): ScopeRegistry {
        synchronized(_contextScopes) {
            return _contextScopes.getOrPut(context) { ScopeRegistry() }
        }
    }
}
