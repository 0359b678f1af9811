/*
 * Keeps the registration screen's state and helpers: the chosen country, the phone number and the
 * app language. getCountryCode returns a country set through setCountryItem if there is one.
 * Otherwise it matches the SIM country code against the country list in CurrentState.
 * checkPhoneNumber turns raw input into a "+<country code><national number>" string with
 * libphonenumber. The phone number is kept in a field and in preferences, and survives activity
 * recreation through saveInstanceState and restoreInstanceState.
 */
package kz.prilano.VTalk.activity.registration;

import android.app.Activity;
import android.os.Bundle;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Locale;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.activity.main.MainActivity;
import kz.prilano.VTalk.api.Preferences;
import kz.prilano.VTalk.api.PreferencesKt;
import kz.prilano.VTalk.core.CountryItem;
import kz.prilano.VTalk.repo.CurrentState;
import kz.prilano.VTalk.utils.Utils;

public class RegTaskExecutor implements Constants
{
	private Activity context;
    private CurrentState currentState;
    private Preferences preferences;

    private String phoneNumber;
    private CountryItem countryItem;

    public RegTaskExecutor(Activity context)
	{
        this.context = context;
        currentState = CurrentState.Companion.getInstance(context);

        preferences = PreferencesKt.getPreferences(context);
    }

    public void setNoMedia()
    {
        Utils.getFilePath();
    }
    public void setLang(String lang)
    {
        // Nothing happens when the chosen language equals the stored one; otherwise the preference
        // is written, applied and the app restarted only if the user confirms the dialog.
        if(!lang.equals(preferences.getLang())){
            Utils.showMessageDialog(context.getString(R.string.restart_question), context, (dialog, which) -> {
                preferences.setLang(lang);
                Utils.applyLang(context, lang);
                MainActivity.Companion.restartApp(context);
            });
        }
    }
    public CountryItem getCountryCode()
    {
        CountryItem ret = null;
        // A country set through setCountryItem takes priority over SIM detection and is returned
        // as is.
        if(countryItem != null) ret = countryItem;
        else{
            String simCode = Utils.getSimCountryCode(context);
            if(simCode != null)
            {
                // The SIM code is upper-cased so it can match either the long or the short ISO
                // code of a country item; the first match wins, and the result stays null when
                // there is no SIM code or no match.
                simCode = simCode.toUpperCase();

                ArrayList<CountryItem> items = currentState.getCountryItems();
                for(CountryItem item : items)
                {
                    if(simCode.equals(item.getLongIso()) || simCode.equals(item.getShortIso()))
                    {
                        // The returned item is a new one holding only the caption and the phone
                        // code.
                        ret = new CountryItem(item.getCaption(), item.getPhoneCode());
                        break;
                    }
                }
            }
        }

        return ret;
    }
    public void setCountryItem(CountryItem countryItem)
    {
        this.countryItem = countryItem;
    }
    public String getCurrentLang()
    {
        String lang = preferences.getLang();
        // An empty stored language falls back to the device locale's language, which is then saved
        // so later calls return the stored value.
        if(lang.length() == 0){
            Locale locale = context.getResources().getConfiguration().locale;
            lang = locale.getLanguage();
            preferences.setLang(lang);
        }
        return lang;
    }
	public String checkPhoneNumber(String countryCode, String phone)
	{
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // Input starting with "+" is taken as a full international number and countryCode is
        // ignored; with a null region the parser needs that leading "+", so countryCode is
        // expected to carry it.
        String phoneNum = countryCode + phone;

        if(phone.startsWith("+")){
            phoneNum = phone;
        }

        try
		{
        	Phonenumber.PhoneNumber swissNumberProto = phoneUtil.parse(phoneNum, null);
        	
        	String countryCodeNew = Integer.toString(swissNumberProto.getCountryCode());
        	String phoneNew = Long.toString(swissNumberProto.getNationalNumber());
        	// For example, "+7" and "701 123 45 67" parse to country code 7 and national number
        	// 7011234567, giving "+77011234567" with the spacing dropped.
        	phoneNum = "+" + countryCodeNew + phoneNew;

		} 
		catch (NumberParseException e) {
			// On a parse failure the unnormalized string is returned instead.
			e.printStackTrace();
		}
        return phoneNum;
    }
    public void savePhoneNumber(String phone)
    {
        phoneNumber = phone;

        // The number is kept both in memory and in preferences.
        preferences.setTelNumber(phoneNumber);
    }
    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    public void saveInstanceState(Bundle outState)
    {
        // The "phoneNumber" key must match the one read in restoreInstanceState.
        outState.putString("phoneNumber", phoneNumber);
    }
    public void restoreInstanceState(Bundle savedInstanceState)
    {
        phoneNumber = savedInstanceState.getString("phoneNumber");
    }
}
