/*
 * Binds one address-book contact to a list row showing the name, the show-data line as status, an
 * avatar and a first-letter header. The avatar is decoded from the item's stored bytes, with a
 * default drawable when there are none. The header is shown only when the row starts a new letter
 * group, which `bind` decides by comparing the item with the previous one. Row clicks report
 * whichever item is bound at the moment of the click.
 */
package kz.prilano.VTalk.activity.main.view_holders;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.AddressBookItem;
import kz.prilano.VTalk.core.RecyclerViewAdapter;
import kz.prilano.VTalk.utils.Utils;

public class ContactAddressbookViewHolder extends ContactViewHolderBase implements Constants{
    private TextView name;
    private TextView status;
    private ImageView avatar;
    /**
     * Set only by `bind`, so a click before the first bind passes null to the listener.
     */
    private AddressBookItem item;
    private TextView alphabet;

    public ContactAddressbookViewHolder(final View view,final RecyclerViewAdapter.OnAdapterClickListener<Object> onAdapterClickListener) {
        super(view);
        name = view.findViewById(R.id.displayName);
        status = view.findViewById(R.id.status);
        avatar = view.findViewById(R.id.avatar);
        alphabet = view.findViewById(R.id.alphabet);

        // The lambda reads the field at click time rather than capturing an item, so it stays
        // correct when the holder is recycled and rebound.
        view.setOnClickListener(view1 -> onAdapterClickListener.onClick(item));
    }

    /**
     * Overloads rather than overrides the base `bind`, since the parameter types differ.
     * `prevItem` is the item one position above, or null for the first row.
     */
    public void bind(AddressBookItem item, AddressBookItem prevItem){
        this.item = item;
        name.setText(item.getName());
        status.setText(item.getShowData());

        if (item.getBitmap() != null){
            Bitmap bitmap = Utils.bytesToBitmap(item.getBitmap());
            avatar.setImageBitmap(bitmap);
        } else{
            avatar.setImageDrawable(avatar.getResources().getDrawable(R.drawable.ava));
        }

        // `substring(0,1)` needs a non-empty name, here and in the comparison below.
        alphabet.setText(item.getName().substring(0,1).toUpperCase());

        // Reset on every bind because a recycled holder may still show the previous item's header.
        // For example, prev "anna" and item "Alex" share "a" case-insensitively, so the header
        // stays hidden.
        alphabet.setVisibility(View.GONE);

        if(prevItem!=null) {
            if (!prevItem.getName().substring(0, 1).toLowerCase().equals(item.getName().substring(0, 1).toLowerCase())) {
                alphabet.setVisibility(View.VISIBLE);
            }
        }
        else{
            alphabet.setVisibility(View.VISIBLE);
        }

    }
}
