/*
 * Gives viewer pages their host as an IImageViewer between attach and detach.
 */
package kz.prilano.VTalk.activity.image_viewer;

import android.content.Context;
import android.support.v4.app.Fragment;

public abstract class ImageViewerBaseFragment extends Fragment {

    protected IImageViewer presenter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement IImageViewer, or this cast throws ClassCastException.
        presenter = (IImageViewer) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        presenter = null;
    }
}
