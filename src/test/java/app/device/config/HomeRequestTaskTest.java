package app.device.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.soltera.app.android.marshmallow_home.bean.LoginBean;
import cn.soltera.app.android.marshmallow_home.bean.LoginSession;

import json.JsonParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
    public void loginStoresTheSessionThatLaterRequestsCarry() throws Exception {
        await(() -> new HomeRequestTask(listener).request(ApiUrls.sendEmailCodeUrl("ann@home.example", 1, null), 1));
        Map<String, String> form = new HashMap<>();
        form.put("email", "ann@home.example");
        form.put("password", "pass word");
        form.put("code", cloud.codeFor("ann@home.example"));
        assertEquals(200, await(() -> new HomeRequestTask(listener).post(ApiUrls.registerEmailUrl(), form, 1)).getInt("code"));

        // as LoginActivity does on success
        Map<String, String> login = new HashMap<>();
        login.put("username", "ann@home.example");
        login.put("password", "pass word");
        JSONObject reply = await(() -> new HomeRequestTask(listener).post(ApiUrls.loginPasswordUrl(), login, 1));
        LoginBean bean = new JsonParser().fromJson(reply.getJSONObject("data").toString(), LoginBean.class);
        UserSession.setLoginSession(new LoginSession(bean.sessionId, bean.userInfo, bean.mqttId));
        assertEquals(bean.sessionId, UserSession.getToken());
        assertEquals("ann@home.example", UserSession.getUserInfo().getName());

        Map<String, String> place = new HashMap<>();
        place.put("name", "Flat");
        await(() -> new HomeRequestTask(listener).post(ApiUrls.createEnvUrl(), place, 1));
        JSONObject places = await(() -> new HomeRequestTask(listener).request(ApiUrls.queryEnvListUrl(), 1));
        assertEquals("Flat", places.getJSONArray("data").getJSONObject(0).getString("name"));
    }

    @Test
    public void imageCodeIsAskedForAfterFailuresInOneCookieSession() throws Exception {
        Map<String, String> login = new HashMap<>();
        login.put("username", "nobody");
        login.put("password", "x");
        for (int i = 0; i < 3; i++) {
            assertEquals(1001, await(() -> new HomeRequestTask(listener).post(ApiUrls.loginPasswordUrl(), login, 1)).getInt("code"));
        }
        JSONObject need = await(() -> new HomeRequestTask(listener).request(ApiUrls.isNeedImageCodeUrl(5), 3));
        assertTrue(need.getJSONObject("data").getBoolean("imageCode"));
        replies.clear();
        new HomeRequestTask(listener).getBytes(ApiUrls.sendImageCodeUrl(), 2, HomeRequestTask.RESPONSE_BYTES);
        waitForReply();
        assertEquals((byte) 0x89, ((byte[]) replies.get(0))[0]);
    }

    @Test
    public void staleSessionIsAnswered401AndTheLogoutRequestCallsNothingBack() throws Exception {
        UserSession.setToken("stale");
        assertEquals(401, await(() -> new HomeRequestTask(listener).request(ApiUrls.queryEnvListUrl(), 1)).getInt("code"));
        // logout's own request (code -1) gets 401 too, and must not start another logout
        replies.clear();
        new HomeRequestTask(listener).request(ApiUrls.logoutUrl(), -1);
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(replies.isEmpty());
    }

    private JSONObject await(Runnable send) throws InterruptedException {
        replies.clear();
        send.run();
        waitForReply();
        return (JSONObject) replies.get(0);
    }

    private void waitForReply() throws InterruptedException {
        for (int i = 0; i < 250 && replies.isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, replies.size());
    }
}
