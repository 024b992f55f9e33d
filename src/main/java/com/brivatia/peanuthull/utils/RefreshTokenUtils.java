/*
 * Stores the access and refresh tokens in shared preferences and refreshes them so that concurrent
 * callers share one request. onRefreshToken sets mRefreshing atomically. Only the caller that
 * flips it creates a new PublishSubject and starts the HTTP call; callers arriving while the flag
 * is set receive a Flowable over that same subject. The response goes through mapRefreshToken,
 * which clears the flag and parses it with parseTokenResult. That saves both tokens, the raw
 * response and an expiry time, and an empty access token is turned into an ApiException with code
 * 401. Claims such as uid, ser, exp and isa are read by Base64-decoding the token's middle segment
 * as JSON.
 */
package com.brivatia.peanuthull.utils;

import android.text.TextUtils;
import android.util.Base64;

import com.brivatia.peanuthull.application.PeanuthullApplication;
import com.brivatia.peanuthull.listeners.onRefreshTokenListener;
import com.brivatia.peanuthull.rxjava.TokenExpireDialog;
import com.brivatia.peanuthull.throwable.ApiException;
import com.yolanda.nohttp.NoHttp;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.subjects.PublishSubject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Des: token刷新加载类
 */
public class RefreshTokenUtils {

    private static final String TAG = RefreshTokenUtils.class.getSimpleName();
    //是否在刷新Token
    private volatile AtomicBoolean mRefreshing = new AtomicBoolean(false);
    /**
     * Replaced on each new refresh; callers that arrive while a refresh runs subscribe to the
     * current one.
     */
    private PublishSubject<String> publishSubject;
    /**
     * Class initialisation creates the single instance on the first getInstance call, which the
     * JVM makes thread-safe.
     */
    private static class Holder {
        private static final RefreshTokenUtils INSTANCE = new RefreshTokenUtils();
    }

    private RefreshTokenUtils() {

    }

    public static RefreshTokenUtils getInstance() {
        return Holder.INSTANCE;
    }

    public boolean isTokenExpires(){
        // Stored in seconds by saveParseResult, so it is scaled to milliseconds. Example: stored
        // 1000 with now at 995000 ms leaves 5000 ms, within the 10 s margin, so true; a missing
        // value (-1) also gives true.
        long accessExpires = SPUtils.getLong("refresh_expires_data",-1,ContextHolder.getContext());
        long currentTime = DateUtils.getSystemCurrentGMTTimeMillis();
        long expiresTime = accessExpires * 1000 - currentTime;
        if (expiresTime <= 10 *1000){
            return true;
        }
        return false;
    }

    /**
     * 设置Access Token
     *
     * @param accessToken Access Token
     */
    public void setAccessToken(String accessToken) {
        SPUtils.putString("access_token", accessToken, NoHttp.getContext());
    }

    /**
     * 获取AccessToken
     *
     * @return Access Token
     */
    public String getAccessToken() {
        return SPUtils.getString("access_token", "", NoHttp.getContext());
    }

    /**
     * saveLoginResult writes this key with the full refresh response.
     */
    public String getLoginResult(){
        return SPUtils.getString("LOGIN_RESULT","",NoHttp.getContext());
    }


    /**
     * Reads the ser claim of the stored access token; startPublish uses the same claim as the
     * refresh host.
     */
    public String getAccessTokenLoginUrl(){
        return getTokenInfo(getAccessToken(),"ser");
    }

    /**
     * Empty when no access token is stored, since getTokenInfo returns an empty string for an
     * empty token.
     */
    public String getUserId(){
        String token = getAccessToken();
        return getTokenInfo(token,"uid");
    }



    /**
     * 设置刷新Token
     *
     * @param refreshToken Refresh Token
     */
    public void setRefreshToken(String refreshToken) {
        SPUtils.putString("refresh_token", refreshToken, NoHttp.getContext());
    }

    /**
     * 获取刷新Token
     *
     * @return Refresh Token
     */
    public String getRefreshToken() {
        return SPUtils.getString("refresh_token", "", NoHttp.getContext());
    }

    /**
     * 是否有刷新Token的条件
     */
    public boolean haveRefreshToken() {
        // Both must be non-empty; expiry is not checked here.
        String accessToken = getAccessToken();
        String refreshToken = getRefreshToken();
        return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken);
    }

    /**
     * 清空Access Token 和 Refresh Token
     */
    public void clearAccessToken() {
        SPUtils.remove("access_token", NoHttp.getContext());
        SPUtils.remove("refresh_token", NoHttp.getContext());
    }

    /**
     * 刷新Token，已有请求时共享同一个请求结果
     */
    public Flowable<String> onRefreshToken() {
        // compareAndSet lets one caller start a refresh while the flag is false; the flag stays
        // true until mapRefreshToken or the error path clears it.
        if (mRefreshing.compareAndSet(false, true)) {
            LogUtils.i(TAG,"没有请求，发起Token请求操作");
            publishSubject =  PublishSubject.create();
            startPublish();
        } else {
            LogUtils.i(TAG,"已有请求，等待Token请求结果");
        }

        // Each caller gets a new Flowable over the shared subject; BUFFER keeps values a slow
        // subscriber has not requested yet.
        return publishSubject.toFlowable(BackpressureStrategy.BUFFER);

    }

    /**
     * 刷新Token,结果回调给 listener
     */
    public static void onRefreshToken(onRefreshTokenListener listener) {
        // Errors reach the listener without the throwable.
        getInstance().onRefreshToken().subscribe(listener::onSuccess, throwable -> listener.onError());
    }

    /**
     * 当前是否有token请求
     * @return true 有token请求 false 没有请求
     */
    public boolean isRefreshToken(){
        return mRefreshing.get();
    }

    /**
     * 开始刷新TOKEN的动作
     */
    private void startPublish(){
        // The flag is cleared when the refresh ends: in mapRefreshToken, or here when it fails.
        String accessToken = getAccessToken();
        String refreshToken = getRefreshToken();
        // The refresh host comes from the ser claim of the current access token, and the body is
        // built by JSONUtils.generationJSon from the stored refresh token.
        HttpRequestUtils.refreshToken("https://" + getTokenInfo(accessToken, "ser") + "/authorize/refreshing",
                JSONUtils.generationJSon("refresh_token", refreshToken))
                .flatMap(this::mapRefreshToken)
                .doOnError(throwable -> mRefreshing.set(false))
                .toObservable()
                .subscribe(publishSubject);
    }

    /**
     * 返回刷新响应结果加载类
     *
     * @return Flowable<String>，如果错误则走错误回调
     */
    public Flowable<String> mapRefreshToken(String refreshResult) {

        Flowable<String> tokenFlowable = Flowable.create(emitter -> {
            // Nothing is parsed or saved when the downstream has already cancelled.
            if (emitter.isCancelled()) {
                return;
            }

            // The flag is cleared before parsing, so a refresh requested from here on starts a new
            // request even if this one then fails.
            mRefreshing.set(false);
            LogUtils.i(TAG,"刷新Token结果");
            String accessToken = parseTokenResult(refreshResult);
            if (!TextUtils.isEmpty(accessToken)) {
                emitter.onNext(accessToken);
            } else {
                // An empty parsed access token is reported as a 401 error to every subscriber of
                // the shared subject.
                emitter.onError(new ApiException(401,"REFRESH_TOKEN_ERROR"));
            }

        }, BackpressureStrategy.BUFFER );
        return tokenFlowable;

    }

    /**
     * 解析Token结果
     *
     * @param result 待解析的结果对象
     */
    private String parseTokenResult(String result) {
        String accessToken;
        String refreshToken;
        // The user_ keys are used only when both are present; otherwise the plain access_token and
        // refresh_token keys are read.
        if (JSONUtils.hasKey(result, "user_access_token") && JSONUtils.hasKey(result, "user_refresh_token")) {
            accessToken = JSONUtils.parseJsonString(result, "user_access_token");
            refreshToken = JSONUtils.parseJsonString(result, "user_refresh_token");
        } else {
            accessToken = JSONUtils.parseJsonString(result, "access_token");
            refreshToken = JSONUtils.parseJsonString(result, "refresh_token");
        }
        String mgr = JSONUtils.parseJsonString(result, "mgr");
        String api = JSONUtils.parseJsonString(result,"api");
        // mgr and api are applied whenever present, even if the tokens in the same response are
        // missing.
        if (!TextUtils.isEmpty(mgr)){
            PeanuthullApplication.sendRegisterCommonProperty(mgr);
        }
        if (!TextUtils.isEmpty(api)){
            PeanuthullApplication.setApi(api);
        }
        // Tokens and the raw response are stored only as a pair; the access token is returned
        // either way so mapRefreshToken can decide success.
        if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken)) {
            saveParseResult(accessToken, refreshToken);
            saveLoginResult(result);
        }
        return accessToken;
    }

    private void saveLoginResult(String loginResult){
        SPUtils.putString("LOGIN_RESULT",loginResult,NoHttp.getContext());
    }

    /**
     * 拼装Token信息
     *
     * @return 拼装好的Token信息
     */
    public String generationTokenInfo() {
        try {
            // A JSONException yields an empty string instead of partial JSON.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("access_token", getAccessToken());
            jsonObject.put("refresh_token", getRefreshToken());
            return jsonObject.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * 成功获取到Token后保存三个对象
     *
     * @param accessToken  Token信息
     * @param refreshToken Refresh Token 信息
     */
    public void saveParseResult(String accessToken, String refreshToken) {
        // Empty input changes nothing, including the stored expiry.
        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken)) {
            return;
        }
        setAccessToken(accessToken);
        setRefreshToken(refreshToken);
        // A live session may announce its expiry once: TokenExpireDialog clears this on showing.
        TokenExpireDialog.setShowTokenExpireDialog(true);
        // exp and isa are read from the token payload and treated as seconds by getExpireTime.
        int expireTime = getTokenIntInfo(accessToken, "exp");
        int issuedTime = getTokenIntInfo(accessToken, "isa");
        SPUtils.putLong("refresh_expires_data", getExpireTime(issuedTime, expireTime), ContextHolder.getContext());
    }

    private int getExpireTime(int issuedATime, int exp) {
        // Example: isa 100, exp 3700. At device time 120, within 30 s of issue, 3700 is kept; at
        // device time 200 the result is 200 + 3700 - 100 = 3800, so the stored expiry follows the
        // device clock. A device time before isa also takes the shifted path.
        int currentTime = (int) (DateUtils.getSystemCurrentGMTTimeMillis() / 1000);
        if (currentTime >= issuedATime && currentTime - issuedATime <= 30) {
            return exp;
        }
        return currentTime + exp - issuedATime;
    }

    public String getTokenInfo(String token,String key) {
        if (TextUtils.isEmpty(token)) {
            return "";
        }
        // Decodes the text between the first and last dot with Base64 default flags and reads key
        // from the resulting JSON; an empty token returns an empty string before any decoding.
        byte[] decode = Base64.decode(token.substring(token.indexOf("."), token.lastIndexOf(".") + 1), 0);

        String jsonResult = new String(decode, StandardCharsets.UTF_8);

        return JSONUtils.parseJsonString(jsonResult, key);
    }
    public int getTokenIntInfo(String token,String key){
        // Same decoding as getTokenInfo but with no empty check, so callers must pass a token
        // containing a dot; saveParseResult calls it only with a non-empty token.
        byte[] decode = Base64.decode(token.substring(token.indexOf("."),token.lastIndexOf(".") + 1), 0);

        String jsonResult = new String(decode, StandardCharsets.UTF_8);

        return JSONUtils.parseJsonInt(jsonResult, key);

    }
}
