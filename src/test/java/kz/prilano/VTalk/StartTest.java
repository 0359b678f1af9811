package kz.prilano.VTalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kz.prilano.VTalk.activity.main.MainActivity;
import kz.prilano.VTalk.activity.registration.RegActivity;
import kz.prilano.VTalk.api.database.DataHelperKt;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void aNewUserIsSentToRegistration() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, AppStart.launcherIntent()).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRegisteredUserSeesHisConversationWithItsUnreadCount() throws Exception {
        TestHost.registerUser("100911", "+77010000911");
        AppStart.storeConversation(DataHelperKt.getDataHelper(RuntimeEnvironment.getApplication()), "100912", "Aigerim", "Salem!");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, AppStart.launcherIntent()).setup().get();

        TestHost.waitFor("the conversation row", () -> {
            RecyclerView list = activity.findViewById(R.id.recycler_view);
            return list != null && list.getChildCount() == 1;
        });
        View row = ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(0);
        assertEquals("Aigerim", ((TextView) row.findViewById(R.id.user)).getText().toString());
        assertEquals("Salem!", ((TextView) row.findViewById(R.id.status)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.textViewCounter)).getText().toString());
    }
}
