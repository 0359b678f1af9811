/*
 * Lets the user edit their status text, prefilled from preferences, with a live length counter
 * shown against 150 and a list of preset phrases that replace the text when tapped. Saving sends
 * the text to XMPPService with task code 18, stores it in preferences and closes the screen. The
 * "firstRun" extra, set by launch(), controls two things: whether the up arrow is shown, and
 * whether saving also opens the main screen on the conversation tab. Pressing back with unsaved
 * edits asks whether to save first.
 */
package kz.prilano.VTalk.activity.status;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.Tabs;
import kz.prilano.VTalk.activity.main.MainActivity;
import kz.prilano.VTalk.base.BaseActivity;
import kz.prilano.VTalk.core.DefaultTextWatcher;
import kz.prilano.VTalk.service.XMPPService;
import kz.prilano.VTalk.utils.Utils;

public class StatusActivity extends BaseActivity{
    private final String TAG = StatusActivity.class.getSimpleName();
    private EditText editText;
    private ArrayList<String> items;

    public static void launch(Context context, boolean firstRun){
        Intent intent = new Intent(context, StatusActivity.class);
        intent.putExtra("firstRun", firstRun);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.status);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final TextView counter = (TextView) findViewById(R.id.status_counter);
        editText = (EditText) findViewById(R.id.editText);
        editText.setText(preferences.getStatus());
        // The watcher is added only after the stored text is set, so the first count is written
        // here by hand; a stored status of "Busy" shows "4/150".
        counter.setText(editText.length()+"/"+150);

        editText.addTextChangedListener(new DefaultTextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (counter != null){
                    counter.setText(s.length()+"/"+150);
                }
            }
        });

        items = new ArrayList<>();
        items.add(getString(R.string.status_word));
        items.add(getString(R.string.status_home));
        items.add(getString(R.string.status_busy));
        items.add(getString(R.string.status_redytotalk));
        items.add(getString(R.string.status_dontdesturb));
        items.add(getString(R.string.status_sleep));
        items.add(getString(R.string.status_onlyurgently));

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.status_item, items);
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);

        // Tapping a preset replaces the whole text and fires the watcher, which updates the
        // counter. The text now differs from the stored status, so back will ask whether to save.
        listView.setOnItemClickListener((parent, view, position, id) -> editText.setText(items.get(position)));

        // On a first run there is no earlier screen to go up to, so the arrow appears only for
        // later launches.
        if (!getIntent().getBooleanExtra("firstRun", false)) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        getSupportActionBar().setTitle(R.string.status);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.simple_ok, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Starts as true so that OK and home report the item as handled; only other items defer to
        // the superclass.
        boolean b = true;

        switch (item.getItemId()) {
            case R.id.ok: {
                saveChanges();
                break;
            }
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                b = super.onOptionsItemSelected(item);
        }

        return b;
    }

    private void startApp(){
        MainActivity.Companion.launchActivity(this, Tabs.conversation);
    }

    @Override
    public void onBackPressed() {
        // Only a difference from the stored status triggers the dialog. The first listener saves,
        // and saving finishes the activity; the second runs the normal back behaviour through
        // StatusActivity.super, because a plain super call inside the lambda would not reach the
        // activity's superclass.
        if (!editText.getText().toString().equals(preferences.getStatus())){
            Utils.showMessageDialog(getResources().getString(R.string.ask_if_save), this,
                    (dialog, which) -> saveChanges(),
                    (dialog, which) -> StatusActivity.super.onBackPressed());
        }
        else
            super.onBackPressed();

    }

    private void saveChanges(){
        String status = editText.getText().toString();
        Intent intent = new Intent(this, XMPPService.class);
        intent.putExtra("task", 18);
        intent.putExtra("msg_text", status);
        startService(intent);
        // The preference is written right after the service is started, without waiting for any
        // reply from the service.
        preferences.setStatus(status);

        // Both branches finish this screen; a first run also opens MainActivity beforehand so the
        // app continues past the status step.
        if (getIntent().getBooleanExtra("firstRun", false)){
            startApp();
            finish();
        }
        else
            finish();

    }
}
