/*
 * Adapts xUtils' string callback to a RequestListener that is held only through a WeakReference,
 * so an in-flight request does not keep the listener alive. The result goes to the listener
 * together with this wrapper. The integer tag lets one listener tell its requests apart.
 */
package com.torvator.offlinegambling.net;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.lang.ref.WeakReference;

public class RequestWrapper extends RequestCallBack<String> {
    private WeakReference<RequestListener> mWeakListener;

    private int mTag;

    public RequestWrapper(RequestListener l) {
        // A wrapper made without a tag has tag 0.
        this(l, 0);
    }

    public RequestWrapper(RequestListener l, int tag) {
        mWeakListener = new WeakReference<>(l);
        setTag(tag);
    }

    /**
     * Returns this, so the tag can be set in the same expression that creates the wrapper.
     */
    public RequestWrapper setTag(int tag) {
        mTag = tag;
        return this;
    }

    public int getTag() {
        return mTag;
    }


    /**
     * Returns null once the listener has been garbage-collected.
     */
    public RequestListener get() {
        return mWeakListener.get();
    }

    @Override
    public void onSuccess(ResponseInfo<String> responseInfo) {
        // If the listener is gone, the response is dropped without any call.
        RequestListener l = get();
        if (l != null) {
            l.onSuccess(this, responseInfo);
        }
    }

    @Override
    public void onFailure(HttpException error, String msg) {
        RequestListener l = get();
        if (l != null) {
            l.onFailure(this, error, msg);
        }
    }

    public interface RequestListener {
        void onSuccess(RequestWrapper request, final ResponseInfo<String> responseInfo);

        void onFailure(RequestWrapper request, final HttpException error, final String msg);
    }

}
