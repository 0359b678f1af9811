package kz.prilano.VTalk.activity.main

import com.github.salomonbrys.kodein.Kodein
import com.github.salomonbrys.kodein.bind
import com.github.salomonbrys.kodein.singleton

/**
 * Singleton binding: every MainPresenter lookup shares one MainPresenterImpl built from this
 * kodein.
 */
val mainPresenterModule = Kodein.Module {
    bind<MainPresenter>() with singleton { MainPresenterImpl(kodein) }
}
