package com.torvator.offlinegambling.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.torvator.offlinegambling.R;

/**
 * Tells the user that the table could not be created. It closes only through its one button, which
 * dismisses it and then calls the callback.
 */
public class NoticeDialog extends Dialog {
	private INoticeDialog mCallBack;

	public NoticeDialog(Context context, INoticeDialog callBack) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		setContentView(R.layout.dialog_custom);
		mCallBack = callBack;
		((TextView) findViewById(R.id.tv_message)).setText("牌桌创建失败，请返回后重试");
		findViewById(R.id.btn_cancel).setVisibility(View.GONE);
		findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				mCallBack.sureTask();
			}
		});
	}

	public interface INoticeDialog {
		public void sureTask();
	}
}
