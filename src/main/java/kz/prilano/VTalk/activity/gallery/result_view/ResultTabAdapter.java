/*
 * Supplies one ResultTabFragment page per item in the list it was given. Each page receives only
 * its index and fetches its item from the host activity.
 */
package kz.prilano.VTalk.activity.gallery.result_view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class ResultTabAdapter extends FragmentPagerAdapter {

    private ArrayList<ResultItem> items;

    public ResultTabAdapter(FragmentManager fm, ArrayList<ResultItem> items) {
        super(fm);
        this.items = items;
    }

    @Override
    public Fragment getItem(int position) {
        ResultTabFragment fragment = ResultTabFragment.newInstance(position);
        return fragment;
    }

    @Override
    public int getCount() {
        // A null list yields zero pages.
        return items != null ? items.size() : 0;
    }

}
