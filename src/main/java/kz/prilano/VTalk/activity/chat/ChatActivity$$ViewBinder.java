/*
 * Connects each view field of a ChatActivity to its widget in the inflated chat layout, and
 * releases those references later. bind looks up every id through the Finder, which requires the
 * view to exist, then casts it to the field's declared type. unbind nulls the same eleven fields
 * that bind filled, so the activity stops holding the views.
 */
package kz.prilano.VTalk.activity.chat;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import kz.prilano.VTalk.R;

import net.i2p.android.ext.floatingactionbutton.FloatingActionButton;

public class ChatActivity$$ViewBinder<T extends ChatActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * The text passed with each id names the target field, so a missing view or a failed cast can be
   * reported against that field; the order of the lookups does not matter, since each one is
   * independent.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recyclerView, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recyclerView, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.toolbar_subtitle, "field 'subtitle'");
    target.subtitle = finder.castView(view, R.id.toolbar_subtitle, "field 'subtitle'");
    view = finder.findRequiredView(source, R.id.recyclerViewBackground, "field 'recyclerViewBackground'");
    target.recyclerViewBackground = finder.castView(view, R.id.recyclerViewBackground, "field 'recyclerViewBackground'");
    // toolbarLay and noConnection are declared as plain View, so the found view is assigned
    // directly with no cast.
    view = finder.findRequiredView(source, R.id.toolbarLay, "field 'toolbarLay'");
    target.toolbarLay = view;
    view = finder.findRequiredView(source, R.id.noConnection, "field 'noConnection'");
    target.noConnection = view;
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.logo, "field 'logo'");
    target.logo = finder.castView(view, R.id.logo, "field 'logo'");
    view = finder.findRequiredView(source, R.id.letter, "field 'letter'");
    target.letter = finder.castView(view, R.id.letter, "field 'letter'");
    view = finder.findRequiredView(source, R.id.fab, "field 'fab'");
    target.fab = finder.castView(view, R.id.fab, "field 'fab'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
  }

  /**
   * Every field set in bind is cleared here, so adding a bound field means editing both methods.
   */
  @Override public void unbind(T target) {
    target.recyclerView = null;
    target.toolbar = null;
    target.subtitle = null;
    target.recyclerViewBackground = null;
    target.toolbarLay = null;
    target.noConnection = null;
    target.title = null;
    target.logo = null;
    target.letter = null;
    target.fab = null;
    target.progressBar = null;
  }
}
