package com.torvator.offlinegambling.friends;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torvator.offlinegambling.AppRunner;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.activity.FriendToUserDetailActivity;
import com.torvator.offlinegambling.activity.MyMainActivity;
import com.torvator.offlinegambling.activity.NewFriendsActivity;
import com.torvator.offlinegambling.fragment.StalledFriendsFragment;
import com.torvator.offlinegambling.util.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    @After
    public void tearDown() {
        AppRunner.logout();
    }

    @Test
    public void friendsListShowsServerFriendsGoingOnlineAndOpensTheProfile() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        String me = AppRunner.newPhone(), friend = register(AppRunner.newPhone());
        register(me);
        StubServer.call("/api/contact/add", "username", me, "friendUsername", friend, "type", "1");
        MyMainActivity main = AppRunner.login(me, "pw");
        assertTrue(AppRunner.waitFor(10000, () -> {   // the socket's heartbeat tells the server who is online
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return call("/api/contact/queryplayer", "username", friend, "player", me).contains("\"state\":0");
        }));
        main.findViewById(R.id.tab_friends).performClick();
        NewFriendsActivity friends = (NewFriendsActivity) AppRunner.followNext(5000);
        final ListView list = list(friends, StalledFriendsFragment.class);
        final String nick = "nick" + friend;
        assertTrue(AppRunner.waitFor(5000, () -> row(list, nick + "|离线") > 0));

        IO.Options own = new IO.Options();
        own.forceNew = true;   // not the app's connection
        Socket socket = IO.socket("http://socket.example:8089", own);
        socket.connect();
        socket.emit("monitor", "{\"username\":\"" + friend + "\"}");
        try {
            assertTrue(AppRunner.waitFor(5000, () -> row(list, nick + "|在线") > 0));
        } finally {
            System.out.println("RECEIVED " + StubServer.received(me) + " connected " + socket.connected());
            socket.disconnect();
        }
        list.performItemClick(null, row(list, nick + "|在线"), 0);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FriendToUserDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(friend, next.getStringExtra("username"));
    }

    /** StubServer.call as another user. */
    static String call(String path, String... form) {
        try {
            return StubServer.call(path, form);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String register(String username) throws Exception {
        AppRunner.startServer();
        StubServer.call("/api/account/register", "username", username, "password", Utils.passwordMd5("pw"),
                "nick", "nick" + username);
        return username;
    }

    /** The list of the screen's fragment of that class (the pull-to-refresh list's own ListView). */
    static ListView list(NewFriendsActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return ((PullToRefreshListView) fragment.getView().findViewById(R.id.friends_list)).getRefreshableView();
            }
        }
        throw new AssertionError(type);
    }

    /** The position of the first row whose texts, joined by "|", contain text; -1 if none. */
    static int row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View view = list.getAdapter().getView(i, null, list);
            System.out.println("ROW " + i + " " + String.join("|", AppRunner.visibleTexts(view)) + " @" + System.currentTimeMillis());
            if (String.join("|", AppRunner.visibleTexts(view)).contains(text)) {
                return i;
            }
        }
        return -1;
    }
}
