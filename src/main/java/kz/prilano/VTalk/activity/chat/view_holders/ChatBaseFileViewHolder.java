/*
 * Shows the transfer state of a file message. bind chooses which action button and whether the
 * progress bar are visible from the message status and direction, and may start an automatic
 * download for incoming files. Progress comes from the FileTransferService singleton when the row
 * is bound, and from FileProgressEvent posts on the EventBus while the holder is attached. click
 * passes a tap to the base class first and only treats it as a file open when the base class did
 * not handle it.
 */
package kz.prilano.VTalk.activity.chat.view_holders;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.core.CustomMultiChoiceModeListener;
import kz.prilano.VTalk.core.Events.FileProgressEvent;
import kz.prilano.VTalk.service.file_transfer.FileReceiveService;
import kz.prilano.VTalk.service.file_transfer.FileTransferService;
import kz.prilano.VTalk.utils.Utils;

public class ChatBaseFileViewHolder extends ChatBaseViewHolder {
    private final String TAG = "ChatBaseFileViewHolder";

    protected TextView textViewSize;

    private ProgressBar progressBar;
    private View button1;
    private View button4;
    private View button5;

    public ChatBaseFileViewHolder(View convertView, CustomMultiChoiceModeListener mode) {
        super(convertView, mode);

        button1 = convertView.findViewById(R.id.button1);
        button4 = convertView.findViewById(R.id.button4);
        button5 = convertView.findViewById(R.id.button5);
        progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
        textViewSize = (TextView) convertView.findViewById(R.id.textViewSize);
    }

    @Override
    public void bind(ChatItem item, ChatItem previousItem) {
        super.bind(item, previousItem);

        // Everything is hidden first because a recycled holder may still show the controls of an
        // earlier message.
        button1.setVisibility(View.GONE);
        button4.setVisibility(View.GONE);
        button5.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        // Messages sent by the connected user take this branch; only statuses 2 and 3 show
        // anything, and other statuses leave all controls hidden.
        if (item.getContactFromId() == contactManager.getConnectionUserId()) {
            switch (item.getMessageStatus()) {
                case 2:
                    //button 4
                    button4.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    //button 5
                    button5.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    FileTransferService fileTransferService = FileTransferService.getInstance();
                    // Live numbers are used only when the service is transferring this very
                    // message; otherwise max 1 and progress 0 draw an empty bar.
                    if (fileTransferService != null && item.getId() == fileTransferService.getTransferChatId()) {
                        progressBar.setMax(fileTransferService.getTransferMax());
                        progressBar.setProgress(fileTransferService.getTransferProgress());
                    } else {
                        progressBar.setMax(1);
                        progressBar.setProgress(0);
                    }
                    break;
            }
        } else {
            switch (item.getMessageStatus()) {
                case 1:
                case 7:
                    //button1
                    button1.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    //button4
                    button4.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    //button5
                    button5.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);

                    FileTransferService fileTransferService = FileTransferService.getInstance();
                    if (fileTransferService != null && item.getId() == fileTransferService.getTransferChatId()) {
                        progressBar.setMax(fileTransferService.getTransferMax());
                        progressBar.setProgress(fileTransferService.getTransferProgress());
                    } else {
                        progressBar.setMax(1);
                        progressBar.setProgress(0);
                    }
                    break;
            }

            if (Utils.shouldAutoloadMessage(item, context)) {
                // The status becomes 3 after the switch has already run, so the progress row
                // appears on the next bind.
                item.setMessageStatus(3);
                FileReceiveService.receiveFile(context, item);
            }
        }

    }

    public boolean getSuperClick() {
        return super.click();
    }

    @Override
    public boolean click() {
        boolean superClick = false;
        // When the base class does not handle the tap, the listener and baseFileClick run and true
        // is returned; when it does, false is returned.
        if (!super.click()) {
            superClick = true;
            chatItemClick.onChatItemClick(item);
            baseFileClick();
        }

        return superClick;
    }

    @Override
    public void onAttached() {
        super.onAttached();
        // Registration here and unregistration in onDetached must stay paired so that only
        // attached holders receive progress events.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetached() {
        EventBus.getDefault().unregister(this);
        super.onDetached();
    }

    public void onEventMainThread(FileProgressEvent event) {
        // Events for other messages are ignored, so one transfer moves only its own row's bar.
        if (event.chatId == item.getId()) {
            progressBar.setMax(event.max);
            progressBar.setProgress(event.progress);
        }
    }
}
