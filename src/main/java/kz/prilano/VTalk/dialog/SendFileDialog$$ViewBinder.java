/*
 * Binds the message text view and the cancel and ok views of a SendFileDialog from its layout,
 * failing if any id is missing, and clears all three fields on unbind.
 */
package kz.prilano.VTalk.dialog;

import android.view.View;

import butterknife.ButterKnife;

import kz.prilano.VTalk.R;

public class SendFileDialog$$ViewBinder<T extends SendFileDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.message, "field 'message'");
    // Only message is cast to its declared TextView type; cancel and ok stay plain views.
    target.message = finder.castView(view, R.id.message, "field 'message'");
    view = finder.findRequiredView(source, R.id.cancel, "field 'cancel'");
    target.cancel = view;
    view = finder.findRequiredView(source, R.id.ok, "field 'ok'");
    target.ok = view;
  }

  @Override public void unbind(T target) {
    target.message = null;
    target.cancel = null;
    target.ok = null;
  }
}
