/*
 * Assembles a GlobalErrorTransformer from four lambdas. Values pass through unchanged, and a 401
 * ApiException is swapped for a ConnectFailAlertDialog error. That error gets a RetryConfig whose
 * condition shows the token-expired dialog, other errors get a default RetryConfig, and every
 * throwable is logged.
 */
package com.brivatia.peanuthull.rxjava;

import com.brivatia.peanuthull.base.BaseActivity;
import com.brivatia.peanuthull.throwable.ApiException;
import com.brivatia.peanuthull.throwable.ConnectFailAlertDialog;
import com.brivatia.peanuthull.utils.LogUtils;

import io.reactivex.Observable;
import io.reactivex.Single;

public class RxUtils {
    private static final String TAG = RxUtils.class.getSimpleName();

    public static <T> GlobalErrorTransformer<T> handleGlobalError(BaseActivity baseActivity) {
        return new GlobalErrorTransformer<>(
                Observable::just,
                throwable -> {
                    if (isTokenError(throwable)) {
                        return Observable.error(new ConnectFailAlertDialog());
                    }
                    return Observable.error(throwable);
                },
                throwable -> {
                    if (throwable instanceof ConnectFailAlertDialog) {
                        // showTokenExpireDialog always emits false, so a retry handler like
                        // ObservableRetryDelay rethrows instead of resubscribing.
                        return new RetryConfig(() -> TokenExpireDialog.showTokenExpireDialog(baseActivity).flatMap(Single::just));
                    }
                    return new RetryConfig();
                }
        , throwable -> LogUtils.i(TAG, "throwable" + throwable.getMessage() + "bool" + (throwable instanceof ConnectFailAlertDialog)));
    }

    public static boolean isTokenError(Throwable throwable){
        // Only an ApiException with code 401 counts; any other type returns false.
        return throwable instanceof ApiException && ((ApiException) throwable).getErrorCode() == 401;
    }

}
