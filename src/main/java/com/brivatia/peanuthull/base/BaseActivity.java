/*
 * Shared base for the app's screens. On create it registers itself with the application object,
 * hands itself to NoHttpRequestUtils as the main context and applies the status bar; on destroy it
 * unregisters. getDelegate routes AppCompat work through the skin library's delegate, which
 * setSkin relies on to switch themes. Subclasses get helpers for toasts, trimmed input, confirm
 * dialogs, slide-in screen changes and logout. Every resume also clears the shared badge counter.
 */
package com.brivatia.peanuthull.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.SkinAppCompatDelegateImpl;

import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.application.PeanuthullApplication;
import com.brivatia.peanuthull.dialog.BaseDialog;
import com.brivatia.peanuthull.service.DownloadService;
import com.brivatia.peanuthull.ui.LoginActivity;
import com.brivatia.peanuthull.utils.AppShortCutUtil;
import com.brivatia.peanuthull.utils.LogManager;
import com.brivatia.peanuthull.utils.NoHttpRequestUtils;
import com.brivatia.peanuthull.utils.PushDeviceUtils;
import com.brivatia.peanuthull.utils.SPUtils;
import com.brivatia.peanuthull.utils.ToastUtils;
import com.brivatia.peanuthull.utils.UIUtils;
import com.brivatia.peanuthull.view.EditTextView;

import skin.support.SkinCompatManager;


@SuppressWarnings("unused")
public class BaseActivity extends AppCompatActivity {
  /**
   * Set in onCreate and again in onDestroy; exit re-reads it when still null, but getLogManager
   * uses it as it stands.
   */
  protected PeanuthullApplication app;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    app = (PeanuthullApplication) getApplication();
    // Paired with removeActivity in onDestroy, so each registration made here is undone when the
    // screen is destroyed.
    app.addActivity(this);
    // Each new activity replaces the context held by NoHttpRequestUtils, so the most recently
    // created screen is the one it holds.
    NoHttpRequestUtils.setMainContext(this);
    // Runs after super.onCreate; subclasses may override setStatusBar to change or skip the
    // styling.
    setStatusBar();
  }

  protected void setStatusBar() {
    UIUtils.setStatusBar(this);
  }

  /**
   * Falls back to getApplication when the field is unset; the second check returns quietly instead
   * of calling exit on null.
   */
  protected void exit() {
    if (app == null) {
      app = (PeanuthullApplication) getApplication();
    }
    if (app == null) {
      return;
    }
    app.exit();
  }

  protected LogManager getLogManager() {
    return app.getLogManager();
  }

  protected void showToast(String text) {
    ToastUtils.showToastMessage(this, text);
  }

  protected void showToast(int id) {
    this.showToast(getString(id));
  }

  /**
   * Returns "" for a null view or null text, otherwise the trimmed text, e.g. "  abc " gives
   * "abc".
   */
  protected String getEditText(EditTextView editText) {
    if (editText == null) {
      return "";
    }
    return (editText.getText() != null) ? editText.getText().toString().trim() : "";
  }

  /**
   * Uses the app_name string as the dialog title.
   */
  protected void showConfirmDialog(String message) {
    this.showConfirmDialog(getString(R.string.app_name), message);
  }

  protected void showConfirmDialog(String title, String message) {
    new BaseDialog(this).setCommonTitle(title).setMessage(message).show();
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a RESULT_OK reply to the install request triggers installApk; all other results stop at
    // super.
    if (resultCode == Activity.RESULT_OK && requestCode == DownloadService.REQUEST_CODE_APP_INSTALL) {
      DownloadService.installApk(this);
    }
  }

  /**
   * Maps a WeChat login result code to a toast. Each code shows its own message; unknown codes show
   * login_fail.
   */
  protected void handleWeChatLoginResult(int result) {
    switch (result) {
      // Code 1 shows the same message as the default branch.
      case 1:
        showToast(R.string.login_fail);
        break;
      case 2:
        showToast(R.string.verify_error);
        break;
      case 3:
        showToast(R.string.miss_params);
        break;
      case 4:
        showToast(R.string.params_error);
        break;
      case 101:
        showToast(R.string.password_forbidden);
        break;
      case 102:
        showToast(R.string.test_account_forbidden);
        break;
      case 103:
        showToast(R.string.service_account_forbid);
        break;
      case 104:
        showToast(R.string.offline);
        break;
      case 105:
        showToast(R.string.password_error);
        break;
      case 106:
        showToast(R.string.token_error);
        break;
      case 107:
        showToast(R.string.missing_logininfo);
        break;
      case 401:
        showToast(R.string.wechat_verify_fail);
        break;
      default:
        showToast(R.string.login_fail);
        break;
    }
  }

  /**
   * overridePendingTransition is called right after finish/startActivity so the slide animation
   * applies to this screen change.
   */
  public void finishWithAnim() {
    finish();
    overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
  }

  public void startActivityWithAnim(Intent intent) {
    startActivity(intent);
    overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
  }

  /**
   * "default" restores the base theme, "dark" loads the skin named dark with strategy 1, any other
   * name does nothing; a null name throws NullPointerException because a String switch calls
   * hashCode.
   */
  protected void setSkin(String skinName) {
    switch (skinName) {
      case "default":
        SkinCompatManager.getInstance().restoreDefaultTheme();
        break;
      case "dark":
        SkinCompatManager.getInstance().loadSkin("dark", 1);
        break;
    }
  }

  @Override protected void onResume() {
    super.onResume();
    // Resets the static counter on every resume, so setCount is always given 0 here.
    PushDeviceUtils.badgeCount = 0;
    AppShortCutUtil.setCount(PushDeviceUtils.badgeCount, this);
  }

  /**
   * Clears the stored access_token, sets the LOGOUT flag, then opens LoginActivity with LOGIN=true
   * before finishing this screen, so the login screen is started before this one closes.
   */
  public void logout() {
    SPUtils.remove("access_token", this);
    SPUtils.putBoolean("LOGOUT", true, getApplication());
    Intent intent = new Intent(this, LoginActivity.class);
    intent.putExtra("LOGIN", true);
    startActivityWithAnim(intent);
    finish();
  }

  @Override
  public AppCompatDelegate getDelegate() {
    // Replaces the default delegate with the skin-aware one on every call, so inflated views can
    // be restyled when the skin changes.
    return SkinAppCompatDelegateImpl.get(this, this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Re-fetched from getApplication rather than trusting the field before removing this activity.
    app = (PeanuthullApplication) getApplication();
    app.removeActivity(this);
  }
}
