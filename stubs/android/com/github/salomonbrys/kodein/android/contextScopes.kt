// Stand-in for kodein-android's private registry map (AndroidScopes.kt), which serviceScope.kt reads.
package com.github.salomonbrys.kodein.android

import android.content.Context
import com.github.salomonbrys.kodein.ScopeRegistry
import java.util.WeakHashMap

internal val _contextScopes = WeakHashMap<Context, ScopeRegistry>()
