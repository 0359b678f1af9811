package kz.prilano.VTalk.api.database

import android.content.Context
import com.github.salomonbrys.kodein.android.appKodein
import com.github.salomonbrys.kodein.instance

/**
 * Looks up DataHelper from the application-level Kodein container via this Context.
 */
fun Context.getDataHelper(): DataHelper {
    return appKodein().instance()
}
