/*
 * Registers the three repositories as Kodein singletons, each constructor argument resolved by
 * instance() from other bindings.
 */
@file:JvmName("RepoModuleKt")

package kz.prilano.VTalk.repo

import com.github.salomonbrys.kodein.*

val repoModule = Kodein.Module {
    bind<ContextDataRepo>() with singleton {
        ContextDataRepo(instance())
    }

    bind<ActionSendRepo>() with singleton {
        ActionSendRepo(instance(), instance())
    }

    bind<NetRepo>() with singleton {
        NetRepo(instance())
    }
}
