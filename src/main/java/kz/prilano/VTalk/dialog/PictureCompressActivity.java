/*
 * Decides whether a picture chosen for a chat is sent compressed, and returns that choice with the
 * file name and chat id. launchActivityForResult packs the extras. onCreate returns at once when
 * there is no file name, when asking is turned off, when skip is set or when the file is a GIF.
 * Otherwise it shows a preview with a compress switch and a "don't ask" checkbox, both backed by
 * Preferences. Send returns RESULT_OK with the switch value, while the other button cancels.
 */
package kz.prilano.VTalk.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.api.Preferences;
import kz.prilano.VTalk.repo.CurrentState;
import kz.prilano.VTalk.utils.Utils;

public class PictureCompressActivity extends Activity implements Constants {
    private final String TAG = this.getClass().getSimpleName();
    private Preferences preferences;
    private CurrentState currentState;

    public static void launchActivityForResult(Activity context, String msgText, String fileName,
                                               long chatId, int requestCode, boolean skip) {
        Intent intent = new Intent(context, PictureCompressActivity.class);
        intent.putExtra("msg_text", msgText);
        intent.putExtra("fileName", fileName);
        intent.putExtra("fileChatId", chatId);
        intent.putExtra("skip",skip);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String fileName = getIntent().getStringExtra("fileName");
        if (fileName == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        boolean skip = getIntent().getBooleanExtra("skip",false);

        boolean isGif = false;
        // Case-insensitive suffix check, e.g. "Anim.GIF" gives true; any name ending in "gif"
        // matches, even one without a dot.
        if (fileName.toLowerCase().endsWith("gif"))
            isGif = true;

        preferences = Preferences.Companion.getInstance(this);
        // Fast path that answers without building any layout.
        if (preferences.getCompress_files_ask() == false||skip||isGif) {
            Intent intent = new Intent();
            intent.putExtra("fileName", fileName);
            // GIFs are never marked for compression; other files follow the stored default.
            intent.putExtra("compress", preferences.getCompress_files()&&!isGif);
            // The chat id is passed back unchanged, as 0 if the extra was missing.
            intent.putExtra("fileChatId", getIntent().getLongExtra("fileChatId", 0L));
            setResult(RESULT_OK, intent);
            finish();
            return;
        }

        currentState = CurrentState.Companion.getInstance(this);
        // Applying the theme before setContentView lets the layout use it.
        Utils.setAppTheme(this, currentState.getTheme());

        setContentView(R.layout.picture_compress);

        Button sendButton = (Button) findViewById(R.id.button2);
        SwitchCompat switchbutton = (SwitchCompat) findViewById(R.id.switch1);
        switchbutton.setChecked(preferences.getCompress_files());
        final CheckBox cb = (CheckBox) findViewById(R.id.dont_ask);
        // The checkbox is the inverse of the ask preference. Ticking it saves the change at once,
        // even if the user then cancels.
        cb.setChecked(!preferences.getCompress_files_ask());
        cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            preferences.setCompress_files_ask(!isChecked);
        });

        sendButton.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra("fileName", fileName);
            intent.putExtra("compress", switchbutton.isChecked());
            intent.putExtra("fileChatId", getIntent().getLongExtra("fileChatId", 0L));
            setResult(RESULT_OK, intent);
            // Only a hint is shown here; the preference itself was already saved by the checkbox
            // listener.
            if (cb.isChecked()) {
                Toast.makeText(this, R.string.toast_compress_hint, Toast.LENGTH_SHORT).show();
            }
            // The switch's choice becomes the default that the fast path uses next time.
            preferences.setCompress_files(switchbutton.isChecked());
            finish();
        });

        Button button = (Button) findViewById(R.id.button);
        button.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        TextView textView = (TextView) findViewById(R.id.textView);
        textView.setText(getIntent().getStringExtra("msg_text"));

        ImageView imageView = (ImageView) findViewById(R.id.imageView);

        // Glide loads the file path as a bitmap into the preview.
        Glide.with(this).load(fileName).asBitmap().into(imageView);
    }
}
