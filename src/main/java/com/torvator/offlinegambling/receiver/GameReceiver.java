/*
 * Routes game start and game finished broadcasts to overridable hooks. The start hook does nothing
 * here, so subclasses supply that behaviour. The finished hook logs and toasts the sender and key,
 * then asks the network client to set the user back online for the given table. The dynamic filter
 * carries only the start action.
 */
package com.torvator.offlinegambling.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.torvator.offlinegambling.model.bean.MessageBean;
import com.torvator.offlinegambling.net.NetClient;
import com.torvator.offlinegambling.net.SocketManager;
import com.torvator.offlinegambling.util.L;
import com.torvator.offlinegambling.util.Utils;

/**
 * Receive message about the game start or over.
 *
 */
public class GameReceiver extends BroadcastReceiver {

    /**
     * Both action strings double as the switch labels in onReceive, so a sender must use them
     * exactly.
     */
    public static final String ACTION_START = "com.torvator.offlinegambling.game.start";
    public static final String ACTION_FINISHED = "com.torvator.offlinegambling.game.finished";

    public GameReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is ignored rather than dereferenced.
        if (intent != null) {

            String action = intent.getAction();
            // String.valueOf turns a null action into "null", so the switch, which would throw on
            // a null string, simply matches no case.
            switch (String.valueOf(action)) {
                case ACTION_START: {
                    // Reads the "Message" extra; if it is absent, the start hook receives null.
                    MessageBean msg = intent.getParcelableExtra("Message");
                    onStartGame(msg);
                    break;
                }
                case ACTION_FINISHED: {
                    String username = intent.getStringExtra("username");
                    // A missing "key" extra arrives as 0.
                    long key = intent.getLongExtra("key", 0);
                    String tableId = intent.getStringExtra("tableId");
                    // The username extra becomes the from argument, and the table id is passed
                    // before the key.
                    onGameFinished(username, tableId, key);

                    break;
                }
            }
        }
    }

    public void onStartGame(MessageBean msg) {
    }

    public void onGameFinished(String from, String tableId, long key) {
        L.e("接收到游戏结束消息:" + from + ",key=" + key);
        Utils.toast("接收到游戏结束消息:" + from + ",key=" + key);
        NetClient.getInstance().changeUserState(SocketManager.USER_STATUS_ONLINE, tableId, null);
    }

    /**
     * The start action only: the finished action reaches the receiver that the manifest declares,
     * whether or not a screen is resumed, so it is reported once.
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_START);
        return filter;
    }



}
