package kz.prilano.VTalk.activity.gallery.album_view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import kz.prilano.VTalk.R;

/**
 * Two pages of albums: folders with pictures (TAB_IMAGE) and folders with videos (TAB_VIDEO).
 */
public class AlbumFragmentAdapter extends FragmentPagerAdapter {

    private Context context;

    public AlbumFragmentAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        return AlbumFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Shown by the TabLayout attached through setupWithViewPager.
        return context.getString(position == AlbumFragment.TAB_IMAGE ? R.string.pictures : R.string.video);
    }
}
