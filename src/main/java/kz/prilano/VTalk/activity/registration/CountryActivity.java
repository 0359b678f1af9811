/*
 * Lists countries from currentState in a RecyclerView with a fast scroller and a search box.
 * Typing in the box filters the adapter. A tap on a row returns that CountryItem to the caller and
 * closes the screen. launchActivity starts the screen for a result, so the request code comes back
 * to the caller's onActivityResult.
 */
package kz.prilano.VTalk.activity.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.base.BaseActivity;
import kz.prilano.VTalk.core.CountryItem;
import kz.prilano.VTalk.core.DefaultAdapterClickListener;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

/**
 * Country picker. The chosen CountryItem is returned with RESULT_OK under the "countryItem" extra.
 */
public class CountryActivity extends BaseActivity {

    /**
     * Built in onCreate, before the options menu exists; the search listener filters through it.
     */
    private CountryAdapter adapter;

    public static void launchActivity(Activity context, int requestCode) {
        context.startActivityForResult(new Intent(context, CountryActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.country);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.choose_country);

        // A click sets RESULT_OK with the item as extra and finishes at once, so only one choice
        // is returned.
        adapter = new CountryAdapter(currentState.getCountryItems(), new DefaultAdapterClickListener<CountryItem>() {
            @Override
            public void onClick(CountryItem item) {
                setResult(RESULT_OK, new Intent().putExtra("countryItem", item));
                finish();
            }
        });
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // The bubble shows the first letter of the row at the handle (CountryAdapter is the
        // SectionIndexer).
        VerticalRecyclerViewFastScroller fastScroller = (VerticalRecyclerViewFastScroller) findViewById(R.id.fastScroller);
        // The scroller is given the RecyclerView to move and also gets its scroll events. This
        // keeps the handle in step when the list is scrolled by touch or fling.
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setSectionIndicator((CountrySectionTitleIndicator) findViewById(R.id.sectionIndicator));
        recyclerView.addOnScrollListener(fastScroller.getOnScrollListener());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.simple_search, menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView default, since filtering already
                // happens while typing.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on CountryItem.getFilterData(), the caption.
                adapter.getFilter().filter(newText);
                // Returning true tells the SearchView the text change was handled.
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }
}
