/*
 * Keeps one ScopeRegistry per support Fragment in a weak map, created on first request, and
 * synchronizes lookups so concurrent callers share one registry.
 */
package com.github.salomonbrys.kodein.android

import android.support.v4.app.Fragment
import com.github.salomonbrys.kodein.Scope
import com.github.salomonbrys.kodein.ScopeRegistry
import java.util.WeakHashMap

object supportFragmentScope: Scope<Fragment> {

    /**
     * Weak keys let an entry go once its Fragment is otherwise unreachable.
     */
    private val _fragmentScopes = WeakHashMap<Fragment, ScopeRegistry>()
    override fun getRegistry(context: Fragment): ScopeRegistry {
        synchronized(_fragmentScopes) {
            return _fragmentScopes.getOrPut(context) { ScopeRegistry() }
        }
    }
}
