/*
 * Checks that ApiUrls adds the app's query parameters to each endpoint. They come straight after
 * '?' when the path has none, or after '&' behind the path's own parameters, such as opType or the
 * paging fields.
 */
package app.device.config;

import static org.junit.Assert.assertEquals;

import com.blankj.utilcode.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiUrlsTest {
    /**
     * Built from AppUtils at run time, so the expected text follows the version of the test build.
     */
    private final String app = "appOs=android&appVersion=" + AppUtils.getAppVersionName()
            + "&appVersionNum=" + AppUtils.getAppVersionCode() + "&manufacturer=Acme";

    @Test
    public void appParametersJoinThePathsOwnQuery() {
        assertEquals("https://api.iot.cloud.example:1443/env/queryEnvList?" + app, ApiUrls.queryEnvListUrl());
        assertEquals("https://api.iot.cloud.example:1443/isNeedImageCode?opType=5&" + app, ApiUrls.isNeedImageCodeUrl(5));
        assertEquals("https://api.iot.cloud.example:1443/device-file/getDeviceFilePage?envKey=k&fileType=1&pageNum=2&pageSize=20&" + app,
                ApiUrls.deviceFilePageUrl("k", 1, 2, 20));
    }
}
