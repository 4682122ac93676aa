/*
 * Drives the app's chat screens end to end under Robolectric. Each test registers users on the
 * stub server and logs one of them in through AppRunner. The stub's Chat plays the other side of
 * the conversation, and the test reads list rows back as their visible texts joined by "|". Nearly
 * every check goes through AppRunner.waitFor, so it polls until a timeout instead of looking once.
 * The two fields give each test fresh phone numbers, and tearDown logs out so the next test starts
 * with no session. pull imitates the swipe-to-refresh gesture that loads older history one page at
 * a time.
 */
package com.torvator.offlinegambling.chat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.JsonParser;
import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.AppRunner;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.activity.MessageActivity;
import com.torvator.offlinegambling.activity.MyMainActivity;
import com.torvator.offlinegambling.activity.SettingsActivity;
import com.torvator.offlinegambling.activity.TableDetailsActivity;
import com.torvator.offlinegambling.activity.UserDetailActivity;
import com.torvator.offlinegambling.hxClient.HXClientInit;
import com.torvator.offlinegambling.hxClient.activity.ChatActivity;
import com.torvator.offlinegambling.hxClient.activity.GroupChatActivity;
import com.torvator.offlinegambling.hxClient.activity.ShowNormalFileActivity;
import com.torvator.offlinegambling.util.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.Chat;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat jobs, the other users played through the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * JUnit 4 builds a new instance for each test, so these numbers are new in every test and no
     * test sees another's users.
     */
    private final String me = AppRunner.newPhone();
    private final String friend = AppRunner.newPhone();

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so a login never leaks into the next test.
        AppRunner.logout();
    }

    @Test
    public void chatWithAFriendFromHisProfile() throws Exception {
        // Both users must exist on the stub server before they are linked as contacts or sent
        // messages; register also starts the server.
        register(friend);
        register(me);
        // Makes the friend a contact, so the profile offers the chat button that is awaited below.
        StubServer.call("/api/contact/add", "username", me, "friendUsername", friend, "type", "1");
        // 25 messages are more than one page: the first page shows 20 (old5 to old24), and a
        // single pull brings the other 5.
        for (int i = 0; i < 25; i++) {
            Chat.send(me, friend, "old" + i, false);
        }
        AppRunner.login(me, "pw");
        Activity profile = AppRunner.launch(UserDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserDetailActivity.class).putExtra("username", friend));
        // The chat button's label appears only once the profile has loaded, so clicking earlier
        // could miss it.
        assertTrue(AppRunner.waitFor(5000, () -> shown(profile, profile.getString(R.string.chat_whit_friend))));
        profile.findViewById(R.id.makesure_bt).performClick();
        Activity chat = AppRunner.followNext(5000);
        assertEquals(ChatActivity.class, chat.getClass());
        ListView list = (ListView) chat.findViewById(R.id.list);
        // The first page holds the newest 20 of 25, so the top row is old5 (25 − 20 = 5).
        assertEquals(20, list.getCount());
        assertTrue(rows(list).get(0).endsWith("|old5"));
        pull(chat, list);
        assertEquals(25, list.getCount());
        assertTrue(rows(list).get(0).endsWith("|old0"));

        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("hello");
        chat.findViewById(R.id.btn_send).performClick();
        // The sent row appears at once; the wait below then checks that the message also reached
        // the friend's inbox on the stub.
        assertTrue(rows(list).get(list.getCount() - 1).endsWith("|hello"));
        waitForRow(list, "hello", () -> Chat.messages(friend).toString().contains("hello"));
        Chat.send(friend, me, "hi back", false);
        // A message that arrives while the chat is open must show without reopening the screen.
        waitForRow(list, "hi back", null);
    }

    @Test
    public void groupChatAtATable() throws Exception {
        register(friend);
        register(me);
        // Creates a table owned by me; the JSON answer carries the new id under record.tableId.
        String table = StubServer.call("/api/table/create/", "username", me, "tableName", "t", "package", "com.torvator.dpdz",
                "playerMin", "2", "playerMax", "9", "type", "0");
        String tableId = new JsonParser().parse(table).getAsJsonObject().getAsJsonObject("record").get("tableId").getAsString();
        // The friend joins the table, so both users belong to its group chat.
        StubServer.call("/api/table/join/", "tableId", tableId, "inviteName", me, "type", "1", "username", friend);
        // The group's chat id is "table" plus the table id. 35 messages fill pages of 20, then 10,
        // then 5, which the pulls below check.
        for (int i = 0; i < 35; i++) {
            Chat.send(me, "table" + tableId, "old" + i, true);
        }
        MyMainActivity main = AppRunner.login(me, "pw");
        // A one-to-one conversation whose row is checked at the end, after the table chat has
        // moved in front of it.
        Chat.send(friend, me, "ping", false);
        final ListView conversations = messageList(main);
        waitForRow(conversations, "ping", null);
        Activity details = AppRunner.launch(TableDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                TableDetailsActivity.class).setAction(TableDetailsActivity.ACTION_DETAIL).putExtra("TableId", tableId));
        final ListView list = (ListView) details.findViewById(R.id.list);
        waitForRow(list, "old34", null);
        // The first page holds 20 rows and each pull adds up to 10: 20 → 30 → 35, after which old0
        // is on top.
        assertEquals(20, list.getCount());
        pull(details, list);
        assertEquals(30, list.getCount());
        pull(details, list);
        assertEquals(35, list.getCount());
        assertTrue(rows(list).get(0).endsWith("|old0"));

        Chat.send(friend, "table" + tableId, "hi table", true);
        waitForRow(list, "hi table", null);

        // Tapping the input field opens GroupChatActivity as a separate sheet instead of letting
        // the user type on the details screen.
        details.findViewById(R.id.et_sendmessage).performClick();
        Activity sheet = AppRunner.followNext(5000);
        assertEquals(GroupChatActivity.class, sheet.getClass());
        // The sheet covers the details screen, so that screen is paused by hand the way Android
        // would pause it; resuming it below is what brings its list up to date.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(details);
        ((EditText) sheet.findViewById(R.id.et_sendmessage)).setText("gg");
        sheet.findViewById(R.id.btn_send).performClick();
        // Sending closes the sheet at once.
        assertTrue(sheet.isFinishing());
        ShadowChoreographer.setPaused(true); // the resumed list's smooth scroll runs only as the clock moves
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(details);
        // The "gg" row must show on the resumed details screen and also reach the friend's inbox.
        waitForRow(list, "gg", () -> Chat.messages(friend).toString().contains("gg"));
        // the table's chat is now the newest conversation: its row, in the view the friend's row had, keeps none of it
        ShadowChoreographer.setPaused(false);
        // Two conversations: the table's at position 0 and the friend's "ping" at position 1.
        assertTrue(AppRunner.waitFor(5000, () -> conversations.getChildCount() == 2
                && AppRunner.visibleTexts(conversations.getChildAt(1)).contains("ping")));
        List<String> groupRow = AppRunner.visibleTexts(conversations.getChildAt(0));
        // The row view reused for the table chat must carry no leftover name or text from the
        // friend's conversation.
        assertFalse(groupRow.toString(), groupRow.contains(friend) || groupRow.contains("ping"));
    }

    @Test
    public void theConversationListShowsNewestFirstClearsAndOpensChats() throws Exception {
        String other = AppRunner.newPhone(), stranger = AppRunner.newPhone();
        register(friend);
        register(other);
        register(stranger);
        register(me);
        MyMainActivity main = AppRunner.login(me, "pw");
        Chat.send(friend, me, "from friend", false);
        // The short sleeps give the messages distinct times, so the newest-first order checked
        // below is fixed.
        Thread.sleep(10);
        Chat.send(other, me, "from other 1", false);
        Chat.send(other, me, "from other 2", false);
        Thread.sleep(10);
        Chat.invite(stranger, me, "nick" + stranger);
        // Waits until the text "3" shows on the main screen, after all three senders have reached
        // me.
        assertTrue(AppRunner.waitFor(5000, () -> shown(main, "3")));
        main.findViewById(R.id.tab_message).performClick();
        Activity messages = AppRunner.followNext(5000);
        assertEquals(MessageActivity.class, messages.getClass());
        final ListView list = (ListView) messages.findViewById(R.id.list);
        assertTrue(AppRunner.waitFor(5000, () -> list.getCount() == 3));
        List<String> rows = rows(list);
        // Each row reads: the swipe action 删除, an unread count, a time, the sender, and the last
        // text. The invite is newest, so it comes first with the sender's nick and the request
        // text.
        assertTrue(rows.get(0), rows.get(0).matches("删除\\|\\d+\\|[^|]+\\|nick" + stranger + "\\|" + stranger + "申请您为好友"));
        // other sent two messages, so the row shows an unread count of 2 and the later text.
        assertTrue(rows.get(1), rows.get(1).matches("删除\\|2\\|[^|]+\\|" + other + "\\|from other 2"));
        assertTrue(rows.get(2), rows.get(2).matches("删除\\|1\\|[^|]+\\|" + friend + "\\|from friend"));

        // getView with a null convertView builds a fresh row for position 2 (the friend's), and
        // its delete button is clicked.
        list.getAdapter().getView(2, null, list).findViewById(R.id.delet_msg_tv).performClick();
        assertTrue(AppRunner.waitFor(5000, () -> list.getCount() == 2));
        assertFalse(rows(list).toString().contains("from friend"));
        // a new message puts a conversation first, in the row view the invite had: it swipes to 删除 again
        Chat.send(friend, me, "again", false);
        // The friend's new message puts that conversation first again; three children are on
        // screen by then.
        assertTrue(AppRunner.waitFor(5000, () -> list.getChildCount() == 3
                && AppRunner.visibleTexts(list.getChildAt(0)).contains("again")));
        assertTrue(((SwipeLayout) list.getChildAt(0).findViewById(R.id.msg_sl_swipeLayout)).isSwipeEnabled());

        // After the re-sort the order is friend (0), invite (1), other (2), so position 2 opens
        // the chat with other.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        Activity chat = AppRunner.followNext(5000);
        assertEquals(other, chat.getIntent().getStringExtra("userId"));
        // The chat shows both of other's messages, oldest first.
        assertEquals("[" + other + "|from other 1, " + other + "|from other 2]",
                rows((ListView) chat.findViewById(R.id.list)).toString());
    }

    @Test
    public void aConversationStillOpensAfterTheAccountLoggedInOnAnotherDevice() throws Exception {
        register(friend);
        register(me);
        MyMainActivity main = AppRunner.login(me, "pw");
        Chat.send(friend, me, "hi", false);
        final ListView list = messageList(main);
        waitForRow(list, "hi", () -> list.getCount() == 1);
        // the account logs in to the chat service elsewhere: this device's chat session ends
        HttpURLConnection login = (HttpURLConnection) new URL("http://api.example:8088/chat/login").openConnection();
        login.setDoOutput(true);
        // The body carries the same MD5 password hash that register stored, so the stub accepts
        // this second login.
        login.getOutputStream().write(("{\"user\":\"" + me + "\",\"password\":\"" + Utils.passwordMd5("pw") + "\"}").getBytes("UTF-8"));
        assertEquals(200, login.getResponseCode());
        // Once this device's chat session ends, the chat client reports no user name; this can
        // take up to 10 s.
        assertTrue(AppRunner.waitFor(10000, () -> new HXClientInit(App.getInstance()).getUserName() == null));
        // A null view is enough for the list's click listener; the conversation must still open
        // the chat with the friend.
        list.performItemClick(null, 0, 0);
        assertEquals(friend, AppRunner.followNext(5000).getIntent().getStringExtra("userId"));
    }

    @Test
    public void aFriendRequestToAnotherAccountOnThisPhoneIsNotShown() throws Exception {
        String stranger = AppRunner.newPhone();
        register(stranger);
        register(friend);
        register(me);
        // The friend logs in on this phone and receives a request from stranger, which is stored
        // on the device.
        MyMainActivity main = AppRunner.login(friend, "pw");
        Chat.invite(stranger, friend, "nick" + stranger);
        ListView list = messageList(main);
        waitForRow(list, stranger + "申请您为好友", null);
        // Then a different account logs in on the same phone; the friend's stored request must not
        // show up for it.
        AppRunner.logout();
        main = AppRunner.login(me, "pw");
        Chat.send(friend, me, "hi", false);
        ListView mine = messageList(main);
        waitForRow(mine, "hi", null);
        // Only the "hi" conversation is listed, with no request row.
        assertEquals(1, mine.getCount());
    }

    @Test
    public void aReceivedFileIsDownloadedAndOpened() throws Exception {
        register(friend);
        register(me);
        AppRunner.login(me, "pw");
        // Sends a file as a message; its row reads the file label followed by the file name.
        Chat.sendFile(friend, me, "notes.txt", "the notes".getBytes("UTF-8"), false);
        Activity chat = openChat();
        ListView list = (ListView) chat.findViewById(R.id.list);
        waitForRow(list, chat.getString(R.string.file) + "notes.txt", null);
        // Tapping the row's content opens ShowNormalFileActivity, which downloads the file,
        // finishes, and starts a viewer.
        list.getAdapter().getView(0, null, list).findViewById(R.id.tv_chatcontent).performClick();
        final Activity show = AppRunner.followNext(5000);
        assertEquals(ShowNormalFileActivity.class, show.getClass());
        // The download screen finishes only when it is done, so this can take up to 10 s.
        assertTrue(AppRunner.waitFor(10000, show::isFinishing));
        // The next started activity after the download screen is the viewer intent for the saved
        // file.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        File file = new File(view.getData().getPath());
        assertEquals("notes.txt", file.getName());
        // The saved bytes must equal the bytes sent.
        assertEquals("the notes", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void newMessagesNotifyAndTheSettingsSwitchTurnsTheirSoundOnAndOff() throws Exception {
        register(friend);
        register(me);
        AppRunner.login(me, "pw");
        Activity settings = AppRunner.launch(SettingsActivity.class, null);
        CheckBox sound = (CheckBox) settings.findViewById(R.id.cb_message_sound_effect);
        Vibrator vibrator = (Vibrator) settings.getSystemService(Context.VIBRATOR_SERVICE);
        // Message sound is off by default; its effect is observed here through the vibrator.
        assertFalse(sound.isChecked());
        // Each notice names the sender, followed by the fixed new-message text.
        assertEquals(friend + "发来一条新消息", notice("1"));
        // With the switch off, no vibration may start within half a second.
        assertFalse(AppRunner.waitFor(500, shadowOf(vibrator)::isVibrating));
        sound.performClick();
        notice("2");
        assertTrue(AppRunner.waitFor(5000, shadowOf(vibrator)::isVibrating));
        // Clears the shadow's vibrating state, so the next check sees only what notice "3" causes.
        ShadowVibrator.reset();
        sound.performClick();
        notice("3");
        assertFalse(AppRunner.waitFor(500, shadowOf(vibrator)::isVibrating));

        // a message of the chat on screen only refreshes it: as Android does, the screens it covers are paused
        for (Activity covered : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(covered);
        }
        ListView list = (ListView) openChat().findViewById(R.id.list);
        // Drops older notifications so the count checked below concerns message 4 alone.
        notifications().cancelAll();
        Chat.send(friend, me, "4", false);
        waitForRow(list, "4", null);
        // A message for the chat on screen refreshes the list and raises no notification.
        assertEquals(0, notifications().getActiveNotifications().length);
    }

    @Test
    public void anEmptyMessageIsNotSentAndNoOneChatsWithHimself() throws Exception {
        register(friend);
        register(me);
        MyMainActivity main = AppRunner.login(me, "pw");
        // A message from me to myself creates a conversation with myself in the message list.
        Chat.send(me, me, "note to self", false);
        Activity chat = openChat();
        // Send is pressed with the input still empty.
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals(0, ((ListView) chat.findViewById(R.id.list)).getCount());
        // The friend's inbox stays empty, so nothing was sent.
        assertTrue(Chat.messages(friend).isEmpty());

        main.findViewById(R.id.tab_message).performClick();
        Activity messages = AppRunner.followNext(5000);
        final ListView list = (ListView) messages.findViewById(R.id.list);
        assertTrue(AppRunner.waitFor(5000, () -> list.getCount() > 0 && rows(list).get(0).endsWith("|note to self")));
        // Opening the conversation with myself shows a toast instead of starting a chat.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(messages.getString(R.string.cant_chat_with_yourself), ShadowToast.getTextOfLatestToast());
        // No activity was started by that click.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Starts the server before the call, so a test may register users before anything else. Stores
     * the MD5 hash of "pw", a nick of "nick" plus the number, and a location of 0, 0.
     */
    private static void register(String user) throws Exception {
        AppRunner.startServer();
        StubServer.call("/api/account/register", "username", user, "password", Utils.passwordMd5("pw"),
                "nick", "nick" + user, "longitude", "0", "latitude", "0");
    }

    /**
     * Launches the one-to-one chat with the friend directly, with no list or profile in between.
     */
    private Activity openChat() {
        return AppRunner.launch(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("userId", friend).putExtra("chatType", 1));
    }

    /** friend sends text; answers the text of the notice it raised. */
    private String notice(String text) {
        final NotificationManager manager = notifications();
        // Clearing first lets the wait below mean that exactly this message raised one
        // notification.
        manager.cancelAll();
        Chat.send(friend, me, text, false);
        assertTrue(AppRunner.waitFor(5000, () -> manager.getActiveNotifications().length == 1));
        // Reads the notification's main text from its extras under the standard "android.text"
        // key.
        return manager.getActiveNotifications()[0].getNotification().extras.getCharSequence("android.text").toString();
    }

    /** Opens 消息 from the main screen: its list of conversations and friend requests. */
    private static ListView messageList(MyMainActivity main) {
        // The message tab starts a new activity, which followNext hands back once it has started.
        main.findViewById(R.id.tab_message).performClick();
        return (ListView) AppRunner.followNext(5000).findViewById(R.id.list);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Each row's visible texts, joined by "|". */
    private static List<String> rows(ListView list) {
        // getView with a null convertView builds every row, those off screen included, unlike
        // getChildAt, which sees only the rows on screen.
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(String.join("|", AppRunner.visibleTexts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    /**
     * A row matches only when text is its last visible text, since it must end with "|" + text.
     * The optional also condition is checked on the same poll.
     */
    private static void waitForRow(final ListView list, final String text, final AppRunner.Condition also) {
        assertTrue(text, AppRunner.waitFor(5000, () -> rows(list).stream().anyMatch(row -> row.endsWith("|" + text))
                && (also == null || also.holds())));
    }

    /**
     * Looks at every visible text in the window and needs an exact match, not a substring.
     */
    private static boolean shown(Activity activity, String text) {
        return AppRunner.visibleTexts(activity.getWindow().getDecorView()).contains(text);
    }

    /**
     * A finger drawn down from the top of the list, then the end of the spinner's move, which Android reports
     * when it draws the screen and Robolectric does not; then the time the list takes to load.
     */
    private static void pull(Activity activity, ListView list) throws Exception {
        // Goes to the top and settles the list, because SwipeRefreshLayout starts a refresh only
        // when its child cannot scroll further up.
        list.setSelection(0);
        AppRunner.idle();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_layout);
        // The finger goes down at y = 10, moves down to 1000, and lifts there: a pull of 990
        // pixels, with the events 50 ms apart.
        int[] ys = {10, 200, 600, 1000, 1000};
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            // First event DOWN, last event UP, the ones in between MOVE.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, 50, ys[i], 0));
        }
        // The gesture must have started the spinner; without it the load would never run.
        assertTrue(swipe.isRefreshing());
        // View.onAnimationEnd is not public, so reflection calls it to end the spinner's move.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        // The spinner is whichever of the layout's two children is not the list.
        animationEnd.invoke(swipe.getChildAt(swipe.getChildAt(0) == list ? 1 : 0));
        // Gives the load up to two seconds of main-looper time, after which the spinner must be
        // gone.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(swipe.isRefreshing());
    }
}
