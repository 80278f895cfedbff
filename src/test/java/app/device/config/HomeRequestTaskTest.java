/*
 * Runs HomeRequestTask against a CloudApiStandIn server. Its URL is put in the home.api system
 * property before each test and cleared after. The listener collects each success response or
 * failure exception into replies. The test reads them after sleeping and idling Robolectric's main
 * looper, where the callbacks are delivered. It checks that a request with a stale token gets a
 * reply whose code is 401. It also checks that a logout request, sent with -1, gets no callback at
 * all.
 */
package app.device.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import standin.CloudApiStandIn;

/** HomeRequestTask against the cloud API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeRequestTaskTest {
    private final List<Object> replies = new ArrayList<>();
    private final HomeRequestTask.MessageListener listener = new HomeRequestTask.MessageListener() {
        @Override
        public boolean onRequestPrepare(HomeRequestTask.MessageType type) {
            return true;
        }

        @Override
        public boolean onRequestSuccess(HomeRequestTask.MessageType type, Object response) {
            replies.add(response);
            return true;
        }

        @Override
        public boolean onRequestFailure(HomeRequestTask.MessageType type, Exception e) {
            replies.add(e);
            return true;
        }

        @Override
        public boolean onRequestProgress(HomeRequestTask.MessageType type, byte[] chunk, long bytes, long total, boolean completed) {
            return true;
        }
    };
    private CloudApiStandIn cloud;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudApiStandIn();
        System.setProperty("home.api", cloud.url());
    }

    @After
    public void stopCloud() {
        cloud.close();
        System.clearProperty("home.api");
    }

    @Test
    public void staleSessionIsAnswered401AndTheLogoutRequestCallsNothingBack() throws Exception {
        UserSession.setToken("stale");
        assertEquals(401, await(() -> new HomeRequestTask(listener).request(ApiUrls.queryEnvListUrl(), 1)).getInt("code"));
        // logout's own request (code -1) gets 401 too, and must not start another logout
        replies.clear();
        new HomeRequestTask(listener).request(ApiUrls.logoutUrl(), -1);
        // With nothing expected, it waits a fixed 25 × 20 ms, about half a second, idling the main
        // looper on each pass so any stray callback would land in replies.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(replies.isEmpty());
    }

    /**
     * Clears replies first so only this request's reply counts; the first reply must be a
     * JSONObject, so a failure exception would fail the cast.
     */
    private JSONObject await(Runnable send) throws InterruptedException {
        replies.clear();
        send.run();
        waitForReply();
        return (JSONObject) replies.get(0);
    }

    private void waitForReply() throws InterruptedException {
        // Up to 250 passes of 20 ms, about 5 s, stopping at the first reply; then exactly one
        // reply is required.
        for (int i = 0; i < 250 && replies.isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, replies.size());
    }
}
