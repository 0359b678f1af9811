/*
 * Binds the broadcast fragment's four layout views to its fields by id, and clears them again.
 * Each lookup is required, so binding fails if the layout lacks any of these ids. unbind nulls
 * every field so the fragment keeps no views after its view is torn down.
 */
package kz.prilano.VTalk.activity.main.broadcast;

import android.view.View;

import butterknife.ButterKnife;

import kz.prilano.VTalk.R;

public class BroadcastFragment$$ViewBinder<T extends kz.prilano.VTalk.activity.main.broadcast.BroadcastFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // emptyLay is a plain View, so it is assigned without the castView step the other three fields
    // go through.
    view = finder.findRequiredView(source, R.id.emptyLay, "field 'emptyLay'");
    target.emptyLay = view;
    view = finder.findRequiredView(source, R.id.empty_caption, "field 'emptyCaption'");
    target.emptyCaption = finder.castView(view, R.id.empty_caption, "field 'emptyCaption'");
    view = finder.findRequiredView(source, R.id.refresh, "field 'swipeRefreshLayout'");
    target.swipeRefreshLayout = finder.castView(view, R.id.refresh, "field 'swipeRefreshLayout'");
    view = finder.findRequiredView(source, R.id.rvConversations, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.rvConversations, "field 'recyclerView'");
  }

  @Override public void unbind(T target) {
    target.emptyLay = null;
    target.emptyCaption = null;
    target.swipeRefreshLayout = null;
    target.recyclerView = null;
  }
}
