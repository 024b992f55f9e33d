package androidx.appcompat.app;

import android.app.Activity;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for skin-support's AppCompat delegate: the plain AppCompat delegate, one per activity,
 * so every getDelegate() call returns the same one. It is dropped when the activity is destroyed.
 */
public class SkinAppCompatDelegateImpl extends AppCompatDelegateImpl {
    private static final Map<Activity, AppCompatDelegate> sDelegates = new WeakHashMap<>();

    private SkinAppCompatDelegateImpl(Activity activity, AppCompatCallback callback) {
        super(activity, callback);
    }

    public static AppCompatDelegate get(Activity activity, AppCompatCallback callback) {
        synchronized (sDelegates) {
            AppCompatDelegate delegate = sDelegates.get(activity);
            if (delegate == null) {
                delegate = new SkinAppCompatDelegateImpl(activity, callback);
                sDelegates.put(activity, delegate);
            }
            return delegate;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (sDelegates) {
            sDelegates.remove(mHost);
        }
    }
}
