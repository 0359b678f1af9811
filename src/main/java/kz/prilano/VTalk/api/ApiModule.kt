/*
 * Registers DataBase and DataHelper as Kodein singletons, each built once on first request from an
 * instance the container resolves.
 */
package kz.prilano.VTalk.api

import com.github.salomonbrys.kodein.Kodein
import com.github.salomonbrys.kodein.bind
import com.github.salomonbrys.kodein.instance
import com.github.salomonbrys.kodein.singleton
import kz.prilano.VTalk.api.database.DataBase
import kz.prilano.VTalk.api.database.DataHelper

val apiModule = Kodein.Module {
    bind<DataBase>() with singleton { DataBase(instance()) }
    bind<DataHelper>() with singleton { DataHelper(instance()) }
}
