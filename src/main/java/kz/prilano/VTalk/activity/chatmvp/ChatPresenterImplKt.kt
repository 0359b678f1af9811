/*
 * Registers a Kodein module that binds ChatPresenter to one shared ChatPresenterImpl, built with
 * this container.
 */
@file:JvmName("ChatPresenterImplKt")

package kz.prilano.VTalk.activity.chatmvp

import com.github.salomonbrys.kodein.*

val chatPresenterModule = Kodein.Module {
	bind<ChatPresenter>() with singleton { ChatPresenterImpl(this) }
}
