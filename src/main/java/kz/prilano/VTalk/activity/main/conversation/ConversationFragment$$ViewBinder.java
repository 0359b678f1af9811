/*
 * Connects the views of an inflated conversation layout to the package-private fields of
 * ConversationFragment, and clears them again. bind finds each id in the source, fails if the view
 * is absent, and casts it to the field's type. unbind sets the same eight fields back to null, so
 * the fragment must not use them between unbind and the next bind.
 */
package kz.prilano.VTalk.activity.main.conversation;

import android.view.View;

import butterknife.ButterKnife;

import kz.prilano.VTalk.R;

public class ConversationFragment$$ViewBinder<T extends kz.prilano.VTalk.activity.main.conversation.ConversationFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, T target, Object source) {
    View view;
    // findRequiredView throws, naming the quoted field, when the id is missing from the layout, so
    // each of these views is mandatory.
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recycler_view, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.emptyLay, "field 'emptyLay'");
    // emptyLay and disableBackground are declared as plain View, so they are assigned without
    // castView.
    target.emptyLay = view;
    view = finder.findRequiredView(source, R.id.fam, "field 'floatingActionsMenu'");
    target.floatingActionsMenu = finder.castView(view, R.id.fam, "field 'floatingActionsMenu'");
    view = finder.findRequiredView(source, R.id.disableBackground, "field 'disableBackground'");
    target.disableBackground = view;
    view = finder.findRequiredView(source, R.id.fabConversation, "field 'fabConversation'");
    target.fabConversation = finder.castView(view, R.id.fabConversation, "field 'fabConversation'");
    view = finder.findRequiredView(source, R.id.fabGroup, "field 'fabGroup'");
    target.fabGroup = finder.castView(view, R.id.fabGroup, "field 'fabGroup'");
    view = finder.findRequiredView(source, R.id.fabBroadcast, "field 'fabBroadcast'");
    target.fabBroadcast = finder.castView(view, R.id.fabBroadcast, "field 'fabBroadcast'");
    view = finder.findRequiredView(source, R.id.swipeRefreshLayout, "field 'swipeRefreshLayout'");
    target.swipeRefreshLayout = finder.castView(view, R.id.swipeRefreshLayout, "field 'swipeRefreshLayout'");
  }

  @Override
  public void unbind(T target) {
    target.recyclerView = null;
    target.emptyLay = null;
    target.floatingActionsMenu = null;
    target.disableBackground = null;
    target.fabConversation = null;
    target.fabGroup = null;
    target.fabBroadcast = null;
    target.swipeRefreshLayout = null;
  }
}
