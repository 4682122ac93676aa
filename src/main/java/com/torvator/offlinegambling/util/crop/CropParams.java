/*
 * Crop settings: a 300 by 300 JPEG written to one fixed file in the app's external cache, or in
 * its internal cache when there is no external one. Every instance uses the same file name, so
 * each crop overwrites the last.
 */
package com.torvator.offlinegambling.util.crop;

import android.graphics.Bitmap;
import android.net.Uri;

import com.torvator.offlinegambling.App;

import java.io.File;

/**
 * 裁剪选项; 拍照和裁剪的结果都写到 uri(缓存目录下的一个文件)
 */
public class CropParams {
    public Uri uri;
    public int outputX = 300;
    public int outputY = 300;
    public String outputFormat = Bitmap.CompressFormat.JPEG.toString();

    public CropParams() {
        File dir = App.getInstance().getExternalCacheDir();
        if (dir == null) {
            dir = App.getInstance().getCacheDir();
        }
        uri = Uri.fromFile(new File(dir, "crop_cache_file.jpg"));
    }
}
