/*
 * Shows one picture message as a page: init packs the ChatItem into the fragment arguments,
 * onCreate reads it back, and onCreateView loads that message's local file with Glide and passes
 * taps to the presenter inherited from ImageViewerBaseFragment.
 */
package kz.prilano.VTalk.activity.image_viewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.utils.Utils;

/**
 * Picture page: the local file of the message, fitted to the screen. A tap asks the host to show
 * or hide its bars.
 */
public class ImageViewFragment extends ImageViewerBaseFragment implements Constants {

    private ChatItem chatItem;

    /**
     * The item travels in the arguments Bundle, which Android keeps when it recreates the
     * fragment.
     */
    public static ImageViewFragment init(ChatItem chatItem) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("chatItem", chatItem);
        ImageViewFragment fragment = new ImageViewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the Bundle that init sets.
        chatItem = (ChatItem) getArguments().getSerializable("chatItem");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_viewer_image_fragment, null);
        ImageView image = (ImageView) view.findViewById(R.id.image);

        String fileName = Utils.getFileName(getContext(), chatItem);
        // The empty_picture drawable shows while the file loads and stays if it cannot be read.
        Glide.with(getContext())
                .load("file://" + fileName)
                .placeholder(R.drawable.empty_picture)
                .error(R.drawable.empty_picture)
                .into(image);

        image.setOnClickListener(v -> presenter.imageClick());
        return view;
    }
}
