/*
 * Shows a contact's info entries in a RecyclerView list, type 1 as phone numbers and type 2 as
 * emails. A tap is forwarded to the click listener, and a long press opens a bottom-sheet menu
 * whose choice goes to the same listener's onMenuClick. Binding reads the shared ContactItem to
 * bold the phone entry that matches the contact's own number. It also hides the icon of any row
 * that follows a row of the same type, so each group shows one icon.
 */
package kz.prilano.VTalk.activity.contact_info;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

import com.cocosw.bottomsheet.BottomSheet;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.ContactItem;
import kz.prilano.VTalk.core.InfoItem;
import kz.prilano.VTalk.core.RecyclerViewAdapter;
import kz.prilano.VTalk.utils.Utils;

import org.jivesoftware.smack.util.StringUtils;

public class InfoAdapter extends RecyclerViewAdapter<InfoHolder, InfoItem> {
    private Activity activity;
    private final ContactItem contactItem;

    public InfoAdapter(Activity activity, RecyclerViewAdapter.OnAdapterClickListener<InfoItem> onAdapterClickListener, ContactItem contactItem) {
        super(onAdapterClickListener);
        this.activity = activity;
        this.contactItem = contactItem;
    }

    @Override
    public InfoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.info_item, null);

        return new InfoHolder(view);
    }

    @Override
    public void onBindViewHolder(InfoHolder holder, int position) {
        final InfoItem item = items.get(position);

        holder.view.setOnClickListener(view -> onAdapterClickListener.onClick(item));

        // Returning true consumes the long press, so the ordinary click listener does not also
        // fire for the same touch.
        holder.view.setOnLongClickListener(view -> {
            BottomSheet bottomSheet = new BottomSheet.Builder(activity)
                    .sheet(R.menu.info)
                    .listener((di, i) -> onAdapterClickListener.onMenuClick(i, item))
                    .build();

            // SMS is offered for phone entries only
            bottomSheet.getMenu().findItem(R.id.sms).setVisible(item.getType() == 1);
            bottomSheet.show();

            return true;
        });

        switch (item.getType()) {
            case 1:
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_call_16dp));
                String contactPhone = contactItem.getPhoneNumber();
                // The entry is bolded only when the contact has a phone number and it equals this
                // entry after Utils.formatTel. The else branch resets the style because holders
                // are recycled and may still carry bold from an earlier row.
                if(!StringUtils.isEmpty(contactPhone) && contactPhone.equals(Utils.formatTel(item.getData())))
                    holder.data.setTypeface(null, Typeface.BOLD);
                else
                    holder.data.setTypeface(null, Typeface.NORMAL);
                break;
            case 2:
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_email_24dp));
                holder.data.setTypeface(null, Typeface.NORMAL);
                break;
        }

        // INVISIBLE rather than GONE keeps the icon's space so the text columns stay aligned. For
        // entry types [1, 1, 2] the icons come out visible, invisible, visible.
        if(position > 0) {
            int prevType = items.get(position - 1).getType();
            if(prevType == item.getType())
                holder.icon.setVisibility(View.INVISIBLE);
            else
                holder.icon.setVisibility(View.VISIBLE);
        }
        else
            holder.icon.setVisibility(View.VISIBLE);

        holder.data.setText(item.getData());
        holder.hint.setText(item.getHint());
    }
}
