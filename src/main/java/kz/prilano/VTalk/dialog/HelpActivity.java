/*
 * Shows a message passed in the intent, with one button and an optional checkbox. launchActivity
 * puts the text and a type in the extras; onCreate hides the checkbox for type 2. When the button
 * is pressed for type 1 with the box ticked, it turns off the add-user help in preferences, then
 * finishes with RESULT_OK.
 */
package kz.prilano.VTalk.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.base.BaseActivity;

/**
 * Displays help info
 * msg_type:
 * 1 - add user with checkbox
 * 2 - help
 */
public class HelpActivity extends BaseActivity {

    public static void launchActivity(Context context, String msgText, int msgType) {
        Intent intent = new Intent(context, HelpActivity.class);
        intent.putExtra("msg_text", msgText);
        intent.putExtra("msg_type", msgType);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help_view);

        Intent intent = getIntent();
        String msgText = intent.getStringExtra("msg_text");
        // A missing type reads as 0, which leaves the checkbox visible but ignores it on press.
        final int msgType = intent.getIntExtra("msg_type", 0);

        TextView textView = (TextView) findViewById(R.id.textView);
        textView.setText(msgText);

        if (msgType == 2)
            ((CheckBox) findViewById(R.id.checkBox)).setVisibility(View.GONE);

        findViewById(R.id.button).setOnClickListener(v -> {
            CheckBox cb = (CheckBox) findViewById(R.id.checkBox);

            if (msgType == 1 && cb.isChecked())
                preferences.setShowAddUserHelpFalse();

            setResult(RESULT_OK);
            finish();
        });
    }
}
