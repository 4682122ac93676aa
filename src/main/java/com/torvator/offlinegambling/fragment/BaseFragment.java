/*
 * Base class for the app's fragments that adds argument lookup, view lookup, a shared progress
 * dialog and a deferred visibility callback. onViewCreated is final: it runs onInitView and then
 * marks the fragment as initialised. setVisible calls made before that point are stored in
 * delayOnVisible and replayed as onVisible(true) once initialisation ends, so subclasses can use
 * their views inside onVisible.
 */
package com.torvator.offlinegambling.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

public abstract class BaseFragment extends Fragment {

	private ProgressDialog mProcessDialog;
	
	/**
	 * Pending visibility request that setVisible records before the view exists.
	 */
	private boolean delayOnVisible;

	private CharSequence title;
	private boolean isInit = false;

	public CharSequence getTitle() {
		return title;
	}

	public void setTitle(CharSequence title) {
		this.title = title;
	}
	

	/**
	 * 执行run()
	 * 
	 * @param run
	 */
	public final void runOnUiThread(Runnable run) {
		// Drops the runnable when the fragment is detached or its activity is finishing, rather
		// than failing.
		if (getActivity() != null && !getActivity().isFinishing()) {
			getActivity().runOnUiThread(run);
		}
	}

	/**
	 * 根据id查找view <br>
	 * 差异：findViewById 找Activity中的 <br>
	 * find查找Fragment中的（getView()->找到当前Fragment中对应的布局文件中的控件 <br>
	 * 
	 * @param id
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T find(int id) {
		// Requires the fragment's view to exist, meaning after onCreateView has returned.
		return (T) getView().findViewById(id);
	}

	@SuppressWarnings("unchecked")
	public <T> T getValue(String key, T defalutValue) {
		// Returns defalutValue when there is no arguments Bundle or when the key maps to null.
		Bundle bundle = getArguments();
		T t = defalutValue;
		if (bundle != null) {
			try {
				t = (T) bundle.get(key);
			} catch (ClassCastException e) {
			}
			if (t == null) {
				t = defalutValue;
			}
		}
		return t;
	}

	public boolean isDestroyed() {
		// True once the fragment has no activity, for example after it is detached.
		return getActivity() == null;
	}

	public <T> T getValue(String key) {
		return getValue(key, null);
	}

	/**
	 * @param intent
	 * @param conn
	 * @param flags
	 *            Bind_Auto_Create等参数
	 * @return
	 */
	public boolean bindService(Intent intent, ServiceConnection conn, int flags) {
		return getActivity().bindService(intent, conn, flags);
	}

    /**
     * 解除服务绑定
     * @param conn
     */
	public void unbindService(ServiceConnection conn) {
		getActivity().unbindService(conn);
	}

	
	protected void showProcessDialog() {
		showProcessDialog("提示", "正在加载中,请稍候...");
	}

	protected void showProcessDialog(String msg) {
		showProcessDialog("提示", msg);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dismiss here so the dialog does not outlive the fragment's view.
		if (mProcessDialog != null) {
			mProcessDialog.dismiss();
		}
	}

	public abstract void onInitView(View view, Bundle savedInstanceState);

	protected void showProcessDialog(String title,String msg){
		// A single dialog is created lazily and reused, so repeated calls only change its title
		// and message.
		if (mProcessDialog == null) {
	        mProcessDialog = new ProgressDialog(getActivity());
		}
		mProcessDialog.setTitle(title);
        mProcessDialog.setMessage(msg);
		mProcessDialog.show();
	}

	protected void hideProcessDialog() {
		if (mProcessDialog != null) {
			mProcessDialog.dismiss();
		}
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		onInitView(view, savedInstanceState);
		isInit = true;
		// Replays a setVisible(true) made before initialisation; a stored false is dropped.
		if (delayOnVisible) {
			onVisible(true);
		}
	}

	protected void onVisible(boolean isVisibleToUser) {
	}
	
	public final void setVisible(boolean isVisibleToUser) {
		if (!isInit) {
			delayOnVisible = isVisibleToUser;
		}else {
			onVisible(isVisibleToUser);
		}
	}
	
	public void setDelayOnVisible(boolean delayOnVisible) {
		this.delayOnVisible = delayOnVisible;
	}
	
	public boolean isDelayOnVisible() {
		return delayOnVisible;
	}
}
