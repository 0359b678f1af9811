/*
 * Registers HistoryRepo and NetRepo as Kodein singletons, each built once from two dependencies
 * that Kodein resolves by the constructor's parameter types.
 */
package kz.prilano.VTalk.call.repo

import com.github.salomonbrys.kodein.Kodein
import com.github.salomonbrys.kodein.bind
import com.github.salomonbrys.kodein.instance
import com.github.salomonbrys.kodein.singleton

import kz.prilano.call.repository.NetRepo

val repoModule = Kodein.Module {
    bind<HistoryRepo>() with singleton { HistoryRepo(instance(), instance()) }
    bind<NetRepo>() with singleton { NetRepo(instance(), instance()) }
}
