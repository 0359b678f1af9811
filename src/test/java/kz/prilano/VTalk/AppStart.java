package kz.prilano.VTalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import kz.prilano.VTalk.activity.main.MainActivity;
import kz.prilano.VTalk.api.PreferencesKt;
import kz.prilano.VTalk.api.database.DataHelper;
import kz.prilano.VTalk.api.database.DataHelperKt;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.utils.Utils;

/**
 * The start command: `mvn -B -q test -Dtest=AppStart [-Dregistered=true]`. Starts the stand-in servers,
 * launches MainActivity as the launcher does, follows it to the screen the user ends on, prints that
 * screen's visible texts and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestHost.startServers();
        if (Boolean.getBoolean("registered")) {
            TestHost.registerUser("100001", "+77010000001");
            storeConversation(DataHelperKt.getDataHelper(RuntimeEnvironment.getApplication()), "100002", "Aigerim", "Salem! Qalaisyn?");
        }
        Activity shown = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        Intent next;
        while (shown.isFinishing() && (next = shadowOf(shown).getNextStartedActivity()) != null) {
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        long settled = System.currentTimeMillis() + 3000;
        TestHost.waitFor("the screen to settle", () -> System.currentTimeMillis() > settled);

        View decor = shown.getWindow().getDecorView();
        System.out.println("Screen: " + shown.getClass().getName());
        printTexts(decor);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    /** Leaves the registered user's own row and an open conversation with one unread message from a contact. */
    static void storeConversation(DataHelper dataHelper, String login, String name, String text) {
        String me = Utils.attachDomain(PreferencesKt.getPreferences(RuntimeEnvironment.getApplication()).getConnectionLogin());
        int myId = (int) dataHelper.addContact(me, me, null, 1, 1, null, 1);
        int contactId = (int) dataHelper.addContact(Utils.attachDomain(login), name, null, 1, 2, null, 0);
        dataHelper.addMessage(new ChatItem(0L, contactId, myId, text, Utils.getUnixTime(), 1, 4, text.length(),
                "start-" + login, false, 0L, null, 0, true, null, null));
    }

    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
