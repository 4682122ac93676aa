/*
 * Runs the app's table screens under Robolectric against a local server that AppRunner starts.
 * Each test registers three new users, and "me" has the other two as contacts. The test logs in
 * and walks the screens: click and next take each intent the app starts and launch that activity.
 * It plays the other users through the server's HTTP calls and socket events, and checks the
 * events the server logged for each user. Every wait goes through until, which advances the main
 * looper in 200 ms steps for at most 10 s of real time. The CityGeocoder shadow answers whatever
 * city locate last stored, and tearDown lets late answers land before logging out.
 */
package com.torvator.offlinegambling.table;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sun.net.httpserver.HttpServer;
import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.AppRunner;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.activity.GameInviteContactsActivity;
import com.torvator.offlinegambling.activity.TableDetailsActivity;
import com.torvator.offlinegambling.activity.TableNameEditActivity;
import com.torvator.offlinegambling.fragment.ExploreTableFragment;
import com.torvator.offlinegambling.fragment.FriendTableFragment;
import com.torvator.offlinegambling.fragment.NearbyTableFragment;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.model.bean.User;
import com.torvator.offlinegambling.net.SocketManager;
import com.torvator.offlinegambling.receiver.GameReceiver;
import com.torvator.offlinegambling.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import stubserver.Chat;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The table jobs, from the main screen through the app's screens; the test plays the other users through the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TablesTest.CityGeocoder.class)
public class TablesTest {

    /**
     * Package name given to created tables, registered by installGame, and checked on the launch
     * intents.
     */
    private static final String GAME = "com.torvator.dpdz";
    /**
     * JUnit builds a new instance for each test, so each test gets three new usernames. Every nick
     * and table name derives from them, e.g. nick "nick" + username and table "nick" + owner +
     * "的牌桌".
     */
    private final String me = AppRunner.newPhone(), friend = AppRunner.newPhone(), third = AppRunner.newPhone();
    /**
     * Set only by login(), so any helper that clicks a tab on the main screen needs login() first.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        // The server must run before the registrations and contact calls below reach it.
        AppRunner.startServer();
        for (String user : new String[]{me, friend, third}) {
            // Each account is registered under the hash of "pw", the password login() later
            // passes.
            StubServer.call("/api/account/register", "username", user, "password", Utils.passwordMd5("pw"), "nick", "nick" + user);
        }
        // me adds friend and third with type 1. These contacts are what the friend lists and the
        // invite screens load.
        StubServer.call("/api/contact/add", "username", me, "friendUsername", friend, "type", "1");
        StubServer.call("/api/contact/add", "username", me, "friendUsername", third, "type", "1");
    }

    @After
    public void tearDown() {
        // answers still on their way reach the screens while the user is logged in
        AppRunner.waitFor(300, () -> false);
        AppRunner.logout();
    }

    @Test
    public void friendTablesListRefreshAndHideAndOpenTablesAreExplored() throws Exception {
        // This table gets an invitation for me, so it lands on my friend tab. The second table is
        // opened to strangers in a city no other test uses, so it shows only on the explore tab.
        String invited = createTable(friend, "9");
        invite(friend, me, invited);
        updateTable(createTable(friend, "9"), "explore" + me);
        login();
        Activity tables = click(main.findViewById(R.id.tab_table));
        View friendTab = fragment(tables, FriendTableFragment.class);
        shows(friendTab, "nick" + friend + "的牌桌", "开局中");
        // Renamed on the server only; the friend tab shows the new name only after the pull below
        // reloads it.
        StubServer.call("/api/table/updateTable/", "tableId", invited, "tableName", "改名" + me);
        pull(friendTab.findViewById(R.id.ptr_list));
        shows(friendTab, "改名" + me);
        // Hides the row; the wait checks that the renamed table leaves the visible texts.
        friendTab.findViewById(R.id.tv_delete).performClick();
        until(() -> !AppRunner.visibleTexts(friendTab).contains("改名" + me));
        tables.findViewById(R.id.tab_03).performClick();
        shows(fragment(tables, ExploreTableFragment.class), "nick" + friend + "的牌桌");
        // A fresh tables screen from the main screen still shows the empty text, so the hide holds
        // beyond the screen that did it.
        shows(fragment(click(main.findViewById(R.id.tab_table)), FriendTableFragment.class), "暂无好友牌局");
    }

    @Test
    public void nearbyTablesAreThoseOfTheCityTheLocationIsIn() throws Exception {
        String city = "city" + me;
        // Two tables open to strangers in different cities; only the one in the city locate
        // reports may show as nearby.
        updateTable(createTable(friend, "9"), city);
        updateTable(createTable(third, "9"), "elsewhere" + me);
        login();
        // Located before the tables screen opens, so the geocoder already answers this city.
        locate(city);
        Activity tables = click(main.findViewById(R.id.tab_table));
        tables.findViewById(R.id.tab_02).performClick();
        View nearby = fragment(tables, NearbyTableFragment.class);
        shows(nearby, "nick" + friend + "的牌桌");
        assertFalse(AppRunner.visibleTexts(nearby).contains("nick" + third + "的牌桌"));
    }

    @Test
    public void createATableDownloadingTheGameFirstCallsThePickedFriend() throws Exception {
        login();
        Activity selector = click(click(main.findViewById(R.id.tab_table)).findViewById(R.id.tv_create_table));
        // Before installation the selector lists the game with a download button.
        shows(selector, "下载更多", "德州扑克", "下载");
        TextView download = selector.findViewById(R.id.tv_down);
        download.performClick();
        // Runs the services the click started; the button text then turns to "安装".
        AppRunner.runServices();
        until(() -> "安装".contentEquals(download.getText()));
        download.performClick();
        Intent installer = nextIntent();
        // The install click starts an intent typed as an Android package archive.
        assertEquals("application/vnd.android.package-archive", installer.getType());
        installGame();
        // back from the installer
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(selector);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(selector);
        // Checks that after installGame and this pause and resume, the selector lists the game
        // under "我的游戏".
        shows(selector, "我的游戏", "德州扑克");
        Activity wait = create(selector, friend);
        // The friend must get a type 0 join notice that names me as inviter.
        until(() -> received(friend, "joinnote", "\"type\":0", "\"inviteBy\":\"" + me));
        shows(wait, "我", "nick" + friend);
        assertTrue(row(wait, "nick" + friend).findViewById(R.id.tv_wait).isShown());
        String tableId = App.getInstance().getCurrentTable().getTableId();
        // 0 is seated, as joining reads the server: the creator sits at the table, the picked
        // friend only waits.
        assertEquals(0, joining(tableId, me));
    }

    @Test
    public void anInvitationOpensTheWaitingRoomToRefuseOrJoin() throws Exception {
        login();
        // a socket error schedules the app's own reconnect, 5 s later: the connected socket is kept
        SocketManager.getInstance().onDisconnect();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // The invitation screen names the inviter, so the test waits for the friends to be loaded
        // after the reconnect.
        until(() -> Me.getInstance().getFriendByName(friend) != null);
        String refused = createTable(friend, "9");
        invite(friend, me, refused);
        Activity wait = next();
        shows(wait, "nick" + friend + "邀请你玩");
        wait.findViewById(R.id.tv_cancel).performClick();
        // Refusing sends the friend a type 5 notice naming me and closes the screen.
        until(() -> received(friend, "joinnote", "\"type\":5", me) && wait.isFinishing());
        // the closed screen no longer listens
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(wait);
        String joined = createTable(friend, "9");
        invite(friend, me, joined);
        Activity room = next();
        shows(room, "nick" + friend, "加入");
        room.findViewById(R.id.tv_confirm).performClick();
        until(() -> received(friend, "joinnote", "\"type\":1", me));
        shows(room, "按住说话");
        assertTrue(room.findViewById(R.id.btn_launch).isEnabled());
        // After the reconnect and the join, the friend holds no linestate event with state 0
        // naming me.
        assertFalse(received(friend, "linestate", "\"state\":0", me));
    }

    @Test
    public void theOwnerInvitesMoreKicksQuitsAndStartsANewRound() throws Exception {
        login();
        Activity wait = createInApp(friend);
        String tableId = App.getInstance().getCurrentTable().getTableId();
        StubServer.call("/api/table/join/", "tableId", tableId, "username", friend);
        // The friend's wait marker hides once the server reports the join.
        until(() -> !row(wait, "nick" + friend).findViewById(R.id.tv_wait).isShown());
        wait.findViewById(R.id.iv_add).performClick();
        Activity contacts = next();
        assertEquals(GameInviteContactsActivity.class, contacts.getClass());
        pick(contacts, third);
        contacts.findViewById(R.id.qq_share_ll).performClick();  // the QQ share completes: a QQ seat is kept
        until(() -> ShadowToast.showedToast("QQ分享成功"));
        contacts.findViewById(R.id.tv_header_right).performClick();
        // the waiting room is a single task: the invitations come back to it
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(wait, nextIntent());
        // third's invitation goes out with this table's id.
        until(() -> received(third, "joinnote", "\"type\":0", tableId));
        shows(wait, "QQ用户");
        row(wait, "nick" + friend).findViewById(R.id.iv_disinvite).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        // Uninviting the seated friend needs a dialog confirmation. Then the friend gets a type 6
        // notice and the room no longer shows the friend's nick.
        until(() -> received(friend, "joinnote", "\"type\":6", friend) && !AppRunner.visibleTexts(wait.getWindow().getDecorView()).contains("nick" + friend));
        wait.findViewById(R.id.tv_cancel).performClick();
        until(() -> wait.isFinishing());
        assertTrue(ShadowToast.showedToast("退出桌子成功"));
        // third refuses after the owner has left the table.
        StubServer.emit("refuseInvite", "{\"username\":\"" + third + "\",\"tableId\":\"" + tableId + "\"}");
        Activity tables = click(main.findViewById(R.id.tab_table));
        ListView list = ((PullToRefreshListView) fragment(tables, FriendTableFragment.class).findViewById(R.id.ptr_list)).getRefreshableView();
        until(() -> rowWith(list, "德州扑克") != null);
        View row = rowWith(list, "德州扑克");
        // getPositionForView gives the list position of the visible child, counting any header
        // rows, which the click needs instead of the child index.
        list.performItemClick(row, list.getPositionForView(row), 0);
        Activity round = next();
        // The ended table opens a screen that offers a new round with the remaining invitee.
        shows(round, "牌局已结束,是否再发起?", "nick" + third);
        round.findViewById(R.id.btn_launch).performClick();
        // The new round is a new table: the current table id differs and third is invited again by
        // me.
        until(() -> received(third, "joinnote", "\"type\":0", "\"inviteBy\":\"" + me) && !tableId.equals(App.getInstance().getCurrentTable().getTableId()));
    }

    @Test
    public void addingFriendsOffersEachFriendOnceAndNotThoseAlreadyInvited() throws Exception {
        login();
        Activity wait = createInApp(friend);
        // friend is already invited, so the invite screen opened from the room must leave friend
        // out.
        assertTrue(row(wait, "nick" + friend).findViewById(R.id.tv_wait).isShown());
        wait.findViewById(R.id.iv_add).performClick();
        Activity contacts = next();
        ListView list = contacts.findViewById(R.id.contacts_listview);
        until(() -> listed(list, third) == 1);
        assertEquals(0, listed(list, friend));
        // a new friend accepts my request while the list is open: the friends change and it loads again
        String fourth = AppRunner.newPhone();
        StubServer.call("/api/account/register", "username", fourth, "password", Utils.passwordMd5("pw"), "nick", "nick" + fourth);
        Chat.invite(me, fourth, "nick" + me);
        Chat.accept(fourth, me);
        // Waits for any row of fourth, then demands exactly one. A reload that added rows again
        // would show two.
        until(() -> listed(list, fourth) > 0);
        assertEquals(1, listed(list, fourth));
        assertEquals(1, listed(list, third));
        assertEquals(0, listed(list, friend));
    }

    @Test
    public void aWeChatShareFromTheInviteScreenCountsAsAnInvitation() throws Exception {
        login();
        // a share from adding friends is no table invitation
        Activity add = click(click(main.findViewById(R.id.tab_friends)).findViewById(R.id.tv_header_right));
        click(add.findViewById(R.id.wechat_share_ll));
        until(() -> ShadowToast.showedToast("微信分享成功"));
        // gameSelector installs the game and opens the selector; inviteScreen picks the game.
        Activity contacts = inviteScreen(gameSelector());
        contacts.findViewById(R.id.tv_header_right).performClick();
        // The earlier share from the add-friends screen does not count, so leaving without an
        // invitation shows this toast.
        assertTrue(ShadowToast.showedToast("未邀请好友，请先邀请好友"));
        try {
            click(contacts.findViewById(R.id.wechat_share_ll));
            // After a share from this screen, going on opens the waiting room with a "微信用户" seat.
            shows(click(contacts.findViewById(R.id.tv_header_right)), "微信用户");
        } finally {
            GameInviteContactsActivity.isHasInvitedWechat = false;  // the flag outlives the screen, as in the app
        }
    }

    @Test
    public void startingTheGameLaunchesItForTheOwnerAndTheOthersAreToldAndItsEndReported() throws Exception {
        login();
        Activity wait = createInApp(friend);
        String tableId = App.getInstance().getCurrentTable().getTableId();
        StubServer.call("/api/table/join/", "tableId", tableId, "username", friend);
        // The start button enables once a second player has joined.
        until(() -> wait.findViewById(R.id.btn_launch).isEnabled());
        wait.findViewById(R.id.btn_launch).performClick();
        Intent game = nextIntent();
        assertEquals(GAME, game.getPackage());
        // The launch goes to the game's package and passes isHost and key as query parameters of
        // the data URI, the key being the table's offline key.
        assertEquals("true", game.getData().getQueryParameter("isHost"));
        assertEquals(App.getInstance().getCurrentTable().getOfflinekey(), game.getData().getQueryParameter("key"));
        // Waits for the friend to get a type 3 notice naming me as starter, and for the app's
        // dialog whose positive button reads "进入游戏".
        until(() -> received(friend, "joinnote", "\"type\":3", "\"startBy\":\"" + me) && ShadowAlertDialog.getLatestAlertDialog() != null
                && "进入游戏".contentEquals(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent started = nextIntent();
        assertEquals(GAME, started.getComponent().getPackageName());
        // The dialog's button starts the game's component with the boolean extra isHost set.
        assertTrue(started.getBooleanExtra("isHost", false));
        // the game, in front, reports its end: no screen of the app is resumed, and then one is
        Intent finished = new Intent(GameReceiver.ACTION_FINISHED).putExtra("username", me).putExtra("tableId", tableId);
        // Pausing every resumed activity leaves no app screen in front while the game reports its
        // end.
        for (Activity covered : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(covered);
        }
        wait.sendBroadcast(finished);
        // The first report reaches the server as one type 7 notice to the friend, with no screen
        // resumed.
        until(() -> ended(tableId) == 1);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(wait);
        wait.sendBroadcast(finished);
        // The same report, sent again with the waiting room resumed, adds a second notice.
        until(() -> ended(tableId) == 2);
        AppRunner.waitFor(500, () -> false);
        // After 500 ms more the count is still 2, so neither broadcast was reported twice.
        assertEquals(2, ended(tableId));
    }

    @Test
    public void theTableDetailsScreenCreatesInvitesRenamesAndOpensTheTableToStrangers() throws Exception {
        login();
        String city = "details" + me;
        locate(city);
        // the test plays the other app (the game) that asks for this screen by its action
        Intent intent = new Intent(TableDetailsActivity.ACTION_CREATE_AND_INVITE).putExtra("FriendUserName", friend)
                .putExtra("PlayerMax", 9).putExtra("PlayerMin", 2).putExtra("Package", GAME);
        // The package manager resolves the action to an exported activity, which another app needs
        // in order to start it.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.exported);
        Activity details = AppRunner.launch(TableDetailsActivity.class, intent);
        until(() -> received(friend, "joinnote", "\"type\":0", me));
        String tableId = App.getInstance().getCurrentTable().getTableId();
        // The second seat shows its wait marker for the invited friend.
        until(() -> details.findViewById(R.id.tv_wait_02).isShown());
        StubServer.call("/api/table/join/", "tableId", tableId, "username", friend);
        shows(details, "nick" + friend, "开始游戏");
        details.findViewById(R.id.iv_avatar_03).performClick();
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.gv_grid);
        // The third seat's avatar opens a dialog whose grid loads the friends; the test waits for
        // third's cell.
        until(() -> rowWith(grid, "nick" + third) != null);
        View seat = rowWith(grid, "nick" + third);
        grid.performItemClick(seat, grid.getPositionForView(seat), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_invite).performClick();
        // Inviting from the grid sends third a type 0 notice and marks the third seat as waiting.
        until(() -> received(third, "joinnote", "\"type\":0", tableId) && details.findViewById(R.id.tv_wait_03).isShown());
        details.findViewById(R.id.rl_name).performClick();
        Activity edit = next();
        assertEquals(TableNameEditActivity.class, edit.getClass());
        ((EditText) edit.findViewById(R.id.edt_name)).setText("周五牌局");
        edit.findViewById(R.id.btn_launch).performClick();
        until(edit::isFinishing);
        // Both screens were launched by the test, so the result is handed over by hand: the intent
        // details started for a result, and the edit screen's code and data.
        shadowOf(details).receiveResult(shadowOf(details).getNextStartedActivityForResult().intent,
                shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        shows(details, "周五牌局");
        details.findViewById(R.id.cb_enable_stranger_join).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The table must then turn up, under its new name, in the server's search for the city
        // locate gave.
        until(() -> StubServer.call("/api/table/querytab/", "currCity", city).contains("周五牌局"));
    }

    @Test
    public void theInviteDialogOffersTheKnownFriendsWhenTheServerAnswersAnErrorPage() throws Exception {
        login();
        Activity details = AppRunner.launch(TableDetailsActivity.class, new Intent(TableDetailsActivity.ACTION_CREATE_AND_INVITE)
                .putExtra("FriendUserName", friend).putExtra("PlayerMax", 9).putExtra("PlayerMin", 2).putExtra("Package", GAME));
        until(() -> details.findViewById(R.id.tv_wait_02).isShown());
        // a proxy in front of the server answers the friends list with a page of its own
        HttpServer api = ReflectionHelpers.getStaticField(ClassLoader.getSystemClassLoader().loadClass("stubserver.StubServer"), "api");
        // HttpServer routes each request to the context with the longest matching path prefix, so
        // this handler takes the friends list while it is registered.
        api.createContext("/api/contact/list", ex -> {
            byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes("UTF-8");
            // Status 200 with the page's byte length: the client gets an HTML body where it
            // expects the list.
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        try {
            details.findViewById(R.id.iv_avatar_03).performClick();
            GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.gv_grid);
            // The dialog must still show third, a contact the app already holds.
            until(() -> rowWith(grid, "nick" + third) != null);
        } finally {
            // Once removed, the friends list again goes to the server's own handlers for the tests
            // that follow.
            api.removeContext("/api/contact/list");
        }
    }

    @Test
    public void aPlayerOnTheTableDetailsScreenIsToldOnceThatTheTableWasDissolved() throws Exception {
        login();
        String tableId = createTable(friend, "9");
        // the game app asks this screen to join the friend's table
        Intent intent = new Intent(TableDetailsActivity.ACTION_JOIN).putExtra("TableId", tableId)
                .putExtra("Inviter", friend).putExtra("Type", "1");
        Activity details = AppRunner.launch(TableDetailsActivity.class, intent);
        // Joining through the action seats me at the friend's table and shows both players.
        shows(details, "nick" + friend, "nick" + me);
        // each join notice makes the screen fetch the table again (their answers may come in any order)
        StubServer.call("/api/table/join/", "tableId", tableId, "username", third);
        until(() -> received(me, "joinnote", third));
        // Lets the table fetches started by the join notice finish before the table is deleted.
        AppRunner.waitFor(500, () -> false);
        StubServer.call("/api/table/delete/", "tableId", tableId, "username", friend);
        String dissolved = details.getString(R.string.the_current_group);
        until(() -> toasts(dissolved) > 0 && details.isFinishing());
        AppRunner.waitFor(500, () -> false);
        // After the later answers had 500 ms to arrive, the dissolved toast was still shown once
        // only.
        assertEquals(1, toasts(dissolved));
    }

    @Test
    public void aJoinTheServerRefusesForAFullTableClosesTheWaitingRoom() throws Exception {
        login();
        String tableId = createTable(friend, "2");
        invite(friend, me, tableId);
        Activity wait = next();
        StubServer.call("/api/table/join/", "tableId", tableId, "username", third);
        shows(wait, "nick" + third);
        wait.findViewById(R.id.tv_confirm).performClick();
        until(wait::isFinishing);
        assertTrue(ShadowToast.showedToast("牌桌已满"));
        // 1 is invited: the refused join leaves me invited, not seated.
        assertEquals(1, joining(tableId, me));
    }

    // ---- helpers ----

    private void login() throws Exception {
        // main becomes the main screen whose tabs the tests click.
        main = AppRunner.login(me, "pw");
        // the app names its user to the socket server as the login completes, before a heartbeat is due
        assertTrue(AppRunner.waitFor(10000, () -> received(friend, "linestate", me)));
    }

    /** The device reports a place in this city, through Android's location service and geocoder. */
    private static void locate(String city) {
        // Set before the location is simulated, so the geocoder answers this city when the app
        // looks the location up.
        CityGeocoder.city = city;
        Context app = RuntimeEnvironment.getApplication();
        // A GPS location with default coordinates; CityGeocoder ignores the coordinates anyway.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
    }

    /** Android's geocoder answering the city the test puts the device in. */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        /**
         * Static and shared by all tests; each locate overwrites it, and it stays null until the
         * first call.
         */
        static String city;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setLocality(city);
            return Collections.singletonList(address);
        }
    }

    private static void installGame() {
        // Only the package names are filled in, enough for the package manager to find GAME.
        PackageInfo info = new PackageInfo();
        info.packageName = GAME;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = GAME;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** From the main screen, the game installed: create, pick the game and the friends, next: the waiting room. */
    private Activity createInApp(String... invitees) throws Exception {
        return create(gameSelector(), invitees);
    }

    /** 开牌桌 on the tables screen, with the game installed: the game selector opens. */
    private Activity gameSelector() throws Exception {
        installGame();
        // The tables tab is clicked on main, so login() must have run.
        return click(click(main.findViewById(R.id.tab_table)).findViewById(R.id.tv_create_table));
    }

    private static Activity create(Activity selector, String... invitees) throws Exception {
        Activity contacts = inviteScreen(selector);
        for (String invitee : invitees) {
            pick(contacts, invitee);
        }
        Activity wait = click(contacts.findViewById(R.id.tv_header_right));
        // The waiting room is returned only once the app holds a current table, so callers can
        // read its id at once.
        until(() -> App.getInstance().getCurrentTable() != null);
        return wait;
    }

    /** Picks the game in the game selector: its invite screen opens. */
    private static Activity inviteScreen(Activity selector) throws Exception {
        ListView games = selector.findViewById(R.id.lv_list);
        // Waits for at least two rows and clicks the one at index 1, the installed game, passing 1
        // as position and id.
        until(() -> games.getChildCount() > 1);
        games.performItemClick(games.getChildAt(1), 1, 1);
        return next();
    }

    private static void pick(Activity contacts, String username) throws Exception {
        ListView list = contacts.findViewById(R.id.contacts_listview);
        until(() -> rowWith(list, "nick" + username) != null);
        // The click goes to the row's container view, found by the friend's nick.
        rowWith(list, "nick" + username).findViewById(R.id.rll_item_container).performClick();
    }

    /** A finger drawn down the list from its top, and lifted. */
    private static void pull(View list) throws Exception {
        // Event i is stamped i*50 ms at x 50: down at y 10, moves to 60, 80 and 800, and up at 800
        // at 200 ms.
        int[] ys = {10, 60, 80, 800, 800};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            list.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, action, 50, ys[i], 0));
            // A check that holds at once makes until idle the looper 200 ms, once between events.
            until(() -> true);
        }
    }

    /** How many rows of the list hold this user. */
    private static int listed(ListView list, String username) {
        int count = 0;
        // Walks the adapter's items rather than the visible rows, so off-screen rows count too;
        // only User items are compared.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof User && username.equals(((User) item).getUsername())) {
                count++;
            }
        }
        return count;
    }

    /** How many toasts with this text were shown. */
    private static long toasts(String text) {
        // Reads each shown toast's text from its shadow's private field text; every toast the app
        // showed is counted.
        return shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
                .filter(t -> text.equals(ReflectionHelpers.getField(Shadow.extract(t), "text"))).count();
    }

    private static View rowWith(AbsListView list, String text) {
        // Looks only at laid-out children and returns the first whose visible texts hold the text,
        // or null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRunner.visibleTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The waiting room's seat showing this name. */
    private static View row(Activity wait, String name) {
        // Seats are looked up by the names row_01 to row_06. Only a shown seat whose tv_name
        // equals the name matches; otherwise it fails, listing the visible texts.
        for (int i = 1; i <= 6; i++) {
            View seat = wait.findViewById(wait.getResources().getIdentifier("row_0" + i, "id", wait.getPackageName()));
            if (seat.isShown() && name.equals(((TextView) seat.findViewById(R.id.tv_name)).getText().toString())) {
                return seat;
            }
        }
        throw new AssertionError("no seat of " + name + " in " + AppRunner.visibleTexts(wait.getWindow().getDecorView()));
    }

    private static View fragment(Activity activity, Class<? extends Fragment> cls) {
        // Returns the root view of the first fragment of the class; it fails with the class name
        // if none is attached.
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError(cls.getSimpleName());
    }

    private static String createTable(String owner, String playerMax) throws IOException {
        // The table is created as the owner's, type 0, seating 2 to playerMax, under the name the
        // tests look for.
        String json = StubServer.call("/api/table/create/", "username", owner, "tableName", "nick" + owner + "的牌桌",
                "package", GAME, "playerMin", "2", "playerMax", playerMax, "type", "0");
        // The id is read from the record object of the create answer.
        return new JsonParser().parse(json).getAsJsonObject().getAsJsonObject("record").get("tableId").getAsString();
    }

    /** The player's state at the table as the server keeps it: 0 seated, 1 invited. */
    private static int joining(String tableId, String user) throws IOException {
        // The search answer holds record.players; -1 means the user is not among them.
        for (JsonElement player : new JsonParser().parse(StubServer.call("/api/table/search/", "tableId", tableId))
                .getAsJsonObject().getAsJsonObject("record").getAsJsonArray("players")) {
            if (user.equals(player.getAsJsonObject().get("username").getAsString())) {
                return player.getAsJsonObject().get("joining").getAsInt();
            }
        }
        return -1;
    }

    /** Opens the table to strangers in this city, as its owner's switch does. */
    private static void updateTable(String tableId, String city) throws IOException {
        // type 1 with currCity opens the table to strangers searching that city.
        StubServer.call("/api/table/updateTable/", "tableId", tableId, "type", "1", "currCity", city);
    }

    private static void invite(String from, String to, String tableId) {
        // The server emits an invite event naming to as inviteuser and from as username, as if
        // from sent it.
        StubServer.emit("invite", "{\"inviteuser\":\"" + to + "\",\"username\":\"" + from + "\",\"tableId\":\"" + tableId + "\"}");
    }

    /** Whether the server sent this user an event whose JSON holds every part. */
    private static boolean received(String user, String event, String... parts) {
        // The server logs each message to a user as "event json". Matching on event plus a space
        // keeps "join" from matching a "joinnote ..." message.
        for (String message : StubServer.received(user)) {
            if (message.startsWith(event + " ") && containsAll(message, parts)) {
                return true;
            }
        }
        return false;
    }

    /** How many game ends the server told the friend of: one for each /account/state/ call. */
    private long ended(String tableId) {
        // Counts type 7 join notices for this table among the messages the friend got.
        return StubServer.received(friend).stream().filter(m -> m.startsWith("joinnote ") && containsAll(m, "\"type\":7", tableId)).count();
    }

    /**
     * With no parts it returns true, so received then matches on the event alone.
     */
    private static boolean containsAll(String text, String... parts) {
        for (String part : parts) {
            if (!text.contains(part)) {
                return false;
            }
        }
        return true;
    }

    private static Activity click(View view) throws Exception {
        view.performClick();
        return next();
    }

    /** Launches the next activity the app starts. */
    private static Activity next() throws Exception {
        Intent intent = nextIntent();
        // The started intent must name its component; the activity is launched with that same
        // intent.
        return AppRunner.launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    private static Intent nextIntent() throws Exception {
        final Intent[] next = new Intent[1];
        // The array carries the result out of the lambda. getNextStartedActivity removes the
        // intent it returns, so calls take the started intents one by one, in order.
        until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void shows(View root, String... texts) throws Exception {
        // Every text must be among the visible texts; their order does not matter.
        until(() -> AppRunner.visibleTexts(root).containsAll(Arrays.asList(texts)));
    }

    private static void shows(Activity activity, String... texts) throws Exception {
        shows(activity.getWindow().getDecorView(), texts);
    }

    private interface Check {
        boolean holds() throws Exception;
    }

    /** Lets time pass for the app (its delayed work and timers) until the check holds, 10 s at most. */
    private static void until(Check check) throws Exception {
        // Each round advances the looper 200 ms and sleeps 20 ms of real time. App timers
        // therefore run ahead of the clock: a 5 s delay passes in 25 rounds, about 0.5 s of real
        // time.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            if (check.holds()) {
                return;
            }
        }
        // One last check after the deadline fails with "timed out" if it still does not hold.
        assertTrue("timed out", check.holds());
    }
}
