package kz.prilano.VTalk.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * ProgressDialog with the same shouldShow flag: show sets it to true and cancelling sets it to
 * false. Without a Cancel button, setShouldShow is the only other way to clear it.
 */
public class MyProgressDialog extends ProgressDialog {
    private boolean shouldShow;

    public MyProgressDialog(Context context) {
        super(context);

        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                shouldShow = false;
            }
        });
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

        shouldShow = true;
    }
}
