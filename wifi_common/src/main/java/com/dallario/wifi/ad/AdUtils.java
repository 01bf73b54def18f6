/*
 * Downloads ad images into an "ads" folder under the app's files directory and maps each image URL
 * to its local file, so views can check for and decode an image without the network.
 */
package com.dallario.wifi.ad;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 广告图片的下载和本地缓存
 */
public class AdUtils {
    /**
     * 把广告图片下载到应用的文件目录，文件名取自URL；在网络线程中调用
     */
    public static void download(Context context, String url) {
        File file = getFile(context, url);
        // Writing to a .tmp file and renaming it at the end keeps a partly downloaded image from
        // appearing under the final name that fileExist checks.
        File temp = new File(file.getPath() + ".tmp");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            temp.renameTo(file);
        } catch (Exception e) {
            // On any failure, including a 15 s connect or read timeout, the partial file is
            // removed.
            temp.delete();
        }
    }

    public static boolean fileExist(Context context, String url) {
        return getFile(context, url).exists();
    }

    public static File getFile(Context context, String url) {
        File dir = new File(context.getFilesDir(), "ads");
        // Creating the folder here means every lookup, even fileExist, makes sure the folder
        // exists.
        dir.mkdirs();
        return new File(dir, url.substring(url.lastIndexOf('/') + 1));
    }
}
