/*
 * Kodein module that provides one shared HistoryDetailsPresenterImpl for HistoryDetailsPresenter,
 * built from the injector so it can fetch its own dependencies.
 */
@file:JvmName("HistoryDetailsPresenterImplKt")

package kz.prilano.call.activity.history

import com.github.salomonbrys.kodein.Kodein
import com.github.salomonbrys.kodein.bind
import com.github.salomonbrys.kodein.singleton

val historyDetailsPresenterModule = Kodein.Module {
    bind<HistoryDetailsPresenter>() with singleton { HistoryDetailsPresenterImpl(this) }
}
