package com.torvator.offlinegambling.util.crop;

import android.app.Activity;
import android.net.Uri;

/**
 * Receives the outcome of a crop and supplies the activity and the options the crop runs with.
 */
public interface CropHandler {

    /**
     * 裁剪出错
     * @param message
     */
    public void onCropFailed(String message);

    /**
     * 裁剪成功
     * @param path
     */
    public void onPhotoCropped(Uri path);

    /**
     * 裁剪取消
     */
    public void onCropCancel();

    /*for cropping*/

    /**
     * 返回上下文
     */
    public Activity getContext();

    /**
     * 裁剪选项
     */
    public CropParams getCropParams();
}
