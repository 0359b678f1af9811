/*
 * Implements each adapter click, long-click and menu callback with an empty body. A subclass can
 * then override only the events it handles, and the rest are ignored.
 */
package kz.prilano.VTalk.core;

import android.view.View;

public class DefaultAdapterClickListener<T> implements RecyclerViewAdapter.OnAdapterClickListener<T> {
    @Override
    public void onClick(T item) {
    }

    @Override
    public void onClick(T item, View view) {
    }

    @Override
    public void onMenuClick(int id, T item) {
    }

    @Override
    public void onMenuShow() {

    }

    @Override
    public void onMenuDismiss() {

    }

    @Override
    public void onLongClick(T item) {

    }

    @Override
    public void onLongClick(T item, View view) {
    }

}
