/*
 * Sliding tab strip for the gallery result screen, where each tab shows a thumbnail of one result
 * item and a button. init must be called to set it up: it makes the indicator transparent, stores
 * the button listener, switches to the result_tab layout and installs a page listener that hides
 * every tab's button except the selected one. showCustomLayout builds each tab from the items of
 * the hosting ResultActivity.
 */
package kz.prilano.VTalk.core.CustomView.SlidingTab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.activity.gallery.result_view.ResultActivity;
import kz.prilano.VTalk.activity.gallery.result_view.ResultItem;
import kz.prilano.VTalk.core.DefaultOnPageChangeListener;

public class GalleryTabLayout extends SlidingTabLayout {

    private View.OnClickListener buttonClickListener;

    public GalleryTabLayout(Context context) {
        super(context);
    }

    public GalleryTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init(View.OnClickListener buttonClickListener){
        disableStrip();
        setButtonClickListener(buttonClickListener);
        setCustomTabView(R.layout.result_tab);

        setOnPageChangeListener(new DefaultOnPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                    mTabStrip.getChildAt(i).findViewById(R.id.button).setVisibility(View.GONE);
                }
                mTabStrip.getChildAt(position).findViewById(R.id.button).setVisibility(View.VISIBLE);
            }
        });

        setAlfa(false);
    }

    @Override
    protected void showCustomLayout(View view, int i) {
        view.setBackgroundDrawable(getResources().getDrawable(R.drawable.ripple_gray_light));

        // The tab's context is cast to ResultActivity, so this layout works only inside that
        // activity, and i indexes its item list.
        ResultActivity act = ((ResultActivity) view.getContext());

        ArrayList<ResultItem> mItems = act.getItems();

        ResultItem mItem = mItems.get(i);

        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        // The item path is a local file path, turned into a file URI for Glide and loaded as a
        // bitmap.
        Glide.with(act).load("file://" + mItem.getPath()).asBitmap().into(imageView);


        // The listener is attached only if init ran before this tab was built.
        if (buttonClickListener != null)
            view.findViewById(R.id.button).setOnClickListener(buttonClickListener);

        // Before any page change the first tab counts as selected; its button shows only when
        // there is more than one item, so a single item gets no button.
        if(i == 0) {
            if (mItems.size() > 1)
                view.findViewById(R.id.button).setVisibility(View.VISIBLE);
            else
                view.findViewById(R.id.button).setVisibility(View.GONE);
        } else
            view.findViewById(R.id.button).setVisibility(View.GONE);
    }

    private void disableStrip() {
        setCustomTabColorizer(new TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.transparent);
            }
        });
    }

    private void setButtonClickListener(View.OnClickListener buttonClickListener){
        this.buttonClickListener = buttonClickListener;
    }

    public void scrollTo(int pos){
        scrollToTab(pos, 0);
    }
}
