/*
 * Shows a feedback form whose draft text is kept in the data helper between visits and, when
 * confirmed, is sent through XMPPService with device and account details added. onCreate restores
 * the draft and attaches a watcher that caps the message length. Pressing back saves the current
 * text as the draft, while a successful send clears the draft and closes the screen.
 * appendSystemInformation builds the outgoing text from the email field, the message and system
 * data.
 */
package kz.prilano.VTalk.activity.feedback

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem

import kotlinx.android.synthetic.main.activity_feedback.*

import kz.prilano.VTalk.R
import kz.prilano.VTalk.api.database.getDataHelper
import kz.prilano.VTalk.base.BaseActivity
import kz.prilano.VTalk.repo.getContactManager
import kz.prilano.VTalk.service.XMPPService

import org.jetbrains.anko.longToast
import org.jetbrains.anko.toast

class FeedbackActivity : BaseActivity() {
    /**
     * Upper bound on the message length in characters; the watcher rejects any edit that would go
     * past it.
     */
    private val MAX_MESSAGE_LENGTH = 10000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        toolbar.setTitle(R.string.feedback_form)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        message_text.setText(getDataHelper().feedbackText)

        // Reverts any edit that pushes the text past MAX_MESSAGE_LENGTH
        message_text.addTextChangedListener(object : TextWatcher {
            // Cursor position captured before each change, so a rejected edit can put the cursor
            // back where it was.
            internal var lastSpecialRequestsCursorPosition: Int = 0
            // Last text that stayed within the limit; it starts as the restored draft and is what
            // the field reverts to.
            internal var specialRequests: String = message_text.getText().toString()

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                lastSpecialRequestsCursorPosition = message_text.getSelectionStart()
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                // The watcher is detached while it may call setText, because that call would
                // otherwise fire this watcher again and recurse.
                message_text.removeTextChangedListener(this)
                // For example, pasting into a field of 9,990 characters so that it reaches 10,005
                // restores the previous 9,990-character text and shows an error toast.
                if (message_text.getText().length > MAX_MESSAGE_LENGTH) {
                    message_text.setText(specialRequests)
                    message_text.setSelection(lastSpecialRequestsCursorPosition)
                    toast(R.string.feedback_error_full)
                } else {
                    specialRequests = message_text.getText().toString()
                }
                message_text.addTextChangedListener(this)
            }
        })
    }

    override fun onBackPressed() {
        getDataHelper().feedbackText = message_text.getText().toString()
        super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.simple_ok, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            // An empty message only marks the field with an error, and the draft is left
            // unchanged.
            R.id.ok -> if (message_text.getText().length == 0) {
                message_text.setError(getString(R.string.feedback_error_empty))
            } else {
                XMPPService.sendFeedback(this@FeedbackActivity, appendSystemInformation())
                longToast(R.string.feedback_toast_ok)
                getDataHelper().feedbackText = ""
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The version falls back to 0.0 when the package lookup throws. The result puts each item on
     * its own line: email, message, contact name and user, app version, manufacturer and model,
     * kernel version, build display and connection login.
     */
    fun appendSystemInformation(): String {
        val user = (getContactManager().getContactItem(getContactManager().connectionUserId))
        var version = "0.0"
        try {
            val `inf` = packageManager.getPackageInfo(packageName, 0)
            version = `inf`.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return "Email: " + message_header.getText() + "\n" +
                message_text.getText() + "\n\n" +
                "Пользователь: " + user?.getName() + "\n" +
                user?.getUser() + "\n" +
                "Версия приложения " + version + "\n" +
                "Телефон: " + Build.MANUFACTURER + " - " + Build.MODEL + "\n" +
                System.getProperty("os.version") + "\n" +
                Build.DISPLAY + "\n" +
                preferences.connectionLogin + "\n"
    }
}
