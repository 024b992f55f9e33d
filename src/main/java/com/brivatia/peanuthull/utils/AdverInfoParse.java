/*
 * Loads, saves and parses the splash ad. A server response is turned into an AdverInfo and kept as
 * one object under a single preference key, which SplashActivity reads back on the next launch.
 */
package com.brivatia.peanuthull.utils;

import android.content.Context;

import com.brivatia.peanuthull.bean.AdverInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析广告数据操作类
 */

public class AdverInfoParse {

    private static final String ADVER_INFO = "ADVER_INFO";
    private static final String PIC = "pic";
    private static final String EXPIRE_DATA = "expiredate";
    private static final String URL_PARAMS = "url";
    private static final String DATA = "data";
    private static final String CODE = "code";
    private static final String TARGET = "target";

    public static AdverInfo getAdverInfo(Context context) {
        Object object = SPUtils.getObject(ADVER_INFO, context);
        if (object != null) {
            // The cast relies on only saveAdverInfo writing this key.
            return (AdverInfo) object;
        } else {
            return null;
        }
    }

    public static void saveAdverInfo(Context context, AdverInfo adverInfo) {
        SPUtils.putObject(ADVER_INFO, adverInfo, context);
    }

    /**
     * Missing fields become empty strings. If the response has no data object or is not valid
     * JSON, an AdverInfo with fields left unset is returned, never null.
     */
    public static AdverInfo parseAdverInfo(String result) {
        AdverInfo adverInfo = new AdverInfo();
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.has(DATA)) {
                JSONObject dataJson = jsonObject.getJSONObject(DATA);
                adverInfo.setUrl(dataJson.has(URL_PARAMS) ? dataJson.getString(URL_PARAMS) : "");
                adverInfo.setExpressData(dataJson.has(EXPIRE_DATA) ? dataJson.getString(EXPIRE_DATA) : "");
                adverInfo.setImageUrl(dataJson.has(PIC) ? dataJson.getString(PIC) : "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return adverInfo;
    }
}
