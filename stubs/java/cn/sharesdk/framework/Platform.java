package cn.sharesdk.framework;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.mob.MobSDK;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a ShareSDK platform. share() hands the text and link to the platform's installed
 * app with ACTION_SEND; the app's answer is not observable, so onComplete/onCancel come only from
 * whoever drives the listener (getPlatformActionListener). Without the privacy grant or the
 * installed app, share() reports onError.
 */
public class Platform {
    public static final int SHARE_IMAGE = 2;
    public static final int SHARE_WEBPAGE = 4;
    private static final int ACTION_SHARE = 9;

    private final String mClientPackage;
    private PlatformActionListener mListener;

    protected Platform(String clientPackage) {
        mClientPackage = clientPackage;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    public PlatformActionListener getPlatformActionListener() {
        return mListener;
    }

    public boolean isClientValid() {
        Context context = MobSDK.getContext();
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(mClientPackage, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * ShareSDK shares through each platform's own SDK and later reports onComplete, onError or
     * onCancel to the listener. This stub only starts an ACTION_SEND intent to the client app and
     * calls no listener method when it succeeds. It ignores the image URL, image path, site and
     * share-type parameters.
     */
    public void share(ShareParams params) {
        String error = !MobSDK.isPolicyGranted() ? "privacy policy not granted"
                : !isClientValid() ? mClientPackage + " is not installed" : null;
        if (error != null) {
            if (mListener != null) {
                mListener.onError(this, ACTION_SHARE, new IllegalStateException(error));
            }
            return;
        }
        String url = params.get("url") != null ? params.get("url") : params.get("titleUrl");
        String text = params.get("text");
        if (!TextUtils.isEmpty(url)) {
            text = TextUtils.isEmpty(text) ? url : text + " " + url;
        }
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .setPackage(mClientPackage)
                .putExtra(Intent.EXTRA_SUBJECT, params.get("title"))
                .putExtra(Intent.EXTRA_TEXT, text)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MobSDK.getContext().startActivity(intent);
    }

    public static class ShareParams {
        private final Map<String, String> mValues = new HashMap<>();

        String get(String key) {
            return mValues.get(key);
        }

        public void setTitle(String title) {
            mValues.put("title", title);
        }

        public void setText(String text) {
            mValues.put("text", text);
        }

        public void setUrl(String url) {
            mValues.put("url", url);
        }

        public void setTitleUrl(String titleUrl) {
            mValues.put("titleUrl", titleUrl);
        }

        public void setImageUrl(String imageUrl) {
            mValues.put("imageUrl", imageUrl);
        }

        public void setImagePath(String imagePath) {
            mValues.put("imagePath", imagePath);
        }

        public void setSite(String site) {
            mValues.put("site", site);
        }

        public void setShareType(int shareType) {
            mValues.put("shareType", String.valueOf(shareType));
        }
    }
}
