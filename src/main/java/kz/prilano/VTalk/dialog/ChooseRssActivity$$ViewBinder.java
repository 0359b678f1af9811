/*
 * Binds the views of ChooseRssActivity's layout onto its package-visible fields and clears them
 * again. bind looks up each id through the ButterKnife finder, whose findRequiredView fails if the
 * view is missing, and casts the typed widgets. unbind nulls the same five fields so the activity
 * no longer holds them.
 */
package kz.prilano.VTalk.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import kz.prilano.VTalk.R;

public class ChooseRssActivity$$ViewBinder<T extends ChooseRssActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // content is declared as a plain View, so no typed cast is needed, unlike the other four
    // fields.
    view = (View) finder.findRequiredView(source, R.id.content, "field 'content'");
    target.content = (View) view;
    view = (View) finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = (ProgressBar) finder.castView(view, R.id.progressBar, "field 'progressBar'");
    view = (View) finder.findRequiredView(source, R.id.listView, "field 'listView'");
    target.listView = (ListView) finder.castView(view, R.id.listView, "field 'listView'");
    view = (View) finder.findRequiredView(source, R.id.buttonCancel, "field 'bCancel'");
    target.bCancel = (Button) finder.castView(view, R.id.buttonCancel, "field 'bCancel'");
    view = (View) finder.findRequiredView(source, R.id.buttonOk, "field 'bOk'");
    target.bOk = (Button) finder.castView(view, R.id.buttonOk, "field 'bOk'");
  }

  /**
   * Clears exactly the fields that bind set, so the views can be released once the activity is
   * gone.
   */
  @Override
  public void unbind(T target) {
    target.content = null;
    target.progressBar = null;
    target.listView = null;
    target.bCancel = null;
    target.bOk = null;
  }
}
