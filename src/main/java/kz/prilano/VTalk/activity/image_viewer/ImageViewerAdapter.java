/*
 * Supplies one pager page per ChatItem from a list that the activity fills and replaces directly
 * through getItems, after which notifyDataSetChanged must be called.
 */
package kz.prilano.VTalk.activity.image_viewer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.core.ChatItem;

public class ImageViewerAdapter extends FragmentStatePagerAdapter implements Constants {

    private ArrayList<ChatItem> items = new ArrayList<>();

    public ImageViewerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        ChatItem item = items.get(position);
        // Message type 3 gets an ImageViewFragment and type 5 a VideoViewFragment; any other type
        // yields no fragment.
        switch (item.getMessageType()) {
            case 3:
                return ImageViewFragment.init(items.get(position));
            case 5:
                return VideoViewFragment.init(items.get(position));
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, so
        // pages from a replaced list are not kept.
        return POSITION_NONE;
    }

    /**
     * Returns the live list itself; changes appear only after notifyDataSetChanged.
     */
    public ArrayList<ChatItem> getItems() {
        return items;
    }

}
