/*
 * Checks that getCurrentSsid falls back to the configured network. The connection reports the
 * unknown SSID and no Wi-Fi network info exists, but its network id points to a stored
 * configuration. That configuration's name comes back without the quotes Android keeps around
 * SSIDs.
 */
package app.device.config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiUtilsTest {
    @Test
    public void anUnknownSsidWithNoWiFiNetworkInfoComesFromTheConfiguredNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"HomeNet\"";
        WifiInfo info = ShadowWifiInfo.newInstance(); // its SSID is "<unknown ssid>"
        // addNetwork returns the new configuration's id, which links the connection to HomeNet.
        shadowOf(info).setNetworkId(wifi.addNetwork(home));
        shadowOf(wifi).setConnectionInfo(info);
        // Cleared so no manager left by an earlier test in the same process is kept.
        WifiUtils.wifiManager = null;

        assertEquals("HomeNet", WifiUtils.getCurrentSsid(app));
    }
}
