/*
 * Drives the registration screen, which holds three panels (language, phone, secret code) and
 * shows one at a time. User actions (language taps, toolbar OK items, keyboard actions and the
 * country fields) go to a RegPresenter, which answers through the RegPresenter.View methods at the
 * bottom to switch panels, show errors and toggle the progress bar. Phone and code results arrive
 * as EventBus events on the main thread and are passed on to the presenter. On recreation, the
 * presenter restores its own state, and the activity restores the code button state, the progress
 * bar and the country texts from the same Bundle keys that it saves.
 */
package kz.prilano.VTalk.activity.registration;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.activity.registration.deprecated.ServiceContainers;
import kz.prilano.VTalk.activity.registration.events.RegCodeEvent;
import kz.prilano.VTalk.activity.registration.events.RegPhoneEvent;
import kz.prilano.VTalk.base.BaseActivity;
import kz.prilano.VTalk.base.permissions.PermHelper;
import kz.prilano.VTalk.core.DefaultTextWatcher;
import kz.prilano.VTalk.core.Log;
import kz.prilano.VTalk.utils.Utils;

public class RegActivity extends BaseActivity implements RegPresenter.View
{
    @Bind(R.id.langLay)
    ViewGroup langLay;

    @Bind(R.id.kaz)
    View kaz;

    @Bind(R.id.rus)
    View rus;

    @Bind(R.id.ukr)
    View ukr;

    @Bind(R.id.eng)
    View eng;

    @Bind(R.id.kazText)
    View kazText;

    @Bind(R.id.rusText)
    View rusText;

    @Bind(R.id.ukrText)
    View ukrText;

    @Bind(R.id.engText)
    View engText;

    @Bind(R.id.kazImage)
    View kazImage;

    @Bind(R.id.rusImage)
    View rusImage;

    @Bind(R.id.ukrImage)
    View ukrImage;

    @Bind(R.id.engImage)
    View engImage;

    @Bind(R.id.langNext)
    View langNext;

    @Bind(R.id.phoneLay)
    ViewGroup phoneLay;

    @Bind(R.id.phone)
    EditText phone;

    @Bind(R.id.countryCode)
    TextView countryCode;

    @Bind(R.id.country)
    TextView country;

    @Bind(R.id.phoneToolbar)
    Toolbar phoneToolbar;

    @Bind(R.id.codeLay)
    ViewGroup codeLay;

    @Bind(R.id.code)
    EditText code;

    @Bind(R.id.codeToolbar)
    Toolbar codeToolbar;

    @Bind(R.id.progressBar)
    ProgressBar progressBar;

    /**
     * OK item of codeToolbar, taken from its inflated menu in onCreate; onSaveInstanceState reads
     * it, so it must be set before any save.
     */
    private MenuItem codeNext;

    private RegPresenter presenter;

    /**
     * Panels that hideAll hides; it is filled only after ButterKnife.bind, since before that the
     * bound fields are null.
     */
    private ArrayList<ViewGroup> viewGroups = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        presenter = new RegPresenter(
                new RegTaskExecutor(this),
                ServiceContainers.getService(this),
                new RegNavigator(this),
                this);
        setContentView(R.layout.reg);
        // Must run before any bound field is used; the viewGroups adds and every listener below
        // depend on it.
        ButterKnife.bind(this);
        viewGroups.add(langLay);
        viewGroups.add(phoneLay);
        viewGroups.add(codeLay);

        // Build type 4 offers Ukrainian instead of Kazakh
        if (Utils.getBuildType() == Constants.APP_RUTA)
        {
            // Exactly one of kaz and ukr is hidden here, while rus and eng stay visible in both
            // build types.
            kaz.setVisibility(View.GONE);
        } else
        {
            ukr.setVisibility(View.GONE);
        }

        // These codes must match the cases in setCurrentLang, or the tapped language gets no
        // highlight.
        kaz.setOnClickListener(v -> presenter.langClicked("kk"));

        rus.setOnClickListener(v -> presenter.langClicked("ru"));

        ukr.setOnClickListener(v -> presenter.langClicked("uk"));

        eng.setOnClickListener(v -> presenter.langClicked("en"));

        langNext.setOnClickListener(v -> presenter.langNextClicked());

        phoneToolbar.inflateMenu(R.menu.simple_ok);
        // Every item in the menu leads to phoneNext, because the item is not checked.
        phoneToolbar.setOnMenuItemClickListener(item -> {
            phoneNext();
            return true;
        });
        phoneToolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        phoneToolbar.setNavigationOnClickListener(v -> presenter.phoneBackClicked());

        country.setOnClickListener(v -> {
            presenter.countryClicked();
        });

        countryCode.setOnClickListener(v -> {
            presenter.countryClicked();
        });

        codeToolbar.inflateMenu(R.menu.simple_ok);
        codeNext = codeToolbar.getMenu().findItem(R.id.ok);
        codeToolbar.setOnMenuItemClickListener(item -> {
            codeNext();
            return true;
        });

        // Fires when the event is null (an IME action with no key event, whatever its id) or is a
        // key-down that is either the NEXT action or the Enter key. For example, hardware Enter
        // down submits, Enter up returns false, and the soft keyboard NEXT with a null event
        // submits.
        phone.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (actionId == EditorInfo.IME_ACTION_NEXT || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
            {
                phoneNext();
                return handled = true;
            }
            return handled;
        });

        // Same rule as the phone field, but it submits the code.
        code.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (actionId == EditorInfo.IME_ACTION_NEXT || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
            {
                codeNext();
                return handled = true;
            }
            return handled;
        });

        // Submit the code automatically once six characters are entered
        if (Utils.getBuildType() == Constants.APP_RUTA)
        {
            // The watcher fires on every edit, so it submits again whenever the length returns to
            // 6, for example after deleting a seventh character; showCode clearing the text gives
            // length 0 and submits nothing.
            code.addTextChangedListener(new DefaultTextWatcher() {
                @Override
                public void afterTextChanged(Editable s)
                {
                    int length = s.length();
                    if (length == 6)
                    {
                        codeNext();
                    }
                }
            });
        }

        // Registered before state restore and unregistered in onDestroy; events reach the
        // onEventMainThread methods below.
        EventBus.getDefault().register(this);

        // Either restores from the Bundle or starts fresh through presenter.onCreate, never both;
        // the keys read here are the ones onSaveInstanceState writes.
        if (savedInstanceState != null)
        {
            presenter.restoreInstanceState(savedInstanceState);
            codeNext.setEnabled(savedInstanceState.getBoolean("enabled", false));
            progressBar.setVisibility(savedInstanceState.getInt("visibility"));
            country.setText(savedInstanceState.getString("country"));
            countryCode.setText(savedInstanceState.getString("countryCode"));
        } else
        {
            presenter.onCreate();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        presenter.saveInstanceState(outState);
        outState.putBoolean("enabled", codeNext.isEnabled());
        outState.putInt("visibility", progressBar.getVisibility());
        outState.putString("country", country.getText().toString());
        outState.putString("countryCode", countryCode.getText().toString());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every return to the foreground, including after an activity whose result
        // onActivityResult forwarded, so the country and language display are refreshed each time.
        presenter.fillCountryCode();
        presenter.highlightLang();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy()
    {
        // Unregistered first so that no event reaches the presenter after its onDestroy.
        EventBus.getDefault().unregister(this);
        presenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // super is not called here; the presenter decides, and it either calls onBackPress, which
        // does call super, or shows the warning.
        presenter.onBackPress();
    }

    private void hideAll()
    {
        for (ViewGroup viewGroup : viewGroups)
        {
            viewGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Clears every language highlight so that setCurrentLang can mark a single one.
     */
    private void deselectLangs()
    {
        rusImage.setVisibility(View.GONE);
        kazImage.setVisibility(View.GONE);
        ukrImage.setVisibility(View.GONE);
        engImage.setVisibility(View.GONE);

        rusText.setSelected(false);
        kazText.setSelected(false);
        ukrText.setSelected(false);
        engText.setSelected(false);
    }

    private void phoneNext()
    {
        presenter.phoneNextClicked(phone.getText().toString(), countryCode.getText().toString());
    }

    private void codeNext()
    {
        presenter.codeNextClicked(code.getText().toString());
    }

    public void onEventMainThread(RegPhoneEvent event)
    {
        presenter.onEvent(event);
    }

    public void onEventMainThread(RegCodeEvent event)
    {
        presenter.onEvent(event);
    }

    @Override
    public void showLang()
    {
        hideAll();
        langLay.setVisibility(View.VISIBLE);
    }

    @Override
    public void showPhone()
    {
        hideAll();
        phoneLay.setVisibility(View.VISIBLE);
        phone.requestFocus();
        Utils.showKeyboard(phone);
    }

    @Override
    public void showCode()
    {
        hideAll();
        codeLay.setVisibility(View.VISIBLE);
        // The code is cleared and OK stays disabled until enableCodeNext or stopWaitCodeFinish
        // turns it on.
        code.setText("");
        codeNext.setEnabled(false);
        code.requestFocus();
        Utils.showKeyboard(code);
    }

    @Override
    public void showPhoneError(int error)
    {
        // Only codes 1 and 2 set an error; any other value leaves the field unchanged.
        switch (error)
        {
            case 1:
                phone.setError(getString(R.string.check_internet));
                break;
            case 2:
                phone.setError(getString(R.string.check_phone));
                break;
        }
    }

    @Override
    public void enableCodeNext()
    {
        codeNext.setEnabled(true);
    }

    @Override
    public void showCodeError(int error)
    {
        switch (error)
        {
            case 1:
                code.setError(getString(R.string.check_internet));
                break;
            case 2:
                code.setError(getString(R.string.wrong_secret));
                break;
        }
    }

    @Override
    public void startApp()
    {
        finish();
    }

    @Override
    public void onBackPress()
    {
        // Calls the framework back handling directly, skipping the override above, which would
        // otherwise send control back into the presenter.
        super.onBackPressed();
    }

    @Override
    public void showBackPressWarning()
    {
        Toast.makeText(this, R.string.tap_twice_to_exit, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void waitCodeFinish()
    {
        // Paired with stopWaitCodeFinish, which re-enables OK whatever its state was before this
        // call.
        progressBar.setVisibility(View.VISIBLE);
        codeNext.setEnabled(false);
    }

    @Override
    public void stopWaitCodeFinish()
    {
        progressBar.setVisibility(View.GONE);
        codeNext.setEnabled(true);
    }

    @Override
    public void fillCountryCode(String country, String code)
    {
        this.country.setText(country);
        // A plus sign is added, so code "7" shows "+7", and phoneNext then passes "+7" to the
        // presenter.
        countryCode.setText("+" + code);
    }

    @Override
    public void setCurrentLang(String lang)
    {
        deselectLangs();
        // An unknown language code matches no case and leaves all four languages unselected.
        switch (lang)
        {
            case "kk":
                kazImage.setVisibility(View.VISIBLE);
                kazText.setSelected(true);
                break;
            case "ru":
                rusImage.setVisibility(View.VISIBLE);
                rusText.setSelected(true);
                break;
            case "uk":
                ukrImage.setVisibility(View.VISIBLE);
                ukrText.setSelected(true);
                break;
            case "en":
                engImage.setVisibility(View.VISIBLE);
                engText.setSelected(true);
                break;
        }
    }

    @Override
    public void emptyPhone()
    {
        phone.setError(getString(R.string.enter_phone));
    }

    @Override
    public void emptyCode()
    {
        code.setError(getString(R.string.enter_code));
    }

    @Override
    public void emptyCountryCode()
    {
        Toast.makeText(this, R.string.choose_country, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void hideKeyboard()
    {
        Utils.hideKeyboard(this);
    }

    @Override
    public void requestPermissions(String[] permissions, @Nullable PermHelper permHelper)
    {
        // Forwards to BaseActivity.requestPermission, passing permHelper on unchanged even when it
        // is null.
        requestPermission(permissions, permHelper);
    }
}
