/*
 * Reads the current Wi-Fi state through a WifiManager and WifiInfo cached in static fields.
 * isWifiAvailable creates the manager once from the application context and refreshes wifiInfo on
 * every call. getCurrentSsid and isConnectedTo24Ghz call it first and then read the refreshed
 * wifiInfo. getCurrentSsid tries three sources in turn until one yields a usable name, then strips
 * the surrounding quotes.
 */
package app.device.config;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import compat.PermissionCompat;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class WifiUtils {
    /**
     * Created lazily by isWifiAvailable and then kept for the process.
     */
    public static WifiManager wifiManager;
    /**
     * Overwritten on each isWifiAvailable call; other methods read it right after that call.
     */
    public static WifiInfo wifiInfo;

    /**
     * 获取当前连接的Wi-Fi的SSID
     * <p>Wi-Fi不可用或没有定位权限时返回空字符串</p>
     *
     * @param context 应用上下文
     * @return String SSID
     */
    public static String getCurrentSsid(Context context) {
        // Without fine location permission the method returns "" without reading the SSID.
        String[] permission = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        String wifiId;

        if (isWifiAvailable(context) && EasyPermissions.hasPermissions(context, permission)) {
            wifiId = wifiInfo.getSSID();
            // A name is treated as unusable when it is empty, a bare pair of quotes, or contains
            // the "<unknown ssid>" placeholder; the network info's extra text is then tried.
            if (TextUtils.isEmpty(wifiId) || wifiId.equals("\"\"") || wifiId.contains("<unknown ssid>")) {
                ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // getNetworkInfo returns null when no Wi-Fi network is known; the next source is
                // tried then.
                if (networkInfo != null) {
                    wifiId = networkInfo.getExtraInfo();
                }
            }
            if (TextUtils.isEmpty(wifiId) || wifiId.equals("\"\"") || wifiId.contains("<unknown ssid>")) {
                // The last source matches the current network id against the configured networks
                // and takes that entry's SSID.
                if (PermissionCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    int networkId = wifiInfo.getNetworkId();
                    List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
                    // getConfiguredNetworks may return null: then no SSID is found here.
                    if (existingConfigs != null) {
                        for (WifiConfiguration item : existingConfigs) {
                            if (item.networkId == networkId) {
                                wifiId = item.SSID;
                                break;
                            }
                        }
                    }
                }
            }
            // A null from every source becomes "", so callers never get null.
            if (wifiId == null) {
                wifiId = "";
            } else {
                // At most one quote is removed from each end, e.g. "\"Home\"" becomes "Home".
                if (wifiId.startsWith("\"")) {
                    wifiId = wifiId.substring(1);
                }
                if (wifiId.endsWith("\"")) {
                    wifiId = wifiId.substring(0, wifiId.length() - 1);
                }
            }
            return wifiId;
        }
        return "";
    }

    /**
     * 判断WiFi是否可用
     * <p>同时获得WIFI信息并记录</p>
     *
     * @param context 应用上下文
     * @return 布尔值
     */
    public static boolean isWifiAvailable(Context context) {
        if (wifiManager == null) {
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        if (wifiManager != null) {
            wifiInfo = wifiManager.getConnectionInfo();
        }
        // True only when the manager exists, Wi-Fi is enabled and connection info was returned.
        return wifiManager != null && wifiManager.isWifiEnabled() && wifiInfo != null;
    }

    /**
     * 判断Wi-Fi是否连接到2.4GHz频段
     * <p>2.4GHz频段范围在2400~2500MHz之间</p>
     *
     * @param context 应用上下文
     * @return 布尔值
     */
    public static boolean isConnectedTo24Ghz(Context context) {
        if (!isWifiAvailable(context)) {
            return false;
        }
        // Reads the wifiInfo that isWifiAvailable has just refreshed.
        return is24GhzBand(wifiInfo.getFrequency());
    }

    /**
     * 判断Wi-Fi频率是否为2.4GHz频段
     * <p>2.4GHz频段范围在2400~2500MHz之间</p>
     *
     * @param frequency 频率
     * @return 布尔值
     */
    public static boolean is24GhzBand(int frequency) {
        // The bounds are strict: 2412 (channel 1) gives true, while 2400, 2500 and 5 GHz values
        // such as 5180 give false.
        return (frequency > 2400) && (frequency < 2500);
    }

}
