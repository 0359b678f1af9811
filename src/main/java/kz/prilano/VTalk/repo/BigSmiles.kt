/*
 * Lazily builds one process-wide holder of the asset file names under stickers/smiles. getInstance
 * is synchronized and keeps only the application context. If listing the assets fails, items stays
 * empty.
 */
package kz.prilano.VTalk.repo

import android.content.Context

class BigSmiles private constructor(context: Context) {
    var items: List<String> = emptyList()
        private set

    init {
        try {
            items = context.getAssets().list("stickers/smiles")!!.toList()
        } catch(e: Exception) {
            items = ArrayList()
        }
    }


    companion object {
        private var inst: BigSmiles? = null

        @Synchronized
        fun getInstance(context: Context): BigSmiles {
            if(inst == null) {
                inst = BigSmiles(context.applicationContext)
            }
            return inst!!
        }
    }
}
