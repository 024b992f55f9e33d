/*
 * A static facade that holds one RequestConfig and passes it to the plain, download and upload
 * request helpers, and also offers cancel calls and stored-response lookups keyed by messageWhat.
 * initialize has to be called before any request; with a null config, plain requests fail with
 * IllegalStateException.
 */
package com.brivatia.nohttp.request;

import android.content.Context;

import com.brivatia.nohttp.bean.DownloadRequestBean;
import com.brivatia.nohttp.bean.RequestBean;
import com.brivatia.nohttp.bean.UploadRequestBean;
import com.brivatia.nohttp.config.RequestConfig;
import com.brivatia.nohttp.download.DownloadRequestUtils;
import com.brivatia.nohttp.listener.IDownloadListener;
import com.brivatia.nohttp.upload.UploadRequestUtils;

import com.yanzhenjie.nohttp.rest.Response;

import io.reactivex.Flowable;

public class HttpRequestUtils {
    /**
     * Set only by initialize; calling it again replaces the config for Flowables built afterwards,
     * while ones already built keep the config they captured.
     */
    private static RequestConfig mConfig;

    public static Flowable<String> downloadRequest(DownloadRequestBean downloadBean) {
        return DownloadRequestUtils.downloadRequest(downloadBean, mConfig);
    }

    public static void initialize(RequestConfig config) {
        mConfig = config;
    }

    /**
     * Uses the builder's defaults for the given context.
     */
    public static void initialize(Context context) {
        initialize(RequestConfig.newBuilder(context).build());
    }

    public static void downloadRequest(DownloadRequestBean downloadBean, IDownloadListener listener) {
        DownloadRequestUtils.downloadRequest(downloadBean, mConfig, listener);
    }

    public static <T> Flowable<T> callRequestWithInterceptor(RequestBean<T> bean) {
        return HttpRequest.callRequestWithInterceptor(bean, mConfig);
    }

    public static void cancelDownloadRequest(int messageWhat) {
        DownloadRequestUtils.cancelWithSign(messageWhat);
    }

    /**
     * Cancels by the sign that HttpRequest sets from messageWhat, so it reaches plain requests
     * only; downloads and uploads have their own cancel methods.
     */
    public static void cancelRequest(int messageWhat) {
        HttpRequest.cancelRequestBySign(messageWhat);
    }

    public static void cancelUploadRequest(int messageWhat) {
        UploadRequestUtils.cancelUploadBySign(messageWhat);
    }

    public static <T> Flowable<T> doRealRequest(RequestBean<T> bean) {
        return HttpRequest.doRealRequest(bean, mConfig);
    }

    /**
     * Returns and removes the response kept for messageWhat, or null when none was kept.
     */
    public static Response<String> getResponse(int messageWhat) {
        return HttpRequest.getResponseResult(messageWhat);
    }

    public static Response<String> getUploadResponse(int messageWhat) {
        return UploadRequestUtils.getResponseResult(messageWhat);
    }

    public static Flowable<String> uploadRequest(UploadRequestBean uploadRequestBean) {
        return UploadRequestUtils.uploadFile(uploadRequestBean, mConfig);
    }

}
