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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import kz.prilano.VTalk.activity.main.MainActivity;

/**
 * The start command: `mvn -B -q test -Dtest=AppStart [-Dregistered=true]`. Starts the stand-in servers,
 * launches MainActivity as the launcher does, follows it to the screen the user ends on, prints that
 * screen's visible texts and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        TestHost.startServers();
        if (Boolean.getBoolean("registered")) {
            TestHost.registerUser("100001", "+77010000001");
            TestHost.storeConversation("100002", "Aigerim", "Salem! Qalaisyn?");
        }
        Activity shown = launch(MainActivity.class, launcherIntent());
        Intent next;
        while (shown.isFinishing() && (next = shadowOf(shown).getNextStartedActivity()) != null) {
            shown = launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
        // The connection indicator is refreshed every 5 s.
        long settled = System.currentTimeMillis() + 6000;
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

    /** Starts an activity as the system does: one that finishes in onCreate is destroyed, never resumed. */
    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (controller.get().isFinishing()) return controller.destroy().get();
        return controller.start().postCreate(null).resume().visible().get();
    }

    /** Leaves the registered user's own row and an open conversation with one unread message from a contact. */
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
