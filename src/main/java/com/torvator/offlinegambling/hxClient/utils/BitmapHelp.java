/*
 * Hands out xUtils BitmapUtils loaders that cache under the app's private cache directory, keep a
 * memory cache and decode as RGB_565. The Context overload shares one loader. The int overloads
 * keep one loader per failed/loading image pair. create always builds a new loader that is not
 * cached.
 */
package com.torvator.offlinegambling.hxClient.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.lidroid.xutils.BitmapUtils;
import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.R;

public class BitmapHelp {
	
	/**
	 * Shared loader for the Context overload. It is created on the first call and reused
	 * afterwards.
	 */
	private static BitmapUtils bitmapUtils;
	/**
	 * Loaders keyed by the hash of their "failed,loading" resource string.
	 */
	private static SparseArray<BitmapUtils> bitmapUtilsArray = new SparseArray<BitmapUtils>();
	
	private BitmapHelp(){
		
	}
	
	public static BitmapUtils getBitmapUtils(Context appContext) {
        if (bitmapUtils == null) {
            // Later calls return this instance, so any Context passed after the first call is
            // ignored.
            bitmapUtils = new BitmapUtils(appContext, "/data/data/"+appContext.getPackageName()+"/cache");
            bitmapUtils.configMemoryCacheEnabled(true);
            bitmapUtils.configDefaultLoadFailedImage(R.drawable.msg_state_fail_resend);
            // RGB_565 uses two bytes per pixel and keeps no alpha.
            bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
        }
        return bitmapUtils;
    }
	
	/**
	 * Passes 0 as the loading image, which the next overload treats as none.
	 */
	public static BitmapUtils getBitmapUtils(int failedResId) {
		return getBitmapUtils(failedResId, 0);
	}
	
	public static BitmapUtils getBitmapUtils(int failedResId, int loadingResId){
		// one cached instance per failed/loading image combination
		int key =(failedResId + "," + loadingResId).hashCode();
		// This local shadows the static field, so this cache never touches the Context overload's
		// loader.
		BitmapUtils bitmapUtils = bitmapUtilsArray.get(key);
		if(bitmapUtils == null){
			bitmapUtils = new BitmapUtils(App.getInstance(), "/data/data/"+App.getInstance().getPackageName()+"/cache");
            bitmapUtils.configMemoryCacheEnabled(true);
            // A resource id of 0 or below leaves that default unset; e.g. (5, 0) sets only the
            // failed image.
            if(failedResId > 0)
            	bitmapUtils.configDefaultLoadFailedImage(failedResId);
            if(loadingResId > 0)
            	bitmapUtils.configDefaultLoadingImage(loadingResId);
            bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
            bitmapUtilsArray.append(key, bitmapUtils);
		}
		return  bitmapUtils;
	}
	
	public static BitmapUtils create(int failedRes){
		Context context = App.getInstance();
		BitmapUtils bitmapUtils = new BitmapUtils(context, "/data/data/"+context.getPackageName()+"/cache");
        bitmapUtils.configMemoryCacheEnabled(true);
        bitmapUtils.configDefaultLoadFailedImage(failedRes);
        bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
        return bitmapUtils;
	}
}
