/*
 * Wraps the token-expired dialog in a Single that always emits false. The static isShow flag lets
 * the dialog appear once, until setShowTokenExpireDialog(true) re-arms it. Its positive button
 * logs the activity out.
 */
package com.brivatia.peanuthull.rxjava;

import com.brivatia.peanuthull.R;
import com.brivatia.peanuthull.base.BaseActivity;
import com.brivatia.peanuthull.dialog.BaseDialog;

import io.reactivex.Single;

public class TokenExpireDialog {
    private static boolean isShow;

    public static void setShowTokenExpireDialog(boolean show){
        isShow = show;
    }

    public static boolean isShowExpireDialog(){
        return isShow;
    }

    public static Single<Boolean> showTokenExpireDialog(BaseActivity baseActivity) {
        return Single.create(emitter -> {
            if (baseActivity != null) {
                BaseDialog dialog = new BaseDialog(baseActivity)
                        .setCommonTitle(R.string.app_name)
                        .setMessage(baseActivity.getString(R.string.token_expire_tips))
                        .setPositiveButton(R.string.confirm, (dialogInterface, i) ->
                                baseActivity.logout());
                if (isShow) {
                    dialog.show();
                }
                // Cleared even when nothing was shown, so later token failures don't stack
                // dialogs.
                isShow = false;
            }
            // Emits even when baseActivity is null, so the Single always completes.
            emitter.onSuccess(false);
        });
    }

}
