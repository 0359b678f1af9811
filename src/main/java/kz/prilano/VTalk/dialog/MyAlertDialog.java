package kz.prilano.VTalk.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import kz.prilano.VTalk.R;

/**
 * AlertDialog that tracks whether it is meant to be on screen. show sets shouldShow to true, and
 * cancelling or pressing the Cancel button sets it to false; callers can also read and set it
 * directly.
 */
public class MyAlertDialog extends AlertDialog {
    private boolean shouldShow;

    public MyAlertDialog(Context context) {
        super(context);

        // Cancelable, so the back key cancels the dialog and the listener below clears the flag.
        setCancelable(true);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                shouldShow = false;
            }
        });

        setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel),
                (dialog, which) -> shouldShow = false);
    }

    public boolean shouldShow() {
        return shouldShow;
    }

    public void setShouldShow(boolean shouldShow) {
        this.shouldShow = shouldShow;
    }

    @Override
    public void show() {
        super.show();

        // Set after super.show(), so the flag turns true only once the dialog has been shown.
        shouldShow = true;
    }
}
