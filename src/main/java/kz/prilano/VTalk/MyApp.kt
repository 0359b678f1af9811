/*
 * Sets up the application process by building one dependency container when the object is
 * constructed and finishing setup in onCreate. onCreate creates the service container, configures
 * a Google Analytics tracker and publishes a typed view of the container. The tracker and the
 * typed view live in companion fields, so any code reading them before onCreate gets null.
 * BigSmiles loading starts on a background thread, so onCreate returns without waiting for it.
 */
package kz.prilano.VTalk

import android.support.multidex.MultiDexApplication
import com.github.salomonbrys.kodein.Kodein
import com.github.salomonbrys.kodein.KodeinAware
import com.github.salomonbrys.kodein.TKodein
import com.github.salomonbrys.kodein.bind
import com.github.salomonbrys.kodein.instance
import com.github.salomonbrys.kodein.provider
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import com.google.android.gms.maps.MapView
import kz.prilano.VTalk.activity.chatmvp.chatModule
import kz.prilano.VTalk.activity.main.mainPresenterModule
import kz.prilano.VTalk.activity.registration.deprecated.DefaultServiceContainer
import kz.prilano.VTalk.activity.registration.deprecated.ServiceContainer
import kz.prilano.VTalk.activity.registration.deprecated.ServiceContainerProvider
import kz.prilano.VTalk.api.apiModule
import kz.prilano.VTalk.api.getPreferences
import kz.prilano.VTalk.core.PhoneBook
import kz.prilano.VTalk.repo.BigSmiles
import kz.prilano.VTalk.repo.getContactManager
import kz.prilano.VTalk.repo.getCurrentState
import kz.prilano.VTalk.repo.repoModule
import kz.prilano.call.call.callModule
import org.jetbrains.anko.async

class MyApp : MultiDexApplication(), ServiceContainerProvider, KodeinAware {
    companion object {
        /**
         * Assigned in onCreate; the Java-facing tracker() accessor returns this same field.
         */
        var tracker: Tracker? = null

        @JvmStatic
        fun tracker(): Tracker? {
            return tracker
        }

        /**
         * Holds kodein.typed once onCreate runs.
         */
        var tKodein: TKodein? = null
    }

    // Application-wide bindings; imported modules come after the local ones
    override val kodein: Kodein = Kodein {
        // Each provider binding runs its lambda again on every request instead of caching a value.
        bind() from provider { applicationContext }
        bind() from provider { applicationContext.getContactManager() }
        bind() from provider { applicationContext.getPreferences() }
        bind() from provider { applicationContext.getCurrentState() }
        // instance() resolves the getInstance argument from this same container.
        bind() from provider { PhoneBook.getInstance(instance()) }

        import(callModule)
        import(chatModule)
        import(mainPresenterModule)
        import(repoModule)
        import(apiModule)
    }

    /**
     * Stays null until onCreate, so getServiceContainer returns null before then.
     */
    private var mServiceContainer: ServiceContainer? = null

    override fun onCreate() {
        super<MultiDexApplication>.onCreate()
        mServiceContainer = DefaultServiceContainer(this)
        val mGa = GoogleAnalytics.getInstance(this)
        // The dispatch period is in seconds, so hits are sent in batches every 30 minutes.
        mGa.setLocalDispatchPeriod(1800)
        tracker = mGa.newTracker(R.xml.app_tracker)
        // The !! can't throw here because tracker was assigned on the line before.
        tracker!!.enableExceptionReporting(true)
        tracker!!.enableAdvertisingIdCollection(true)
        tracker!!.enableAutoActivityTracking(true)
        // kodein is built at construction, so its typed view is ready here.
        tKodein = kodein.typed

        // Load BigSmiles in the background
        async { BigSmiles.getInstance(this@MyApp) }
    }

    /**
     * Preload google maps view.
     * Helps to reduce delay of showing the view first time user opens map
     */
    private fun preloadMap() {
        try {
            val mv = MapView(applicationContext)
            mv.onCreate(null)
            mv.onPause()
            mv.onDestroy()
        } catch (ignored: Exception) {
        }
    }

    /**
     * Returns null until onCreate has assigned the container.
     */
    override fun getServiceContainer(): ServiceContainer? {
        return mServiceContainer
    }
}
