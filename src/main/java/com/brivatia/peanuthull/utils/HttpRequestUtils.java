/*
 * Each public method picks a path under API and one of three request shapes: a JSON POST body, a
 * form POST of parameters, or a GET with query parameters. It passes the RequestBean to
 * NoHttpRequestUtils.callRequest and returns its Flowable, and some methods convert that to an
 * Observable. Bodies come from JSONUtils or from the key-value helpers params and body.
 * setErrorResponseCode(202) makes a 202 reply count as a failure for the two calls that set it.
 */
package com.brivatia.peanuthull.utils;

import android.net.Uri;
import android.os.Build;

import com.brivatia.peanuthull.bean.RequestBean;
import com.brivatia.peanuthull.nohttp.PostType;
import com.yolanda.nohttp.RequestMethod;

import io.reactivex.Flowable;
import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's API calls. Each builds a RequestBean for NoHttpRequestUtils.callRequest; the host
 * hsk-api-v2.example is replaced by the "api" value of the last login (PeanuthullApplication.replaceApi).
 * Calls made for the signed-in user refresh the access token when needed.
 */
public class HttpRequestUtils {
    /**
     * checkWebUpgrade is the only method that builds its own url from this; every other method
     * goes through json, form or get.
     */
    private static final String API = "https://hsk-api-v2.example";
    private static final String AUTHORIZE = "/authorize";
    /**
     * Shared by sendMobileCode and sendWeChatCode, which differ only in their body fields.
     */
    private static final String SEND_CODE = "/api/register/send-mobile-code";
    /**
     * Shared by wechatRegister and bindAccount.
     */
    private static final String REGISTER = "/users/register";

    /**
     * The three login methods post to the same AUTHORIZE path and differ only in the JSON that
     * JSONUtils builds. None of them sets setRefreshToken.
     */
    public static Flowable<String> login(String account, String password) {
        return NoHttpRequestUtils.callRequest(json(AUTHORIZE, JSONUtils.generateAccountLogin(account, password)));
    }

    public static Flowable<String> loginPhoneNumber(String phone, String verifyCode, boolean isSms) {
        return NoHttpRequestUtils.callRequest(json(AUTHORIZE, JSONUtils.generateAccountPhoneLogin(phone, verifyCode, isSms)));
    }

    public static Flowable<String> loginAuthToken(String token) {
        return NoHttpRequestUtils.callRequest(json(AUTHORIZE, JSONUtils.generationOAuthJson(token)));
    }

    /**
     * WeChat login; 202 (no phone linked to that WeChat user yet) counts as an error.
     */
    public static Flowable<String> prepareLogin(String json) {
        return NoHttpRequestUtils.callRequest(json(AUTHORIZE, json).setErrorResponseCode(202));
    }

    /**
     * Takes a full url rather than a path, so it is not prefixed with API. Otherwise it has the
     * same JSON POST shape as json().
     */
    public static Flowable<String> refreshToken(String url, String json) {
        return NoHttpRequestUtils.callRequest(new RequestBean<String>().setUrl(url).setRequestMethod(RequestMethod.POST)
                .setRequestBody(json).setPostType(PostType.JSON));
    }

    public static Flowable<String> sendMobileCode(String phone, boolean isSms, boolean isRegister) {
        // With isSms false and isRegister true, the body carries medium "voice" and type
        // "register" beside the mobile number.
        return NoHttpRequestUtils.callRequest(json(SEND_CODE,
                body("mobile", phone, "medium", isSms ? "sms" : "voice", "type", isRegister ? "register" : "login")));
    }

    public static Flowable<String> sendWeChatCode(String account, String mobile) {
        // Medium is fixed to sms here, unlike in sendMobileCode, and smstype marks the purpose.
        return NoHttpRequestUtils.callRequest(json(SEND_CODE,
                body("account", account, "mobile", mobile, "medium", "sms", "smstype", "wechat")));
    }

    /**
     * 202 (the phone has an account) counts as an error, as 401, 403 and 404 do.
     */
    public static Flowable<String> verifyMobile(String phone, String verifyCode) {
        return NoHttpRequestUtils.callRequest(json("/users/mobile-verify", body("mobile", phone, "code", verifyCode))
                .setErrorResponseCode(202));
    }

    public static Flowable<String> wechatRegister(String json) {
        return NoHttpRequestUtils.callRequest(json(REGISTER, json));
    }

    public static Flowable<String> bindAccount(String account, String password, String weChatCode, boolean exclusive) {
        return NoHttpRequestUtils.callRequest(json(REGISTER,
                JSONUtils.generationWeChatBindJSON(account, password, weChatCode, exclusive)));
    }

    public static Flowable<String> requestAdver(String size) {
        // A form POST with one size parameter and no token refresh.
        return NoHttpRequestUtils.callRequest(form("/client/adver", params("size", size)));
    }

    public static Flowable<String> checkWebUpgrade() {
        // A plain GET with no parameters and no refresh flag, unlike the get helper, which always
        // sets refresh.
        return NoHttpRequestUtils.callRequest(new RequestBean<String>().setUrl(API + "/client/web-version")
                .setRequestMethod(RequestMethod.GET));
    }

    public static Flowable<String> registerPushDevice(String deviceToken) {
        // Sends the device model and OS release from Build along with the push token. No user id
        // is sent and there is no refresh flag.
        return NoHttpRequestUtils.callRequest(form("/apns/register",
                params("device-token", deviceToken, "device", Build.MODEL, "os", Build.VERSION.RELEASE)));
    }

    public static Flowable<String> bindDeviceToken(String deviceToken, String userId) {
        // bindDeviceToken and unBindDeviceToken share this shape and differ only in the path.
        return NoHttpRequestUtils.callRequest(form("/apns/bind", params("device-token", deviceToken, "userid", userId))
                .setRefreshToken(true));
    }

    public static Flowable<String> unBindDeviceToken(String deviceToken, String userId) {
        return NoHttpRequestUtils.callRequest(form("/apns/unbind", params("device-token", deviceToken, "userid", userId))
                .setRefreshToken(true));
    }

    /**
     * @param sns serial numbers joined by ","
     */
    public static Observable<String> getStickStatus(String sns) {
        // toObservable adapts the Flowable for callers that work with Observable; the request
        // itself is unchanged.
        return NoHttpRequestUtils.callRequest(form("/mapi/device/check-status", params("sns", sns))
                .setRefreshToken(true)).toObservable();
    }

    public static Observable<String> addManageDevice(String sn, String password) {
        // The serial number goes in the query, escaped with Uri.encode so characters such as & or
        // spaces cannot break the url. The password travels in the JSON body.
        return NoHttpRequestUtils.callRequest(json("/mapi/device/bind?sn=" + Uri.encode(sn),
                JSONUtils.generateManageParams(password)).setRefreshToken(true)).toObservable();
    }

    public static Flowable<String> getSubAccount(int page) {
        return NoHttpRequestUtils.callRequest(get("/mapi/account/sub-account", params("page", String.valueOf(page))));
    }

    /**
     * Activates the stick for a sub-account (userId, empty password) or for another account
     * (account and its password, empty userId).
     */
    public static Flowable<String> initDevice(String sn, String account, String userId, String password) {
        // Only account is escaped into the query; sn, password and userId go to the JSON body from
        // JSONUtils.generateActivationParams.
        return NoHttpRequestUtils.callRequest(json("/mapi/device/init?account=" + Uri.encode(account),
                JSONUtils.generateActivationParams(sn, password, userId)).setRefreshToken(true));
    }

    public static Flowable<String> aliPayPayment(String sn, String paymentId) {
        return NoHttpRequestUtils.callRequest(get("/api/aliPay", params("sn", sn, "paymentid", paymentId)));
    }

    public static Flowable<String> wechatPay(String sn) {
        return NoHttpRequestUtils.callRequest(get("/api/weixin", params("sn", sn)));
    }

    /**
     * A POST whose body is the caller's JSON string as is.
     */
    private static RequestBean<String> json(String path, String json) {
        return new RequestBean<String>().setUrl(API + path).setRequestMethod(RequestMethod.POST)
                .setRequestBody(json).setPostType(PostType.JSON);
    }

    /**
     * A POST with params as form fields and no refresh flag; callers add one when they need it.
     */
    private static RequestBean<String> form(String path, Map<String, String> params) {
        return new RequestBean<String>().setUrl(API + path).setRequestMethod(RequestMethod.POST).setParams(params);
    }

    /**
     * A GET for the signed-in user, its parameters in the query.
     */
    private static RequestBean<String> get(String path, Map<String, String> params) {
        // Every caller of get also gets token refresh, and getSubAccount, aliPayPayment and
        // wechatPay share this path.
        return new RequestBean<String>().setUrl(API + path).setRequestMethod(RequestMethod.GET).setParams(params)
                .setRefreshToken(true);
    }

    /**
     * Reads the arguments as key, value, key, value, so params("a", "1", "b", "2") gives {a=1,
     * b=2}. A repeated key keeps its last value, and arguments must come in pairs.
     */
    private static Map<String, String> params(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * Uses the same pairing as params, then serializes with JSONUtils.generationMapToJSON. Field
     * order follows the HashMap and is not fixed.
     */
    private static String body(String... keyValues) {
        return JSONUtils.generationMapToJSON(params(keyValues));
    }
}
