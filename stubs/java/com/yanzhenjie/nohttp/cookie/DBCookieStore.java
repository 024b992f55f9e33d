package com.yanzhenjie.nohttp.cookie;

import android.content.Context;

/**
 * The cookie store; the stand-in keeps no cookies.
 */
public class DBCookieStore {
    public DBCookieStore(Context context) {
    }
}
