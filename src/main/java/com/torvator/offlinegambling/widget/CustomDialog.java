package com.torvator.offlinegambling.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.torvator.offlinegambling.R;

/**
 * Tells the user that the phone number is already registered and asks whether to log in with it.
 * Both buttons only report to the callback, which dismisses the dialog.
 */
public class CustomDialog extends Dialog implements View.OnClickListener {
	private ICustomDialog mCallBack;

	public CustomDialog(Context context, ICustomDialog callBack) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dialog_custom);
		mCallBack = callBack;
		((TextView) findViewById(R.id.tv_message)).setText("该手机号已注册，是否直接登录？");
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_sure).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_sure) {
			mCallBack.sureTask();
		} else {
			mCallBack.cancleDialogTask();
		}
	}

	public interface ICustomDialog {
		public void cancleDialogTask();

		public void sureTask();
	}
}
