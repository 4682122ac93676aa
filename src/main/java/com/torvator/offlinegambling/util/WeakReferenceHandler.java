/*
 * Handler base class that holds its target only through a weak reference, so queued messages do
 * not keep the target alive. Subclasses implement the two-argument handleMessage, which runs only
 * while the target still exists.
 */
package com.torvator.offlinegambling.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 弱引用Handler,避免内存泄露的产生。
 * 
 * @param <T>
 */
public abstract class WeakReferenceHandler<T> extends Handler {

	private final WeakReference<T> mReference;

	/**
	 * Uses the looper of the thread that constructs the handler.
	 */
	public WeakReferenceHandler(T referance) {
		mReference = new WeakReference<T>(referance);
	}

	public WeakReferenceHandler(Looper looper, T referance) {
		super(looper);
		mReference = new WeakReference<T>(referance);
	}

	@Override
	public final void handleMessage(Message msg) {// final方法避免子类重载
		T t = get();
		// Messages delivered after the target has been collected are dropped silently.
		if (t != null) {
			handleMessage(msg, t);
		}
	}

	public T get() {
		return mReference.get();
	}

	public abstract void handleMessage(Message msg, T t);

}
