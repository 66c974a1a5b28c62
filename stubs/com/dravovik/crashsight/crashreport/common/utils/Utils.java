/* Stand-in for the crash reporter's utilities (outside code): strings, zip, parcels and folders. */
package com.dravovik.crashsight.crashreport.common.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravovik.crashsight.crashreport.common.info.CrashAttachBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Utils {
    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static String subString(String text, int maxLength) {
        return text == null || text.length() <= maxLength ? text : text.substring(0, maxLength);
    }

    public static boolean zipAttachFile(File[] files, File zip, int bufferSize, CrashAttachBean bean, int traceId) {
        byte[] buffer = new byte[bufferSize];
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
                }
                out.closeEntry();
            }
            return true;
        } catch (Exception e) {
            ELog.error(e);
            return false;
        }
    }

    public static <T> T unmarshall(byte[] data, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } catch (Exception e) {
            ELog.error(e);
            return null;
        } finally {
            parcel.recycle();
        }
    }

    public static File[] listDir(String dir) {
        return isEmpty(dir) ? null : new File(dir).listFiles();
    }
}
