/*
 * Keeps one socket.io connection for the whole app, reports the current user's online status over
 * it and passes incoming events to registered listeners. connect() builds the socket and attaches
 * its handlers. A successful connect sends a monitor status at once and starts a one-second timer
 * that repeats that status every 15 ticks. Disconnects, connect errors, connect timeouts and
 * reconnect failures go to onDisconnect, which schedules a reconnect on mHandler unless
 * disconnect() set mUserClose. Incoming events are posted to that same handler and reach
 * onMessage, which hands each listener the first argument as a string and turns a join notice of
 * type 3 into a game-start broadcast.
 */
package com.torvator.offlinegambling.net;

import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.Gson;
import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.hxClient.Constant;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.model.bean.MessageBean;
import com.torvator.offlinegambling.receiver.GameReceiver;
import com.torvator.offlinegambling.util.L;
import com.torvator.offlinegambling.util.WeakReferenceHandler;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SocketManager {
    /*发送事件*/
    public static final String REQUEST_EVENT_MONITOR = "monitor";

    public static final String REQUEST_EVENT_INVITE = "invite";

    public static final String REQUEST_REFUSE_INVITE = "refuseInvite";

    public static final String REQUEST_KICK = "kicking";

    /*接收事件*/
    public static final String EVENT_EXPRIE_JOIN = "exprieJoin";
    public static final String EVENT_INVITE_RESP = "inviteResp";

    /**
     * Uses the same name as REQUEST_EVENT_MONITOR, so status goes out and comes back under one
     * event.
     */
    public static final String EVENT_MONITOR = "monitor";
    public static final String EVENT_TABLE_JOIN_NOTICE = "joinnote";
    public static final String EVENT_TABLE_MESSAGE = "message";

    /**
     * 房主改变
     */
    public static final String EVENT_TABLE_OWNER_CHANGE = "ownerchange";
    /**
     * 玩家状态
     */
    public static final String EVENT_PLAY_STATE = "playstate";
    public static final String EVENT_PLAYER_LINESTATE = "linestate";

    /**
     * USER_STATUS_ONLINE is the state value that createUserStatus puts in every status it builds.
     */
    public static final int USER_STATUS_ONLINE = 0;
    public static final int USER_STATUS_OFFLINE = 4;

    /**
     * Replaced on every fresh connect. on(), emit() and every send helper dereference it, so
     * connect() must run before any of them.
     */
    private Socket mSocket;

    private static SocketManager sInstance;

    //主动断开连接
    private boolean mUserClose = false;

    private List<MessageListener> mMessageListeners = new ArrayList<>();

    private SocketManager() {

    }

    /**
     * The instance is created lazily on the first call and returned on every later call, so the
     * socket, timer and listener list are shared by all callers.
     */
    public static SocketManager getInstance() {
        if (sInstance == null) {
            sInstance = new SocketManager();
        }
        return sInstance;
    }

    public void connect() {
        // A connected socket is kept: the server hears the user's status again and the heartbeat
        // goes on.
        if (mSocket != null && mSocket.connected()) {
            mCountDown.cancel();
            onConnect();
            return;
        }
        // Cleared first, so that failures of the new socket schedule reconnects again even after
        // an earlier disconnect().
        mUserClose = false;
        try {
            if (mSocket != null) {
                // The old socket's handlers are removed before it is closed; otherwise its
                // disconnect event would reach onDisconnect and schedule a reconnect for a socket
                // that is being replaced.
                mSocket.off();
                mSocket.close();
                mSocket = null;
            }
            // No heartbeat runs until the new socket's connect event restarts the timer through
            // onConnect.
            mCountDown.cancel();

            // Otherwise a fresh socket is created. Its handlers are all attached before
            // connect() below, so no early event is missed.
            IO.Options options = new IO.Options();
            // forceNew makes the socket.io client open a separate manager instead of reusing one
            // cached for the same address.
            options.forceNew = true;
            mSocket = IO.socket("http://socket.example:8089", options);
            mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // The status is emitted and the timer started directly, while the listeners'
                    // connect notice is only posted, so listeners hear of the connect after the
                    // first status has gone out.
                    SocketManager.this.onConnect(args);
                    SocketManager.this.onMessage(Socket.EVENT_CONNECT, args);
                }
            }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Listeners get the disconnect notice posted first; onDisconnect then stops
                    // the heartbeat and schedules the reconnect.
                    SocketManager.this.onMessage(Socket.EVENT_DISCONNECT, args);
                    SocketManager.this.onDisconnect(args);
                }
            }).on(Socket.EVENT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // A general error is only logged; it neither stops the heartbeat nor schedules
                    // a reconnect.
                    String log = null;
                    if (args != null) {
                        for (Object o : args) {
                            log += o;
                        }
                    }

                    L.e("EVENT_ERROR Socket发生错误:" + log);
                }
            }).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    String log = null;
                    if (args != null) {
                        for (Object o : args) {
                            log += o;
                        }
                    }

                    L.e("EVENT_CONNECT_ERROR Socket发生错误:" + log);
                    // Connect errors, connect timeouts, and the reconnect errors and reconnect
                    // failures below all end in onDisconnect, so each one cancels the heartbeat
                    // and replaces any pending reconnect.
                    SocketManager.this.onDisconnect(args);
                }
            }).on(Socket.EVENT_CONNECT_TIMEOUT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    String log = null;
                    if (args != null) {
                        for (Object o : args) {
                            log += o;
                        }
                    }

                    L.e("EVENT_CONNECT_TIMEOUT Socket发生错误:" + log);
                    SocketManager.this.onDisconnect(args);
                }
            }).on(Socket.EVENT_RECONNECT, new Emitter.Listener() {
                // Reconnect, reconnect-attempt and reconnecting events are only logged and change
                // no state in this class.
                @Override
                public void call(Object... args) {

                    String log = null;
                    if (args != null) {
                        for (Object o : args) {
                            log += o;
                        }
                    }

                    L.e("EVENT_RECONNECT Socket发生错误:" + log);
                }
            }).on(Socket.EVENT_RECONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    String log = null;
                    if (args != null) {
                        for (Object o : args) {
                            log += o;
                        }
                    }

                    L.e("EVENT_RECONNECT_ERROR Socket发生错误:" + log);
                    SocketManager.this.onDisconnect(args);
                }
            }).on(Socket.EVENT_RECONNECT_FAILED, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    String log = null;
                    if (args != null) {
                        for (Object o : args) {
                            log += o;
                        }
                    }

                    L.e("EVENT_RECONNECT_FAILED Socket发生错误:" + log);
                    SocketManager.this.onDisconnect(args);
                }
            }).on(Socket.EVENT_RECONNECT_ATTEMPT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    String log = null;
                    if (args != null) {
                        for (Object o : args) {
                            log += o;
                        }
                    }

                    L.e("EVENT_RECONNECT_ATTEMPT Socket发生错误:" + log);
                }
            }).on(Socket.EVENT_RECONNECTING, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    String log = null;
                    if (args != null) {
                        for (Object o : args) {
                            log += o;
                        }
                    }

                    L.e("EVENT_RECONNECTING Socket发生错误:" + log);
                }
            });


            // A fresh socket has none of these handlers, so each server event is registered again
            // here and forwarded by name to onMessage.
            on(EVENT_INVITE_RESP);
            on(EVENT_MONITOR);
            on(EVENT_TABLE_MESSAGE);
            on(EVENT_TABLE_JOIN_NOTICE);
            on(EVENT_PLAYER_LINESTATE);
            on(EVENT_EXPRIE_JOIN);
            on(EVENT_PLAY_STATE);
            on(EVENT_TABLE_OWNER_CHANGE);

            // Returns at once; the outcome arrives later as a connect event or an error event.
            mSocket.connect();
            L.e("连接socket");
        } catch (URISyntaxException e) {
            // If the address cannot be parsed, nothing is retried: no reconnect is scheduled from
            // this path.
            L.e("连接socket失败:" + e);
        }
    }


    public void disconnect() {
        // A socket that is still connecting or retrying is closed too, and a scheduled reconnect
        // is dropped.
        mHandler.removeCallbacksAndMessages(RECONNECT);
        // mUserClose is set before close() so that the disconnect event closing can raise does not
        // schedule a reconnect. With no socket yet, the flag keeps its old value.
        if (mSocket != null) {
            mUserClose = true;
            mSocket.close();
        }
    }

    /**
     * Does nothing. mHandler is used only for posted Runnables, which Android runs directly
     * without calling handleMessage.
     */
    public void handleMessage(Message msg) {
    }

    /**
     * Forwards each message to the SocketManager passed to its constructor.
     */
    private static class SocketHandler extends WeakReferenceHandler<SocketManager> {
        public SocketHandler(SocketManager socketManager) {
            super(socketManager);
        }

        @Override
        public void handleMessage(Message msg, SocketManager socketManager) {
            socketManager.handleMessage(msg);
        }
    }

    /**
     * Reconnects and event deliveries are queued on this handler. The reconnect is posted with the
     * RECONNECT token so it can be removed by that token.
     */
    private SocketHandler mHandler = new SocketHandler(this);

    /** Token of the scheduled reconnect in mHandler. */
    private static final Object RECONNECT = new Object();

    /**
     * Valid only after connect() has created mSocket. The captured event name tells onMessage
     * which event the arguments belong to. Returns this for chaining.
     */
    public SocketManager on(final String event) {
        mSocket.on(event, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                SocketManager.this.onMessage(event, args);
            }
        });
        return this;
    }

    /**
     * Called both from connect() for a socket that is already connected and from the connect
     * event. It sends this user's status with state 0, and the timer's ticks then repeat that
     * status.
     */
    public void onConnect(Object... args) {
        Log.e("TableActivity", "连接成功");
        emit(EVENT_MONITOR, createUserStatus(true));
        mCountDown.start();

    }

    public void onDisconnect(Object... args) {
        L.e("断开连接:" + args + "," + mUserClose);
        // The heartbeat stops on every disconnect or failure, including one the user asked for.
        mCountDown.cancel();
        if (!mUserClose) {
            // Reconnects after 5 s. A newer failure replaces the reconnect already scheduled, so
            // only one is pending.
            mHandler.removeCallbacksAndMessages(RECONNECT);
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    // Runs on mHandler. connect() either reuses a socket that has reconnected in
                    // the meantime or builds a new one.
                    L.e("重新连接");
                    connect();
                    mUserClose = false;
                }
            }, RECONNECT, SystemClock.uptimeMillis() + 5 * 1000);
        }
    }

    public void onMessage(final String event, final Object... args) {

        // Socket callbacks arrive on the socket library's thread. Posting moves listener calls and
        // the broadcast onto mHandler, where they run one at a time in the order they were posted.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (args != null) {
                    if (args.length > 0 || Socket.EVENT_CONNECT.equals(event)) {
                        // Only the first argument is delivered, as a string. The connect event
                        // has none and goes out with a null message; other events without
                        // arguments reach no listener.
                        String message = args.length > 0 ? String.valueOf(args[0]) : null;
                        L.i("接收:" + SocketManager.this + " event:" + event + ",message:" + message);

                        // Listeners are called in the order they were added. Adding or removing a
                        // listener from inside onMessage changes the ArrayList during this loop,
                        // and its iterator then throws.
                        for (MessageListener l : mMessageListeners) {
                            l.onMessage(event, message);
                        }

                        //开始游戏
                        if (EVENT_TABLE_JOIN_NOTICE.equals(event)) {
                            // Gson reads the message as a MessageBean. Text that is not valid JSON
                            // for that type throws here, inside the posted Runnable.
                            MessageBean msg=new Gson().fromJson(message,MessageBean.class);
                            // Only type 3 starts a game. The bean gets its package and activity
                            // from Constant and is sent as the "Message" extra of an ACTION_START
                            // broadcast. That cast requires MessageBean to be Parcelable.
                            if (msg!=null&&msg.getType()== 3) {
                                msg.setGameName(msg.getGameName());
                                msg.setPackageName(Constant.QUNL_GAME_TEXASHOLDEM_PACKAGE);
                                msg.setActivityName(Constant.QUNL_GAME_TEXASHOLDEM_ACTIVITY);
                                //发送广播
                                Intent intent=new Intent();
                                intent.setAction(GameReceiver.ACTION_START);
                                intent.putExtra("Message",(Parcelable) msg);
                                App.getInstance().sendBroadcast(intent);
                            }

                        }

                        //玩家状态
                        if (EVENT_PLAY_STATE.equals(event)) {
                            // For playstate, nothing is done beyond the listener calls and this
                            // log line.
                            L.e("接收到玩家PlayState:" + message);
                        }
                    } else {
                        // Reached for events other than connect that arrive with no arguments.
                        L.e("数据为空event=" + event + "," + args);
                    }
                } else {
                    L.e("参数为空event=" + event + "," + args);
                }
            }
        });


    }

    /**
     * The JSON is sent as a single string argument, not as a parsed object. Calling this before
     * connect() has set mSocket throws a NullPointerException.
     */
    public void emit(String event, String message) {
        L.setShowFullStack(true);
        L.i("发送:event=" + event + ",message=" + message + ",实例化对象:" + this);
        L.setShowFullStack(false);
        mSocket.emit(event, message);
    }

    public interface MessageListener {
        void onMessage(String event, String message);
    }

    /**
     * Duplicates are allowed; a listener added twice is called twice for each event.
     */
    public void addMessageListener(MessageListener l) {
        mMessageListeners.add(l);
    }

    /**
     * ArrayList.remove drops only the first matching entry, so a listener added twice must be
     * removed twice.
     */
    public void removeMessageListener(MessageListener l) {
        mMessageListeners.remove(l);
    }

    /**
     * The request body holds the current user's name and the tableId.
     */
    public void refuseTable(String tableId, String userName) {
        emit(REQUEST_REFUSE_INVITE, createRefuseTableJson(tableId, userName));
    }

    /**
     * The target's name goes under username and the current user's name goes under kicked.
     */
    public void kick(String tableId, String userName) {
        Map map = new HashMap();
        map.put("tableId", tableId);
        map.put("username", userName);
        map.put("kicked", Me.getInstance().getUsername());
        emit(REQUEST_KICK, new Gson().toJson(map));
    }

    /**
     * 向服务器发送状态以保持userStatus存在
     */
    public void emitKeepUserStatus() {
        // Runs every 15 ticks of the timer. When the user is logged out it only logs, and the
        // timer keeps running, so heartbeats start again once the user logs in.
        if (Me.getInstance().isLogin()) {
            emit(REQUEST_EVENT_MONITOR, createUserStatus(false));
        } else {
            L.e("玩家未登录,不能发送心跳");
        }
    }

    public void inviteFriendJoinTable(String friendName, String tableId, String gameName) {
        emit(REQUEST_EVENT_INVITE, createInviteJoinTable(friendName, tableId, gameName));
    }

    /**
     * 生成用户状态的JSON
     */
    private String createUserStatus(boolean first) {
        // Both branches put USER_STATUS_ONLINE, so for either argument the result is a JSON object
        // with the current username and state 0.
        Map<Object, Object> data = new HashMap<>();
        data.put("username", Me.getInstance().getUsername());
        if (first) {
            //刚刚启动
            data.put("state", USER_STATUS_ONLINE);
        } else {
            //已经启动
            data.put("state", USER_STATUS_ONLINE);
        }
        return new Gson().toJson(data);
    }

    private String createInviteJoinTable(String friendName, String tableId, String gameName) {
        // username is the sender and inviteuser is the friend. type goes out as the string "0",
        // not as a number.
        Map<Object, Object> data = new HashMap<>();
        data.put("inviteuser", friendName);
        data.put("username", Me.getInstance().getUsername());
        data.put("tableId", tableId);
        data.put("type", "0");
        data.put("gamename", gameName);
        return new Gson().toJson(data);

    }

    private String createRefuseTableJson(String tableId, String userName) {
        Map<Object, Object> data = new HashMap<>();
        data.put("username", Me.getInstance().getUsername());
        data.put("tableId", tableId);
        return new Gson().toJson(data);

    }

    /**
     * Counts timer ticks across every restart of the timer and is never reset.
     */
    private long mCount = 0;

    /**
     * Ticks every 1000 ms from start() until cancel(). onConnect starts it; connect() and
     * onDisconnect cancel it.
     */
    private CountDownTimer mCountDown = new CountDownTimer(Long.MAX_VALUE, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            // Worked example: ticks where mCount is 0, 15 or 30 send a status, giving one
            // heartbeat every 15 s. If the timer stops at mCount 20, the next send after a restart
            // comes when mCount reaches 30, ten ticks later, after onConnect's own status.
            if (mCount % 15 == 0) {
                emitKeepUserStatus();
            }
            mCount++;
        }

        @Override
        public void onFinish() {

        }
    };


}
