/*
 * Shows the picked gallery items as swipeable tabbed pages, lets the user drop the current page,
 * and reports the outcome to the caller as the activity result. The list comes from the shared
 * repository in onCreate, backs the adapter, and is read by each page through getItems by index.
 * Sending, adding and cancelling each finish with a different result.
 */
package kz.prilano.VTalk.activity.gallery.result_view;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.base.BaseActivity;
import kz.prilano.VTalk.core.CustomView.SlidingTab.GalleryTabLayout;
import kz.prilano.VTalk.repo.ShareKt;
import kz.prilano.VTalk.utils.Utils;

public class ResultActivity extends BaseActivity implements Constants {
    private final String TAG = getClass().getSimpleName();
    private ResultTabAdapter adapter;
    private GalleryTabLayout tabLayout;
    private ViewPager viewPager;
    private ArrayList<ResultItem> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // remove() edits this list in place, and pages read it through getItems().
        items = ShareKt.getShare().getResultItems();
        adapter = new ResultTabAdapter(getSupportFragmentManager(), items);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);

        tabLayout = (GalleryTabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.init(v -> remove());
        tabLayout.setViewPager(viewPager);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(view -> add());

        if (Build.VERSION.SDK_INT < 21) {
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)fab.getLayoutParams();
            p.topMargin=Utils.convertDpToPixels(-50.0F, this);
            fab.setLayoutParams(p);
        }

    }

    /**
     * Binds a fresh adapter so the pages and tabs follow the shorter list. Removing the last page
     * leaves pos equal to the new size, so it steps back one: with three items and pos 2, two
     * items remain and page 1 is shown.
     */
    private void remove() {
        int pos = viewPager.getCurrentItem();
        items.remove(pos);
        adapter = new ResultTabAdapter(getSupportFragmentManager(), items);
        viewPager.setAdapter(adapter);
        tabLayout.setViewPager(viewPager);
        if (pos == items.size()) pos = items.size() - 1;
        viewPager.setCurrentItem(pos);
    }

    /**
     * Both paths return RESULT_OK. The "compress" extra is set to true only when compression is
     * chosen, either by the dialog's first handler when the ask preference is on, or otherwise by
     * the stored compression preference.
     */
    private void send() {
        if (preferences.getCompress_files_ask()) {
            Utils.showMessageDialog(getString(R.string.compress_question), this, (dialog, which) -> {
                setResult(RESULT_OK,new Intent().putExtra("compress", true));
                finish();
            }, (dialog, which) -> {
                setResult(RESULT_OK);
                finish();
            });
        } else {
            if (preferences.getCompress_files()) {
                setResult(RESULT_OK,new Intent().putExtra("compress", true));
                finish();
            } else {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Code 1 is neither RESULT_OK nor RESULT_CANCELED, so the caller can tell an add request apart
     * from a send or a cancel.
     */
    private void add() {
        setResult(1);
        finish();
    }

    /**
     * Back alone never closes the screen. Only the dialog's handler clears the shared result items
     * and returns RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        Utils.showMessageDialog(getString(R.string.cancel_select), this, (dialog, which) -> {
            ShareKt.getShare().setResultItemsNull();
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    public ArrayList<ResultItem> getItems() {
        return items;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.result_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow goes through the same cancel confirmation as the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_send:
                send();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
