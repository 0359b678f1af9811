/*
 * Holds the Activity used to open registration screens. It starts the user profile screen with the
 * phone number and the country picker for a result under the caller's request code. `getContext`
 * exposes the Activity to `RegPresenter`.
 */
package kz.prilano.VTalk.activity.registration;

import android.app.Activity;

public class RegNavigator {
    private Activity context;

    public RegNavigator(Activity context) {
        this.context = context;
    }

    public void launchUserProfileActivity(String phoneNumber){
        RegUserProfileActivity.Companion.launch(context, phoneNumber);
    }

    public void launchCountryActivityForResult(int requestCode){
        CountryActivity.launchActivity(context, requestCode);
    }

    public Activity getContext() {
        return context;
    }
}
