/*
 * ButterKnife binder that looks up the five views of ChooseAutoloadActivity in source and stores
 * them in the activity's fields; unbind sets the same fields back to null so the activity no
 * longer holds the views.
 */
package kz.prilano.VTalk.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import kz.prilano.VTalk.R;

public class ChooseAutoloadActivity$$ViewBinder<T extends ChooseAutoloadActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails with the quoted field description when an id is missing from the
   * layout; castView converts each view to its field's widget type, while content stays a plain
   * View.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.content, "field 'content'");
    target.content = view;
    view = finder.findRequiredView(source, R.id.listView, "field 'listView'");
    target.listView = finder.castView(view, R.id.listView, "field 'listView'");
    view = finder.findRequiredView(source, R.id.buttonCancel, "field 'bCancel'");
    target.bCancel = finder.castView(view, R.id.buttonCancel, "field 'bCancel'");
    view = finder.findRequiredView(source, R.id.buttonOk, "field 'bOk'");
    target.bOk = finder.castView(view, R.id.buttonOk, "field 'bOk'");
    view = finder.findRequiredView(source, R.id.connectivity_header, "field 'header'");
    target.header = finder.castView(view, R.id.connectivity_header, "field 'header'");
  }

  @Override public void unbind(T target) {
    target.content = null;
    target.listView = null;
    target.bCancel = null;
    target.bOk = null;
    target.header = null;
  }
}
