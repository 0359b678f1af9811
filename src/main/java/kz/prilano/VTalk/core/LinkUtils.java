package kz.prilano.VTalk.core;

import android.text.Layout;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Shows text with its web addresses, e-mails and phone numbers marked as links. The TextView takes
 * all touches itself: a tap on a link goes to onLinkClicked, any other tap to onClicked, and a
 * long press to the long-click listener.
 */
public class LinkUtils {

    public interface OnClickListener {
        boolean onLinkClicked(String url);

        void onClicked(View view);
    }

    public static void autoLink(final TextView textView, String text, final OnClickListener onClickListener,
                                final View.OnLongClickListener onLongClickListener) {
        final SpannableString spannable = new SpannableString(text);
        Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        textView.setText(spannable);

        final GestureDetector detector = new GestureDetector(textView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                String url = urlAt(textView, spannable, e);
                if (url != null)
                    onClickListener.onLinkClicked(url);
                else
                    onClickListener.onClicked(textView);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                onLongClickListener.onLongClick(textView);
            }
        });
        textView.setOnTouchListener((v, event) -> detector.onTouchEvent(event));
    }

    /**
     * The link under the touch point, or null when there is none.
     */
    private static String urlAt(TextView textView, SpannableString spannable, MotionEvent e) {
        Layout layout = textView.getLayout();
        if (layout == null)
            return null;
        int x = (int) e.getX() - textView.getTotalPaddingLeft() + textView.getScrollX();
        int y = (int) e.getY() - textView.getTotalPaddingTop() + textView.getScrollY();
        int line = layout.getLineForVertical(y);
        if (x > layout.getLineRight(line))
            return null;
        int offset = layout.getOffsetForHorizontal(line, x);
        URLSpan[] spans = spannable.getSpans(offset, offset, URLSpan.class);
        return spans.length > 0 ? spans[0].getURL() : null;
    }
}
