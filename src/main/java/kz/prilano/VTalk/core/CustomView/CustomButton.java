/*
 * Frame layout that inflates the button layout as its single child and fills it from XML
 * attributes: optional text, background colour and icon. Child views are found by tag rather than
 * id, and a missing text or icon hides that view together with the divider.
 */
package kz.prilano.VTalk.core.CustomView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import kz.prilano.VTalk.R;

public class CustomButton extends FrameLayout {
    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs){
        View view = inflate(getContext(), R.layout.button, null);
        addView(view);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CustomButton);

        // Indexes 0 to 2 match the CustomButton styleable: text, colour, icon.
        String text = attributes.getString(0);
        // -1 marks "unset", so an explicit opaque white, which is also -1 as an int, leaves the
        // content background as the layout defines it.
        int color = attributes.getColor(1, -1);
        Drawable icon = attributes.getDrawable(2);

        attributes.recycle();

        View divider = findViewWithTag("divider");

        TextView textView = (TextView) findViewWithTag("text");
        if(text == null){
            textView.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }else {
            textView.setText(text);
        }

        if(color != -1){
            View contentView = findViewWithTag("content");
            contentView.setBackgroundColor(color);
        }

        ImageView imageView = (ImageView) findViewWithTag("icon");
        if(icon == null){
            imageView.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }else {
            imageView.setImageDrawable(icon);
        }


    }
}
