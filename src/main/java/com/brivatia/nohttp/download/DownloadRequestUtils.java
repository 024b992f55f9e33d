/*
 * Starts file downloads on NoHttp's download queue and reports the outcome either to a listener or
 * as an RxJava Flowable. The listener method builds a DownloadRequest from a DownloadRequestBean
 * and applies the inherited build helpers for priority, headers, params, timeout and SSL. It tags
 * the request with the bean's messageWhat as cancel sign, installs a redirect handler that
 * rebuilds the request for the new location, and enqueues it on CallServer's download instance.
 * The Flowable method wraps the listener method, and cancelWithSign targets downloads by that same
 * messageWhat.
 */
package com.brivatia.nohttp.download;

import android.util.Log;

import com.brivatia.nohttp.CallServer;
import com.brivatia.nohttp.bean.DownloadRequestBean;
import com.brivatia.nohttp.config.RequestConfig;
import com.brivatia.nohttp.listener.DefaultDownloadListener;
import com.brivatia.nohttp.listener.IDownloadListener;
import com.brivatia.nohttp.request.BaseRequest;
import com.brivatia.nohttp.throwable.ApiException;
import com.brivatia.nohttp.utils.TransformUtils;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import java.net.Proxy;

import com.yanzhenjie.nohttp.BasicRequest;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RedirectHandler;
import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadRequest;

/**
 * <p>描述：下载请求工具类</p>
 * 下载请求工具类
 */
public class DownloadRequestUtils extends BaseRequest {

    /**
     * Emits the downloaded file path once, then completes. Errors arrive as ApiException with code
     * 1000. A cancelled download completes without a path.
     */
    public static Flowable<String> downloadRequest(final DownloadRequestBean bean,
                                                   RequestConfig config) {
        // Checked when downloadRequest is called, before any Flowable exists, so a null config
        // throws to the caller rather than arriving as onError.
        if (config == null) {
            throw new IllegalStateException("config is not initialize");
        }
        // Flowable.create runs this lambda once per subscriber, so each subscription enqueues its
        // own download under the same messageWhat; BUFFER queues the path if the subscriber has
        // not requested yet.
        return Flowable.create(emitter -> downloadRequest(bean, config, new DefaultDownloadListener() {

            @Override
            public void onDownloadError(int what, Exception exception) {
                // Each override repeats both checks: callbacks for a different what, or arriving
                // after the subscriber cancelled, emit nothing.
                if (!emitter.isCancelled() && bean.getMessageWhat() == what) {
                    // Only the exception's message is kept; its type and cause are not carried
                    // into the ApiException.
                    emitter
                            .onError(new ApiException(1000, exception.getMessage()));
                }
            }

            @Override
            public void onFinish(int what, String filePath) {
                if (!emitter.isCancelled() && bean.getMessageWhat() == what) {
                    emitter
                            .onNext(filePath);
                    // onComplete follows onNext directly, so the stream ends right after the
                    // single path.
                    emitter.onComplete();
                }
            }

            @Override
            public void onCancel(int what) {
                if (!emitter.isCancelled() && bean.getMessageWhat() == what) {
                    emitter.onComplete();
                }
            }
        }), BackpressureStrategy.BUFFER);
    }

    /**
     * Builds, configures and enqueues one download, forwarding each queue callback to
     * iDownloadListener only when it is non-null; with a null listener only logging happens.
     */
    public static void downloadRequest(DownloadRequestBean downloadRequest,
                                       RequestConfig requestConfig, final IDownloadListener iDownloadListener) {
        if (requestConfig == null) {
            throw new IllegalStateException("config is not initialize");
        }
        final int messageWhat = downloadRequest.getMessageWhat();
        if (requestConfig.isPrintLog()) {
            // buildUrl is called here and again for the request below, so the logged URL comes
            // from a separate call with the same inputs.
            Log.i(requestConfig.getLogTag(), " messageWhat " + "  " + messageWhat + "\n"
                    + " requestUrl " + "    " + buildUrl(downloadRequest, requestConfig) + "\n"
                    + " params: " + "       " + (downloadRequest.getParams() != null ?
                    downloadRequest.getParams().toString() : "null") + "\n"
                    + " requestMethod " + " " + downloadRequest.getRequestMethod());
        }
        // Folder, file name, range and deleteOld come unchanged from the bean, and TransformUtils
        // maps the bean's method to NoHttp's request method.
        final DownloadRequest request = NoHttp.createDownloadRequest(buildUrl(downloadRequest, requestConfig),
                TransformUtils.transFormRequestMethod(downloadRequest.getRequestMethod()),
                downloadRequest.getFileFolder(), downloadRequest.getFileName(),
                downloadRequest.isRange(), downloadRequest.isDeleteOld());
        buildPriority(request, downloadRequest);
        // Only the false case touches the proxy; otherwise the request keeps its default proxy
        // setting.
        if (!requestConfig.isSupportProxy()) {
            request.setProxy(Proxy.NO_PROXY);
        }
        buildHeader(request, downloadRequest, requestConfig);
        buildParams(request, downloadRequest);
        buildTimeOut(request, downloadRequest);
        //设置ssl
        buildSSLFactory(downloadRequest, request, requestConfig);
        // Setting the cancel sign to messageWhat lets a later cancelWithSign call with the same
        // value target this download.
        request.setCancelSign(downloadRequest.getMessageWhat());//下载请求为了区分 请求的what

        //  自定义处理重定向
        request.setRedirectHandler(new RedirectHandler() {
            @Override
            public BasicRequest<?> onRedirect(BasicRequest<?> originRequest, Headers responseHeaders) {
                // Each redirect builds a fresh download request for the Location header, using the
                // original method and the bean's file settings. SSL factory and proxy are copied
                // from the previous request, so a NO_PROXY choice carries over.
                BasicRequest<?> request = NoHttp.createDownloadRequest(responseHeaders.getLocation(), originRequest.getRequestMethod(),
                        downloadRequest.getFileFolder(),
                        downloadRequest.getFileName(),
                        downloadRequest.isRange(),
                        downloadRequest.isDeleteOld());

                request.setSSLSocketFactory(originRequest.getSSLSocketFactory());
                request.setProxy(originRequest.getProxy());

                //设置头
                buildHeader(request, downloadRequest, requestConfig);
                // Placed after buildHeader so it sees the full header set just built for the new
                // request, together with the request being redirected.
                removeAuthOffHost(request, originRequest);
                //设置参数
                buildParams(request, downloadRequest);
                buildTimeOut(request, downloadRequest);

                //设置ssl
                buildSSLFactory(downloadRequest, request, requestConfig);
                // The redirected request gets the same cancel sign, so cancelling by messageWhat
                // still reaches a download that followed a redirect.
                request.setCancelSign(downloadRequest.getMessageWhat());//下载请求为了区分 请求的what
                return request;
            }

            @Override
            public boolean isDisallowedRedirect(Headers responseHeaders) {
                // Returning false allows every redirect, each one going through onRedirect above.
                return false;
            }
        });

        // The queue is keyed by the bean's messageWhat. The callbacks below log the captured
        // messageWhat but forward the what that the queue passes in.
        CallServer.getDownloadInstance().add(downloadRequest.getMessageWhat(), request,
                new DownloadListener() {
                    @Override
                    public void onDownloadError(int what, Exception exception) {
                        if (requestConfig.isPrintLog()) {
                            Log.i(requestConfig.getLogTag(), " donwload error \n"
                                    + " + messageWhat " + messageWhat + " \n" + " response "
                                    + "Exception " + exception);
                        }
                        // Every forward is guarded like this because iDownloadListener may be
                        // null.
                        if (iDownloadListener != null) {
                            iDownloadListener.onDownloadError(what, exception);
                        }
                    }

                    @Override
                    public void onCancel(int what) {
                        if (iDownloadListener != null) {
                            iDownloadListener.onCancel(what);
                        }
                    }

                    @Override
                    public void onFinish(int what, String filePath) {
                        if (requestConfig.isPrintLog()) {
                            Log.i(requestConfig.getLogTag(), "donwload Success \n" + " messageWhat " + messageWhat + " \n" + " response " + "filePath " + filePath);
                        }
                        if (iDownloadListener != null) {
                            iDownloadListener.onFinish(what, filePath);
                        }
                    }

                    @Override
                    public void onProgress(int what, int progress, long fileCount, long speed) {
                        if (requestConfig.isPrintLog()) {
                            Log.i(requestConfig.getLogTag(), " donwload update \n" + " + " +
                                    "messageWhat " + messageWhat + " \n" + " " + " progress " + progress);
                        }
                        if (iDownloadListener != null) {
                            iDownloadListener.onProgress(what, progress, fileCount, speed);
                        }
                    }

                    @Override
                    public void onStart(int what, boolean isResume, long rangeSize,
                                        Headers responseHeaders, long length) {
                        if (iDownloadListener != null) {
                            // Only rangeSize and length are forwarded; isResume and the response
                            // headers are dropped.
                            iDownloadListener.onStart(what, rangeSize, length);
                        }
                    }
                }
        );
    }

    /**
     * Passes what straight to the download queue's cancelBySign; it should be the messageWhat set
     * as cancel sign above, on the first request and on any redirect.
     */
    public static void cancelWithSign(int what) {
        CallServer.getDownloadInstance().cancelBySign(what);
    }
}
