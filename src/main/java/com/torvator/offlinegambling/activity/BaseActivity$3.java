package com.torvator.offlinegambling.activity;

import android.content.DialogInterface;

class BaseActivity$3 implements DialogInterface.OnClickListener {
	BaseActivity$3(final BaseActivity activity) {
		this.activity = activity;
	}

	@Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

	final BaseActivity activity;
    }
