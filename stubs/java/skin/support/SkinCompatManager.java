/*
 * Without withoutActivity there is no context, so the name is neither saved nor restored.
 */
package skin.support;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import skin.support.app.SkinAppCompatViewInflater;

/**
 * Stand-in for the skin-support library's skin manager. It keeps the name of the loaded skin (""
 * for the default theme) in SharedPreferences, so loadSkin() restores the last one at start. It
 * does not re-style views.
 */
public class SkinCompatManager {
    private static final String PREFS = "skin_support";
    private static final String KEY_SKIN = "skin_name";
    private static SkinCompatManager sInstance;
    private final Context mContext;
    private String mSkinName = "";

    private SkinCompatManager(Context context) {
        mContext = context;
    }

    public static synchronized SkinCompatManager withoutActivity(Application application) {
        sInstance = new SkinCompatManager(application);
        return sInstance;
    }

    public static synchronized SkinCompatManager getInstance() {
        if (sInstance == null) {
            sInstance = new SkinCompatManager(null);
        }
        return sInstance;
    }

    /**
     * The inflater is ignored; skin-support registers it.
     */
    public SkinCompatManager addInflater(SkinAppCompatViewInflater inflater) {
        return this;
    }

    /**
     * Loads the skin saved by the last loadSkin or restoreDefaultTheme.
     */
    public void loadSkin() {
        if (mContext != null) {
            mSkinName = prefs().getString(KEY_SKIN, "");
        }
    }

    /**
     * The strategy is ignored and no skin resources are loaded.
     */
    public void loadSkin(String skinName, int strategy) {
        mSkinName = skinName == null ? "" : skinName;
        save();
    }

    public void restoreDefaultTheme() {
        mSkinName = "";
        save();
    }

    /**
     * The loaded skin's name, "" for the default theme.
     */
    public String getCurSkinName() {
        return mSkinName;
    }

    private void save() {
        if (mContext != null) {
            prefs().edit().putString(KEY_SKIN, mSkinName).apply();
        }
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
