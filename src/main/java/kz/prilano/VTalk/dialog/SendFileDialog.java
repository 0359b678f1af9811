/*
 * Confirms whether a chat file should be sent and returns the choice to the calling activity.
 * launchActivity packs the file name, message type, chat id and skip flag into the intent.
 * onCreate reads them back, and ok() sends them back as the result. Small files and skip requests
 * are accepted at once through ok(). Otherwise the file size in megabytes is shown and the user
 * picks cancel or ok.
 */
package kz.prilano.VTalk.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.io.File;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.base.BaseActivity;

public class SendFileDialog extends BaseActivity implements Constants {
    @Bind(R.id.message)
    TextView message;
    @Bind(R.id.cancel)
    View cancel;
    @Bind(R.id.ok)
    View ok;

    private String fileName;

    /**
     * The caller gets the answer in onActivityResult under requestCode.
     */
    public static void launchActivity(Activity context, int requestCode, String fileName,
                                      int messageType, long fileChatId, boolean skip) {
        Intent intent = new Intent(context, SendFileDialog.class)
                .putExtra("fileName", fileName)
                .putExtra("msg_type", messageType)
                .putExtra("fileChatId", fileChatId)
                .putExtra("skip", skip);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fileName = getIntent().getStringExtra("fileName");
        File file = new File(fileName);
        boolean skip = getIntent().getBooleanExtra("skip", false);
        if (skip) {
            ok();
        }
        // Bytes become megabytes, so 5,242,880 bytes gives 5.0.
        double fileSize = (double) file.length() / 1024.0 / 1024.0;
        // Files under 10 MB need no confirmation. For example, 5.0 calls ok() here.
        if (fileSize < 10) {
            ok();
        }

        setContentView(R.layout.custom_message_dialog);
        ButterKnife.bind(this);

        // The file_size_confirm string receives the size as a double format argument.
        String msg = String.format(getString(R.string.file_size_confirm), fileSize);
        message.setText(msg);

        cancel.setOnClickListener(view -> {
                // 0 is the value of Activity.RESULT_CANCELED, so the caller gets no data.
                setResult(0);
                finish();
        });

        ok.setOnClickListener(view -> ok());
    }

    /**
     * Returns the original file name, with the message type defaulting to 2 and the chat id to 0
     * when the launching intent lacks them.
     */
    private void ok() {
        Intent data = new Intent()
                .putExtra("fileName", fileName)
                .putExtra("msg_type", getIntent().getIntExtra("msg_type", 2))
                .putExtra("fileChatId", getIntent().getLongExtra("fileChatId", 0));
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
