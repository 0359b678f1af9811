/*
 * Common RecyclerView holder for contact rows; its `bind` hook does nothing, so subclasses supply
 * the actual binding.
 */
package kz.prilano.VTalk.activity.main.view_holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import kz.prilano.VTalk.core.ContactItem;

public class ContactViewHolderBase extends RecyclerView.ViewHolder {
    public ContactViewHolderBase(View itemView) {
        super(itemView);
    }

    public void bind(ContactItem item, int position, int itemsSize){

    }
}
