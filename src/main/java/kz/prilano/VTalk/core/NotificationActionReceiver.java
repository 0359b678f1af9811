/*
 * Handles a notification action broadcast for one contact by reporting that contact's messages as
 * read through XMPPService, then removing the notification.
 */
package kz.prilano.VTalk.core;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.repo.ContactManager;
import kz.prilano.VTalk.repo.CurrentState;
import kz.prilano.VTalk.service.XMPPService;

public class NotificationActionReceiver extends BroadcastReceiver implements Constants {

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 marks a missing extra; without a user id nothing is sent or cancelled.
        int userId = intent.getIntExtra("userId", -1);
        if (userId != -1) {
            CurrentState currentState = CurrentState.Companion.getInstance(context);
            ContactManager contactManager = currentState.getContactManager();
            XMPPService.sendReadStatus(context, contactManager.getUser(userId));

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels by user id, so this removes only a notification that was posted with the
            // contact's id as its notification id.
            mNotificationManager.cancel(userId);
        }
    }
}
