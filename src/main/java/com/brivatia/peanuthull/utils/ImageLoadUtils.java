/*
 * Wraps Glide to load images into ImageViews or preload them into the cache. Each public method
 * picks a RequestOptions preset and hands it to a doRealLoadImage variant or to prepareImage.
 * Presets vary in shape (plain center crop, circle or rounded corners), in colour (offline
 * variants run BitmapConvertGreyTransform first) and in caching (SkipMemory variants bypass both
 * the memory and the disk cache). An optional res drawable serves as both placeholder and error
 * image. An optional IRequestListener receives the failure or the loaded drawable.
 */
package com.brivatia.peanuthull.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.baidu.ocr.sdk.utils.LogUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.brivatia.peanuthull.listeners.IRequestListener;
import com.brivatia.peanuthull.transform.BitmapConvertGreyTransform;

/**
 * Glide 图片加载工具类
 */

public class ImageLoadUtils {

    /**
     * Glide 离线 CircleCrop 圆型裁剪 灰白色 生成配置
     *
     * @return RequestOptions
     */
    private static RequestOptions getOfflineCircleImageOption() {
        //CircleCrop 圆型裁剪
        return new RequestOptions().transforms(new BitmapConvertGreyTransform(), new CircleCrop());
    }

    /**
     * Greyscale only; unlike getImageOption, no crop transformation is added.
     */
    private static RequestOptions getOfflineImageOption() {
        return new RequestOptions().transforms(new BitmapConvertGreyTransform());
    }

    /**
     * res is used both as the placeholder while loading and as the image shown on failure.
     */
    private static RequestOptions getOfflineImageOption(int res) {
        return getOfflineImageOption().error(res).placeholder(res);
    }

    /**
     * Glide 在线 CircleCrop 圆型裁剪
     *
     * @return RequestOptions
     */
    private static RequestOptions getOnlineCircleImageOption() {
        //CircleCrop 圆型裁剪
        return new RequestOptions().circleCrop();
    }

    /**
     * true gives a colour circle crop; false gives a greyscale image, then a circle crop.
     */
    private static RequestOptions getCircleImageOption(boolean isOnline) {
        return isOnline ? getOnlineCircleImageOption() : getOfflineCircleImageOption();
    }

    /**
     * Placeholder and error are applied after the shape preset, so they work the same for colour
     * and grey circles.
     */
    private static RequestOptions getCircleImageOption(int res, boolean isOnline) {
        return getCircleImageOption(isOnline).placeholder(res).error(res);
    }

    /**
     * Skipping the memory cache and using DiskCacheStrategy.NONE means the image is fetched and
     * decoded again on every load.
     */
    private static RequestOptions getCircleSkipMemoryOption(boolean isOnline) {
        return (isOnline ? getOnlineCircleImageOption() : getOfflineCircleImageOption()).skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
    }

    /**
     * Builds on getCircleSkipMemoryOption, keeping both caches bypassed while adding res as
     * placeholder and error image.
     */
    private static RequestOptions getCircleSkipMemoryOption(int res, boolean isOnline) {
        return getCircleSkipMemoryOption(isOnline).error(res).placeholder(res);
    }

    /**
     * Glide 在线 RoundedCorners 圆角裁剪
     *
     * @return RequestOptions
     */
    private static RequestOptions getOnlineRectImageOption(int radius) {
        // CenterCrop runs first, so the corners are rounded on the already cropped bitmap.
        return new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(radius));
    }

    /**
     * Greyscale, then rounded corners; unlike the online variant, there is no CenterCrop step.
     */
    private static RequestOptions getOfflineRectImageOption(int radius) {
        return new RequestOptions().transforms(new BitmapConvertGreyTransform(), new RoundedCorners(radius));
    }

    /**
     * true gives colour, center-cropped rounded corners; false gives greyscale rounded corners.
     */
    private static RequestOptions getRectImageOption(int radius, boolean isOnline) {
        return isOnline ? getOnlineRectImageOption(radius) : getOfflineRectImageOption(radius);
    }

    private static RequestOptions getRectImageOption(int radius, int res, boolean isOnline) {
        return getRectImageOption(radius, isOnline).placeholder(res).error(res);
    }

    /**
     * Same shape choice as getRectImageOption, with both caches bypassed.
     */
    private static RequestOptions getRectImageSkipMemoryOption(int radius, boolean isOnline) {
        return getRectImageOption(radius, isOnline)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
    }

    private static RequestOptions getRectImageSkipMemoryOption(int radius, int res, boolean isOnline) {
        return getRectImageSkipMemoryOption(radius, isOnline).error(res).placeholder(res);
    }

    /**
     * Base preset for plain loads and for the prepareImage preloads.
     */
    private static RequestOptions getImageOption() {
//        centerCrop 充满 imageView(图片大小超过 ImageView 大小时, 不会拉伸)
        return new RequestOptions().centerCrop();
    }

    /**
     * Center crop with res as placeholder and error image.
     */
    private static RequestOptions getImageOption(int res) {
        return getImageOption().placeholder(res).error(res);
    }

    /**
     * Center crop with both the memory cache and the disk cache disabled.
     */
    private static RequestOptions getImageSkipMemoryOption() {
        return getImageOption().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE);
    }

    private static RequestOptions getImageSkipMemoryOption(int res) {
        return getImageSkipMemoryOption().error(res).placeholder(res);
    }


    /**
     * 加载灰色图圆型裁剪头像
     *
     * @param view ImageView
     * @param url  String
     */
    public static void loadOfflineCircleImage(ImageView view, String url) {
        // Greyscale circle with no placeholder or error image.
        loadImage(getCircleImageOption(false), view, url);
    }

    /**
     * Greyscale circle with res shown while loading and on failure.
     */
    public static void loadOfflineCircleImage(ImageView view, String url, int res) {
        loadImage(getCircleImageOption(res, false), view, url);
    }

    public static void loadOfflineCircleImageSkipMemory(ImageView view, String url) {
        loadImage(getCircleSkipMemoryOption(false), view, url);
    }

    public static void loadOfflineCircleImageSkipMemory(ImageView view, String url, int res) {
        loadImage(getCircleSkipMemoryOption(res, false), view, url);
    }

    /**
     * 加载彩色原图圆型裁剪头像
     *
     * @param view ImageView
     * @param url  String
     */
    public static void loadCircleImage(ImageView view, String url) {
        loadImage(getCircleImageOption(true), view, url);
    }

    /**
     * Colour circle with res as placeholder and error image.
     */
    public static void loadCircleImage(ImageView view, String url, int res) {
        loadImage(getCircleImageOption(res, true), view, url);
    }

    public static void loadCircleImageSkipMemory(ImageView view, String url, int res) {
        loadImage(getCircleSkipMemoryOption(res, true), view, url);
    }

    public static void loadCircleImageSkipMemory(ImageView view, String url) {
        loadImage(getCircleSkipMemoryOption(true), view, url);
    }

    /**
     * 加载灰色图圆角裁剪头像
     *
     * @param view   ImageView
     * @param url    String
     * @param radius int
     */
    public static void loadOfflineRectImage(ImageView view, String url, int radius) {
        // radius goes to RoundedCorners, which treats it as pixels.
        loadImage(getRectImageOption(radius, false), view, url);
    }

    public static void loadOfflineRectImage(ImageView view, String url, int radius, int res) {
        loadImage(getRectImageOption(radius, res, false), view, url);
    }

    /**
     * Greyscale rounded corners, with no caching.
     */
    public static void loadOfflineRectImageSkipMemory(ImageView view, String url, int radius) {
        loadImage(getRectImageSkipMemoryOption(radius, false), view, url);
    }

    public static void loadOfflineRectImageSkipMemory(ImageView view, String url, int radius, int res) {
        loadImage(getRectImageSkipMemoryOption(radius, res, false), view, url);
    }

    /**
     * 加载彩色原图圆角裁剪头像
     *
     * @param view   ImageView
     * @param url    String
     * @param radius int
     */
    public static void loadRectImage(ImageView view, String url, int radius) {
        loadImage(getRectImageOption(radius, true), view, url);
    }

    /**
     * Colour rounded-corner load that also reports failure or success to requestListener.
     */
    public static void loadRectImage(ImageView view, String url, int radius, IRequestListener requestListener) {
        doRealLoadImage(getRectImageOption(radius, true), view, url, requestListener);
    }

    public static void loadRectImage(ImageView view, String url, int radius, int res) {
        loadImage(getRectImageOption(radius, res, true), view, url);
    }

    /**
     * Colour rounded corners with no caching, so every call loads the image again.
     */
    public static void loadRectImageSkipMemory(ImageView view, String url, int radius) {
        loadImage(getRectImageSkipMemoryOption(radius, true), view, url);
    }

    public static void loadRectImageSkipMemory(ImageView view, String url, int radius, int res) {
        loadImage(getRectImageSkipMemoryOption(radius, res, true), view, url);
    }

    /**
     * Glide 加载图片
     *
     * @param view ImageView
     * @param url  String
     */
    public static void loadImage(ImageView view, String url) {
        loadImage(getImageOption(), view, url);
    }

    public static void loadImage(ImageView view, String url, int res) {
        loadImage(getImageOption(res), view, url);
    }

    /**
     * Greyscale image with res as placeholder and error image; no crop transformation.
     */
    public static void loadOfflineImage(ImageView view, String url, int res) {
        loadImage(getOfflineImageOption(res), view, url);
    }

    public static void loadOfflineImage(ImageView view, String url) {
        loadImage(getOfflineImageOption(), view, url);
    }

    public static void loadImageSkipMemory(ImageView view, String url) {
        loadImage(getImageSkipMemoryOption(), view, url);
    }

    public static void loadImageSkipMemory(ImageView view, String url, int res) {
        loadImage(getImageSkipMemoryOption(res), view, url);
    }

    /**
     * Loads from a Uri rather than a URL string. This path has no listener and no exception
     * handling.
     */
    public static void loadImageSkipMemory(ImageView view, Uri uri, int res) {
        loadImage(getImageSkipMemoryOption(res), view, uri);
    }

    /**
     * Loads a drawable resource id with center crop.
     */
    public static void loadImage(ImageView view, int res) {
        loadImage(getImageOption(), view, res);
    }

    /**
     * Center-cropped colour load whose outcome is reported to requestListener.
     */
    public static void loadImage(ImageView view, String url, IRequestListener requestListener) {
        doRealLoadImage(getImageOption(), view, url, requestListener);
    }

    public static void loadImage(ImageView view, String url, int res, IRequestListener requestListener) {
        doRealLoadImage(getImageOption(res), view, url, requestListener);
    }

    /**
     * Uncached load that reports to requestListener. With caching off, each call goes back to the
     * source.
     */
    public static void loadImageSkipMemory(ImageView view, String url, IRequestListener requestListener) {
        doRealLoadImage(getImageSkipMemoryOption(), view, url, requestListener);
    }

    public static void loadImageSkipMemory(ImageView view, String url, int res, IRequestListener requestListener) {
        doRealLoadImage(getImageSkipMemoryOption(res), view, url, requestListener);
    }

    public static void prepareLoad(String url, Context context) {
        // Preloads into Glide's cache with no callback.
        prepareLoad(url, context, null);
    }

    public static void prepareLoad(String url, Context context, IRequestListener requestListener) {
        // Uses the same center-crop preset as loadImage.
        prepareImage(getImageOption(), context, url, requestListener);
    }

    /**
     * Both caches are bypassed, so the loaded image reaches only requestListener and is not kept
     * for a later load.
     */
    public static void prepareSkipMemoryLoad(String url, Context context, IRequestListener requestListener) {
        prepareImage(getImageSkipMemoryOption(), context, url, requestListener);
    }

    /**
     * Glide 加载图片
     *
     * @param options RequestOptions
     * @param view    ImageView
     * @param url     String
     */
    private static void loadImage(RequestOptions options, ImageView view, String url) {
        // Goes through the listener variant with a null listener, so string URLs also get its
        // exception handling.
        doRealLoadImage(options, view, url, null);
    }

    private static void loadImage(RequestOptions options, ImageView view, Uri uri) {
        doRealLoadImage(options, view, uri);
    }

    private static void loadImage(RequestOptions options, ImageView view, int res) {
        doRealLoadImage(options, view, res);
    }

    /**
     * Unlike the String variant, any exception from Glide here propagates to the caller.
     */
    private static void doRealLoadImage(RequestOptions options, ImageView view, Uri uri) {
        Glide.with(view)
                .load(uri)
                .apply(options).into(view);
    }

    /**
     * Resource-id load with no listener and no exception handling.
     */
    private static void doRealLoadImage(RequestOptions options, ImageView view, int res) {
        Glide.with(view)
                .load(res)
                .apply(options).into(view);
    }

    /**
     * Both callbacks return false, so Glide still sets the drawable or the error image into the
     * view after notifying requestListener.
     */
    private static void doRealLoadImage(RequestOptions options, ImageView view, String url, final IRequestListener requestListener) {
        try {
            Glide.with(view)
                    .load(url)
                    .apply(options).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    if (requestListener != null) {
                        // Glide may pass a null GlideException here when it has no cause to
                        // report.
                        requestListener.onLoadFailed(e);
                    }
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    if (requestListener != null) {
                        requestListener.onResourceRead(resource);
                    }
                    return false;
                }
            }).into(view);
        } catch (Exception e) {
            // Any exception while starting the request is only logged. The load is dropped and
            // requestListener is never called.
            LogUtil.e(ImageLoadUtils.class.getSimpleName(), ">>>>" + e.getMessage());
        }

    }

    /**
     * Uses the given context instead of a view. preload() fetches the image at original size into
     * the cache without showing it. The listener callbacks behave as in doRealLoadImage, but
     * nothing here catches exceptions.
     */
    private static void prepareImage(RequestOptions options, Context context, String url, final IRequestListener requestListener) {
        Glide.with(context)
                .load(url)
                .apply(options).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (requestListener != null) {
                    requestListener.onLoadFailed(e);
                }
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (requestListener != null) {
                    requestListener.onResourceRead(resource);
                }
                return false;
            }
        }).preload();
    }

}
