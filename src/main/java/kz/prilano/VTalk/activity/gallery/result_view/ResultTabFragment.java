/*
 * Displays one picked item as a pager page. The fragment is created with just an index, reads the
 * item list from its hosting ResultActivity, and loads the file's image with Glide. Video items
 * also get a play button that opens the file through FileOpen.
 */
package kz.prilano.VTalk.activity.gallery.result_view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.FileOpen;

public class ResultTabFragment extends Fragment implements Constants {
    private ResultActivity activity;
    private ArrayList<ResultItem> items;
    private ResultItem item;

    /**
     * The index goes into the arguments bundle so it survives the system recreating the fragment.
     */
    public static ResultTabFragment newInstance(int index) {
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        ResultTabFragment resultTabFragment = new ResultTabFragment();
        resultTabFragment.setArguments(bundle);
        return resultTabFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a ResultActivity; any other host throws
        // ClassCastException.
        this.activity = (ResultActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.result_tab_fragment, null);

        items = activity.getItems();
        int index = getArguments().getInt("index");
        // An index outside the list returns the bare inflated layout, with no image loaded and no
        // play handling set up.
        if (index >= 0 && index < items.size())
            item = items.get(index);
        else
            return view;

        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        Glide.with(this).load("file://" + item.getPath()).asBitmap().into(imageView);

        View play = view.findViewById(R.id.play);
        // type 5 marks a video item, which gets a play button
        if (item.getType() == 5) {
            play.setVisibility(View.VISIBLE);
            play.setOnClickListener(v -> {
                try {
                    // A failure to open the file is logged and reported to the user with a toast.
                    FileOpen.openFile(getActivity(), new File(item.getPath()));
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), R.string.file_error, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            play.setVisibility(View.GONE);
        }
        return view;
    }

}
