/*
 * Turns each call operation into a start request for XMPPService. startTask builds an Intent that
 * carries a numeric "task" extra plus named extras, then passes it to Context.startService.
 * Nothing is returned, so callers get no result back from the service through this path.
 */
package kz.prilano.call.service.xmpp

import android.content.Context
import android.content.Intent

import java.io.Serializable

import kz.prilano.VTalk.service.XMPPService

class XmppServiceExecutor(private val context: Context) : ICallTasks {

    private fun createIntent(task: Int, vararg params: Pair<String, Any?>): Intent {
        val intent = Intent(context, XMPPService::class.java)
                .putExtra("task", task)

        // A value that matches none of the branches, such as null, adds no extra for its key.
        for ((key, value) in params) {
            when (value) {
                is Int -> intent.putExtra(key, value)
                is String -> intent.putExtra(key, value)
                is Serializable -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
            }
        }
        return intent
    }

    private fun startTask(task: Int, vararg params: Pair<String, Any?>) {
        val intent = createIntent(task, *params)
        context.startService(intent)
    }

    // Task ids as handled by XMPPService
    override fun callAsk(to: String, room: String) {
        startTask(61, "to" to to, "room" to room)
    }

    override fun callAccept(to: String) {
        startTask(63, "to" to to)
    }

    /**
     * busy is sent as its own extra; when callers omit it, the interface default of false applies.
     */
    override fun callReject(to: String, busy: Boolean) {
        startTask(62, "to" to to, "busy" to busy)
    }
}
