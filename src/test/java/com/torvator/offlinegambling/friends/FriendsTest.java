/*
 * Exercises the friend features under Robolectric: the friends tabs, searching for and adding
 * users, answering friend requests from the messages screen, a friend's profile, and inviting
 * address-book contacts by SMS. Other users exist only on the stub server. register and call act
 * for them over its API, chat posts to the chat service's HTTP routes as their chat client would,
 * and Chat sets up invitations. Screens are reached by clicking main-screen tabs and taking the
 * started activity from AppRunner.followNext. row finds a list position by searching each adapter
 * row's visible texts joined by "|". tearDown logs out after each test.
 */
package com.torvator.offlinegambling.friends;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torvator.offlinegambling.AppRunner;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.activity.AddFriendsActivity;
import com.torvator.offlinegambling.activity.FriendToUserDetailActivity;
import com.torvator.offlinegambling.activity.FriendsActivity;
import com.torvator.offlinegambling.activity.GameSelectorActivity;
import com.torvator.offlinegambling.activity.MessageActivity;
import com.torvator.offlinegambling.activity.MyMainActivity;
import com.torvator.offlinegambling.activity.NewFriendsActivity;
import com.torvator.offlinegambling.activity.SystemMsgsActivity;
import com.torvator.offlinegambling.activity.UserDetailActivity;
import com.torvator.offlinegambling.fragment.AllFriendsFragment;
import com.torvator.offlinegambling.fragment.StalledFriendsFragment;
import com.torvator.offlinegambling.hxClient.activity.ChatActivity;
import com.torvator.offlinegambling.util.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import stubserver.Chat;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The friend jobs from the main screen; the other users are played through the server. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    @After
    public void tearDown() {
        AppRunner.logout();
    }

    @Test
    public void friendsListShowsServerFriendsAndTheirGoingOnline() {
        // register returns its argument, so a fresh user can be created inline.
        String me = AppRunner.newPhone(), friend = register(AppRunner.newPhone());
        register(me);
        call("/api/contact/add", "username", me, "friendUsername", friend, "type", "1");
        AppRunner.login(me, "pw");
        assertTrue(AppRunner.waitFor(10000, () -> {   // the socket's heartbeat tells the server who is online
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // Each poll advances the main looper by a second so the app's socket heartbeat runs;
            // the wait ends once the server's queryplayer answer for me contains state 0.
            return call("/api/contact/queryplayer", "username", friend, "player", me).contains("\"state\":0");
        }));
        ListView list = list(openFriends(), StalledFriendsFragment.class);
        // With only me connected, the friend's row shows 离线. The checks need a position above 0,
        // so position 0 never counts as the friend.
        assertTrue(AppRunner.waitFor(5000, () -> row(list, "nick" + friend, "|离线") > 0));
        // a table's invitation list: its 可用 tab shows the friend's state too
        FriendsActivity invite = AppRunner.launch(FriendsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                FriendsActivity.class).setAction(FriendsActivity.ACTION_INVITE_FRIEND_JOIN_TABLE));
        ListView stalled = ((PullToRefreshListView) invite.findViewById(R.id.friends_list)).getRefreshableView();
        // The invite screen's list shows the friend's plain number rather than the nick, still
        // with the state.
        assertTrue(AppRunner.waitFor(5000, () -> row(stalled, friend, "|离线") > 0));

        IO.Options own = new IO.Options();
        // forceNew stops this socket from sharing the app's connection, so the online signal comes
        // from a second client.
        own.forceNew = true;   // not the app's connection
        Socket socket = IO.socket(java.net.URI.create("http://socket.example:8089"), own);
        socket.connect();
        // Announces the friend as online; the open friends list must switch the row to 在线 without
        // being reopened.
        socket.emit("monitor", "{\"username\":\"" + friend + "\"}");
        try {
            assertTrue(AppRunner.waitFor(5000, () -> row(list, "nick" + friend, "|在线") > 0));
        } finally {
            // Disconnects even when the wait fails, so the socket does not outlive the test.
            socket.disconnect();
        }
    }

    @Test
    public void foundUserGetsTheFriendInvitation() {
        String me = AppRunner.newPhone(), other = register(AppRunner.newPhone());
        AppRunner.registerAndLogin(me, "pw");
        // The header's right button opens the search screen.
        openFriends().findViewById(R.id.tv_header_right).performClick();
        AddFriendsActivity add = (AddFriendsActivity) AppRunner.followNext(5000);
        ((EditText) add.findViewById(R.id.et_input)).setText(other);
        add.findViewById(R.id.search_btn).performClick();
        ListView results = (ListView) add.findViewById(R.id.select_listview);
        assertTrue(AppRunner.waitFor(5000, () -> row(results, "nick" + other) >= 0));
        // The click listener needs only the position, so a null view is passed.
        results.performItemClick(null, row(results, "nick" + other), 0);

        UserDetailActivity detail = (UserDetailActivity) AppRunner.followNext(5000);
        TextView button = (TextView) detail.findViewById(R.id.makesure_bt);
        // The button reads 加为好友 only once the profile knows the two are not friends yet.
        assertTrue(AppRunner.waitFor(5000, () -> "加为好友".equals(button.getText().toString())));
        button.performClick();
        // The invitation reaches the other user's inbox on the chat stub.
        assertTrue(AppRunner.waitFor(5000, () -> Chat.invitations(other).contains(me)));
    }

    @Test
    public void refusedRequestsProfileOffersNoRequestButton() throws IOException {
        String me = AppRunner.newPhone(), other = register(AppRunner.newPhone());
        MyMainActivity main = AppRunner.registerAndLogin(me, "pw");
        // me asks other to be friends; other then logs in to the chat service for a token, which
        // the refuse route needs.
        Chat.invite(me, other, "nick" + me);
        String token = new JsonParser().parse(chat("login", "{\"user\":\"" + other + "\",\"password\":\""
                + Utils.passwordMd5("pw") + "\"}")).getAsJsonObject().get("token").getAsString();
        chat("refuse?user=" + other + "&token=" + token, "{\"from\":\"" + me + "\"}");   // the other's chat client refuses
        main.findViewById(R.id.tab_message).performClick();
        ListView rows = (ListView) AppRunner.followNext(5000).findViewById(R.id.list);
        // The only row is the system-message row that holds the request.
        assertTrue(AppRunner.waitFor(5000, () -> rows.getAdapter().getCount() == 1));
        rows.performItemClick(null, 0, 0);
        ListView invites = (ListView) AppRunner.followNext(5000).findViewById(R.id.msg_lv);
        // The request row is marked 已拒绝 after other's refusal.
        assertTrue(AppRunner.waitFor(5000, () -> row(invites, "已拒绝") >= 0));
        invites.performItemClick(null, row(invites, "已拒绝"), 0);

        UserDetailActivity detail = (UserDetailActivity) AppRunner.followNext(5000);
        assertTrue(AppRunner.waitFor(5000, () -> other.equals(text(detail, R.id.user_name_tv))));
        // A refused user's profile shows no request button at all.
        assertFalse(detail.findViewById(R.id.makesure_bt).isShown());
    }

    @Test
    public void searchForNoSuchNameSaysSo() {
        // No users are registered, and the searched name carries a fresh number, so no account can
        // match it.
        AppRunner.startServer();
        AddFriendsActivity add = AppRunner.launch(AddFriendsActivity.class, null);
        ((EditText) add.findViewById(R.id.et_input)).setText("nosuchname" + AppRunner.newPhone());
        add.findViewById(R.id.search_btn).performClick();
        assertTrue(AppRunner.waitFor(5000, () -> "未找到该用户".equals(ShadowToast.getTextOfLatestToast())));
        // The toast shows and the result list stays empty.
        assertEquals(0, ((ListView) add.findViewById(R.id.select_listview)).getCount());
    }

    @Test
    public void friendRequestsAreAcceptedOrDeletedFromTheMessages() {
        String me = AppRunner.newPhone(), b = register(AppRunner.newPhone()), c = register(AppRunner.newPhone());
        MyMainActivity main = AppRunner.registerAndLogin(me, "pw");
        Chat.invite(b, me, "nick" + b);
        // c invites after b, so c's row is the newest and shows both requests unread.
        Chat.invite(c, me, "nick" + c);
        main.findViewById(R.id.tab_message).performClick();
        MessageActivity messages = (MessageActivity) AppRunner.followNext(5000);
        ListView rows = (ListView) messages.findViewById(R.id.list);
        assertTrue(AppRunner.waitFor(5000, () -> row(rows, "nick" + c, "|2|") >= 0));   // the newest, 2 unread
        rows.performItemClick(null, row(rows, "nick" + c), 0);

        SystemMsgsActivity system = (SystemMsgsActivity) AppRunner.followNext(5000);
        ListView invites = (ListView) system.findViewById(R.id.msg_lv);
        // Fresh row views for b and c: b is accepted and c is deleted.
        invites.getAdapter().getView(row(invites, "nick" + b), null, invites).findViewById(R.id.accept_invit_tv).performClick();
        invites.getAdapter().getView(row(invites, "nick" + c), null, invites).findViewById(R.id.delet_msg_tv).performClick();
        // b's row turns 已同意 and c's row is gone.
        assertTrue(AppRunner.waitFor(5000, () -> row(invites, "nick" + b, "已同意") >= 0 && row(invites, "nick" + c) < 0));
        // The acceptance reaches the servers: the chat stub links the two users, c's invitation is
        // gone, and b's contact list on the API includes me.
        assertTrue(Chat.contacts(b).contains(me));
        assertFalse(Chat.invitations(me).contains(c));
        assertTrue(call("/api/contact/list", "username", b, "type", "1").contains(me));
        // an answered request is deleted too
        invites.getAdapter().getView(row(invites, "nick" + b), null, invites).findViewById(R.id.delet_msg_tv).performClick();
        assertTrue(AppRunner.waitFor(5000, () -> invites.getCount() == 0));

        main.findViewById(R.id.tab_friends).performClick();
        // b now appears in the friends tab.
        ListView friends = list((NewFriendsActivity) AppRunner.followNext(5000), StalledFriendsFragment.class);
        assertTrue(AppRunner.waitFor(5000, () -> row(friends, "nick" + b) > 0));
    }

    @Test
    public void anAgreedRequestWhoseRowComesBackIntoViewAcceptsNoOtherRequest() {
        String me = AppRunner.newPhone();
        MyMainActivity main = AppRunner.registerAndLogin(me, "pw");
        // Eight requests, so the system-message row shows an unread count of 8 and the invite list
        // is long enough to scroll.
        for (int i = 0; i < 8; i++) {
            String b = register(AppRunner.newPhone());
            Chat.invite(b, me, "nick" + b);
        }
        main.findViewById(R.id.tab_message).performClick();
        ListView rows = (ListView) AppRunner.followNext(5000).findViewById(R.id.list);
        assertTrue(AppRunner.waitFor(5000, () -> row(rows, "|8|") >= 0));
        rows.performItemClick(null, row(rows, "|8|"), 0);
        ListView invites = (ListView) AppRunner.followNext(5000).findViewById(R.id.msg_lv);
        assertTrue(AppRunner.waitFor(5000, () -> invites.getChildCount() > 0));
        // Accepts the request in the first row on screen.
        invites.getChildAt(0).findViewById(R.id.accept_invit_tv).performClick();
        // The accepted request stays at position 0, now marked 已同意.
        assertTrue(AppRunner.waitFor(5000, () -> row(invites, "已同意") == 0));
        // scrolled a row down and back: the agreed row comes back in the view that a request below took
        int height = invites.getChildAt(0).getHeight() + 1;
        // Scrolling one row height plus a pixel takes the first row off screen, so its view is
        // recycled before it scrolls back.
        invites.scrollListBy(height);
        invites.scrollListBy(-height);
        // Clicks accept again in whatever row view now sits on top.
        invites.getChildAt(0).findViewById(R.id.accept_invit_tv).performClick();
        // The condition is never true, so this only lets one second pass for a wrongly accepted
        // request to show.
        AppRunner.waitFor(1000, () -> false);
        // Counts 已同意 over freshly built views of every row; exactly one request may be agreed.
        assertEquals(1, java.util.stream.IntStream.range(0, invites.getCount())
                .filter(i -> AppRunner.visibleTexts(invites.getAdapter().getView(i, null, invites)).contains("已同意")).count());
    }

    @Test
    public void friendsProfileShowsSexAndGamesAndOffersChatAndTable() {
        String me = AppRunner.newPhone(), friend = register(AppRunner.newPhone());
        register(me);
        call("/api/contact/add", "username", me, "friendUsername", friend, "type", "1");
        // Sex "1" is checked below as 女.
        call("/api/account/update", "username", friend, "sex", "1");
        String table = call("/api/table/create", "username", friend, "package", "com.torvator.dpdz", "game", "5");
        // Posts one game result in which the friend won 100 coins at the friend's table, so the
        // profile's game grid has exactly one entry.
        StubServer.postResults("{\"offlinekey\":\"" + new JsonParser().parse(table).getAsJsonObject()
                .getAsJsonObject("record").get("offlinekey").getAsString()
                + "\",\"hands\":[[{\"username\":\"" + friend + "\",\"wincoin\":100}]]}");
        AppRunner.login(me, "pw");
        ListView list = list(openFriends(), StalledFriendsFragment.class);
        assertTrue(AppRunner.waitFor(5000, () -> row(list, "nick" + friend) > 0));
        list.performItemClick(null, row(list, "nick" + friend), 0);

        FriendToUserDetailActivity profile = (FriendToUserDetailActivity) AppRunner.followNext(5000);
        // The table-invite button appears once the profile has loaded.
        assertTrue(AppRunner.waitFor(5000, () -> profile.findViewById(R.id.makesure_inivit).isShown()));
        assertEquals("女", text(profile, R.id.user_sex_tv));
        assertEquals(friend, text(profile, R.id.user_name_tv));
        assertEquals("nick" + friend, text(profile, R.id.user_nick_tv));
        assertEquals(1, ((GridView) profile.findViewById(R.id.playgame_gv)).getCount());
        profile.findViewById(R.id.makesure_bt).performClick();
        // The chat button starts ChatActivity for the friend.
        assertEquals(friend, next(ChatActivity.class).getStringExtra("userId"));
        profile.findViewById(R.id.makesure_inivit).performClick();
        // The invite button starts GameSelectorActivity with the friend's name.
        assertEquals(friend, next(GameSelectorActivity.class).getStringExtra("username"));
    }

    @Test
    public void phoneContactsAreInvitedBySms() {
        String me = AppRunner.newPhone(), li = AppRunner.newPhone(), wang = AppRunner.newPhone();
        // Two name and number pairs go into the stubbed address book; neither number is
        // registered.
        phoneBook("Li Si", li, "Wang Wu", wang);
        AppRunner.registerAndLogin(me, "pw");
        ListView all = list(openFriends(), AllFriendsFragment.class);
        assertTrue(AppRunner.waitFor(5000, () -> row(all, "Wang Wu") > 0));
        all.performItemClick(null, row(all, "Wang Wu"), 0);
        FriendToUserDetailActivity profile = (FriendToUserDetailActivity) AppRunner.followNext(5000);
        profile.findViewById(R.id.makesure_bt).performClick();
        // Exactly one SMS goes to the contact's number, and it holds the app's invite link.
        assertTrue(AppRunner.waitFor(5000, () -> StubServer.smsTexts(wang).size() == 1));
        assertTrue(StubServer.smsTexts(wang).get(0).contains(Utils.createInviteUrl()));
        // After sending, the button turns into a countdown that starts at 59 and is disabled.
        assertEquals("重新邀请(59)", text(profile, R.id.makesure_bt));
        assertFalse(profile.findViewById(R.id.makesure_bt).isEnabled());
        // Sixty seconds of main-looper time run the countdown out, and the button is enabled
        // again.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(profile.findViewById(R.id.makesure_bt).isEnabled());

        // a table's "address book" invitation (TableDetailsActivity opens this screen so)
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendsActivity.class)
                .setAction(FriendsActivity.ACTION_INVITE_FRIEND_JOIN_TABLE).putExtra("TableId", "77").putExtra("GameName", "德州扑克");
        // Launched as the invitation screen for table 77.
        FriendsActivity invite = AppRunner.launch(FriendsActivity.class, intent);
        ((RadioButton) invite.findViewById(R.id.all)).setChecked(true);
        ListView contacts = ((PullToRefreshListView) invite.findViewById(R.id.friends_list)).getRefreshableView();
        assertTrue(AppRunner.waitFor(5000, () -> row(contacts, "Li Si") > 0));
        contacts.performItemClick(null, row(contacts, "Li Si"), 0);
        // Choosing a contact sends the SMS and closes the screen.
        assertTrue(AppRunner.waitFor(5000, invite::isFinishing));
        // The SMS holds the join link for table 77.
        assertTrue(StubServer.smsTexts(li).get(0).contains(Utils.createInviteJoinTableUrl("77")));
        // The result tells the caller that a phone invitation was sent; -1 means the extra is
        // missing.
        assertEquals(FriendsActivity.TYPE_INVITE_PHONE, shadowOf(invite).getResultIntent().getIntExtra("Type", -1));
    }

    private static NewFriendsActivity openFriends() {
        // Goes through MyMainActivity's static instance, so a login must already have created the
        // main screen.
        MyMainActivity.sInstance.findViewById(R.id.tab_friends).performClick();
        return (NewFriendsActivity) AppRunner.followNext(5000);
    }

    private static Intent next(Class<? extends Activity> type) {
        // Each call takes the next started intent from the application's shadow, so checks must
        // follow the order the activities started in.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** POSTs JSON to a route of the chat service, as another user's chat client does; answers the body. */
    private static String chat(String route, String json) throws IOException {
        // A status of 400 or above makes getInputStream throw, so a failing route fails the test
        // with an IOException.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://api.example:8088/chat/" + route).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter makes Scanner return the whole body as one token.
            return in.useDelimiter("\\A").next();
        }
    }

    /** StubServer.call as another user. */
    private static String call(String path, String... form) {
        try {
            return StubServer.call(path, form);
        } catch (IOException e) {
            // The checked exception is wrapped so the helper can be called inside waitFor lambdas.
            throw new IllegalStateException(e);
        }
    }

    private static String register(String username) {
        // The server is started before registering, so a test can call this first.
        AppRunner.startServer();
        call("/api/account/register", "username", username, "password", Utils.passwordMd5("pw"), "nick", "nick" + username);
        return username;
    }

    /** The phone's address book: every query of it answers these contacts (name, number, …). */
    private static void phoneBook(String... contacts) {
        // Registers the provider with Robolectric's resolver under the contacts authority,
        // replacing the real address book for the rest of the test.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(projection);
                // Walks the strings as name and number pairs and needs an even count; two pairs
                // give two rows.
                for (int i = 0; i < contacts.length; i += 2) {
                    Object[] row = new Object[projection.length];
                    for (int j = 0; j < row.length; j++) {
                        // The NUMBER column gets the number, and every other requested column gets
                        // the name. For example, the pair ("A", "5") gives "5" under NUMBER and
                        // "A" everywhere else.
                        row[j] = ContactsContract.CommonDataKinds.Phone.NUMBER.equals(projection[j]) ? contacts[i + 1] : contacts[i];
                    }
                    cursor.addRow(row);
                }
                return cursor;
            }

            @Override
            public boolean onCreate() {
                // Other calls on the provider do nothing: no type, nothing inserted, nothing
                // deleted or updated.
                return true;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
    }

    /** The list of the screen's tab of that class. */
    private static ListView list(NewFriendsActivity activity, Class<? extends Fragment> type) {
        // Searches the screen's fragments for the first one of the class asked for.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                // The fragment's view must exist, so the tab must already be created.
                return ((PullToRefreshListView) fragment.getView().findViewById(R.id.friends_list)).getRefreshableView();
            }
        }
        // No fragment of that class was found; the error names the class.
        throw new AssertionError(type);
    }

    /** The position of the first row whose texts, joined by "|", contain every part; -1 if none. */
    private static int row(ListView list, String... parts) {
        // Uses the adapter's count, so any header position is searched too. A trailing "|" lets
        // "|离线" or "|2|" match a row's last or a middle text: ["nick5", "离线"] becomes "nick5|离线|".
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String texts = String.join("|", AppRunner.visibleTexts(list.getAdapter().getView(i, null, list))) + "|";
            if (java.util.Arrays.stream(parts).allMatch(texts::contains)) {
                return i;
            }
        }
        return -1;
    }
}
