package com.yanzhenjie.nohttp.cache;

import android.content.Context;

/**
 * The response cache's store; the stand-in caches nothing.
 */
public class DBCacheStore {
    private boolean enable;

    public DBCacheStore(Context context) {
    }

    public DBCacheStore setEnable(boolean enable) {
        this.enable = enable;
        return this;
    }
}
