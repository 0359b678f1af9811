package kz.prilano.VTalk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kz.prilano.VTalk.service.XMPPService;
import stubs.server.Servers;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    @Test
    public void aRegisteredUserLogsInToTheServer() throws Exception {
        TestHost.registerUser("100901", "+77010000901");

        XMPPService.login(RuntimeEnvironment.getApplication());

        TestHost.waitFor("the session", () -> Servers.xmpp().isOnline("100901"));
    }
}
