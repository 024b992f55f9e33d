/*
 * Copies the content behind a document Uri into a fixed folder inside the app's external downloads
 * directory and reports the new file's path through a single-use RxJava Flowable. The copy only
 * starts when something subscribes, and it runs on the subscribing thread unless the caller
 * applies a scheduler.
 */
package com.baidu.ocr.ui.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageUtils {

    /**
     * 图片上传目录“/”
     **/
    public static final String UPLOAD_PATH = "manager" + File.separator + "image";

    //将照片uri从公有目录复制到应用的私有目录中
    public static Flowable<String> copyUriFileToPrivateSD(Context context, Uri uri) {
        // Emits at most one item, the absolute path of the copy, then completes. A null document,
        // a rejected path or an IOException completes with no item.
        return Flowable.create(new FlowableOnSubscribe<String>() {
            @Override
            public void subscribe(FlowableEmitter<String> e) throws Exception {
                // fromSingleUri wraps the Uri so its display name can be read before any bytes are
                // copied.
                DocumentFile documentFile = DocumentFile.fromSingleUri(context, uri);
                if (documentFile == null) {
                    e.onComplete();
                    return;
                }
                // Wrapping the name in File and taking getName keeps only its last path segment,
                // so "a/b.jpg" becomes "b.jpg"; a null name becomes the literal "null".
                String filename = new File(String.valueOf(documentFile.getName())).getName();
                String uploadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + UPLOAD_PATH;
                String filePath = uploadDir + File.separator + filename;
                File dest = new File(filePath);
                // The trailing separator is needed so that a sibling folder whose name merely
                // starts with the upload folder's name does not match.
                if (!dest.getCanonicalPath().startsWith(new File(uploadDir).getCanonicalPath() + File.separator)) {
                    e.onComplete();
                    return;
                }
                InputStream is = null;
                OutputStream os = null;
                // The parent folder must exist before FileOutputStream opens the file, or opening
                // fails with an IOException.
                if (dest.getParentFile() != null && !dest.getParentFile().exists()) {
                    dest.getParentFile().mkdirs();
                }
                try {
                    os = new BufferedOutputStream(new FileOutputStream(dest));
                    is = new BufferedInputStream(context.getContentResolver().openInputStream(uri));
                    byte[] buffer = new byte[4 * 1024];
                    int length;
                    while ((length = is.read(buffer)) != -1) {
                        os.write(buffer, 0, length);
                    }
                    // A cancelled subscriber gets no item, but the copied file stays on disk.
                    if (!e.isCancelled()) {
                        e.onNext(filePath);
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (os != null) {
                            // Closing the buffered output stream flushes its last partial buffer
                            // to the file.
                            os.close();
                        }
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
                e.onComplete();
            }
        }, BackpressureStrategy.BUFFER);

    }
}
