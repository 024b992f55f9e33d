/*
 * A mix of static helpers used across screens: regular-expression checks of input formats, url and
 * domain tests against the URL constants, string conversions for data from web pages and devices,
 * intents for the browser, dialer and mail, display metrics, theme and status bar choice, and
 * image work for watermarks and share pictures. Theme state comes from the SPUtils keys
 * follow_system_theme and app_theme_model, and setStatusBar reads it to choose day or night bar
 * colors. One shared Toast is reused, so repeated messages replace each other.
 */
package com.brivatia.peanuthull.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.view.WebView4Scroll;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * 界面、格式校验与系统功能工具类
 */
public class UIUtils {

    private static final String TAG = UIUtils.class.getSimpleName();
    /**
     * Created once with the application context and then reused, so a new message replaces the
     * text of the toast already showing.
     */
    private static Toast sToast;

    // ---------- 格式校验 ----------

    public static boolean isChinaPhoneLegal(String phone) {
        // Eleven digits starting with 1, the second digit 3 to 9. Spaces, dashes or a country
        // prefix make the check fail.
        return phone != null && phone.matches("^1[3-9]\\d{9}$");
    }

    /**
     * 帐号由 4-32 位字母、数字或下划线组成
     */
    public static boolean isLegalAccount(String account) {
        return account != null && account.matches("^[A-Za-z0-9_]{4,32}$");
    }

    public static boolean isLegalNumber(String text) {
        // One or more digits with nothing else; an empty string fails.
        return text != null && text.matches("^\\d+$");
    }

    public static boolean isLegalEmail(String email) {
        return email != null && email.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    }

    /**
     * 密码为 6-32 位非空白字符
     */
    public static boolean isLegalPassword(String password) {
        return password != null && password.matches("^\\S{6,32}$");
    }

    /**
     * 设备 SN:10 到 20 位字母或数字
     */
    public static boolean checkFormat(String text) {
        return text != null && text.matches("^[A-Za-z0-9]{10,20}$");
    }

    public static boolean isBindDomain(String url) {
        // A plain prefix test, so the url must begin with exactly the BIND_DOMAIN text, scheme
        // included.
        return url != null && url.startsWith(URL.BIND_DOMAIN);
    }

    public static boolean isActiveDomian(String url) {
        return url != null && url.startsWith(URL.ACTIVE_DOMAIN);
    }

    public static boolean isOwnerDomain(String url) {
        return url != null && url.startsWith(URL.OWNER_DOMAIN);
    }

    public static boolean isLoginClientDomain(String url) {
        return url != null && url.startsWith(URL.LOGIN_CLIENT_DOMAIN);
    }

    /**
     * 链接是否在客户端登录服务的域名下(登录服务主机的上级域名或其子域名),只有这些网站带登录信息打开
     */
    public static boolean isLoginClientSite(String url) {
        // The login host from its first dot on is the parent-domain suffix. Putting a dot before
        // host lets the parent domain itself match as well as any subdomain, while a host that
        // only ends in the same letters without a dot boundary fails.
        String host = TextUtils.isEmpty(url) ? null : Uri.parse(url).getHost();
        String loginHost = Uri.parse(URL.LOGIN_CLIENT_DOMAIN).getHost();
        return host != null && ("." + host).endsWith(loginHost.substring(loginHost.indexOf('.')));
    }

    /**
     * 两个地址同源:协议、主机、端口都相同
     */
    public static boolean isSameOrigin(String url1, String url2) {
        if (TextUtils.isEmpty(url1) || TextUtils.isEmpty(url2)) {
            return false;
        }
        Uri uri1 = Uri.parse(url1);
        Uri uri2 = Uri.parse(url2);
        // getPort is -1 when no port is written, so an explicit default port and an omitted one
        // count as different origins.
        return TextUtils.equals(uri1.getScheme(), uri2.getScheme()) && TextUtils.equals(uri1.getHost(), uri2.getHost())
                && uri1.getPort() == uri2.getPort();
    }

    /**
     * 绑定二维码中的 SN,纯 SN 原样返回
     */
    public static String getSnForUrl(String url) {
        if (checkFormat(url)) {
            return url;
        }
        // Text that is neither a bare serial number nor a bind link gives an empty string.
        if (!isBindDomain(url)) {
            return "";
        }
        // Keeps the text after BIND_DOMAIN up to the first /, ? or #. Split with limit 2 keeps
        // only the first piece, so a remainder of "X123/extra?y" gives X123.
        return url.substring(URL.BIND_DOMAIN.length()).split("[/?#]", 2)[0];
    }

    /**
     * 绑定二维码(纯 SN 或绑定链接)转为 prefix 下的绑定页地址,旧版网页直接加载
     */
    public static String regexFormat(String url, String prefix) {
        // When getSnForUrl finds nothing, the result is the prefix alone.
        return prefix + getSnForUrl(url);
    }

    public static boolean isEmptyEdit(EditText editText) {
        // Text of only whitespace counts as empty.
        return editText.getText() == null || TextUtils.isEmpty(editText.getText().toString().trim());
    }

    /**
     * 切换密码明文显示
     *
     * @param isShowPassword 当前是否为明文
     */
    public static void isShowPassword(boolean isShowPassword, EditText editText, ImageButton imageButton) {
        // Switches to the other state: plain text becomes masked and masked becomes plain. The
        // button's selected state follows whether the text is now plain.
        editText.setTransformationMethod(isShowPassword ? PasswordTransformationMethod.getInstance()
                : HideReturnsTransformationMethod.getInstance());
        imageButton.setSelected(!isShowPassword);
        // Puts the cursor after the last character so typing goes on at the end.
        editText.setSelection(editText.getText().length());
    }

    // ---------- 字符串 ----------

    public static String decodeURL(String text) {
        try {
            // On an invalid escape the input comes back unchanged instead of throwing.
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * 去掉服务器地址的协议头和末尾的 /
     */
    public static String formatApi(String api) {
        if (TextUtils.isEmpty(api)) {
            return api;
        }
        String host = api.trim().replaceFirst("^https?://", "");
        while (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    /**
     * 十六进制字符串转为 UTF-8 文本
     */
    public static String parseHexData(String hex) {
        // Odd-length text can't be pairs of hex digits, so it is returned as it is; null is
        // returned too.
        if (hex == null || hex.length() % 2 != 0) {
            return hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        try {
            for (int i = 0; i < bytes.length; i++) {
                // Each two-character pair, such as e4, becomes one byte. Any pair that is not hex
                // throws, and the original text comes back.
                bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            }
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            return hex;
        }
    }

    /**
     * 页面 prompt 传来的 json 参数转为 map,无法解析时返回 null
     */
    public static HashMap<String, String> formatJsPromptValue(String value) {
        try {
            // optString turns values of any JSON type into strings; a nested object becomes its
            // JSON text.
            JSONObject json = new JSONObject(value);
            HashMap<String, String> map = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.optString(key));
            }
            return map;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getJsPromptValue(String value, String key) {
        HashMap<String, String> map = formatJsPromptValue(value);
        // Unparseable input gives an empty string, while a missing key gives null, so callers meet
        // both.
        return map != null ? map.get(key) : "";
    }

    public static String tranImgToBase64(String path) throws Exception {
        // Reads the whole file into memory, and IO errors propagate to the caller.
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileOperationUtils.copy(in, out);
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        }
    }

    public static boolean exceedExpireDate(String expireDate) {
        return DateUtils.exceedExpireDate(expireDate);
    }

    /**
     * wifi 信号强度(dBm 或百分比)转为 0-4 级
     */
    public static int getWifiLevel(byte signal) {
        // Negative values are taken as dBm and shifted by 100, so -60 gives 40, which is level 2.
        // Positive values are taken as a percentage already.
        int value = signal < 0 ? signal + 100 : signal;
        if (value >= 75) {
            return 4;
        } else if (value >= 50) {
            return 3;
        } else if (value >= 25) {
            return 2;
        }
        // Values of 0 or below, such as -100 dBm or lower, map to level 0.
        return value > 0 ? 1 : 0;
    }

    public static int getWifiLevel(String signal) {
        try {
            // Only the byte range -128 to 127 parses; anything else, null or non-numeric input
            // gives 0.
            return getWifiLevel(Byte.parseByte(signal.trim()));
        } catch (Exception e) {
            return 0;
        }
    }

    // ---------- 系统功能 ----------

    /**
     * 用浏览器打开链接
     *
     * @return 链接有效并已打开
     */
    public static boolean redirect(String url, Context context) {
        // Only http and https urls go on; for anything else it returns false and starts no intent.
        if (!URLUtil.isNetworkUrl(url)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an activity needs NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            LogUtils.e(TAG, "redirect>>>" + e.getMessage());
            return false;
        }
    }

    public static void redirectURL(String url, Context context) {
        // Same as redirect, with the result dropped.
        redirect(url, context);
    }

    public static void callPhone(String phone, Context context) {
        // ACTION_DIAL only fills in the dialer, so no call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void CopyClip(String text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The app name is used as the clip label.
        clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), text));
    }

    public static void SendEmail(String text, Context context) {
        // The bare mailto: scheme limits the choice to mail apps and leaves the recipient to the
        // user.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            LogUtils.e(TAG, "SendEmail>>>" + e.getMessage());
        }
    }

    public static int dp2px(int dp, Context context) {
        // The result is truncated toward zero, so 3 dp at density 2.625 gives 7.875 and returns 7
        // px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 屏幕尺寸,如 1080x1920
     */
    public static String makeSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width comes before height, in the current orientation.
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static void showSingleToast(int resId, Context context) {
        if (sToast == null) {
            sToast = Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_SHORT);
        } else {
            sToast.setText(resId);
        }
        sToast.show();
    }

    public static String getUserAgent(Context context) {
        // Gives the form phmgr/ followed by versionName and the Android release in parentheses.
        // initWebViewSetting builds a different string for the WebView.
        return "phmgr/" + getVersionName(context) + " (Android " + Build.VERSION.RELEASE + ")";
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isAppOnForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // A null process list counts as not in the foreground.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only the process named after the package is checked; other processes of the app are
            // not looked at.
            if (process.processName.equals(context.getPackageName())) {
                // Only IMPORTANCE_FOREGROUND counts; a visible but unfocused state returns false.
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * 当前应用主题:0 日间,1 夜间;跟随系统时取系统主题
     */
    public static int getAppThemeModel(Context context) {
        // Following the system is the default when the key has never been set.
        if (SPUtils.getBoolean("follow_system_theme", true, context)) {
            return getSystemThemeModel(context);
        }
        // A saved choice of 0 for day or 1 for night, with day when nothing is saved.
        return SPUtils.getInt("app_theme_model", 0, context);
    }

    public static int getSystemThemeModel(Context context) {
        // The mask keeps only the night bits of uiMode, so an undefined night mode counts as day.
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES ? 1 : 0;
    }

    public static boolean isDarkTheme(Context context) {
        return getAppThemeModel(context) == 1;
    }

    /**
     * 注册接口错误码提示
     */
    public static void handleRegisterCode(int code, Context context) {
        // Codes 1 to 3 have their own messages; any other code, 0 included, falls to the general
        // registration error.
        switch (code) {
            case 1:
                showSingleToast(R.string.account_exists, context);
                break;
            case 2:
                showSingleToast(R.string.params_error, context);
                break;
            case 3:
                showSingleToast(R.string.regist_error_verify_code_error, context);
                break;
            default:
                showSingleToast(R.string.regist_error, context);
                break;
        }
    }

    public static void initWebViewSetting(WebView4Scroll webView, Context context) {
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are turned on for the pages. Wide viewport with overview mode
        // fits pages to the screen width.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Puts the app name and version in front of the WebView's default agent string.
        settings.setUserAgentString("phmgr/" + getVersionName(context) + " (Android)" + settings.getUserAgentString());
    }

    /**
     * 图片右下角加上应用名和时间水印,无法解码时返回原数据
     */
    public static byte[] addWaterMarkToByte(Context context, byte[] data) {
        Bitmap source = BitmapFactory.decodeByteArray(data, 0, data.length);
        // A null bitmap means the bytes are not a decodable image.
        if (source == null) {
            return data;
        }
        // Canvas needs a mutable bitmap, so a mutable ARGB_8888 copy is drawn on instead of the
        // decoded one.
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // The text size is a twentieth of the width but at least 12 px, so a 1080 px wide image
        // gives 54.
        paint.setTextSize(Math.max(12, bitmap.getWidth() / 20f));
        String mark = context.getString(R.string.app_name) + " "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
        // Right-aligned 8 px from the right edge, with the baseline 8 px above the bottom.
        canvas.drawText(mark, bitmap.getWidth() - paint.measureText(mark) - 8, bitmap.getHeight() - 8, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Always re-encoded as JPEG at quality 90, whatever the input format, so any transparency
        // is lost.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * 把应用图标保存为分享图片
     */
    public static void copyDBToSD(Context context, String path, String name) {
        File file = new File(path, name);
        // An existing file is kept as it is, so a changed icon is never written over it.
        if (file.exists()) {
            return;
        }
        // Creates missing parent directories. The result is not checked, so a failure shows up
        // when the stream is opened.
        file.getParentFile().mkdirs();
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        // Null when the resource can't be decoded as a bitmap; then no file is written.
        if (bitmap == null) {
            return;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            LogUtils.e(TAG, "copyDBToSD>>>" + e.getMessage());
        }
    }

    /**
     * 相机是否可用
     */
    public static boolean isCameraCanUse() {
        // Only counts cameras, so a camera held by another app, or one without permission, still
        // counts as usable.
        return Camera.getNumberOfCameras() > 0;
    }

    // ---------- 状态栏 ----------

    public static void setStatusBar(Activity activity) {
        // Follows getAppThemeModel, so the system theme decides while following the system is on.
        if (getAppThemeModel(activity) == 1) {
            setDarkModelStatusBar(activity);
        } else {
            setDayModelStatusBar(activity);
        }
    }

    public static void setDayModelStatusBar(Activity activity) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.WHITE);
        // The light flag darkens the status bar icons for the white bar. Setting it replaces all
        // other visibility flags, including those set by StatusBarUtil.setTranslucent.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public static void setDarkModelStatusBar(Activity activity) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.BLACK);
        // VISIBLE clears every flag, the light bar flag included, so the icons turn light on the
        // black bar.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    public static void translucent(Activity activity) {
        // Same as StatusBarUtil.setTranslucent.
        StatusBarUtil.setTranslucent(activity);
    }
}
