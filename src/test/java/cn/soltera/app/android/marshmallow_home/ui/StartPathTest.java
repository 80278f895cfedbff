package cn.soltera.app.android.marshmallow_home.ui;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AppHost;

/** The start path: the launcher screen to the login screen, and a login to the home tab. */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {
    private AppHost host;

    @Before
    public void startHosts() throws Exception {
        host = new AppHost().startHosts();
    }

    @After
    public void stopHosts() throws Exception {
        host.stopHosts();
    }

    @Test
    public void startLeadsToLoginAndLoginToTheHomeTabWithTheGatewaysRoom() throws Exception {
        host.launch();
        assertTrue(host.runUntil(() -> host.front() instanceof LoginActivity, 5000));
        assertTrue(host.logIn() instanceof MainActivity);
        assertTrue(host.runUntil(() -> host.texts().contains("Living room"), 15000));
    }
}
