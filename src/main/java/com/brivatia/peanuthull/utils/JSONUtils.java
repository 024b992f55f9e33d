/*
 * Builds the JSON request bodies for login, registration, binding and activation, and reads
 * string, int and boolean fields back out of response JSON. Each builder creates a fresh org.json
 * JSONObject, fills it from the constants below plus some literal keys, and returns its
 * toString(). A JSONException is only printed, and the partly filled object is still returned. The
 * readers wrap parsing in try/catch and return a default when the content does not parse, the key
 * is absent, or the value reads as the text "null". Several builders read shared state through
 * ContextHolder's context: the saved "source" preference, the push registration id, and the
 * context passed to RSAUtils.encryptByPublic.
 */
package com.brivatia.peanuthull.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.brivatia.peanuthull.bean.AuthorizeBean;
import com.umeng.message.PushAgent;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 工具类
 *
 */
public class JSONUtils {

    /**
     * Key and value names used in the generated bodies. Some builders write the same text as
     * literals (for example "password", "code", "type"), so renaming a constant here does not
     * change every body.
     */
    private static final String LOGIN_TYPE = "logintype";
    private static final String ACCOUNT = "account";
    private static final String PASSWORD = "password";
    private static final String TOKEN = "token";
    private static final String AUTHORIZE = "authorize";
    private static final String CODE = "code";
    private static final String TYPE = "type";
    private static final String SECURE_CODE = "securecode";
    private static final String MEDIUM = "medium";
    private static final String VOICE = "voice";
    private static final String SMS = "sms";
    private static final String WEIXIN = "wechat";
    private static final String INTERNAL = "internal";//内部登录
    private static final String EXTERNAL = "external";//外部登录
    private static final String OAUTH = "oauth";
    private static final String EXCLUSIVE="exclusive";
    private static final String ACCOUNT_TYPE="accounttype";
    private static final String MOBILE="mobile";
    private static final String BASIC="basic";
    private static final String VERIFY_TYPE="verifytype";
    private static final String TIME="time";
    private static final String PRIVACY="privacy";
    private static final String AGREEMENT="agreement";
    /**
     * JSON字符串生成
     *
     * @param key    key值
     * @param result value值
     * @return JSON字符串
     */
    public static String generationJSon(String key, String result) {
        JSONObject object = new JSONObject();
        try {
            // In org.json, putting a null value removes the key, so a null result yields "{}"
            // instead of a key holding null.
            object.put(key, result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * Each entry has its own try, so an entry that put rejects is printed and skipped while the
     * rest are still copied. For example, a Double.NaN value throws a JSONException.
     */
    public static String generationJSon(Map<String, Object> stringObjectMap) {
        JSONObject object = new JSONObject();
        for (Map.Entry<String, Object> entry : stringObjectMap.entrySet()) {
            try {
                object.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return object.toString();
    }

    /**
     * Works like the Object-map version, but every value is a String, so numbers come out quoted,
     * e.g. {"a":"1"} rather than {"a":1}.
     */
    public static String generationMapToJSON(Map<String, String> stringStringMap) {
        JSONObject object = new JSONObject();
        for (Map.Entry<String, String> entry : stringStringMap.entrySet()) {
            try {
                object.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return object.toString();
    }

    /**
     * 判断JSON串中是否包含目标key
     *
     * @param from   JSON串
     * @param target key
     * @return 是否存在
     */
    public static boolean hasKey(String from, String target) {
        // Parses the whole string on every call. Content that is not a JSON object, such as a bare
        // array, makes the constructor throw and gives false.
        try {
            JSONObject jsonObject = new JSONObject(from);
            return jsonObject.has(target);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * JSON 解析
     *
     * @param content JSON 字符串内容
     * @param key     key 值
     * @return 解析结果
     */
    public static String parseJsonString(String content, String key) {
        // Uses an empty-string default, so callers test for emptiness rather than null.
        return parseJsonString(content, key, "");
    }

    private static String parseJsonString(String content, String key, String defaultValue) {
        String result = defaultValue;
        // Any parse failure or type failure is swallowed by the empty catch and leaves the default
        // in result.
        try {
            JSONObject reader = new JSONObject(content);
            // A key holding JSON null reads back through getString as the text "null", so it is
            // treated like a missing key; a real string "null" is treated the same way. getString
            // coerces other values, e.g. 5 becomes "5".
            if (reader.has(key) && !"null".equals(reader.getString(key))) {
                result = reader.getString(key);
            }
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Same rule as the String overload, but on an already parsed object, so repeated reads avoid
     * re-parsing. reader must be non-null, because has() is called on it outside any null check.
     */
    public static String parseJsonString(JSONObject reader, String key) {
        return parseJsonString(reader, key, "");
    }

    private static String parseJsonString(JSONObject reader, String key, String defaultValue) {
        String result = defaultValue;
        try {
            if (reader.has(key) && !TextUtils.equals("null", reader.getString(key))) {
                result = reader.getString(key);
            }
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Returns true only when the key exists and getBoolean accepts the value as true. A value
     * getBoolean cannot coerce, e.g. 1, throws inside the try and leaves false.
     */
    public static boolean parseJsonBoolean(JSONObject reader, String key) {
        boolean result = false;
        try {
            if (reader.has(key) && reader.getBoolean(key)) {
                result = true;
            }
        } catch (JSONException e) {
        }
        return result;
    }


    /**
     * JSON 解析
     *
     * @param content   JSON 字符串
     * @param firstKey  第一个 key
     * @param secondKey 第二个 key
     * @return 解析结果
     */
    public static String parseJSONSecondInfo(String content, String firstKey, String secondKey) {
        // Reads content.firstKey.secondKey as a string. For example, {"data":{"name":"x"}} with
        // "data" and "name" gives "x"; it gives "" when either level is missing.
        return parseJSONSecondInfo(content, firstKey, secondKey, "");
    }

    public static String parseJSONSecondInfo(String content, String firstKey, String secondKey, String
            defaultResult) {
        String result = defaultResult;
        try {
            JSONObject reader = new JSONObject(content);
            if (reader.has(firstKey)) {
                // getJSONObject throws when firstKey holds a non-object such as a string or null,
                // and the catch then returns defaultResult.
                result = getJSONResult(reader.getJSONObject(firstKey), secondKey, defaultResult);
            }
        } catch (JSONException e) {
        }
        return result;
    }


    /**
     * Unlike the parse methods, this lets JSONException reach the caller, whose own try decides
     * the fallback. It applies the same "null"-text rule as parseJsonString.
     */
    public static String getJSONResult(JSONObject reader, String key, String defaultValue) throws JSONException {
        String result = defaultValue;
        if (reader.has(key) && !"null".equals(reader.getString(key))) {
            result = reader.getString(key);
        }
        return result;
    }

    /**
     * JSON 解析
     *
     * @param content   JSON 字符串
     * @param firstKey  第一个 key
     * @param secondKey 第二个 key
     * @return 解析结果
     */
    public static int parseJSONSecondIntInfo(String content, String firstKey, String secondKey) {
        // Defaults to 0, whereas parseJsonInt defaults to -1, so here a missing nested value and a
        // real 0 return the same number.
        return parseJSONSecondInfo(content, firstKey, secondKey, 0);
    }


    public static int parseJSONSecondInfo(String content, String firstKey, String secondKey, int defaultResult) {
        int result = defaultResult;
        try {
            JSONObject jsonObject = new JSONObject(content);
            if (jsonObject.has(firstKey)) {
                // defaultResult is an int, so this call resolves to the private int getJSONResult,
                // not the String one.
                result = getJSONResult(jsonObject.getJSONObject(firstKey), secondKey, defaultResult);
            }
        } catch (JSONException e) {
        }
        return result;
    }

    private static int getJSONResult(JSONObject reader, String key, int defaultValue) throws JSONException {
        int result = defaultValue;
        if (reader.has(key)) {
            // getInt truncates doubles and parses numeric strings, e.g. 7.9 or "7" give 7. A JSON
            // null or non-numeric value throws to the caller's catch.
            result = reader.getInt(key);
        }
        return result;
    }

    public static int parseJsonInt(String content, String key) {
        // -1 is returned for a missing key or content that does not parse.
        return parseJsonInt(content, key, -1);
    }

    public static int parseJsonInt(String content, String key, int defaultResult) {
        int result = defaultResult;
        try {
            JSONObject reader = new JSONObject(content);
            if (reader.has(key)) {
                result = reader.getInt(key);
            }
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * 微信登录授权
     */
    public static String generateWeChatAuthorization(String code) {
        // "type" is external and "ismd5" is set to true at the top level.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(TYPE, EXTERNAL);
            jsonObject.put("ismd5",true);


            // The authorize part comes from serializing AuthorizeBean with Gson and re-parsing it,
            // so its field names follow that class's Gson mapping rather than the constants here.
            AuthorizeBean authorizeBean = new AuthorizeBean(WEIXIN, code);
            String json = new Gson().toJson(authorizeBean);
            JSONObject authorizeJSON = new JSONObject(json);
            jsonObject.put(AUTHORIZE, authorizeJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Registers an account with a mobile number. The password and code are sent exactly as passed,
     * unlike generateAccountLogin and generationWeChatBindJSON, which send MD5.getMd5 of the
     * password. "time" is the current epoch milliseconds at build time.
     */
    public static String generationMobileRegisterJSON(String account,String mobile, String password, String verifyCode, boolean isSms) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(VERIFY_TYPE,MOBILE);
            jsonObject.put(TIME,System.currentTimeMillis());
            jsonObject.put(ACCOUNT_TYPE,BASIC);
            jsonObject.put(ACCOUNT,account);
            jsonObject.put(MOBILE, mobile);
            jsonObject.put("password", password);
            jsonObject.put(CODE, verifyCode);
            jsonObject.put("medium", isSms ? "sms" : VOICE);

            // The privacy block always reports the agreement as true; no parameter controls it.
            JSONObject privacyJson=new JSONObject();
            privacyJson.put(AGREEMENT,true);

            jsonObject.put(PRIVACY,privacyJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Sends the literal "password" as verifytype and external as accounttype. The WeChat code goes
     * into the nested authorize object together with the exclusive flag.
     */
    public static String generationWeChatBindJSON(String userName, String password, String verifyCode, boolean exclusive) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(VERIFY_TYPE,"password");
            jsonObject.put(TIME,System.currentTimeMillis());
            jsonObject.put(ACCOUNT_TYPE,EXTERNAL);
            jsonObject.put(ACCOUNT,userName);

            jsonObject.put("password", MD5.getMd5(password));

            JSONObject authorizeJson=new JSONObject();
            authorizeJson.put(TYPE,WEIXIN);
            authorizeJson.put("code",verifyCode);
            authorizeJson.put(EXCLUSIVE,exclusive);

            jsonObject.put(AUTHORIZE, authorizeJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }


    /**
     * Logs in by verification code. The nested authorize object carries the securecode type, the
     * medium (sms or voice, chosen by isSms) and the code, and no password field is sent.
     */
    public static String generateAccountPhoneLogin(String account, String verifyCode, boolean isSms) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(LOGIN_TYPE, EXTERNAL);
            jsonObject.put(ACCOUNT, account);

            JSONObject authorize = new JSONObject();
            authorize.put(TYPE, SECURE_CODE);
            authorize.put(MEDIUM, isSms ? SMS : VOICE);
            authorize.put(CODE, verifyCode);

            jsonObject.put(AUTHORIZE, authorize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * The password is sent as MD5.getMd5 of the input, alongside "ismd5": true.
     */
    public static String generateAccountLogin(String userName, String password) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(LOGIN_TYPE, "account");
            jsonObject.put(ACCOUNT, userName);
            jsonObject.put("password", MD5.getMd5(password));
            jsonObject.put("ismd5", true);
            // The device token is added only when PushAgent returns a non-empty registration id;
            // otherwise the key is left out.
            String token = PushAgent.getInstance(ContextHolder.getContext()).getRegistrationId();
            if (!TextUtils.isEmpty(token)) {
                jsonObject.put("devicetoken", token);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Same external-login shape as generateAccountPhoneLogin, but authorize carries type oauth and
     * the access token under "token".
     */
    public static String generationOAuthJson(String accessToken) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(LOGIN_TYPE, EXTERNAL);
            JSONObject authorize = new JSONObject();
            authorize.put(TYPE, OAUTH);
            authorize.put(TOKEN, accessToken);
            jsonObject.put(AUTHORIZE, authorize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * The password passes through RSAUtils.encryptByPublic with the app context, and "isrsa": true
     * accompanies it. logintype is the literal "sn".
     */
    public static String generateBindParams(String sn, String password, String accountId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sn", sn);
            jsonObject.put("snpassword", RSAUtils.encryptByPublic(ContextHolder.getContext(), password));
            jsonObject.put("isrsa", true);
            jsonObject.put("userid", accountId);
            jsonObject.put(LOGIN_TYPE, "sn");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Holds only the password after RSAUtils.encryptByPublic and the isrsa flag.
     */
    public static String generateManageParams(String password) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(PASSWORD, RSAUtils.encryptByPublic(ContextHolder.getContext(), password));
            jsonObject.put("isrsa", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Uses the literal keys "access_token" and "key" rather than the constants above.
     */
    public static String generationLoginScanParams(String accessToken, String key) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("access_token", accessToken);
            jsonObject.put("key", key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Both password fields go through RSAUtils.encryptByPublic. The userid key is written only
     * when userid is non-null and non-empty.
     */
    public static String generateActivationParams(String sn, String password, String userid) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ACCOUNT, sn);
            jsonObject.put(PASSWORD, RSAUtils.encryptByPublic(ContextHolder.getContext(), password));
            jsonObject.put("isrsa", true);
            jsonObject.put("snpassword", RSAUtils.encryptByPublic(ContextHolder.getContext(), "admin"));
            if (!TextUtils.isEmpty(userid)) {
                jsonObject.put("userid", userid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public static String generateWechatRegister(String account, String password, String realMobile, String code, String wechatCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("verifytype", "internal"); //表明是内部认证
            jsonObject.put("accounttype", "mobile");//手机注册方式
            jsonObject.put("time", System.currentTimeMillis());
            jsonObject.put("account", account);//实际的注册账号
            jsonObject.put("password", password);//密码
            jsonObject.put("mobile", realMobile);//手机号码
            jsonObject.put("code", code);//验证码

            // linkinfo is sent only when the saved "source" preference is non-empty. The
            // three-argument generationMobileRegisterJSON does the same lookup.
            String source = SPUtils.getString("source", "", ContextHolder.getContext());
            if (!TextUtils.isEmpty(source)){
                jsonObject.put("linkinfo", source);//推广码
            }

            JSONObject authorize = new JSONObject();//微信登录验证码
            authorize.put("type",WEIXIN);
            authorize.put(CODE,wechatCode);
            jsonObject.put("authorize",authorize);

            JSONObject privacyObject = new JSONObject();//隐私协议结果
            privacyObject.put("agreement",true);
            jsonObject.put("privacy",privacyObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }


    /**
     * The mobile number serves as both account and mobile.
     */
    public static String generationMobileRegisterJSON(String mobile, String password, String verifyCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(VERIFY_TYPE,INTERNAL);
            jsonObject.put(TIME,System.currentTimeMillis());
            jsonObject.put(ACCOUNT_TYPE,"mobile");

            jsonObject.put(ACCOUNT, mobile);
            jsonObject.put(MOBILE, mobile);
            jsonObject.put("password", password);
            // An empty or null verifyCode is replaced by MD5.getMd5(mobile); a non-empty one is
            // sent unchanged.
            jsonObject.put(CODE, TextUtils.isEmpty(verifyCode) ? MD5.getMd5(mobile) : verifyCode);

            String source = SPUtils.getString("source", "", ContextHolder.getContext());
            if (!TextUtils.isEmpty(source)){
                jsonObject.put("linkinfo", source);//推广码
            }

            JSONObject privacyObject = new JSONObject();//隐私协议结果
            privacyObject.put("agreement",true);
            jsonObject.put("privacy",privacyObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
}
