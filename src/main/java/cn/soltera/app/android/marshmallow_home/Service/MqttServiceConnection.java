package cn.soltera.app.android.marshmallow_home.Service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * An activity's binding to MyMqttService. It keeps the one listener that is current for the
 * activity (the activity itself or its visible fragment) and hands it to the service.
 */
public class MqttServiceConnection implements ServiceConnection {
    /**
     * Kept so that a listener set before the service binds is handed over in onServiceConnected.
     */
    private MyMqttService.MqttEventListener listener;
    private MyMqttService service;

    public MqttServiceConnection(MyMqttService.MqttEventListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces rather than adds: the service holds one listener, and the last one registered gets
     * every event.
     */
    public void registerListener(MyMqttService.MqttEventListener listener) {
        this.listener = listener;
        if (service != null) {
            service.setListener(listener);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((MyMqttService.LocalBinder) binder).getService();
        service.setListener(listener);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only this reference is dropped.
        service = null;
    }
}
