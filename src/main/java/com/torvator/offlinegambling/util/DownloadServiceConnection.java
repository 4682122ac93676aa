/*
 * Single connection object that every screen binds to DownloadService with. Screens register a
 * listener through addListener before binding and remove it before unbinding, and both methods
 * return this object to pass to bindService and unbindService. Once connected, the service reports
 * to this object, which routes each download's events to one screen.
 */
package com.torvator.offlinegambling.util;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.torvator.offlinegambling.model.DownloadModel;
import com.torvator.offlinegambling.service.DownloadService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 各界面共用的 DownloadService 连接。服务只有一个监听, 这里把它的回调转给界面:
 * 一个下载(url)的进度只交给它第一次报告进度时最后加入的界面, 直到这次下载结束。
 */
public class DownloadServiceConnection implements ServiceConnection, DownloadService.DownloadListener {
	/**
	 * Created lazily by getInstance and kept for the whole process.
	 */
	private static DownloadServiceConnection sInstance;
	private final List<DownloadService.DownloadListener> mListeners = new ArrayList<DownloadService.DownloadListener>();
	/** url -> 接收该下载进度的界面 */
	private final Map<String, DownloadService.DownloadListener> mReceivers = new HashMap<String, DownloadService.DownloadListener>();

	public static synchronized DownloadServiceConnection getInstance() {
		if (sInstance == null) {
			sInstance = new DownloadServiceConnection();
		}
		return sInstance;
	}

	/** 返回用于 bindService 的连接 */
	public synchronized ServiceConnection addListener(DownloadService.DownloadListener listener) {
		// Removing first means a listener added again moves to the end of the list and is never
		// stored twice.
		mListeners.remove(listener);
		mListeners.add(listener);
		return this;
	}

	/** 返回用于 unbindService 的连接 */
	public synchronized ServiceConnection removeListener(DownloadService.DownloadListener listener) {
		mListeners.remove(listener);
		return this;
	}

	/**
	 * Registers this object, not any screen, as the service's listener, so every event passes
	 * through onDownload.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		((DownloadService.DownloadBinder) service).setDownloadListener(this);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	/**
	 * For example, with listeners A and B registered, the first event for url u assigns B; if C is
	 * added later, u's events still go to B; if B is removed, they are dropped until u stops
	 * loading. The next event for u then picks the last listener again.
	 */
	@Override
	public synchronized void onDownload(DownloadModel model, Object tag) {
		String url = model.getUrl();
		if (!mReceivers.containsKey(url)) {
			// Stores null when no screen is registered; that null stays until the download stops
			// loading, so its events are dropped meanwhile.
			mReceivers.put(url, mListeners.isEmpty() ? null : mListeners.get(mListeners.size() - 1));
		}
		DownloadService.DownloadListener receiver = mReceivers.get(url);
		// The receiver must still be registered, so a closed screen that was removed gets no
		// further events.
		if (receiver != null && mListeners.contains(receiver)) {
			receiver.onDownload(model, tag);
		}
		// The event that ends loading, whether success, failure or stop, is delivered first and
		// the mapping removed afterwards.
		if (model.getState() != DownloadService.STATE_LOADING) {
			mReceivers.remove(url);
		}
	}
}
