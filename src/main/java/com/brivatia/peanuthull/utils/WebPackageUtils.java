/*
 * Keeps a local copy of the web front end up to date and decides whether the web view loads that
 * copy or the remote site. checkWebPackage asks the server for the current version and compares it
 * with web.json in the live folder. On a mismatch it downloads a zip, extracts it into a staging
 * folder and copies the result into the live folder. Static flags coordinate these steps across
 * worker threads. interruptUnZip, which getSDFileUrl sets while it serves a local page, holds the
 * copy until setInterruptUnZip(false) or the next getSDFileUrl runs it. The ZIP_SUCCESS and
 * NEED_UNZIP preferences keep this state across restarts.
 */
package com.brivatia.peanuthull.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.ocr.sdk.utils.LogUtil;
import com.brivatia.peanuthull.bean.WebInfo;
import com.brivatia.peanuthull.nohttp.CallServer;
import com.brivatia.peanuthull.nohttp.SSLContextUtil;
import com.brivatia.peanuthull.wrapper.DownloadListenerWrapper;
import com.yanzhenjie.permission.AndPermission;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.download.DownloadRequest;

import java.io.File;
import java.io.IOException;

import javax.net.ssl.SSLContext;

public class WebPackageUtils {
    private static final String TAG = WebPackageUtils.class.getSimpleName();
    private static final String WEB_JSON = "web.json";
    /**
     * Every path is built once, at class load, from StorageUtils.getStoragePath(). PATH holds the
     * live copy and ZIP_PATH the download and staging area, each with a mobile subfolder.
     */
    private static final String BASE_PATH = StorageUtils.getStoragePath();
    private static final String PATH = BASE_PATH + File.separator + "web";
    private static final String ZIP_PATH = BASE_PATH + File.separator + "zip";
    private static final String ZIP_FOLDER = "mobile";
    private static final String WEB_INFO_PATH = PATH + File.separator + ZIP_FOLDER;
    private static final String ZIP_INFO_PATH = ZIP_PATH + File.separator + ZIP_FOLDER;
    private static final String zipName = ZIP_FOLDER + ".zip";
    /**
     * Passed as the what value to the download queue and echoed back to the listener callbacks.
     */
    private static final int DOWNLOAD_WHAT_TAG = 15;
    private static final String VERSION_NO = "versionno";
    private static final String DOWNLOAD_URL = "downloadurl";
    private static final String NEED_UNZIP = "NEED_UN_ZIP";
    private static final String ZIP_SUCCESS = "ZIP_SUCCESS";

    /**
     * Marks a copy that was held back because interruptUnZip was set.
     */
    private static boolean needUnZip = false;
    /**
     * Serves as an idle marker. It is cleared when a download starts and set again by a failed
     * download, a failed extraction or the copy's result.
     */
    private static boolean unZipSuccess = true;
    private static boolean interruptUnZip = false;
    /**
     * Set only after a successful server reply, so a failed check is retried on the next call,
     * while a successful one is not repeated in this process.
     */
    private static boolean isCheckWebPackage = false;
    /**
     * Result of the last extraction; getSDFileUrl reads the preference of the same name into a
     * local variable instead.
     */
    private static boolean zipSuccess;

    public static void checkWebPackage(Context context) {
        if (hasStoragePermission(context) && !isCheckWebPackage) {
            checkUpgrade(context);
        }
    }

    public static String getLocalWebPackageVersion(Context context) {
        if (hasStoragePermission(context)) {
            // Unlike checkUpgrade, this does not check ZIP_SUCCESS; a null parse result or a blank
            // version gives an empty string.
            WebInfo info = LocalJsonResolutionUtils.JsonToObject(LocalJsonResolutionUtils.getJSON(WEB_INFO_PATH + File.separator + WEB_JSON), WebInfo.class);
            if (info != null && !TextUtils.isEmpty(info.getVersion())) {
                return info.getVersion();
            }
        }
        return "";
    }

    private static boolean hasStoragePermission(Context context) {
        // When BuildConfig.hasQ() is true, the runtime read permission is not checked.
        return BuildConfig.hasQ() || AndPermission.hasPermissions(context, "android.permission.READ_EXTERNAL_STORAGE");
    }

    private static void checkUpgrade(Context context) {
        HttpRequestUtils.checkWebUpgrade()
                .compose(Subscribe.<String>switchSchedulers())
                .subscribe(result -> {
                    isCheckWebPackage = true;
                    LogUtils.i(TAG, "checkUpgrade result>>>" + result);
                    String versionNo = JSONUtils.parseJsonString(result, VERSION_NO);
                    String downloadUrl = JSONUtils.parseJsonString(result, DOWNLOAD_URL);
                    File file = new File(WEB_INFO_PATH, WEB_JSON);
                    String localVersion = "";
                    // The local version counts only if a previous copy completed and web.json
                    // exists; otherwise it stays empty and any server answer leads to a download.
                    if (SPUtils.getBoolean(ZIP_SUCCESS, false, context) && file.exists()) {
                        WebInfo info = LocalJsonResolutionUtils.JsonToObject(LocalJsonResolutionUtils.getJSON(WEB_INFO_PATH + File.separator + WEB_JSON), WebInfo.class);
                        if (info != null && !TextUtils.isEmpty(info.getVersion())) {
                            localVersion = info.getVersion();
                        }
                    }
                    LogUtils.i(TAG, "localVersion>>>" + localVersion);
                    // Versions are compared as exact strings: local "1.2" against server "1.3"
                    // downloads, equal strings do nothing, and "1.2" against "1.2.0" still
                    // downloads.
                    if (TextUtils.isEmpty(localVersion) || !localVersion.equals(versionNo)) {
                        downloadZipPackage(downloadUrl, context);
                    }
                }, error -> LogUtil.i(TAG, "checkUpgrade error>>>" + error.getMessage()));
    }

    private static void downloadZipPackage(String downloadUrl, Context context) {
        // Requiring unZipSuccess keeps a second download from starting while one is downloading,
        // extracting or copying.
        if (hasStoragePermission(context) && !TextUtils.isEmpty(downloadUrl) && unZipSuccess) {
            unZipSuccess = false;
            LogUtils.i(TAG, "downloadZipPackage start");
            File zipFile = new File(ZIP_PATH + File.separator + zipName);
            // An old archive is deleted first; if there is none, the folder is created so the
            // download has a target directory.
            if (zipFile.exists()) {
                zipFile.delete();
            } else {
                File fileFolder = new File(ZIP_PATH);
                if (!fileFolder.exists()) {
                    fileFolder.mkdirs();
                }
            }
            DownloadRequest request = NoHttp.createDownloadRequest(downloadUrl, ZIP_PATH, zipName, true, true);
            SSLContext sslContext = SSLContextUtil.getDefaultSSLContext();
            if (sslContext != null) {
                request.setSSLSocketFactory(sslContext.getSocketFactory());
            }
            request.setHostnameVerifier(SSLContextUtil.HOSTNAME_VERIFIER);
            CallServer.getDownloadInstance().add(DOWNLOAD_WHAT_TAG, request, new DownloadListenerWrapper() {
                @Override
                public void onFinish(int what, String filePath) {
                    new Thread(() -> {
                        LogUtils.i(TAG, "onDownloadSuccess>>>>");
                        // Clearing the staging folder first keeps files from an earlier archive
                        // out of the copy.
                        FileOperationUtils.deleteAllFile(new File(ZIP_INFO_PATH));
                        LogUtils.i(TAG, "DeleteFile>>>>" + "zipFileFolder");
                        // The archive is extracted into ZIP_PATH while the copy reads
                        // ZIP_INFO_PATH, so the archive must contain a top-level mobile folder.
                        zipSuccess = ZipUtils.upZipFile(new File(ZIP_PATH + File.separator + zipName), ZIP_PATH, true);
                        LogUtils.i(TAG, "upZipFile>>>>" + "zipFileFolder Result>>>" + zipSuccess);
                        if (zipSuccess) {
                            unZipFile(context);
                        }
                        // After a successful extraction, unZipSuccess stays false until the copy
                        // in unZipFile runs and finishes, even if that copy is held back.
                        if (!zipSuccess) {
                            unZipSuccess = true;
                        }
                    }).start();
                }

                @Override
                public void onDownloadError(int what, Exception exception) {
                    LogUtils.i(TAG, "onDownloadError>>>>" + exception.getMessage());
                    // Setting the flag again lets the next check retry.
                    unZipSuccess = true;
                }
            });
        }
    }


    private static void unZipFile(Context context) {
        if (!interruptUnZip) {
            needUnZip = false;
            new Thread(() -> {
                try {
                    File file = new File(WEB_INFO_PATH);
                    // The live folder is emptied before copying. While the copy runs, getSDFileUrl
                    // returns the remote URL because unZipSuccess is false.
                    FileOperationUtils.deleteAllFile(file);
                    Log.i(TAG, "DeleteSourceFile>>>>");
                    unZipSuccess = FileOperationUtils.copyFolder(ZIP_INFO_PATH, WEB_INFO_PATH);
                    Log.i(TAG, "copyFile>>>>");
                    createNewMediaFile(WEB_INFO_PATH);
                    Log.i(TAG, "createNewMediaFile>>>>");
                    // A failed copy leaves the live folder empty rather than half-written, and
                    // ZIP_SUCCESS keeps its earlier value.
                    if (!unZipSuccess) {
                        FileOperationUtils.deleteAllFile(file);
                    }
                    if (unZipSuccess) {
                        SPUtils.putBoolean(ZIP_SUCCESS, true, context);
                    }
                    // The whole download and staging area is removed whether or not the copy
                    // worked.
                    FileOperationUtils.deleteAllFile(new File(ZIP_PATH));
                    Log.i(TAG, "copyFile Result>>>>" + unZipSuccess);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        } else {
            needUnZip = true;
        }
        // Written at once on the calling thread, before the background copy finishes, so it
        // records only whether a copy is still pending.
        SPUtils.putBoolean(NEED_UNZIP, needUnZip, context);
    }

    public static void setInterruptUnZip(boolean interrupt, Context context) {
        interruptUnZip = interrupt;
        // Lifting the hold starts a copy that was held back earlier in this process.
        if (!interruptUnZip && needUnZip) {
            unZipFile(context);
        }
    }

    public static String getSDFileUrl(Context context) {
        String fileUrl;
        File file = new File(WEB_INFO_PATH, WEB_JSON);
        // The remote URL is used when web.json is missing, or when the read permission is absent
        // and BuildConfig.hasQ() is false.
        if ((!BuildConfig.hasQ() && !AndPermission.hasPermissions(context, "android.permission.READ_EXTERNAL_STORAGE")) || !file.exists()) {
            Log.i(TAG, "getRemoteFileUrl>>>> NOT PERMISSION OR FILE  NOT EXIT");
            return getRemoteFileUrl();
        }
        String webInfoPath = WEB_INFO_PATH;
        boolean zipSuccess = SPUtils.getBoolean(ZIP_SUCCESS, false, context);
        boolean needUnZip = SPUtils.getBoolean(NEED_UNZIP, false, context);
        WebInfo info = LocalJsonResolutionUtils.JsonToObject(LocalJsonResolutionUtils.getJSON(WEB_INFO_PATH + File.separator + WEB_JSON), WebInfo.class);
        // A pending copy, possibly left from an earlier run, is started now, and this call still
        // returns the remote URL.
        if (needUnZip) {
            Log.i(TAG, "getRemoteFileUrl>>>> NEED ZIP");
            unZipFile(context);
            return getRemoteFileUrl();
        }
        if (info == null || info.getModules() == null) {
            Log.i(TAG, "getRemoteFileUrl>>>> JSON FAIL");
            return getRemoteFileUrl();
        }
        // The entry page name comes from the modules section of web.json and is looked up inside
        // the live folder.
        String phmgr = info.getModules().getPhmgr();
        File phmgrFile = new File(webInfoPath + File.separator + phmgr);
        if (phmgrFile.exists()) {
            // Both the stored ZIP_SUCCESS preference and the in-memory idle flag must be true.
            // Setting interruptUnZip then keeps a later update from being copied over the page
            // being served.
            if (zipSuccess && unZipSuccess) {
                setInterruptUnZip(true, context);
                fileUrl = "file:///" + webInfoPath + File.separator + phmgr;
                LogUtils.i(TAG, "fileUrl>>>" + fileUrl);
                fileUrl = generationUrl(fileUrl);
            } else {
                Log.i(TAG, "getSDFileUrl unZipping OR 卸载遗留文件");
                // Files found without ZIP_SUCCESS are treated as leftovers and deleted in the
                // background. If ZIP_SUCCESS is set, a false unZipSuccess means an update is
                // running, so the files are left alone.
                if (!zipSuccess) {
                    deleteOldWebInfo();
                }
                fileUrl = getRemoteFileUrl();
            }
        } else {
            Log.i(TAG, "getRemoteFileUrl>>>> JSON FILE NOT EXIT");
            fileUrl = getRemoteFileUrl();
        }
        return fileUrl;
    }

    private static String getRemoteFileUrl() {
        return generationUrl("https://m-console.example");
    }

    private static void deleteOldWebInfo() {
        // Deletion runs on its own thread so getSDFileUrl returns at once.
        new Thread(() -> {
            File file = new File(WEB_INFO_PATH);
            FileOperationUtils.deleteAllFile(file);
        }).start();
    }

    private static void createNewMediaFile(String path) {
        // The .nomedia marker tells Android's media scanner to skip the folder; a failure to
        // create it is ignored.
        File file = new File(path + File.separator + ".nomedia");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException ignored) {
            }
        }
    }

    private static String generationUrl(String url) {
        // Returns its argument unchanged, and both the local and the remote URLs pass through it.
        return url;
    }
}
