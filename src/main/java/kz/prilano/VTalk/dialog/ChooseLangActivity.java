/*
 * Shows the interface languages as a single-choice list and applies the chosen one. The list
 * always ends with Russian and English, preceded by Kazakh only for the APP_ITYS build type or
 * Ukrainian only for APP_RUTA, and the entry whose name matches the stored language starts
 * selected. LangAdapter keeps at most one item selected in the shared list. OK then saves a
 * changed language, applies it and restarts the app, while choosing the current language again
 * just closes the screen.
 */
package kz.prilano.VTalk.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.activity.main.MainActivity;
import kz.prilano.VTalk.base.BaseActivity;
import kz.prilano.VTalk.core.LangItem;
import kz.prilano.VTalk.utils.Utils;

public class ChooseLangActivity extends BaseActivity implements Constants {
    public static final String TAG = "ChooseLangActivity";

    private ArrayList<LangItem> items;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_lang);

        // The build-type checks run first, so a regional language heads the list.
        items = new ArrayList<>();
        if (Utils.getBuildType() == APP_ITYS) {
            items.add(new LangItem(getString(R.string.kaz), false, "kk"));
        }

        if (Utils.getBuildType() == APP_RUTA) {
            items.add(new LangItem(getString(R.string.ukr), false, "uk"));
        }

        items.add(new LangItem(getString(R.string.rus), false, "ru"));
        items.add(new LangItem(getString(R.string.eng), false, "en"));

        // Stops at the first match; if the stored language matches no entry, nothing is selected
        // and OK does nothing until the user taps a row.
        for (LangItem l : items) {
            if (l.getName().equals(preferences.getLang())) {
                l.setSelected(true);
                break;
            }
        }

        LangAdapter adapter = new LangAdapter(this, items);
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);

        Button buttonOk = (Button) findViewById(R.id.button2);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts on the first selected item only; with none selected, the handler neither
                // saves nor finishes.
                for (LangItem l : items) {
                    if (l.isSelected()) {
                        String lang = l.getName();
                        if (!lang.equals(preferences.getLang())) {
	                        Utils.sendAnalytics(TAG, "Выбор", "Язык", lang);
                            // Saved before applyLang and restartApp, so the stored value is
                            // already updated when the app restarts.
                            preferences.setLang(lang);
                            Utils.applyLang(ChooseLangActivity.this, lang);
	                        MainActivity.Companion.restartApp(ChooseLangActivity.this);
                        } else {
                            // Same language as stored: there is nothing to apply, so the screen
                            // just closes.
                            finish();
                        }
                        break;
                    }
                }
            }
        });

        Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Row adapter that shares the activity's list; every getView call builds a fresh listener
     * bound to the item at that position.
     */
    public class LangAdapter extends ArrayAdapter<LangItem> {
        private Activity context;
        private ArrayList<LangItem> items;

        public LangAdapter(Activity context, ArrayList<LangItem> objects) {
            super(context, R.layout.lang_item, objects);
            this.context = context;
            items = objects;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final LangItem item = items.get(position);

            View view;
            // Recycled rows are reused; text, check state and listeners are all set again below.
            if (convertView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                view = inflater.inflate(R.layout.lang_item, null);
            } else {
                view = convertView;
            }

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears every item before marking this one, giving radio-group behaviour
                    // across rows that each hold a separate RadioButton; the redraw then unchecks
                    // the other rows.
                    for (LangItem l : items) {
                        l.setSelected(false);
                    }
                    item.setSelected(true);
                    notifyDataSetChanged();
                }
            };

            TextView caption = (TextView) view.findViewById(R.id.textView);
            caption.setText(item.getCaption());
            caption.setOnClickListener(listener);

            RadioButton check = (RadioButton) view.findViewById(R.id.radioButton);
            check.setChecked(item.isSelected());
            check.setOnClickListener(listener);

            return view;
        }
    }
}
