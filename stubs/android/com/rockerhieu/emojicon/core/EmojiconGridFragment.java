// Stand-in for the emojicon library (com.rockerhieu.emojicon): only the members this app calls; the grid itself is drawn by EmojiMainFragment.
package com.rockerhieu.emojicon.core;

import android.support.v4.app.Fragment;

import com.rockerhieu.emojicon.emoji.Emojicon;

public class EmojiconGridFragment extends Fragment {

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }
}
