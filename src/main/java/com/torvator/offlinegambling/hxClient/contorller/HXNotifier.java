package com.torvator.offlinegambling.hxClient.contorller;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import com.easemob.chat.EMMessage;
import com.torvator.offlinegambling.activity.MessageActivity;
import com.torvator.offlinegambling.activity.MyMainActivity;
import com.torvator.offlinegambling.activity.SystemMsgsActivity;
import com.torvator.offlinegambling.hxClient.model.DefaultHXSDKModel;
import com.torvator.offlinegambling.hxClient.utils.UserUtils;

/**
 * Tells the user about chat events. Messages of a chat that is not showing get one status-bar
 * notice (each replaces the last); tone and vibration play only while the message-sound setting
 * is on. The unread count, the conversation list and the system messages, when open, are reloaded.
 */
public class HXNotifier {
	private static final int NOTIFY_ID = 341;

	private Context appContext;
	private DefaultHXSDKModel model;
	private Handler handler = new Handler(Looper.getMainLooper());

	public HXNotifier(Context context, DefaultHXSDKModel model) {
		this.appContext = context;
		this.model = model;
	}

	/** A message for a chat that is not on screen; may be called on any thread. */
	public synchronized void onNewMsg(EMMessage message) {
		String nick = UserUtils.getUserNickname(message.getFrom());
		Intent intent = new Intent(appContext, MyMainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(appContext, NOTIFY_ID, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(appContext)
				.setSmallIcon(appContext.getApplicationInfo().icon)
				.setContentTitle(appContext.getApplicationInfo().loadLabel(appContext.getPackageManager()))
				.setContentText((nick != null ? nick : message.getFrom()) + "发来一条新消息")
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentIntent(pendingIntent)
				.build();
		NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFY_ID, notification);
		viberateAndPlayTone(message);
		refreshLists();
	}

	/** A friend or group invitation was stored. */
	public void onNewInvite() {
		viberateAndPlayTone(null);
		refreshLists();
	}

	/** Tone and vibration for a new message (message may be null), only with the sound setting on. */
	public void viberateAndPlayTone(EMMessage message) {
		if (!model.getSettingMsgSound()) {
			return;
		}
		Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(200);
		Ringtone ringtone = RingtoneManager.getRingtone(appContext,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		if (ringtone != null) {
			ringtone.play();
		}
	}

	private void refreshLists() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (MyMainActivity.sInstance != null) {
					MyMainActivity.sInstance.refreshUI();
				} else if (MessageActivity.sInstance != null) {
					MessageActivity.sInstance.refresh();
				}
				if (SystemMsgsActivity.instance != null) {
					SystemMsgsActivity.instance.refreshUI();
				}
			}
		});
	}
}
