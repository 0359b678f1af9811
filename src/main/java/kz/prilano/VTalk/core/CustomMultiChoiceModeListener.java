/*
 * Adds to ActionMode.Callback methods that start, query, refresh and finish a contextual action
 * mode, plus one that passes an item count to an adapter.
 */
package kz.prilano.VTalk.core;

import android.support.v7.view.ActionMode;

public interface CustomMultiChoiceModeListener extends ActionMode.Callback {

    ActionMode startActionMode();

    boolean isActionMode();

    void notifyAdapterUpdate(Object itemCount);

    void invalidate();

    void finishActionMode();
}
