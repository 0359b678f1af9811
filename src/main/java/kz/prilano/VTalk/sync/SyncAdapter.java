package kz.prilano.VTalk.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import kz.prilano.VTalk.service.XMPPService;

/**
 * Sync adapter served by XMPPService.onBind. A sync request from the system starts the phone-book
 * scan, which matches the address book against the server's users.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        XMPPService.scanBook(getContext());
    }
}
