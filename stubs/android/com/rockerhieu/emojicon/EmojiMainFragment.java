// Stand-in for the emojicon library (com.rockerhieu.emojicon): only the members this app calls; a grid of the Unicode emoticons block,
// a key that turns to the stickers page (the app's StickerFragment) and back, and a backspace key.
package com.rockerhieu.emojicon;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rockerhieu.emojicon.core.EmojiconGridFragment.OnEmojiconClickedListener;
import com.rockerhieu.emojicon.core.OnEmojiconBackspaceClickedListener;
import com.rockerhieu.emojicon.emoji.Emojicon;

import java.util.ArrayList;
import java.util.List;

public class EmojiMainFragment extends Fragment {
    private OnEmojiconClickedListener onEmojiconClickedListener;
    private OnEmojiconBackspaceClickedListener onBackspaceClickedListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        final List<Emojicon> emojicons = new ArrayList<>();
        for (int cp = 0x1F600; cp <= 0x1F64F; cp++) {
            emojicons.add(Emojicon.fromCodePoint(cp));
        }
        List<String> texts = new ArrayList<>();
        for (Emojicon e : emojicons) {
            texts.add(e.getEmoji());
        }
        final GridView grid = new GridView(context);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth((int) (48 * getResources().getDisplayMetrics().density));
        grid.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, texts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setGravity(Gravity.CENTER);
                view.setTextSize(26);
                return view;
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> {
            if (onEmojiconClickedListener != null) {
                onEmojiconClickedListener.onEmojiconClicked(emojicons.get(position));
            }
        });
        ImageButton backspace = new ImageButton(context);
        backspace.setImageResource(android.R.drawable.ic_input_delete);
        backspace.setOnClickListener(v -> {
            if (onBackspaceClickedListener != null) {
                onBackspaceClickedListener.onEmojiconBackspaceClicked(v);
            }
        });
        final FrameLayout pages = new FrameLayout(context);
        pages.setId(View.generateViewId());
        pages.addView(grid);
        final Button stickers = new Button(context);
        stickers.setText("Stickers");
        stickers.setOnClickListener(v -> {
            Fragment page = getChildFragmentManager().findFragmentByTag("stickers");
            if (page == null) {
                getChildFragmentManager().beginTransaction().add(pages.getId(), new StickerFragment(), "stickers").commitNow();
            } else {
                getChildFragmentManager().beginTransaction().remove(page).commitNow();
            }
            grid.setVisibility(page == null ? View.GONE : View.VISIBLE);
            stickers.setText(page == null ? "Emoji" : "Stickers");
        });
        LinearLayout keys = new LinearLayout(context);
        keys.addView(stickers, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        keys.addView(backspace);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(pages, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(keys);
        return root;
    }

    /**
     * The listeners are taken from the host activity, or else from the parent fragment.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Object host = getActivity() instanceof OnEmojiconClickedListener ? getActivity() : getParentFragment();
        if (!(host instanceof OnEmojiconClickedListener)) {
            throw new IllegalArgumentException(context + " must implement interface " + OnEmojiconClickedListener.class.getSimpleName());
        }
        onEmojiconClickedListener = (OnEmojiconClickedListener) host;
        if (host instanceof OnEmojiconBackspaceClickedListener) {
            onBackspaceClickedListener = (OnEmojiconBackspaceClickedListener) host;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onEmojiconClickedListener = null;
        onBackspaceClickedListener = null;
    }

    public static void backspace(EditText editText) {
        KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
        editText.dispatchKeyEvent(event);
    }

    /**
     * Replaces the selection with the emoji, or appends it when the field has no cursor.
     */
    public static void input(EditText editText, Emojicon emojicon) {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        if (start < 0) {
            editText.append(emojicon.getEmoji());
        } else {
            editText.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji(), 0,
                    emojicon.getEmoji().length());
        }
    }
}
