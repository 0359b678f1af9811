/*
 * Fills a ChatAudioViewHolder's fields from a view. bind looks up the play button and seek bar by
 * id, casting each to its field type, and loads the play and pause drawables from the source's
 * resources. unbind clears only the two view fields; the drawables stay set.
 */
package kz.prilano.VTalk.activity.chat.view_holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import butterknife.ButterKnife;

import kz.prilano.VTalk.R;

public class ChatAudioViewHolder$$ViewBinder<T extends ChatAudioViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.playButtonImage, "field 'playButtonImage'");
    target.playButtonImage = (ImageView) finder.castView(view, R.id.playButtonImage, "field 'playButtonImage'");
    view = finder.findRequiredView(source, R.id.seekBar, "field 'seekBar'");
    target.seekBar = (SeekBar) finder.castView(view, R.id.seekBar, "field 'seekBar'");
    target.playDrawable = finder.getContext(source).getResources().getDrawable(R.drawable.play);
    target.pauseDrawable = finder.getContext(source).getResources().getDrawable(R.drawable.pause);
  }

  @Override public void unbind(T target) {
    target.playButtonImage = null;
    target.seekBar = null;
  }
}
