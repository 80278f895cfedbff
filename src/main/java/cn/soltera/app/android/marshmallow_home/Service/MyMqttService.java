/*
 * A service that owns one MqttAsyncClient with automatic reconnect and exposes itself through a
 * static instance, so publish and isConnected work without binding. publish arms a timeout for the
 * request's seq and subscribes to the place's reply and event topics when the place changes, then
 * sends. A reply that carries a pending seq cancels that timeout. Paho calls back on its own
 * thread, so events, errors and parsed messages are posted to a main-thread handler before they
 * reach the single listener set by setListener. onDestroy clears the instance, drops all posted
 * timeouts and closes the client.
 */
package cn.soltera.app.android.marshmallow_home.Service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.device.config.UserSession;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's MQTT connection to the cloud broker, through which DeviceControl talks to the gateway
 * of the current place. Topics (see README, "MQTT protocol"):
 * home/{place}/request/{client} carries a request {seq, cmd, ...}, home/{place}/reply/{client} its
 * reply {seq, ret, data}, home/{place}/event/{n} the gateway's pushes (3: a device changed).
 * The client is the session's mqttId. A request without a reply after REPLY_TIMEOUT_MS reaches
 * the listener's onMqttEventCode(seq).
 */
public class MyMqttService extends Service {
    /** onMqttEvent codes: 1 is a local (gateway) broker, which BaseActivity announces. */
    public static final int EVENT_DISCONNECTED = 0;
    public static final int EVENT_CONNECTED = 2;
    /**
     * With 10000 ms, a request published at t=0 that has no reply by t=10 s is reported by its
     * seq.
     */
    public static final long REPLY_TIMEOUT_MS = 10000;

    /**
     * Set in onCreate and cleared in onDestroy; the static methods read it into a local so that
     * one call works on a single service.
     */
    private static MyMqttService instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps a request's seq to its posted timeout runnable; the synchronized wrapper keeps
     * concurrent put and remove calls consistent.
     */
    private final Map<Integer, Runnable> pending = Collections.synchronizedMap(new HashMap<>());
    private MqttAsyncClient client;
    private String clientId;
    private String place;
    private MqttEventListener listener;

    public interface MqttEventListener {
        void onMqttError(int errCode, Throwable e);

        void onMqttEvent(int eventCode, String desc);

        void onMqttEventCode(int code);

        boolean onMessageReceived(int flag, String topic, JSONObject message) throws JSONException;
    }

    public class LocalBinder extends Binder {
        public MyMqttService getService() {
            return MyMqttService.this;
        }
    }

    public static boolean isConnected() {
        MyMqttService service = instance;
        return service != null && service.client != null && service.client.isConnected();
    }

    /**
     * Sends a request (it carries its "seq") to the gateway of a place. False when nothing was
     * sent: no service or no connection.
     */
    public static boolean publish(String place, JSONObject request) {
        MyMqttService service = instance;
        if (!isConnected()) {
            return false;
        }
        // optInt yields 0 when "seq" is missing, and requests with equal seq share one pending
        // entry.
        int seq = request.optInt("seq");
        // The timeout is armed before sending so that a reply arriving right after the send finds
        // an entry to cancel.
        service.expectReply(seq);
        try {
            // Subscribing first puts the reply topic in place before the gateway answers, and
            // nothing changes when the place is the same as the last one.
            service.subscribePlace(place);
            service.client.publish("home/" + place + "/request/" + service.clientId,
                    request.toString().getBytes(StandardCharsets.UTF_8), 1, false);
            return true;
        } catch (MqttException e) {
            // On a failed send the entry is removed and its runnable unposted, so no timeout is
            // reported for a request that never left.
            service.handler.removeCallbacks(service.pending.remove(seq));
            return false;
        }
    }

    public void setListener(MqttEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The client id is built from the stored session's mqttId, e.g. 42 gives "app-42", and it
        // also ends every request and reply topic.
        clientId = "app-" + UserSession.getSession().getMqttId();
        try {
            // The broker address can be overridden through the home.mqtt system property.
            client = new MqttAsyncClient(System.getProperty("home.mqtt", "tcp://mqtt.iot.cloud.example:1883"),
                    clientId, new MemoryPersistence());
            client.setCallback(new Callback());
            connect();
        } catch (MqttException e) {
            onError(e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        instance = null;
        handler.removeCallbacksAndMessages(null);
        try {
            // Disconnects at once with a 1000 ms limit and then closes the client; an exception
            // here is ignored because the service is ending.
            client.disconnectForcibly(0, 1000);
            client.close();
        } catch (MqttException ignored) {
            // closing anyway
        }
        super.onDestroy();
    }

    private void connect() {
        MqttConnectOptions options = new MqttConnectOptions();
        // Paho reconnects by itself after a loss, and each completed connect, first or later,
        // reaches connectComplete.
        options.setAutomaticReconnect(true);
        options.setCleanSession(true);
        try {
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    onError(e);
                }
            });
        } catch (MqttException e) {
            onError(e);
        }
    }

    /**
     * Synchronized so that two publishes cannot interleave dropping the old place and taking the
     * new one; e.g. going from A to B unsubscribes A's reply and event topics, then subscribes B's
     * at QoS 1.
     */
    private synchronized void subscribePlace(String newPlace) throws MqttException {
        if (newPlace.equals(place)) {
            return;
        }
        if (place != null) {
            client.unsubscribe(new String[]{replyTopic(place), "home/" + place + "/event/+"});
        }
        place = newPlace;
        client.subscribe(new String[]{replyTopic(place), "home/" + place + "/event/+"}, new int[]{1, 1});
    }

    private String replyTopic(String place) {
        return "home/" + place + "/reply/" + clientId;
    }

    private void expectReply(int seq) {
        Runnable timeout = () -> {
            // A non-null remove means no reply came first; a reply removes the entry, so a timeout
            // that still runs afterwards does nothing.
            if (pending.remove(seq) != null && listener != null) {
                listener.onMqttEventCode(seq);
            }
        };
        pending.put(seq, timeout);
        handler.postDelayed(timeout, REPLY_TIMEOUT_MS);
    }

    private void onError(Throwable e) {
        // Every listener call is made on the main-thread handler, as here, and is skipped while no
        // listener is set.
        handler.post(() -> {
            if (listener != null) {
                listener.onMqttError(EVENT_DISCONNECTED, e);
            }
        });
    }

    private void onEvent(int code, String desc) {
        handler.post(() -> {
            if (listener != null) {
                listener.onMqttEvent(code, desc);
            }
        });
    }

    private void onMessage(String topic, JSONObject message) {
        // Only a message on this client's reply topic cancels a timeout, and its seq (or -1 when
        // absent) picks the entry; event messages leave pending untouched.
        Runnable timeout = topic.endsWith("/reply/" + clientId) ? pending.remove(message.optInt("seq", -1)) : null;
        if (timeout != null) {
            handler.removeCallbacks(timeout);
        }
        if (listener != null) {
            try {
                // The flag passed is always 0, and the listener's boolean result is not used.
                listener.onMessageReceived(0, topic, message);
            } catch (JSONException e) {
                listener.onMqttError(EVENT_CONNECTED, e);
            }
        }
    }

    private class Callback implements MqttCallbackExtended {
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            onEvent(EVENT_CONNECTED, serverURI);
        }

        @Override
        public void connectionLost(Throwable cause) {
            onEvent(EVENT_DISCONNECTED, String.valueOf(cause));
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            try {
                // The payload is parsed as UTF-8 JSON on Paho's thread; one that is not a JSON
                // object is reported as an error and dropped.
                JSONObject json = new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8));
                handler.post(() -> onMessage(topic, json));
            } catch (JSONException e) {
                onError(e);
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }
}
