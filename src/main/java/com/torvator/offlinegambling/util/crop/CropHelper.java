/*
 * Builds the intents for taking a photo and for picking and cropping an image, then routes
 * activity results to a CropHandler. A successful camera result chains into a crop of the same
 * file, started with REQUEST_CROP, so each flow ends in onPhotoCropped, onCropCancel or
 * onCropFailed. The camera and the crop both write to the CropParams uri and return no data, so
 * the handler must keep the same CropParams, and the same uri, across both requests.
 */
package com.torvator.offlinegambling.util.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * 拍照、从相册选图并裁剪
 */
public class CropHelper {
    /** 从相册选图并裁剪 */
    public static final int REQUEST_CROP = 127;
    /** 拍照 */
    public static final int REQUEST_CAMERA = 128;

    public static Intent buildCaptureIntent(Uri uri) {
        // The camera writes the photo to uri. Passing the CropParams uri here lets the later crop
        // read that file.
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri);
    }

    public static Intent buildCropFromGalleryIntent(CropParams params) {
        return putCropExtras(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), params);
    }

    /** 裁剪 params.uri 中的照片, 结果写回 params.uri */
    private static Intent buildCropFromUriIntent(CropParams params) {
        // The crop reads and writes the same file: its input is the camera's output, which the
        // cropped result overwrites.
        return putCropExtras(new Intent("com.android.camera.action.CROP").setDataAndType(params.uri, "image/*"), params);
    }

    /**
     * outputX and outputY set the pixel size of the result. With the 1:1 aspect and the defaults,
     * a 300 by 300 image is written in outputFormat.
     */
    private static Intent putCropExtras(Intent intent, CropParams params) {
        // 正方形裁剪, 结果写到 params.uri 而不是放在返回数据中
        return intent.putExtra("crop", "true")
                .putExtra("scale", true)
                .putExtra("aspectX", 1)
                .putExtra("aspectY", 1)
                .putExtra("outputX", params.outputX)
                .putExtra("outputY", params.outputY)
                .putExtra("return-data", false)
                .putExtra("outputFormat", params.outputFormat)
                .putExtra("noFaceDetection", true)
                .putExtra(MediaStore.EXTRA_OUTPUT, params.uri);
    }

    /**
     * 处理拍照和裁剪的返回结果, 其他请求不处理; 拍照成功后接着裁剪该照片
     */
    public static void handleResult(CropHandler handler, int requestCode, int resultCode, Intent data) {
        // Request codes other than these two are ignored, so the activity can pass every result
        // through here.
        if (requestCode != REQUEST_CROP && requestCode != REQUEST_CAMERA) {
            return;
        }
        // Cancelling either step, including the crop that follows a photo, reports onCropCancel.
        if (resultCode == Activity.RESULT_CANCELED) {
            handler.onCropCancel();
        } else if (resultCode != Activity.RESULT_OK) {
            handler.onCropFailed("resultCode=" + resultCode);
        } else if (requestCode == REQUEST_CAMERA) {
            // Starts the crop from the handler's context. Its result comes back to this method
            // under REQUEST_CROP.
            handler.getContext().startActivityForResult(buildCropFromUriIntent(handler.getCropParams()), REQUEST_CROP);
        } else {
            // The cropped image is read from the uri, not from data, because return-data is false.
            handler.onPhotoCropped(handler.getCropParams().uri);
        }
    }

    /** 删除裁剪的缓存文件 */
    public static boolean clearCachedCropFile(Uri uri) {
        if (uri == null) {
            return false;
        }
        // uri.getPath gives the file path of a file Uri such as the one CropParams builds. Returns
        // false when the file is absent or cannot be deleted.
        File file = new File(uri.getPath());
        return file.exists() && file.delete();
    }
}
