package app.device.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import cn.soltera.app.android.marshmallow_home.Service.MqttServiceConnection;
import cn.soltera.app.android.marshmallow_home.Service.MyMqttService;
import cn.soltera.app.android.marshmallow_home.bean.HomeRoomBean;
import cn.soltera.app.android.marshmallow_home.bean.LoginSession;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import standin.GatewayStandIn;
import standin.Mosquitto;

/** DeviceControl's commands through MyMqttService to the gateway stand-in, on the real broker. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {
    private static Mosquitto broker;
    private final List<String> topics = new ArrayList<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final List<Integer> unanswered = new ArrayList<>();
    private GatewayStandIn gateway;
    private ServiceController<MyMqttService> service;

    @BeforeClass
    public static void startBroker() throws Exception {
        broker = Mosquitto.start();
        System.setProperty("home.mqtt", broker.url());
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        broker.close();
    }

    @Before
    public void connect() throws Exception {
        gateway = GatewayStandIn.start(broker.url());
        UserSession.setLoginSession(new LoginSession("token", null, 77));
        PlaceStore.savePlaces(Collections.singletonList(new Gson().fromJson("{id:'p1',name:'Home'}", PlaceInfoBean.class)));
        service = Robolectric.buildService(MyMqttService.class).create();
        new MqttServiceConnection(new MyMqttService.MqttEventListener() {
            @Override
            public void onMqttError(int errCode, Throwable e) {
            }

            @Override
            public void onMqttEvent(int eventCode, String desc) {
            }

            @Override
            public void onMqttEventCode(int code) {
                unanswered.add(code);
            }

            @Override
            public boolean onMessageReceived(int flag, String topic, JSONObject message) {
                topics.add(topic);
                messages.add(message);
                return true;
            }
        }).onServiceConnected(null, service.get().onBind(new Intent()));
        await(() -> MyMqttService.isConnected());
    }

    @After
    public void disconnect() throws Exception {
        service.destroy();
        gateway.close();
    }

    @Test
    public void controlIsAnsweredPushedAndSeenInTheRooms() throws Exception {
        int seq = DeviceControl.lightControl(null, 0, 2, 0, -1, -1, -1);
        assertEquals(0, reply(m -> m.optInt("seq") == seq).getInt("ret"));
        await(() -> topics.stream().anyMatch(t -> t.equals("home/p1/event/3")));
        JSONObject push = messages.get(topics.indexOf("home/p1/event/3"));
        assertEquals("L0003", push.getJSONObject("data").getJSONArray("sns").getString(0));

        // the home screen's query, read as the home screen reads it
        int query = DeviceControl.queryDevices(HomeRoomBean.getExpandJson());
        HomeRoomBean.updateAndSave(reply(m -> m.optInt("seq") == query).getJSONArray("data"));
        assertFalse(HomeRoomBean.findById(2).isLightsOn());
        assertTrue(HomeRoomBean.findById(1).isLightsOn());
    }

    @Test
    public void requestWithoutAnswerReachesOnMqttEventCode() throws Exception {
        gateway.close();
        int seq = DeviceControl.sceneExec(1);
        assertNotEquals(-1, seq);
        ShadowLooper.idleMainLooper(MyMqttService.REPLY_TIMEOUT_MS - 100, TimeUnit.MILLISECONDS);
        assertTrue(unanswered.isEmpty());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(Collections.singletonList(seq), unanswered);
        gateway = GatewayStandIn.start(broker.url());
    }

    private JSONObject reply(Predicate<JSONObject> match) throws Exception {
        await(() -> messages.stream().anyMatch(match));
        return messages.stream().filter(match).findFirst().get();
    }

    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }
}
