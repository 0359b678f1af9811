/*
 * Starts and tracks a support ActionMode for an activity, acting as its own callback.
 * onCreateActionMode stores the mode and sets isActionMode, and onDestroyActionMode clears both.
 * So invalidate and both finish methods work only between those two calls; outside that window
 * actionMode is null and they throw.
 */
package kz.prilano.VTalk.core;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

public class DefaultActionMode implements CustomMultiChoiceModeListener {

    private AppCompatActivity activity;

    private ActionMode actionMode;
    private boolean isActionMode;

    public DefaultActionMode(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public ActionMode startActionMode() {
        // AppCompat calls onCreateActionMode during this call, which fills actionMode before the
        // mode is returned.
        return activity.startSupportActionMode(this);
    }

    @Override
    public boolean isActionMode() {
        return isActionMode;
    }

    @Override
    public void notifyAdapterUpdate(Object itemCount) {
    }

    @Override
    public void invalidate() {
        actionMode.invalidate();
    }

    @Override
    public void finishActionMode() {
        actionMode.finish();
    }

    public void finishActionModeNow() {
        actionMode.finish();
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        isActionMode = true;
        DefaultActionMode.this.actionMode = actionMode;
        // Returning true lets the mode start; false would cancel it.
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        isActionMode = false;
        actionMode = null;
    }
}
