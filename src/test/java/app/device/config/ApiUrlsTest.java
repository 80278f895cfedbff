package app.device.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.blankj.utilcode.util.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiUrlsTest {
    private final String app = "appOs=android&appVersion=" + AppUtils.getAppVersionName()
            + "&appVersionNum=" + AppUtils.getAppVersionCode() + "&manufacturer=Acme";

    @After
    public void clearHosts() {
        System.clearProperty("home.api");
        System.clearProperty("home.firmware");
    }

    @Test
    public void appParametersJoinThePathsOwnQuery() {
        assertEquals("https://api.iot.cloud.example:1443/env/queryEnvList?" + app, ApiUrls.queryEnvListUrl());
        assertEquals("https://api.iot.cloud.example:1443/isNeedImageCode?opType=5&" + app, ApiUrls.isNeedImageCodeUrl(5));
        assertEquals("https://api.iot.cloud.example:1443/device-file/getDeviceFilePage?envKey=k&fileType=1&pageNum=2&pageSize=20&" + app,
                ApiUrls.deviceFilePageUrl("k", 1, 2, 20));
    }

    @Test
    public void hostsComeFromSettings() {
        System.setProperty("home.api", "http://127.0.0.1:8080");
        System.setProperty("home.firmware", "http://127.0.0.1:8081");
        assertEquals("http://127.0.0.1:8080/loginPassword?" + app, ApiUrls.loginPasswordUrl());
        assertTrue(ApiUrls.appUpdateUrl().startsWith("http://127.0.0.1:8081/getAppUrl?system=android"
                + "&appId=com.sufn.android.marshmallow_home&version=" + AppUtils.getAppVersionName() + "&appOs=android"));
    }
}
