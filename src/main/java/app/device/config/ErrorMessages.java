/*
 * Chooses the text to show for a failure. With no network connection it returns the network error
 * text. When the MQTT service reports it is disconnected, it returns the MQTT error text.
 * Otherwise the given message is returned. The network check runs first, so it wins when both are
 * down.
 */
package app.device.config;

import android.content.Context;

import cn.soltera.app.android.marshmallow_home.Service.MyMqttService;

import com.blankj.utilcode.util.NetworkUtils;
import com.sufn.android.marshmallow_home.R;

public class ErrorMessages {
    /**
     * Looks up the resource string first, so the id must exist even when a connection error
     * replaces the text.
     */
    public static String getStringOrError(Context context, int id) {
        return getMessageOrNetworkError(context,context.getResources().getString(id));
    }

    public static String getMessageOrNetworkError(Context context, String message) {
        if (!NetworkUtils.isConnected()) {
            return context.getString(R.string.err_network);
        } else if(!MyMqttService.isConnected()) {
            return context.getString(R.string.err_mqtt);
        } else {
            return message;
        }
    }
}
