/*
 * Lets the user pick which kinds of media load automatically on one connection type, chosen by the
 * intent's "type" extra, and stores the choice as a bit mask. onCreate reads the current mask from
 * the "autoloadPrefs" extra, builds one AutoloadItem per bit (wifi uses 16, 32 and 64, mobile uses
 * 1, 2, 4 and 8) and shows them through AutoloadAdapter. The adapter toggles items in the same
 * list the activity holds, so the OK handler sees the user's choices when it folds them into the
 * mask and saves it to preferences. Both buttons end the activity with a result code for the
 * caller.
 */
package kz.prilano.VTalk.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.ArrayList;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.base.BaseActivity;
import kz.prilano.VTalk.core.AutoloadItem;
import kz.prilano.VTalk.core.Log;
import kz.prilano.VTalk.utils.Utils;

public class ChooseAutoloadActivity extends BaseActivity implements Constants {
    public static final String TAG = "ChooseAutoloadActivity";
    @Bind(R.id.content) View content;
    @Bind(R.id.listView) ListView listView;
    @Bind(R.id.buttonCancel) Button bCancel;
    @Bind(R.id.buttonOk) Button bOk;
    @Bind(R.id.connectivity_header) TextView header;

    private ArrayList<AutoloadItem> items = new ArrayList<>();

    /**
     * One mask covers both connection types, for example 21 = 16 + 4 + 1 holds the wifi pictures
     * bit and the mobile other-files and pictures bits.
     */
    int flags = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.choose_autoload);
        ButterKnife.bind(this);

        // A missing extra yields 0, so every item starts from an unset bit.
        flags = getIntent().getIntExtra("autoloadPrefs", 0);
        Log.w(TAG, "autoload flags: " + flags);

        // The "type" extra is required: when it is missing, the switch below throws
        // NullPointerException on the null String, and an unknown value cancels the screen.
        String type = getIntent().getStringExtra("type");

        // Each item is bound to one bit of the autoload preference flags
        switch (type) {
            case "wifi" :
                header.setText(getString(R.string.wifi));
                items.add(new AutoloadItem(getString(R.string.pictures), Utils.checkPrefFlag(flags, 16), 16));
                items.add(new AutoloadItem(getString(R.string.video), Utils.checkPrefFlag(flags, 32), 32));
                items.add(new AutoloadItem(getString(R.string.other_files_caption), Utils.checkPrefFlag(flags, 64), 64));
                break;
            case "mobile":
                header.setText(getString(R.string.mobile_network));
                items.add(new AutoloadItem(getString(R.string.pictures), Utils.checkPrefFlag(flags, 1), 1));
                items.add(new AutoloadItem(getString(R.string.video), Utils.checkPrefFlag(flags, 2), 2));
                items.add(new AutoloadItem(getString(R.string.other_files_caption), Utils.checkPrefFlag(flags, 4), 4));
                items.add(new AutoloadItem(getString(R.string.limit_autoload_caption), Utils.checkPrefFlag(flags, 8), 8));
                break;
            // finish() plus return stops setup before the adapter and buttons are set up, so the
            // caller only sees RESULT_CANCELED.
            default:
                Log.w(TAG, "unhandled connection type!");
                setResult(Activity.RESULT_CANCELED);
                finish();
                return;
        }

        // The adapter gets the same items list, so its toggles are exactly what the OK handler
        // reads.
        AutoloadAdapter adapter = new AutoloadAdapter(this, items);
        listView.setAdapter(adapter);

        bOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Folds each listed item's bit and selection into flags through setPrefFlag,
                // starting from the mask received in the intent; bits not shown on this screen are
                // never passed in.
                for (AutoloadItem l : items) {
                    flags = Utils.setPrefFlag(flags, l.getFlag(), l.isSelected());
                }
                Log.w(TAG, "setting autoload flags: " + flags);
                // The mask is saved before setResult and finish, so the stored value is already
                // updated when the caller handles RESULT_OK.
                preferences.setAutoloadFlag(flags);
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the bound view fields after the base teardown has run.
        ButterKnife.unbind(this);
    }

    /**
     * Row adapter over the activity's item list; each row's caption and check box share one
     * listener that flips that item's selection.
     */
    public class AutoloadAdapter extends ArrayAdapter<AutoloadItem> {
        private Activity context;
        private ArrayList<AutoloadItem> items;

        public AutoloadAdapter(Activity context, ArrayList<AutoloadItem> objects) {
            // The layout id passed to the superclass is not used for rows, because getView
            // inflates its own layout.
            super(context, R.layout.lang_item, objects);
            this.context = context;
            items = objects;
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final AutoloadItem item = items.get(position);

            View view;
            // A recycled row is reused as is; caption, check state and both listeners are all set
            // again below, so it shows the item at its new position.
            if (convertView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                view = inflater.inflate(R.layout.rss_item, null);
            } else {
                view = convertView;
            }

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The check box has already toggled itself on click; notifyDataSetChanged
                    // redraws the rows so setChecked below brings it back in line with the item.
                    item.setSelected(!item.isSelected());
                    notifyDataSetChanged();
                }
            };

            TextView caption = (TextView) view.findViewById(R.id.textView);
            caption.setText(item.getCaption());
            caption.setOnClickListener(listener);

            CheckBox check = (CheckBox) view.findViewById(R.id.checkBox);
            check.setChecked(item.isSelected());
            check.setOnClickListener(listener);

            return view;
        }
    }
}
