/*
 * Callbacks for item clicks, item menu clicks, and menu show or dismiss.
 */
package kz.prilano.VTalk.core;

import android.view.MenuItem;

public interface OnItemClickListener {

    void onItemClick(Object item);

    void onItemMenuClick(MenuItem menuItem, Object item);

    void onItemMenuShow();

    void onItemMenuDismiss();
}
