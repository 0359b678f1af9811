/*
 * Shows a pager page for one chat item: a bitmap loaded by Glide from the item's local file, plus
 * the image and a play button that both open the file in an external app. The item travels in the
 * fragment arguments, written by init and read back in onCreate, so it does not depend on fields
 * surviving recreation.
 */
package kz.prilano.VTalk.activity.image_viewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.utils.Utils;

public class VideoViewFragment extends Fragment implements Constants {

    private ImageView image;
    private ImageView play;
    private ChatItem chatItem;

    /**
     * Arguments are kept by the framework, so the item is still there when the state pager
     * recreates the fragment.
     */
    public static VideoViewFragment init(ChatItem chatItem) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("chatItem", chatItem);
        VideoViewFragment fragment = new VideoViewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatItem = (ChatItem) getArguments().getSerializable("chatItem");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_viewer_video_fragment, null);
        image = (ImageView) view.findViewById(R.id.image);
        play = (ImageView) view.findViewById(R.id.play);

        String fileName = Utils.getFileName(getContext(), chatItem);
        // Glide reads the local path as a bitmap, showing empty_picture while loading and if
        // loading fails.
        Glide.with(getContext())
                .load("file://" + fileName)
                .asBitmap()
                .placeholder(R.drawable.empty_picture)
                .error(R.drawable.empty_picture)
                .into(image);

        // One listener serves both views, so tapping the picture or the play icon does the same
        // thing.
        View.OnClickListener onClickListener = v -> Utils.openChatFileExternal(chatItem, getContext());
        image.setOnClickListener(onClickListener);
        play.setOnClickListener(onClickListener);
        return view;
    }
}
