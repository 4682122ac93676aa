package com.torvator.offlinegambling.activity;

import android.content.DialogInterface;

import com.torvator.offlinegambling.model.bean.MessageBean;

class BaseActivity$2 implements DialogInterface.OnClickListener {
	BaseActivity$2(final BaseActivity activity, final MessageBean msg) {
		this.activity = activity;
		this.msg = msg;
	}

	@Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            activity.startGame(msg);
        }
        final BaseActivity activity;
	final MessageBean msg;
    }
