package com.umeng.umlink;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * Stand-in for Umeng U-Link: reads the deep link's path and query parameters itself and reports
 * them through onLink, or onError when the uri has no path.
 */
public class MobclickLink {

    public static void handleUMLinkURI(Context context, Uri uri, UMLinkListener listener) {
        if (listener == null) {
            return;
        }
        if (uri == null || !uri.isHierarchical() || TextUtils.isEmpty(uri.getPath())) {
            listener.onError("no path in uri: " + uri);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, uri.getQueryParameter(name));
        }
        listener.onLink(uri.getPath(), params);
    }
}
