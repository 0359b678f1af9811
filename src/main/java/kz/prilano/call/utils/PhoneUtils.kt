/*
 * Phone string helpers that strip a number to digits and plus, pretty-print it with
 * libphonenumber, and rewrite a leading 8 as +7.
 */
package kz.prilano.call.utils

import android.util.Log

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

object PhoneUtils {

    fun normalize(number: String): String {
        val ret = number
                .replace("[^0-9+]+".toRegex(), "")

        return ret
    }

    fun formatPhone(phone: String) : String {
        var ret = phone

        val phoneUtil = PhoneNumberUtil.getInstance()
        try {
            // With a null default region, parse only accepts numbers in international form
            // starting with +; any other input throws, and the input is returned unchanged.
            val swissNumberProto = phoneUtil.parse(phone, null)

            var countryCode = swissNumberProto.countryCode
            var ph1 = swissNumberProto.nationalNumber.toString()

            // Only ten-digit national numbers are reformatted; for example, +77011234567 becomes
            // +7 (701) 123-45-67.
            if (ph1.length == 10) {
                ret = "+" + countryCode +
                        " (" + ph1.substring(0, 3) + ") " +
                        ph1.substring(3, 6) + "-" +
                        ph1.substring(6, 8) + "-" +
                        ph1.substring(8, 10)
            }

        } catch (e: NumberParseException) {
            Log.e(TAG, phone +" NumberParseException was thrown: " + e.toString())
        }

        return ret
    }

    fun localFormat(phone: String) : String {
        var ret = phone

        // phone must be non-empty, since first() throws otherwise; for example, 87011234567
        // becomes +77011234567.
        if (phone.first() == '8') {
            ret = "+7" + phone.substring(1)
        }

        return ret
    }
}
