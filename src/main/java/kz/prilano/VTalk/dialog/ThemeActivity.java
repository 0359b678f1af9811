/*
 * Lets the user choose between two app themes and restarts the app when the choice changes.
 * onCreate builds a list of theme items, marks the one matching the stored theme and shows them
 * through SelectAdapter. The first button reads the first selected item. If it differs from the
 * current theme, a confirmation dialog saves it and restarts the app. The other button just closes
 * the screen.
 */
package kz.prilano.VTalk.dialog;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.activity.main.MainActivity;
import kz.prilano.VTalk.base.BaseActivity;
import kz.prilano.VTalk.core.SelectAdapter;
import kz.prilano.VTalk.core.SelectItem;
import kz.prilano.VTalk.utils.Utils;

public class ThemeActivity extends BaseActivity {
    public static final String TAG = "ThemeActivity";
    private ArrayList<SelectItem> items;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme);

        // Each item's value is the theme number compared with currentState.getTheme(): 0 for main,
        // 1 for blue.
        items = new ArrayList<SelectItem>();
        items.add(new SelectItem(getString(R.string.theme_main), false, 0));
        items.add(new SelectItem(getString(R.string.theme_blue), false, 1));

        // Only the first item matching the stored theme is preselected. If none match, nothing
        // starts selected.
        for (SelectItem selectItem : items) {
            if (selectItem.getValue() == currentState.getTheme()) {
                selectItem.setSelected(true);
                break;
            }
        }

        SelectAdapter adapter = new SelectAdapter(this, items);
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);

        // set button action
        Button button = (Button) findViewById(R.id.button2);
        // Only the first selected item is acted on. If none is selected, the click does nothing
        // and the screen stays open.
        button.setOnClickListener(view -> {
                for (SelectItem selectItem : items) {
                    if (selectItem.isSelected()) {
                        int value = selectItem.getValue();
                        if (value != currentState.getTheme()) {
                            // The theme is saved and the app restarted only when the user confirms
                            // the dialog; otherwise the stored theme stays as it was.
                            Utils.showMessageDialog(getString(R.string.restart_question), this, (di, i) -> {
                                Utils.sendAnalytics(TAG, "Выбор", "Тема", selectItem.getCaption());
                                currentState.setTheme(value);
                                MainActivity.Companion.restartApp(this);
                            });
                        } else {
                            finish();
                        }
                        break;
                    }
                }
            }
        );

        // set cancel button action
        button = (Button) findViewById(R.id.button3);
        button.setOnClickListener(
                view -> finish()
        );
    }
}
