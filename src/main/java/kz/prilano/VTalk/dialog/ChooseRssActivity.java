/*
 * Lets the user pick RSS feeds from a list fetched from the server, with earlier choices already
 * ticked, and saves the new choice. onCreate subscribes to the EventBus, reads the saved titles
 * from TinyDb and asks XMPPService for the list while a progress bar shows. The reply arrives as
 * an RssListLoadedEvent on the main thread, is parsed with Gson into RssItem objects and shown
 * through RssAdapter. Ok writes the ticked titles and ids back to TinyDb and returns RESULT_OK,
 * while Cancel returns RESULT_CANCELED.
 */
package kz.prilano.VTalk.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.base.BaseActivity;
import kz.prilano.VTalk.core.Log;
import kz.prilano.VTalk.core.RSS.RssItem;
import kz.prilano.VTalk.core.RSS.RssListLoadedEvent;
import kz.prilano.VTalk.core.RSS.RssResponse;
import kz.prilano.VTalk.core.TinyDb;
import kz.prilano.VTalk.service.XMPPService;

public class ChooseRssActivity extends BaseActivity implements Constants {

    public static final String TAG = "ChooseRssActivity";

    @Bind(R.id.content)
    View content;

    @Bind(R.id.progressBar)
    ProgressBar progressBar;

    @Bind(R.id.listView)
    ListView listView;

    @Bind(R.id.buttonCancel)
    Button bCancel;

    @Bind(R.id.buttonOk)
    Button bOk;

    /**
     * Shared by three parts: the event handler fills it, the adapter shows and toggles each item's
     * selected flag, and the Ok handler reads those flags.
     */
    private ArrayList<RssItem> items = new ArrayList<>();

    /**
     * Titles ticked last time. Items are matched to these by title, not by id.
     */
    ArrayList<String> prefRssList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.choose_rss);

        ButterKnife.bind(this);

        // Registration comes before the request below, so the reply event has a subscriber waiting
        // for it.
        EventBus.getDefault().register(this);

        final TinyDb tinyDb = new TinyDb(ChooseRssActivity.this);
        prefRssList = tinyDb.getListString("selectedRss");

        XMPPService.getRssList(this);

        // The list stays hidden until the event handler has filled it and swaps these two
        // visibilities.
        content.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        bOk.setOnClickListener(v -> {
            ArrayList<String> selectedItems = new ArrayList<String>();
            ArrayList<String> selectedIdItems = new ArrayList<String>();
            for (RssItem rssItem : items) {
                if (rssItem.isSelected()) {
                    selectedItems.add(rssItem.getTitle());
                    selectedIdItems.add(rssItem.getId());
                }
            }
            // Titles and ids are stored as two lists in the same order, both built in one pass
            // over items.
            tinyDb.putListString("selectedRss", selectedItems);
            tinyDb.putListString("selectedIdRss", selectedIdItems);
            tinyDb.putBoolean("wasSelectedBefore1", true);

            setResult(RESULT_OK);
            finish();
        });

        bCancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.unbind(this);
        // Pairs with the register call in onCreate so this activity gets no events after it is
        // destroyed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this on the main thread by its name and argument type. A null body is taken
     * to mean no server connection and closes the screen.
     */
    public void onEventMainThread(RssListLoadedEvent event) {
        Log.i(TAG, "RssListLoadedEvent");

        if (event.responseBody == null) {
            Log.w(TAG, "event.responseBody == null");
            Toast.makeText(this, R.string.no_server_connection, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        Gson gson = new Gson();
        RssResponse rssResponse = gson.fromJson(event.responseBody, RssResponse.class);
        // Any result other than "success" logs the server message, if there is one, and finishes
        // with RESULT_CANCELED.
        if (rssResponse.getResult().equals("success")) {
            if (rssResponse.getData().getResources() != null) {
                for (RssItem item : rssResponse.getData().getResources()) {
                    // Marks an item selected when its title equals a saved one, e.g. saved
                    // ["Sport"] ticks the item titled "Sport"; break stops at the first match.
                    for (String title : prefRssList) {
                        if (item.getTitle().equals(title)) {
                            item.setSelected(true);
                            break;
                        }
                    }

                    items.add(item);
                }
            }
        } else {
            if (rssResponse.getData() != null && rssResponse.getData().getMessage() != null) {
                Log.e(TAG, rssResponse.getData().getMessage());
                Toast.makeText(this, R.string.news_load_error, Toast.LENGTH_SHORT).show();
            }

            setResult(RESULT_CANCELED);
            finish();
        }

        RssAdapter adapter = new RssAdapter(this, items);
        listView.setAdapter(adapter);

        content.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows each RssItem as a title and a checkbox. Tapping either one flips the item's selected
     * flag and redraws, so the checkbox always mirrors the item and not the row's own state.
     */
    public class RssAdapter extends ArrayAdapter<RssItem> {
        private ArrayList<RssItem> items;
        private Activity context;

        public RssAdapter(Activity context, ArrayList<RssItem> objects) {
            super(context, R.layout.lang_item, objects);

            this.context = context;
            this.items = objects;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final RssItem item = items.get(position);

            View view = convertView;
            // Rows are reused through convertView, which is why text, checked state and listeners
            // are set again on every call.
            if (view == null)
                view = context.getLayoutInflater().inflate(R.layout.rss_item, null);

            // The listener captures this call's item, so a reused row toggles the item it now
            // shows.
            View.OnClickListener onClickListener = v -> {
                item.setSelected(!item.isSelected());
                notifyDataSetChanged();
            };

            TextView tv = (TextView) view.findViewById(R.id.textView);
            tv.setText(item.getTitle());
            tv.setOnClickListener(onClickListener);

            CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox);

            cb.setChecked(item.isSelected());
            cb.setOnClickListener(onClickListener);

            return view;
        }
    }
}
