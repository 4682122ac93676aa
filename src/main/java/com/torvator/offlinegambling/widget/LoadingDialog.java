/*
 * A small square untitled dialog that starts the loading animation on its image. Pressing back
 * dismisses it and tells the ILoadingDialog callback, so the caller can stop its work. Touches
 * outside the dialog do not close it.
 */
package com.torvator.offlinegambling.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.torvator.offlinegambling.R;

public class LoadingDialog extends Dialog {
	private static Handler handler;
	private Context context;
	private ILoadingDialog dialogDismissCallBack;

	public LoadingDialog(Context context, ILoadingDialog dialogDismissCallBack) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		this.context = context;
		this.dialogDismissCallBack = dialogDismissCallBack;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view is built here, on the dialog's first creation, rather than in the
		// constructor.
		init();
	}

	@SuppressLint({ "NewApi", "ResourceAsColor" })
	private void init() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.loading_dialog, null);
		this.setContentView(view);

		Window dialogWindow = this.getWindow();
		dialogWindow.setBackgroundDrawableResource(R.color.dialog_loading);

		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		DisplayMetrics d = context.getResources().getDisplayMetrics();
		// Both sides use the screen width, so the dialog is square. A 1080-pixel-wide screen gives
		// 324 by 324.
		lp.width = (int) (d.widthPixels * 0.3); // 宽高均设置为屏幕宽度的0.3
		lp.height = (int) (d.widthPixels * 0.3);
		dialogWindow.setAttributes(lp);

		ImageView load_pic = (ImageView) view.findViewById(R.id.loading);
		Animation animation = AnimationUtils.loadAnimation(context,
				R.anim.loading);
		load_pic.startAnimation(animation);
	}

	// 捕捉返回事件按钮
	public interface ILoadingDialog {
		public void cancleTask();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The dialog is dismissed before the callback runs, and the callback may be null.
			dismiss();
			if(dialogDismissCallBack!=null){
				dialogDismissCallBack.cancleTask();
			}
		}

		// Returning true consumes every key, so keys other than back do nothing while this dialog
		// is showing.
		return true;
	}

}
