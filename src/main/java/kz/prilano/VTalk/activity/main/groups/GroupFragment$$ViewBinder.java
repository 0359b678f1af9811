/*
 * Connects a GroupFragment to its layout. bind looks up emptyLay, the refresh layout and the
 * recycler view by id in source, and casts the last two to their field types. unbind sets all
 * three fields back to null, so the fragment holds no views once its view is gone.
 */
package kz.prilano.VTalk.activity.main.groups;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.CustomView.SwipeRefreshLayoutWithEmpty;

public class GroupFragment$$ViewBinder<T extends GroupFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.emptyLay, "field 'emptyLay'");
    target.emptyLay = view;
    view = finder.findRequiredView(source, R.id.refresh, "field 'swipeRefreshLayout'");
    target.swipeRefreshLayout = finder.castView(view, R.id.refresh, "field 'swipeRefreshLayout'");
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recycler_view, "field 'recyclerView'");
  }

  @Override
  public void unbind(T target) {
    target.emptyLay = null;
    target.swipeRefreshLayout = null;
    target.recyclerView = null;
  }
}
