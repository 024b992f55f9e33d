/*
 * Checks whether this app may post notifications and sends the user to the settings screen where
 * that can be changed. On older Android versions the work is handed to
 * SettingUtils.openAppSetting, so both classes lead to a system settings page for this package.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

public class NotificationUtils {

    public static boolean isNotificationEnabled(Context context) {
        // Reports the app-wide notification switch as read through NotificationManagerCompat, not
        // the state of single channels.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Opens the system's notification settings of this app (its app settings before Android 8).
     */
    public static void openNotificationSetting(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            // EXTRA_APP_PACKAGE tells the settings page which app's notification options to show.
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            // NEW_TASK lets a Context that is not an activity, such as the Application, start the
            // settings screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            SettingUtils.openAppSetting(context);
        }
    }
}
