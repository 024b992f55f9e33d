/*
 * Builds multipart upload requests from an UploadRequestBean and a RequestConfig, queues them
 * through CallServer, and can expose the outcome as a Flowable<String>. The Flowable form wraps
 * the listener form: it emits the response body and completes on success, or fails with an
 * ApiException. Each upload is keyed by the bean's messageWhat, which serves as the request's
 * what, its cancel sign, the upload-listener id and the key into a static map of kept responses.
 * That map is filled only when the bean asks to keep responses, cleared for the key before each
 * such upload, and drained by getResponseResult.
 */
package com.brivatia.nohttp.upload;

import android.util.Log;

import com.brivatia.nohttp.CallServer;
import com.brivatia.nohttp.bean.UploadRequestBean;
import com.brivatia.nohttp.config.RequestConfig;
import com.brivatia.nohttp.constant.UploadType;
import com.brivatia.nohttp.listener.HttpListener;
import com.brivatia.nohttp.listener.IUploadListener;
import com.brivatia.nohttp.request.BaseRequest;
import com.brivatia.nohttp.throwable.ApiException;
import com.brivatia.nohttp.utils.TransformUtils;

import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;
import com.yanzhenjie.nohttp.rest.StringRequest;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import java.net.Proxy;
import java.util.HashMap;

import com.yanzhenjie.nohttp.BasicBinary;
import com.yanzhenjie.nohttp.BasicRequest;
import com.yanzhenjie.nohttp.BitmapBinary;
import com.yanzhenjie.nohttp.ByteArrayBinary;
import com.yanzhenjie.nohttp.FileBinary;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.InputStreamBinary;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.OnUploadListener;
import com.yanzhenjie.nohttp.RedirectHandler;
import com.yanzhenjie.nohttp.RequestMethod;

public class UploadRequestUtils extends BaseRequest {

    /**
     * Kept responses per messageWhat. The map is created lazily by saveResponse, so it stays null
     * until the first kept success, and a later success with the same key replaces the earlier
     * entry.
     */
    private static HashMap<Integer, Response<String>> uploadResult;

    /**
     * 构建文件参数
     *
     * @param requestCall
     * @param upReq       上传的pojo类
     */
    private static void buildUploadFile(Request<?> requestCall, UploadRequestBean upReq) {
        // Picks the binary wrapper from the upload type; any type other than IMAGE, BYTE_ARRAY or
        // INPUT_STREAM falls through to a FileBinary built from getFile(). Every branch attaches
        // the progress listener before adding the part under the form field name "file".
        if (upReq.getUploadType() == UploadType.IMAGE) {
            //构建上传的图片文件参数
            BitmapBinary fileBinary = new BitmapBinary(upReq.getBitmap(), upReq.getFileName());
            handleUploadListener(fileBinary, upReq);
            requestCall.add("file", fileBinary);
        } else if (upReq.getUploadType() == UploadType.BYTE_ARRAY) {
            //构建上传的文件参数,以byte[]字节为流方式添加到RequestCall
            ByteArrayBinary fileBinary = new ByteArrayBinary(upReq.getBytes(), upReq.getFileName());
            handleUploadListener(fileBinary, upReq);
            requestCall.add("file", fileBinary);
        } else if (upReq.getUploadType() == UploadType.INPUT_STREAM) {
            //构建上传的文件参数,以InputStream字节为流方式添加到RequestCall
            InputStreamBinary fileBinary = new InputStreamBinary(upReq.getInputStream(), upReq.getFileName());
            handleUploadListener(fileBinary, upReq);
            requestCall.add("file", fileBinary);
        } else {
            //构建上传的文件参数,以文件为流方式添加到RequestCall
            FileBinary fileBinary = new FileBinary(upReq.getFile(), upReq.getFileName());
            handleUploadListener(fileBinary, upReq);
            requestCall.add("file", fileBinary);
        }
    }

    /**
     * Bridges NoHttp's OnUploadListener to the bean's IUploadListener, registered under the bean's
     * messageWhat. Each callback forwards only when the incoming what equals that messageWhat and
     * drops the what argument; if the bean has no listener, the binary gets none.
     */
    private static void handleUploadListener(BasicBinary fileBinary, final UploadRequestBean uploadInfo) {
        final IUploadListener uploadListener = uploadInfo.getUploadListener();
        if (uploadListener != null) {
            fileBinary.setUploadListener(uploadInfo.getMessageWhat(), new OnUploadListener() {
                @Override
                public void onStart(int what) {
                    if (uploadInfo.getMessageWhat() == what) {
                        uploadListener.onStart();
                    }
                }

                @Override
                public void onCancel(int what) {
                    if (uploadInfo.getMessageWhat() == what) {
                        uploadListener.onCancel();
                    }
                }

                @Override
                public void onProgress(int what, int progress) {
                    if (uploadInfo.getMessageWhat() == what) {
                        uploadListener.onProgress(progress);
                    }
                }


                @Override
                public void onFinish(int what) {
                    if (uploadInfo.getMessageWhat() == what) {
                        uploadListener.onFinish();
                    }
                }

                @Override
                public void onError(int what, Exception e) {
                    if (uploadInfo.getMessageWhat() == what) {
                        uploadListener.onError(e);
                    }
                }
            });
        }
    }


    /**
     * 保存返回值
     *
     * @param messageWhat
     * @param response
     */
    private static void saveResponse(int messageWhat, Response<String> response) {
        // Lazy creation keeps the map null until a response is actually kept, which is why
        // getResponseResult and removeResponse check for null.
        if (uploadResult == null) {
            uploadResult = new HashMap<>();
        }
        uploadResult.put(messageWhat, response);
    }

    /**
     * 基于Rxjava的上传实现的方式
     *
     * @param uploadRequestBean
     * @return
     */
    public static Flowable<String> uploadFile(final UploadRequestBean uploadRequestBean, final RequestConfig requestConfig) {

        // The config is checked eagerly, so a missing config throws at call time instead of
        // reaching the subscriber as onError.
        if (requestConfig == null) {
            throw new IllegalStateException("config is not initialize");
        }
        // The upload starts inside the create callback, so nothing is queued until the Flowable is
        // subscribed, and each subscription queues a new request with the same messageWhat.
        return Flowable.create(emitter -> {
            final int messageWhat = uploadRequestBean.getMessageWhat();
            if (requestConfig.isPrintLog()) {
                Log.i(requestConfig.getLogTag(), " messageWhat   " + messageWhat
                        + "\n requestUrl     " + buildUrl(uploadRequestBean, requestConfig)
                        + "\n params:        " + (uploadRequestBean.getParams() != null ? uploadRequestBean.getParams().toString() : "null"));
            }
            // A result left by an earlier run with this key is dropped before the new upload is
            // queued.
            if (uploadRequestBean.isKeepResponse()) {
                removeResponse(uploadRequestBean.getMessageWhat());
            }
            UploadRequestUtils.uploadFile(uploadRequestBean, requestConfig, new HttpListener<String>() {
                @Override
                public void onSucceed(int what, Response<String> response) {

                    // Only a callback whose what matches emits. onNext is followed directly by
                    // onComplete, so a subscriber sees at most one body string.
                    if (what == messageWhat) {
                        if (requestConfig.isPrintLog()) {
                            Log.i(requestConfig.getLogTag(), " messageWhat      " + messageWhat
                                    + "\n response       " + response.get()
                                    + "\n responseHeader " + (response.getHeaders() == null ? null : response.getHeaders().toJSONString())
                                    + "\n responseCode   " + (response.getHeaders() == null ? 1000 : response.getHeaders().getResponseCode()
                                    + "\n requestHeader  " + response.request().getHeaders().toJSONString()));
                        }
                        // After cancellation nothing is emitted, yet the response is still saved
                        // below when keeping is on, so getResponseResult can return it even though
                        // no subscriber saw it.
                        if (!emitter.isCancelled()) {
                            emitter.onNext(response.get());
                            emitter.onComplete();
                        }
                        if (uploadRequestBean.isKeepResponse()) {
                            saveResponse(messageWhat, response);
                        }
                    }
                }


                @Override
                public void onFailed(int what, Response<String> response) {
                    if (requestConfig.isPrintLog()) {
                        Log.i(requestConfig.getLogTag(), "  messageWhat          " + messageWhat +
                                " \n response Exception " + response.getException() +
                                " \n responseCode       " + (response.getHeaders() == null ? 1000 : response.getHeaders().getResponseCode()));
                    }

                    // An error is raised only for a matching what on a live emitter. The
                    // ApiException carries the response code together with the message and cause
                    // of the response's exception.
                    if (what == messageWhat && !emitter.isCancelled()) {
                        // Code 1000 is used when getHeaders() is null.
                        ApiException apiException = new ApiException((response.getHeaders() != null ? response.getHeaders().getResponseCode() : 1000), response.getException().getMessage(), response.getException());
                        emitter.onError(apiException);
                    }

                }
            });
        }, BackpressureStrategy.BUFFER);
    }


    /**
     * 上传文件
     *
     * @param upInfo
     */
    public static void uploadFile(final UploadRequestBean upInfo, final RequestConfig requestConfig, HttpListener<String> httpListener) {
        if (requestConfig == null) {
            throw new IllegalStateException("config is not initialize");
        }
        // The URL comes from the bean and config through the inherited buildUrl, and
        // TransformUtils maps the bean's request method and cache mode to NoHttp values.
        String uploadUrl = BaseRequest.buildUrl(upInfo, requestConfig);
        RequestMethod requestMethod = TransformUtils.transFormRequestMethod(upInfo.getRequestMethod());
        final Request requestCall = NoHttp.createStringRequest(uploadUrl, requestMethod);
        // When proxies are not supported, the request is forced to connect directly with
        // Proxy.NO_PROXY; otherwise no proxy is set here.
        if (!requestConfig.isSupportProxy()) {
            requestCall.setProxy(Proxy.NO_PROXY);
        }
        requestCall.setCacheMode(TransformUtils.transFormRequestCacheMode(upInfo.getCacheMode()));
        buildPriority(requestCall, upInfo);
        buildHeader(requestCall, upInfo, requestConfig);
        buildParams(requestCall, upInfo);
        buildTimeOut(requestCall, upInfo);
        buildSSLFactory(upInfo, requestCall, requestConfig);
        buildUploadFile(requestCall, upInfo);
        // The cancel sign equals messageWhat, so passing that value to cancelUploadBySign targets
        // this upload.
        requestCall.setCancelSign(upInfo.getMessageWhat());
        // Redirects are never refused. Each redirect rebuilds a StringRequest for the Location URL
        // with the old method and proxy, then re-applies headers, params, timeouts, SSL, the file
        // part and the cancel sign from the same bean.
        requestCall.setRedirectHandler(new RedirectHandler() {
            @Override
            public BasicRequest<?> onRedirect(BasicRequest<?> oldRequest, Headers responseHeaders) {
                String url = responseHeaders.getLocation();
                StringRequest request = new StringRequest(url, oldRequest.getRequestMethod());
                request.setProxy(oldRequest.getProxy());
                buildHeader(request, upInfo, requestConfig);
                removeAuthOffHost(request, oldRequest);
                buildParams(request, upInfo);
                buildTimeOut(request, upInfo);
                // Creates a fresh binary over the same bean source and registers the listener
                // again under the same messageWhat.
                buildUploadFile(request, upInfo);
                buildSSLFactory(upInfo, request, requestConfig);
                request.setCancelSign(upInfo.getMessageWhat());
                return request;
            }

            @Override
            public boolean isDisallowedRedirect(Headers responseHeaders) {
                return false;
            }
        });
        // The request is queued under messageWhat, the value the Flowable wrapper's listener
        // compares what against.
        CallServer.getRequestInstance().add(upInfo.getMessageWhat(), requestCall, httpListener, true);
    }

    /**
     * 根据标签取消单个上传
     *
     * @param sign
     */
    public static void cancelUploadBySign(int sign) {
        // Passes the sign to CallServer's cancelBySign; uploads built here use their messageWhat
        // as the sign.
        CallServer.getRequestInstance().cancelBySign(sign);
    }

    /**
     * 获取网络返回的值
     *
     * @param messageWhat
     * @return
     */
    public static Response<String> getResponseResult(int messageWhat) {
        // Reading is destructive: remove returns the kept response and drops it, so a second call
        // with the same messageWhat returns null until another kept upload succeeds.
        if (uploadResult != null) {
            return uploadResult.remove(messageWhat);
        }
        return null;
    }

    /**
     * Drops the kept response for one key without returning it; a null map means nothing has been
     * kept yet.
     */
    private static void removeResponse(int messageWhat) {
        if (uploadResult != null) {
            uploadResult.remove(messageWhat);
        }
    }
}
