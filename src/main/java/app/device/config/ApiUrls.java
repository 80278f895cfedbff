/*
 * Builds the URL strings the app uses to call its HTTP backend. Each endpoint method puts together
 * a path and an optional query, then hands it to buildUrl. buildUrl puts a base address in front
 * and appends the app's OS, version name, version code and a fixed manufacturer value as query
 * parameters. The base comes from a system property with a built-in default: the general API
 * property, or a firmware property for the update check, or a control property for device control.
 * Nothing is stored, so every call reads the properties and app info again.
 */
package app.device.config;

import com.blankj.utilcode.util.AppUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class ApiUrls {
    /**
     * A bare path like this one gets "?" from buildUrl before the shared parameters, giving base +
     * "/env/createEnv?appOs=android&appVersion=...".
     */
    public static String createEnvUrl(){
        return buildUrl(null,"/env/createEnv");
    }

    public static String agreementUrl() {
        return buildUrl(null,"/agreement");
    }

    public static String appUpdateUrl() {
        // Both pieces begin with "&" because they follow the "?system=android" query built below;
        // the package name and version go in without URL encoding.
        String pack = "&appId=" + AppUtils.getAppPackageName();
        String version = "&version=" + AppUtils.getAppVersionName();
        String url = "/getAppUrl?system=android" + pack + version;
        // The firmware base comes from the "home.firmware" property, or the built-in default if it
        // is unset; since it is non-null, buildUrl does not use the general API base.
        String baseUrl = System.getProperty("home.firmware", "https://api.firmware.vendor.example");
        return buildUrl(baseUrl,url);
    }

    public static String isNeedImageCodeUrl(int opType) {
        String url = "/isNeedImageCode"+"?opType="+opType;
        return buildUrl(null,url);
    }

    public static String deleteDeviceFileUrl(long id){
        String url = "id=" + id;
        // The query is built first and the path is put in front of it; because the result contains
        // "?", buildUrl joins with "&". For example, id 42 gives
        // "/device-file/deleteDeviceFile?id=42&appOs=android...".
        url = "/device-file/deleteDeviceFile?" + url;
        return buildUrl(null,url);
    }

    public static String deleteEnvUrl() {
        return buildUrl(null,"/env/deleteEnv");
    }

    public static String editEnvUrl() {
        return buildUrl(null,"/env/editEnv");
    }

    public static String sendEmailCodeUrl(String email,int opType, String imageCode) {

        StringBuilder s = new StringBuilder();
        s.append("/sendEmailCode");
        // Email, phone and image code are URL encoded, so characters like "+" or "&" in them stay
        // part of the value.
        s.append("?email="+URLEncoder.encode(email, StandardCharsets.UTF_8));
        s.append("&opType="+opType);
        // The imageCode parameter is left out entirely when it is null; email has no such check
        // and must not be null, since URLEncoder.encode reads its characters.
        if(imageCode != null) s.append("&imageCode="+URLEncoder.encode(imageCode, StandardCharsets.UTF_8));
        return buildUrl(null,s.toString());
    }


    public static String resetPasswordEmailUrl() {
        return buildUrl(null,"/resetPasswordEmail");
    }

    public static String resetPasswordPhoneUrl() {
        return buildUrl(null,"/resetPasswordPhone");
    }

    /**
     * baseUrl and url are joined by plain concatenation with no slash handling, so url must carry
     * its own leading "/" or "?". The shared parameters are attached with "?" if url has no query
     * yet, otherwise with "&". url must not be null because contains is called on it.
     */
    public static String buildUrl(String baseUrlNullable ,String url) {
        String baseUrl = baseUrlNullable;
        if(baseUrl == null) {
            // A null base means the general API host from the "home.api" property, or its default.
            baseUrl = System.getProperty("home.api", "https://api.iot.cloud.example:1443");
        }
        StringBuilder u = new StringBuilder();
        u.append(baseUrl+url);
        if(!url.contains("?")) {
            u.append("?");
        } else {
            u.append("&");
        }
        String version = AppUtils.getAppVersionName();
        u.append("appOs=android&appVersion="+version+"&appVersionNum="+AppUtils.getAppVersionCode());
        u.append("&manufacturer=Acme");

        return u.toString();
    }

    public static String deviceFilePageUrl(String envKey, int fileType, int pageNum, int pageSize){
        String url = "envKey=" + envKey;
        url += "&fileType=" + fileType;
        url += "&pageNum=" + pageNum;
        url += "&pageSize=" + pageSize;
        url = "/device-file/getDeviceFilePage?" + url;
        return ApiUrls.buildUrl(null,url);
    }

    public static String queryEnvListUrl(){
        return buildUrl(null,"/env/queryEnvList");
    }

    public static String commitApplyUrl(){
        return buildUrl(null,"/env/commitApply");
    }

    public static String sendApplyCodeUrl(){
        return buildUrl(null,"/env/sendApplyCode");
    }

    public static String sendImageCodeUrl(){
        return buildUrl(null,"/sendImageCode");
    }

    public static String loginPasswordUrl(){
        return buildUrl(null,"/loginPassword");
    }

    public static String logoutUrl(){
        return buildUrl(null,"/logout");
    }

    public static String resetPasswordUrl(){
        return buildUrl(null,"/resetPassword");
    }


    public static String privacyUrl() {
        return buildUrl(null,"/privacy");
    }

    public static String registerEmailUrl() {
        return buildUrl(null,"/registerEmail");
    }

    public static String registerPhoneUrl() {
        return buildUrl(null,"/registerPhone");
    }

    /**
     * The path here is only a query starting with "?", so it is appended directly to the control
     * base, which ends in "/" by default. buildUrl then sees the "?" and adds "&appOs=...".
     * userKey is encoded and must not be null.
     */
    public static String deviceControlUrl(String envKey, String templateNo, String sessionId, String userKey){
        String url = "?envKey=" + envKey;
        url += "&sessionId=" + sessionId;
        url += "&appType=app";
        url += "&userKey=" + URLEncoder.encode(userKey, StandardCharsets.UTF_8);
        return buildUrl(System.getProperty("home.control", "https://api.iot.vendor.example:9999/"),url);
    }

    public static String shareDeviceFileUrl(String envKey, long id) {
        String url = "envKey=" + envKey;
        url += "&id=" + id;
        url = "/device-file/shareDeviceFile?" + url;
        return ApiUrls.buildUrl(null,url);
    }

    /**
     * Builds the URL the same way as sendEmailCodeUrl, but for a phone number; phone must not be
     * null.
     */
    public static String sendSmsCodeUrl(String phone, int opType, String imageCode) {

        StringBuilder s = new StringBuilder();
        s.append("/sendSmsCode");
        s.append("?phone="+URLEncoder.encode(phone, StandardCharsets.UTF_8));
        s.append("&opType="+opType);
        if(imageCode != null) s.append("&imageCode="+URLEncoder.encode(imageCode, StandardCharsets.UTF_8));
        return buildUrl(null,s.toString());
    }


    public static String uploadDeviceFileUrl(){
        return buildUrl(null,"/device-file/uploadDeviceFile");
    }
}
