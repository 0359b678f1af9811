/*
 * Runs the registration flow through three steps (language, phone, code), tracking the current one
 * in `regProgress` and telling `View` what to show. Phone and code input are validated, then sent
 * through `ServiceContainer`. Server results return as `RegPhoneEvent` and `RegCodeEvent` through
 * `onEvent`, which enable the next action, return to the phone step with an error, or on success
 * open the profile screen. The phone number, country and language are stored by `RegTaskExecutor`.
 * `onDestroy` clears `view`, `executor` and `regNavigator`, so no method that uses them may run
 * afterwards.
 */
package kz.prilano.VTalk.activity.registration;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.MyApp;
import kz.prilano.VTalk.activity.registration.deprecated.ServiceContainer;
import kz.prilano.VTalk.activity.registration.events.RegCodeEvent;
import kz.prilano.VTalk.activity.registration.events.RegPhoneEvent;
import kz.prilano.VTalk.base.permissions.PermHelper;
import kz.prilano.VTalk.core.CountryItem;
import kz.prilano.VTalk.repo.ActionSendRepo;
import kz.prilano.VTalk.repo.ContactManager;
import kz.prilano.VTalk.repo.CurrentStateKt;

public class RegPresenter implements Constants{

    private RegTaskExecutor executor;
    private ServiceContainer sc;
    private RegNavigator regNavigator;
    private static final int TIME_INTERVAL = 2000; // # milliseconds, desired time passed between two back presses.
    /**
     * Time of the last back press outside the phone step. It starts at 0, so the first press
     * always warns.
     */
    private long mBackPressed;
    private View view;
    /**
     * Step codes passed to `show` and saved under `REG_PROGRESS`; a fresh presenter starts at
     * `REG_LANG`.
     */
    private static final int REG_LANG = 0;
    private static final int REG_PHONE = 1;
    private static final int REG_CODE = 2;
    private static final String REG_PROGRESS = "regProgress";
    private int regProgress = 0;
    /**
     * Request code for the country picker, matched in `onActivityResult`.
     */
    private static final int RESULT_COUNTRY = 1;
    private ContactManager contactManager;
    private ActionSendRepo actionSendRepo;

    public RegPresenter(RegTaskExecutor executor,
                        ServiceContainer sc,
                        RegNavigator regNavigator,
                        View view) {

        this.executor = executor;
        this.sc = sc;
        this.regNavigator = regNavigator;
        this.view = view;
        this.contactManager = CurrentStateKt.getCurrentState(regNavigator.getContext()).getContactManager();
        this.actionSendRepo = MyApp.Companion.getTKodein().instance(ActionSendRepo.class);

    }

    /**
     * Shows the step in `regProgress`: `REG_LANG` for a new presenter, or whatever
     * `restoreInstanceState` set.
     */
    public void onCreate() {
        show(regProgress);
    }

    public void onDestroy(){
        regNavigator = null;
        executor = null;
        view = null;
    }

    /**
     * A blank number calls `emptyPhone`. A blank country code is accepted only for numbers
     * starting with "+": ("+77011234567", "") passes, while ("7011234567", "") calls
     * `emptyCountryCode`.
     */
    public void phoneNextClicked(String number, String countryCode){
        if (number.trim().length() == 0) {
            view.emptyPhone();
        } else {
            if (countryCode.trim().length() == 0 && !number.startsWith("+")) {
                view.emptyCountryCode();
            } else {

                String phoneNumber = executor.checkPhoneNumber(countryCode, number);

                // Saved before sending so `codeNextClicked` and a successful `RegCodeEvent` can
                // read it back.
                executor.savePhoneNumber(phoneNumber);

                sc.registerTel(phoneNumber);

                // Moves to the code step without waiting for the server; a `RegPhoneEvent` with
                // code 1 or 2 moves back.
                show(REG_CODE);
            }
        }
    }

    public void codeNextClicked(String code){
        if (code.trim().length() == 0) {
            view.emptyCode();
        } else {

            String number = executor.getPhoneNumber();

            // Uses the number saved by `phoneNextClicked`, so that step must have run first. The
            // view waits until a `RegCodeEvent` arrives.
            sc.registerTelSecret(number, code);

            view.waitCodeFinish();

        }
    }

    public void onEvent(RegPhoneEvent event) {

        // Code 0 enables the code step's Next action; 1 and 2 return to the phone step, then pass
        // the code to the error display; any other code is ignored.
        switch(event.code){
            case 0:
                view.enableCodeNext();
                break;

            case 1:
            case 2:
                show(REG_PHONE);
                view.showPhoneError(event.code);
                break;


        }
    }

    public void onEvent(RegCodeEvent event){

        // Stops the wait for every event code, including ones the switch ignores.
        view.stopWaitCodeFinish();

        switch (event.code){
            case 0:
                executor.setNoMedia();

                regNavigator.launchUserProfileActivity(executor.getPhoneNumber());
                view.startApp();
                break;

            case 1:
            case 2:
                view.showCodeError(event.code);
                break;
        }
    }

    /**
     * On the phone step, back returns to language. On the other steps, a second press within
     * `TIME_INTERVAL` leaves. For example, presses at 10000 and 11500 ms pass 10000 + 2000 >
     * 11500, so the second one leaves. The timestamp is updated after either branch.
     */
    public void onBackPress(){
        if (regProgress == REG_PHONE) {
            phoneBackClicked();
        } else {
            // A second back press within TIME_INTERVAL leaves the screen
            if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                view.onBackPress();
            } else {
                view.showBackPressWarning();
            }
            mBackPressed = System.currentTimeMillis();
        }
    }

    public void saveInstanceState(Bundle outState) {
        outState.putInt(REG_PROGRESS, regProgress);

        executor.saveInstanceState(outState);
    }

    public void restoreInstanceState(Bundle savedInstanceState) {
        // Falls back to the phone step when the bundle lacks the key.
        regProgress = savedInstanceState.getInt(REG_PROGRESS, REG_PHONE);

        executor.restoreInstanceState(savedInstanceState);

        show(regProgress);
    }

    /**
     * Stores the step before showing it, so saved state matches the screen. Any value other than
     * the three step codes is stored but shows nothing.
     */
    private void show(int regProgress) {
        this.regProgress = regProgress;

        switch (regProgress){
            case REG_LANG:
                view.showLang();
                break;

            case REG_PHONE:
                view.showPhone();
                break;

            case REG_CODE:

                // Requested every time the code step is shown, with no `PermHelper`.
                String [] initialPermissions = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_CONTACTS
                };

                view.requestPermissions(initialPermissions, null);
                view.showCode();
                break;
        }
    }

    public void langNextClicked(){
        show(REG_PHONE);
    }

    public void langClicked(String lang){
        executor.setLang(lang);
    }

    public void countryClicked(){
        regNavigator.launchCountryActivityForResult(RESULT_COUNTRY);
    }

    /**
     * Only `RESULT_OK` from the country picker is handled, with the item read from the
     * "countryItem" extra. It is only stored; the view changes when `fillCountryCode` runs.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RESULT_COUNTRY:

                    CountryItem countryItem = (CountryItem)data.getSerializableExtra("countryItem");
                    saveCountryCode(countryItem);
                    break;
            }
        }
    }

    /**
     * Does nothing when the executor holds no country.
     */
    public void fillCountryCode(){
        CountryItem countryItem = executor.getCountryCode();
        if(countryItem != null) {
            view.fillCountryCode(countryItem.getCaption(), countryItem.getPhoneCode());
        }
    }

    public void saveCountryCode(CountryItem item){

        executor.setCountryItem(item);
    }

    public void highlightLang(){
        String lang = executor.getCurrentLang();

        view.setCurrentLang(lang);
    }

    /**
     * Hides the keyboard before switching back to the language step.
     */
    public void phoneBackClicked(){
        view.hideKeyboard();
        show(REG_LANG);
    }

    /**
     * Screen contract that the registration UI implements. Inside this class, the name shadows
     * `android.view.View`. `showPhoneError` and `showCodeError` receive the raw event code, 1 or
     * 2.
     */
    public interface View {


        // phone view part

        void emptyPhone();
        void emptyCountryCode();

        void fillCountryCode(String country, String countryCode);

        void showPhone();
        //--end phone view part

        //code view part

        void emptyCode();
        void showCode();
        void hideKeyboard();

        // back press
        void showBackPressWarning();
        void onBackPress();
        //--end back press

        void showCodeError(int code);

        void waitCodeFinish();
        void stopWaitCodeFinish();
        //--end code view part

        void requestPermissions(String[] permissions, @Nullable PermHelper helper);

        void startApp();

        void showPhoneError(int code);

        void showLang();

        void setCurrentLang(String lang);

        void enableCodeNext();

    }
}
