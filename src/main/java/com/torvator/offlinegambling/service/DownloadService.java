/*
 * Runs APK downloads inside a queued intent service. Static helpers send intents carrying a
 * DownloadModel, a tag and a flag, and onHandleIntent starts, restarts or cancels the transfer for
 * the model's URL. A callback object per transfer turns each event into a state change on the
 * model. Every event then passes through the binder's onDownload, which forwards it to an optional
 * bound listener, refreshes the notification, saves the model on a new thread and drops successful
 * tasks. The static tasks map, keyed by URL, is shared by the static helpers and the instance
 * methods, and loops over it lock the map itself.
 */
package com.torvator.offlinegambling.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcelable;
import android.widget.RemoteViews;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.model.DownloadModel;
import com.torvator.offlinegambling.util.DatabaseHelper;
import com.torvator.offlinegambling.util.Downloader;
import com.torvator.offlinegambling.util.L;
import com.torvator.offlinegambling.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DownloadService extends IntentService {

    private final DownloadBinder mBinder = new DownloadBinder();
    public static final String TAG = "DownloadService";
    /**
     * onFailure compares its message with this text to detect a file that is already fully on
     * disk.
     */
    public static final String EXCEPTION_DOWNLOADED_COMPLETELY = "maybe the file has downloaded completely";
    public static final String KEY_FLAG = "flag";
    public static final String KEY_MODEL = "model";
    public static final String KEY_TAG = "tag";

    /**
     * Flags are read in onHandleIntent, and an intent with no flag counts as a new task;
     * FLAG_UPDATE_TASK only re-announces the model without starting a transfer.
     */
    public static final int FLAG_NEW_TASK = 0;
    public static final int FLAG_STOP_TASK = 1;
    public static final int FLAG_UPDATE_TASK = -5;

    /**
     * Stored on the model; allNotRunning treats STATE_START and STATE_LOADING as running.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_START = 1;
    public static final int STATE_LOADING = 2;
    public static final int STATE_STOP = 3;
    public static final int STATE_SUCCESS = 4;
    public static final int STATE_FAILED = 5;

    private Downloader mDownloader = new Downloader();
    /**
     * The key is the URL as put by addTask, untrimmed, while the request itself uses the trimmed
     * URL.
     */
    private static Map<String, ModelWrapper> tasks = Collections.synchronizedMap(new HashMap<String, ModelWrapper>());


    /**
     * Caches one notification per URL so repeated updates reuse the same RemoteViews.
     */
    private static Map<String, Notification> notifications = Collections.synchronizedMap(new HashMap<String, Notification>());
    /**
     * While this is false, updateNotification does nothing.
     */
    private static boolean isShowNotification = false;
    private NotificationManager manager;

    public DownloadService() {
        super(TAG);
    }

    public DownloadService(String name) {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        L.e("DownloadService:进入onHandleIntent");
        int flag = intent.getIntExtra(KEY_FLAG, FLAG_NEW_TASK);
        Parcelable tag = intent.getParcelableExtra(KEY_TAG);
        DownloadModel model = intent.getParcelableExtra(KEY_MODEL);
        // Without an explicit tag, the model itself serves as the tag passed to listeners.
        if (tag == null) {
            tag = model;
        }

        // Intents without a model are dropped, and an unknown flag matches no case.
        if (model != null) {
            switch (flag) {
                case FLAG_STOP_TASK:
                    stopTask(model.getUrl());
                    break;
                case FLAG_UPDATE_TASK:
                    mBinder.onDownload(model, tag);
                    break;
                // Cancels any transfer already running for this URL before starting a new one,
                // whose wrapper then replaces the old map entry.
                case FLAG_NEW_TASK:
                    stopTask(model.getUrl());
                    addTask(model, tag);
                    break;
            }
        }
    }

    public static <T extends Parcelable> void download(Context context, DownloadModel model, T tag) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(KEY_TAG, tag);
        // The cast picks the Parcelable overload of putExtra, which getParcelableExtra reads back
        // in onHandleIntent.
        intent.putExtra(KEY_MODEL, (Parcelable) model);
        context.startService(intent);
    }

    public static boolean isEmpty() {
        return tasks.isEmpty();
    }

    /**
     * Returns true for an empty map or when no model is started or loading; wrappers with a null
     * model are skipped. Iterating a synchronized map requires holding its lock by hand.
     */
    public static boolean allNotRunning() {
        boolean flag = true;
        synchronized (tasks) {
            for (ModelWrapper wrapper : tasks.values()) {
                if (wrapper.model == null) {
                    continue;
                } else {
                    int state = wrapper.model.getState();
                    if (state == STATE_LOADING || state == STATE_START) {
                        flag = false;
                        break;
                    }
                }
            }
        }
        return flag;
    }

    public static void download(Context context, DownloadModel model) {
        download(context, model, null);
    }

    public static void stop(Context context, DownloadModel model) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(KEY_FLAG, FLAG_STOP_TASK);
        intent.putExtra(KEY_MODEL, (Parcelable) model);
        context.startService(intent);
    }

    /**
     * If the name resolves to a path outside the download directory, the model is marked failed
     * and no listener is notified.
     */
    public void addTask(DownloadModel model, Object tag) {

        L.e("添加下载");
        if(model.getName() == null)
        model.setName("线下牌桌");
        String destFilePath = getDestFilePath(model.getName());
        if (destFilePath == null) {
            L.e("下载失败:" + model.getName() + ",url=" + model.getUrl());
            model.setState(STATE_FAILED);
            return;
        }
        // Each transfer gets its own callback bound to this model and tag.
        HttpHandler<File> handler = mDownloader.download(model.getUrl().trim(), destFilePath, true, new InnerDownloadListener(model, tag));

        ModelWrapper wrapper = new ModelWrapper();
        wrapper.handler = handler;
        wrapper.model = model;
        tasks.put(model.getUrl(), wrapper);
    }

    /**
     * Both paths are made canonical, and the target must lie inside the base. For example, base /d
     * with name "a" gives /d/a.apk and is accepted, while a name of "../x" resolves outside /d and
     * yields null. The trailing separator stops /d from matching /dx.
     */
    private static String getDestFilePath(String name) {
        String baseDir = App.getApplicationDirectory();
        String path = baseDir + File.separator + name + ".apk";
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (!target.startsWith(prefix)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return path;
    }

    /**
     * Only cancels; the entry stays in tasks so downloadAll can start it again.
     */
    public void stopTask(String url) {
        ModelWrapper wrapper = tasks.get(url);
        if (wrapper != null && wrapper.handler != null) {
            wrapper.handler.cancel();
        }
    }

    /**
     * Sends one new-task intent per stored model while holding the map lock. startService only
     * queues the intents, so the worker's later put waits on the same lock rather than changing
     * the map mid-loop.
     */
    public static void downloadAll(Context context) {
        if (!isEmpty()) {
            synchronized (tasks) {
                for (ModelWrapper wrapper : tasks.values()) {
                    download(context, wrapper.model);
                }
            }
        }
    }

    /**
     * Cancels every handler but keeps all entries in the map.
     */
    public static void stopAll() {
        if (!isEmpty()) {
            synchronized (tasks) {
                for (ModelWrapper wrapper : tasks.values()) {
                    if (wrapper.handler != null) {
                        wrapper.handler.cancel();
                    }
                }
            }
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding clients get the binder, through which they reach the service and set a listener.
        return mBinder;
    }

    /**
     * The notification is cached by URL but posted with model.hashCode() as its id, so the same
     * model keeps updating one notification entry.
     */
    protected void updateNotification(ModelWrapper wrapper) {
        if (isShowNotification) {
            DownloadModel model = wrapper.model;
            Notification notify = notifications.get(wrapper.model.getUrl());
            if (notify == null) {
                notify = createNotification(wrapper);
            }
            RemoteViews mRoot = notify.contentView;
            Bitmap bitmap = Utils.getBitmap(model.getIcon());
            if (bitmap != null) {
                mRoot.setImageViewBitmap(R.id.iv_icon, bitmap);
            }
            mRoot.setTextViewText(R.id.tv_name, model.getName());
            mRoot.setTextViewText(R.id.tv_tips, DownloadModel.stateToString(model.getState()));
            // The bar takes the progress truncated to an int, for example 42.7 shows as 42, while
            // the text uses the rounded value.
            mRoot.setProgressBar(R.id.progressbar, 100, (int) model.getProgress(), false);
            mRoot.setTextViewText(R.id.tv_progress, Utils.roundFloat(model.getProgress()) + "%");

            if (manager == null) {
                manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            }
            manager.notify(model.hashCode(), notify);
        }
    }

    private Notification createNotification(ModelWrapper wrapper) {
        Intent intent = new Intent();
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
        Notification notify = new Notification();
        notify.icon = R.drawable.ic_launcher;
        notify.tickerText = wrapper.model.getName();
        notify.contentView = new RemoteViews(getPackageName(), R.layout.layout_notification);
        notify.contentIntent = pIntent;
        // Stored so that later updates reuse this instance instead of building a new one.
        notifications.put(wrapper.model.getUrl(), notify);
        return notify;
    }


    public interface DownloadListener {
        void onDownload(DownloadModel model, Object tag);
    }

    public static class ModelWrapper {
        DownloadModel model;
        HttpHandler<File> handler;

        /**
         * Two wrappers are equal only when both models are non-null and equal, so a wrapper with a
         * null model is not even equal to itself; hashCode falls back to identity in that case.
         */
        public boolean equals(Object o) {
            if (o instanceof ModelWrapper) {
                ModelWrapper wrapper = (ModelWrapper) o;
                return model == null || wrapper.model == null ? false : model.equals(wrapper.model);
            }
            return false;
        }

        public int hashCode() {
            return model == null ? super.hashCode() : model.hashCode();
        }

    }

    /**
     * Serves both as the object returned from onBind and as the single sink for every download
     * event.
     */
    public class DownloadBinder extends Binder implements DownloadListener {
        private DownloadListener mListener;

        public DownloadService getService() {
            return DownloadService.this;
        }

        @Override
        public void onDownload(DownloadModel model, Object tag) {
            if (mListener != null) {
                mListener.onDownload(model, tag);
            }
            updateNotification(tasks.get(model.getUrl()));
            // The database write runs off the calling thread and gets its own thread per event.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DatabaseHelper.saveOrUpdate(model);
                }
            }).start();
            // Only a successful download leaves the map; stopped and failed ones stay so they can
            // be restarted.
            if (STATE_SUCCESS == model.getState()) {
                tasks.remove(model.getUrl());
            }
        }

        public void setDownloadListener(DownloadListener l) {
            mListener = l;
        }
    }

    private class InnerDownloadListener extends RequestCallBack<File> {
        private DownloadModel model;
        private Object tag;

        public InnerDownloadListener(DownloadModel model, Object tag) {
            this.model = model;
            this.tag = tag;
            // Limits onLoading callbacks to about one per 1000 ms.
            setRate(1000);
        }

        @Override
        public void onStart() {
            super.onStart();
            L.e("开始下载");
            // Sets the state without notifying the binder; the first notification comes with
            // onLoading.
            model.setState(STATE_START);
        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {
            super.onLoading(total, current, isUploading);
            // Computes a percentage: current 512 of total 2048 gives 25.0. A total of 0 gives
            // Infinity, or NaN when current is also 0.
            float progress = current / (float) total * 100;

            L.e("下载中" + progress);
            model.setProgress(progress);
            model.setState(STATE_LOADING);
            mBinder.onDownload(model, tag);
        }

        @Override
        public void onSuccess(ResponseInfo<File> responseInfo) {
            L.e("下载成功");
            model.setState(STATE_SUCCESS);
            model.setPath(responseInfo.result.getPath());
            model.setProgress(100);
            // Reads the package name from the downloaded APK at its saved path.
            model.setPackageName(Utils.getApplicationPackageName(DownloadService.this, model.getPath()));
            mBinder.onDownload(model, tag);
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            L.e("下载取消");
            model.setState(STATE_STOP);
            mBinder.onDownload(model, tag);
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            model.setState(STATE_FAILED);
            model.setMessage(msg);
            if (EXCEPTION_DOWNLOADED_COMPLETELY.equals(msg)) {
                // The file may already be on disk: accept it if intact, otherwise delete and download again
                String destFilePath = getDestFilePath(model.getName());
                File file = destFilePath == null ? null : new File(destFilePath);
                if (file != null && file.exists()) {
                    // An intact APK is marked successful with the same fields that onSuccess sets.
                    // Otherwise the file is deleted and a new-task intent is queued, while this
                    // event still reports STATE_FAILED. A missing file leaves the model failed.
                    if (Utils.checkApkIntegrity(DownloadService.this, destFilePath)) {
                        model.setState(STATE_SUCCESS);
                        model.setPath(destFilePath);
                        model.setProgress(100);
                        model.setPackageName(Utils.getApplicationPackageName(DownloadService.this, destFilePath));
                    } else {
                        file.delete();
                        download(DownloadService.this, model);
                    }
                }
            }
            L.e("下载失败:" + msg + ",url=" + model.getUrl());
            // Listeners hear every failure, including one that recovery has just turned into
            // success.
            mBinder.onDownload(model, tag);
        }
    }
}
