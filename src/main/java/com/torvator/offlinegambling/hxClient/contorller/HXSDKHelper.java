package com.torvator.offlinegambling.hxClient.contorller;

import android.app.ActivityManager;
import android.content.Context;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.torvator.offlinegambling.hxClient.model.DefaultHXSDKModel;

import java.util.List;

/**
 * Base of the chat SDK helper. The one instance registers itself when it is built, so every
 * getInstance() returns the object that HXClientInit created. onInit starts the SDK once, in the
 * app's own process only, and may be called again.
 */
public abstract class HXSDKHelper {
	private static HXSDKHelper me = null;

	protected Context appContext = null;
	protected DefaultHXSDKModel hxModel = null;
	protected HXNotifier notifier = null;
	private boolean sdkInited = false;

	protected HXSDKHelper() {
		me = this;
	}

	public static HXSDKHelper getInstance() {
		return me;
	}

	public synchronized boolean onInit(Context context) {
		if (sdkInited) {
			return true;
		}
		appContext = context;
		hxModel = createModel();
		String processName = getProcessName(android.os.Process.myPid());
		if (processName != null && !processName.equals(hxModel.getAppProcessName())) {
			return false;
		}
		EMChat.getInstance().init(context);
		notifier = new HXNotifier(context, hxModel);
		initListener();
		sdkInited = true;
		return true;
	}

	/** The model of this app. */
	protected abstract DefaultHXSDKModel createModel();

	/** Registers the SDK listeners the app relies on. */
	protected abstract void initListener();

	public DefaultHXSDKModel getModel() {
		return hxModel;
	}

	public HXNotifier getNotifier() {
		return notifier;
	}

	/** True when a chat login is remembered. */
	public boolean isLogined() {
		return hxModel != null && hxModel.getHXId() != null && hxModel.getPassword() != null;
	}

	public String getHXId() {
		return hxModel.getHXId();
	}

	public void setHXId(String hxId) {
		hxModel.setHXId(hxId);
	}

	public String getPassword() {
		return hxModel.getPassword();
	}

	public void setPassword(String password) {
		hxModel.setPassword(password);
	}

	/** Forgets the stored login and logs out of the chat server; cb may be null. */
	public void logout(EMCallBack cb) {
		setHXId(null);
		setPassword(null);
		EMChatManager.getInstance().logout(cb);
	}

	private String getProcessName(int pid) {
		ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
		if (infos != null) {
			for (ActivityManager.RunningAppProcessInfo info : infos) {
				if (info.pid == pid) {
					return info.processName;
				}
			}
		}
		return null;
	}
}
