package kz.prilano.VTalk.activity.about

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import kz.prilano.VTalk.Constants
import kz.prilano.VTalk.R
import kz.prilano.VTalk.api.Preferences
import kz.prilano.VTalk.base.BaseActivity
import kz.prilano.VTalk.core.CustomView.CustomButton
import kz.prilano.VTalk.core.Log
import kz.prilano.VTalk.utils.Utils

import kotlinx.android.synthetic.main.about.*

import org.jetbrains.anko.onClick
import org.jetbrains.anko.toast

class AboutActivity : BaseActivity(), Constants {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.about)
        setSupportActionBar(toolbar)
        // The non-null assertion throws if setSupportActionBar did not install a bar.
        val bar = getSupportActionBar()!!
        bar.setDisplayHomeAsUpEnabled(true)
        // Computed once and shared by the click handler and the version label; if the package
        // lookup fails, both show "0.0".
        val version = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            "0.0"
        }
        button1.onClick {
            // Device fields and the login are read on each click, so the email reflects
            // preferences at the moment of sending.
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            val osVersion = System.getProperty("os.version")
            val display = Build.DISPLAY
            val login = preferences.connectionLogin
            val emailIntent = Intent(Intent.ACTION_SEND);
            // The message/rfc822 type limits the chooser to apps that handle email messages.
            emailIntent.setType("message/rfc822");
            // EXTRA_EMAIL expects an array of recipients, even for a single address.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.feedback_email)));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_email_subject));
            // Body lines: version, manufacturer and model, the kernel version from the os.version
            // property, the build display id, and the login, then blank lines so the user writes
            // below them.
            emailIntent.putExtra(Intent.EXTRA_TEXT,
                    "Версия приложения ${version}\nТелефон: $manufacturer - $model\n" +
                            "$osVersion\n" +
                            "$display\n$login"
                             + "\n\n\n")
            try {
                // createChooser shows the picker every time instead of using a default email app.
                startActivity(Intent.createChooser(emailIntent, getString(R.string.feedback_email_popout_header)))
            } catch (ex: android.content.ActivityNotFoundException) {
                toast(getString(R.string.feedback_email_not_installed))
            }
        }
        textView2.setText(getString(R.string.version) + " " + version)
        // Build type 2 shows its own copyright; build type 4 hides feedback and copyright
        if (Utils.getBuildType() == Constants.APP_ITYS) {
            textView3.setText(getString(R.string.copyright_itys))
        } else if (Utils.getBuildType() == Constants.APP_RUTA) {
            button1.setVisibility(View.GONE)
            textView3.setVisibility(View.GONE)
        }
        Log.w("AboutActivity", "Xmpp login: ${preferences.connectionLogin}")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            // The toolbar's up arrow is handled like Back; returning true marks the item as
            // consumed.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
