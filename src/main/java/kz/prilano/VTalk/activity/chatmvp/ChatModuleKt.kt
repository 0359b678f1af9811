/*
 * Builds the chat screen's Kodein module, where each service is a singleton created on first
 * request and then shared, and then adds the presenter bindings from chatPresenterModule. Services
 * resolve their dependencies from the enclosing container, so that container must also bind
 * Context, DataHelper, ContactManager and ActionSendRepo, none of which are bound here.
 */
package kz.prilano.VTalk.activity.chatmvp

import android.content.Context
import com.github.salomonbrys.kodein.Kodein
import com.github.salomonbrys.kodein.bind
import com.github.salomonbrys.kodein.instance
import com.github.salomonbrys.kodein.singleton
import kz.prilano.VTalk.activity.chatmvp.audio.AudioPlayerEx
import kz.prilano.VTalk.api.database.DataHelper
import kz.prilano.VTalk.base.Executor
import kz.prilano.VTalk.base.MainThread
import kz.prilano.VTalk.base.MainThreadImpl
import kz.prilano.VTalk.base.ThreadExecutor
import kz.prilano.VTalk.repo.ActionSendRepo
import kz.prilano.VTalk.repo.ContactManager
import kz.prilano.VTalk.service.ServiceExecutor

val chatModule = Kodein.Module {
    bind<MainThread>() with singleton { MainThreadImpl() }
    bind<Executor>() with singleton { ThreadExecutor() }

    // ServiceExecutor, ResApi and FileManager are bound below this point, which works because
    // singleton factories run only when first requested.
    bind<MessageRepo>() with singleton {
        MessageRepo(
                dataHelper = instance<DataHelper>(),
                contactManager = instance<ContactManager>(),
                serviceExecutor = instance<ServiceExecutor>(),
                resApi = instance<ResApi>(),
                fileManager = instance<FileManager>(),
                actionSendRepo = instance<ActionSendRepo>()
        )
    }
    bind<ServiceExecutor>() with singleton {
        ServiceExecutor(
                context = instance<Context>()
        )
    }
    bind<ContextUtils>() with singleton {
        ContextUtils(
                context = instance<Context>()
        )
    }

    bind<ResApi>() with singleton {
        ResApi(
                context = instance<Context>()
        )
    }

    bind<FileManager>() with singleton {
        FileManager(
                context = instance<Context>()
        )
    }
    // With no explicit type, this binds NotificationApi itself, and instance() infers Context from
    // the parameter type.
    bind() from singleton {
        NotificationApi(
                context = instance()
        )
    }
    bind() from singleton {
        ClipboardManagerApi(
                context = instance()
        )
    }
    // Receives the same FileManager singleton as MessageRepo.
    bind() from singleton {
        AudioPlayerEx(
                fileManager = instance()
        )
    }

    import(chatPresenterModule)
}
