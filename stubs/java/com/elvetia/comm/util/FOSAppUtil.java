package com.elvetia.comm.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.elvetia.comm.net.mode.FOSReqEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the liveness vendor's app helpers: manifest meta-data, a device name and zipping
 * request parts.
 */
public class FOSAppUtil {

    /**
     * The application's manifest meta-data value for key, or null.
     */
    public static String getAppMetaDataByKey(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData == null ? null : info.metaData.get(key);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getMachineId() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * A zip holding each entity's data under its file name.
     */
    public static byte[] getZipBytes(List<FOSReqEntity> entities) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (FOSReqEntity entity : entities) {
                zip.putNextEntry(new ZipEntry(entity.getFileName()));
                if (entity.getData() != null) {
                    zip.write(entity.getData());
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
