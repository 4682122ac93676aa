/*
 * Runs the account tasks end to end through the real screens, with AppRunner standing in for
 * Android and StubServer answering the app's requests. Each test gets its own phone number, setUp
 * starts the server and tearDown logs out. Most steps use click, which taps a view and returns the
 * next screen the app starts. waitUntil fails the test when a condition does not hold within 30 s.
 * Server state is read back as JSON through user(), and results between screens are passed on by
 * returnResult.
 */
package com.torvator.offlinegambling.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.AppRunner;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.activity.GameBookSelectorActivity;
import com.torvator.offlinegambling.activity.LoginActivity;
import com.torvator.offlinegambling.activity.MessageActivity;
import com.torvator.offlinegambling.activity.MyMainActivity;
import com.torvator.offlinegambling.activity.NewFriendsActivity;
import com.torvator.offlinegambling.activity.PhoneInputActivity;
import com.torvator.offlinegambling.activity.RegisterActivity;
import com.torvator.offlinegambling.activity.SplashActivity;
import com.torvator.offlinegambling.activity.TableActivity;
import com.torvator.offlinegambling.activity.WaitStartActivity;
import com.torvator.offlinegambling.activity.WelcomeActivity;
import com.torvator.offlinegambling.hxClient.HXClientInit;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.util.SharedPreferencesHelper;
import com.torvator.offlinegambling.util.Utils;
import com.torvator.offlinegambling.widget.CustomDialog;
import com.torvator.offlinegambling.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import stubserver.Chat;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs, from the app's start: register, the logins, auto-login, invite link, main screen, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * JUnit creates a new instance for each test, so each test gets a fresh number.
     */
    private final String phone = AppRunner.newPhone();

    @Before
    public void setUp() {
        AppRunner.startServer();
    }

    @After
    public void tearDown() {
        // Ends the screens, the chat session and the saved login so the next test starts logged
        // out.
        AppRunner.logout();
    }

    @Test
    public void registerByPhoneWithAreaCodeAndResentCode() throws Exception {
        Activity input = click(welcome(), R.id.tv_register);
        final Activity area = click(input, R.id.rl_countries_area);
        final ListView list = area.findViewById(R.id.country_lvcountry);
        // The country list loads in the background; the adapter is only set once it has arrived.
        waitUntil(() -> list.getAdapter() != null);
        ((EditText) area.findViewById(R.id.filter_edit)).setText("香港");
        // Typing the filter narrows the list to one entry.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // Picking an entry finishes the area screen. Each screen runs under its own controller, so
        // its result reaches the input screen only through returnResult.
        returnResult(input, area);
        assertEquals("中国香港", text(input, R.id.tv_country_area));
        assertEquals("+852", text(input, R.id.edt_phone_prefix));

        Activity verify = typeNumber(input);
        String first = code(phone);
        // Moves the main looper's clock past the resend countdown so the tap below can ask for a
        // new code.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        verify.findViewById(R.id.tv_count_down).performClick();
        // The resend counts only once the server holds a code different from the first one.
        waitUntil(() -> !first.equals(StubServer.lastSmsCode(phone)));
        submitCode(verify, StubServer.lastSmsCode(phone));
        Activity register = AppRunner.followNext(5000);
        assertEquals(RegisterActivity.class, register.getClass());
        type(register, R.id.edt_nick, "小明");
        type(register, R.id.edt_password, "secret1");
        type(register, R.id.edt_confirm, "secret1");
        Activity main = click(register, R.id.btn_register);

        assertEquals(MyMainActivity.class, main.getClass());
        assertLoggedIn(phone, "secret1");
        assertEquals("小明", Me.getInstance().getNick());
        // Registration turns auto login on by itself.
        assertTrue(SharedPreferencesHelper.getBoolean("AutoLogin", false));
    }

    @Test
    public void existingNumberLogsInWithTheCodeAfterConfirming() throws Exception {
        // The number already has an account, so the code step leads to a confirm dialog instead of
        // the register screen.
        StubServer.call("/api/account/register", "username", phone, "password", Utils.passwordMd5("secret2"),
                "nick", "老用户");
        Activity verify = typeNumber(click(welcome(), R.id.tv_register));
        submitCode(verify, code(phone));
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();

        assertEquals(MyMainActivity.class, AppRunner.followNext(10000).getClass());
        // The user typed only a code, yet the stored password is the one the account was
        // registered with.
        assertLoggedIn(phone, "secret2");
        assertEquals("老用户", Me.getInstance().getNick());
    }

    @Test
    public void loginWithNameAndPasswordStoresAutoLogin() throws Exception {
        StubServer.call("/api/account/register", "username", phone, "password", Utils.passwordMd5("secret3"));
        Activity login = click(welcome(), R.id.tv_login);
        type(login, R.id.tv_name, phone);
        type(login, R.id.et_password, "wrong");
        login.findViewById(R.id.btn_login).performClick();
        // A wrong password shows both the chat server's failure toast and the server's message.
        waitUntil(() -> ShadowToast.showedToast("登陆聊天服务器失败"));
        assertTrue(ShadowToast.showedToast("wrong password"));

        type(login, R.id.et_password, "secret3");
        // performClick toggles the box; the assert below shows it ends checked.
        login.findViewById(R.id.cb_auto_login).performClick();
        assertEquals(MyMainActivity.class, click(login, R.id.btn_login).getClass());
        assertLoggedIn(phone, "secret3");
        assertTrue(SharedPreferencesHelper.getBoolean("AutoLogin", false));
    }

    @Test
    public void savedLoginWithAutoLoginGoesStraightToTheMainScreen() {
        AppRunner.registerAndLogin(phone, "secret4", true);
        Me.logout();  // a new start: what the login saved is read again
        // With auto login saved, the splash screen goes to the main screen without the welcome
        // screen.
        AppRunner.launch(SplashActivity.class, null);
        assertEquals(MyMainActivity.class, AppRunner.followNext(5000).getClass());
        assertEquals(phone, Me.getInstance().getUsername());
    }

    @Test
    public void weChatAndQqLoginsReachTheMainScreenAndAWeChatCodeServesOnce() throws Exception {
        Activity weChat = click(click(welcome(), R.id.tv_login), R.id.wechat_login_iv);
        assertEquals(WXEntryActivity.class, weChat.getClass());
        // The wait is long because the token exchange and the user data both come over the
        // network.
        assertEquals(MyMainActivity.class, AppRunner.followNext(20000).getClass());
        assertEquals("牌友小微", Me.getInstance().getNick());
        String wx = Me.getInstance().getUsername();
        // WeChat accounts get a wx prefix, and the server's record keeps the sex value it was
        // sent.
        assertTrue(wx.startsWith("wx") && user(wx).contains("\"sex\":\"2\""));
        assertEquals(wx, new HXClientInit(App.getInstance()).getUserName());

        AppRunner.logout();
        Activity login = click(welcome(), R.id.tv_login);
        AppRunner.launch(WXEntryActivity.class, weChat.getIntent());  // WeChat's answer again: its code is spent
        waitUntil(() -> ShadowToast.showedToast("授权失败"));
        // A used code must not open any screen.
        assertEquals(null, AppRunner.followNext(1000));
        // The QQ login runs from the login screen that is still open.
        assertEquals(MyMainActivity.class, click(login, R.id.qq_login_iv).getClass());
        assertEquals("牌友小Q", Me.getInstance().getNick());
        assertTrue(Me.getInstance().getUsername().startsWith("qq"));
        assertEquals(Me.getInstance().getUsername(), new HXClientInit(App.getInstance()).getUserName());
    }

    @Test
    public void mainScreenOpensTheFourHomeScreensAndCountsUnreadMessages() throws Exception {
        // A second account, so that a chat message can come from someone else.
        String friend = AppRunner.newPhone();
        StubServer.call("/api/account/register", "username", friend, "password", Utils.passwordMd5("x"));
        final MyMainActivity main = AppRunner.registerAndLogin(phone, "secret5");
        Class<?>[] screens = {TableActivity.class, GameBookSelectorActivity.class, NewFriendsActivity.class,
                MessageActivity.class};
        int[] tabs = {R.id.tab_table, R.id.tab_book, R.id.tab_friends, R.id.tab_message};
        // Each tab opens the screen at the same index in screens.
        for (int i = 0; i < tabs.length; i++) {
            Activity home = click(main, tabs[i]);
            assertEquals(screens[i], home.getClass());
            assertTrue(home.findViewById(R.id.ari_avatar).isShown());
            // The first back press only shows the exit toast and keeps the screen open; the second
            // one finishes it.
            home.onBackPressed();
            assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
            assertFalse(home.isFinishing());
            home.onBackPressed();
            assertTrue(home.isFinishing());
        }

        // One message from the friend makes the main screen's unread badge show 1.
        Chat.send(friend, phone, "在吗", false);
        waitUntil(() -> main.findViewById(R.id.tv_unread).isShown());
        assertEquals("1", text(main, R.id.tv_unread));
    }

    @Test
    public void inviteLinkOpensTheTableAfterLogin() throws Exception {
        String inviter = AppRunner.newPhone();
        AppRunner.registerAndLogin(inviter, "x");
        String table = StubServer.call("/api/table/create/", "username", inviter, "tableName", "周末局",
                "package", "com.torvator.dpdz", "playerMin", "2", "playerMax", "6", "fraction", "10");
        // Takes tableId out of the JSON reply; a reply holding "tableId":"t42" gives t42.
        String tableId = table.replaceAll(".*\"tableId\":\"([^\"]+)\".*", "$1");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.createInviteJoinTableUrl(tableId)));
        AppRunner.logout();
        // The manifest's filters must send the link to SplashActivity.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(SplashActivity.class.getName(), target.activityInfo.name);

        StubServer.call("/api/account/register", "username", phone, "password", Utils.passwordMd5("secret7"));
        // Opened while logged out, the app holds the table until the login is done.
        AppRunner.launch(SplashActivity.class, link);
        Activity welcome = AppRunner.followNext(5000);
        waitUntil(() -> welcome.findViewById(R.id.ll_buttons).isShown());
        Activity login = click(welcome, R.id.tv_login);
        type(login, R.id.tv_name, phone);
        type(login, R.id.et_password, "secret7");
        assertEquals(MyMainActivity.class, click(login, R.id.btn_login).getClass());
        // After the main screen, the app opens the table's waiting room by itself.
        Activity room = AppRunner.followNext(5000);
        assertEquals(WaitStartActivity.class, room.getClass());
        assertEquals("was_invited", room.getIntent().getAction());
        assertEquals(tableId, room.getIntent().getStringExtra("TableId"));
        assertEquals(inviter, room.getIntent().getStringExtra("InviteBy"));
        assertEquals("加入", text(room, R.id.tv_confirm));
        // The held table id is cleared once it has been used.
        assertEquals(null, App.getInstance().getInviteTableId());
    }

    @Test
    public void theServerSeesTheUserOnlineFromLoginToLogout() throws Exception {
        StubServer.call("/api/account/register", "username", phone, "password", Utils.passwordMd5("secret8"));
        // In this test, a registered user who has not logged in reads state 4, and a logged-in one
        // reads 0.
        assertTrue(user(phone).contains("\"state\":4"));
        // the app's clock stands still while these wait: no heartbeat comes due
        Activity settings = settings(AppRunner.login(phone, "secret8"));
        waitUntil(() -> user(phone).contains("\"state\":0"));
        settings.findViewById(R.id.tv_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(WelcomeActivity.class, AppRunner.followNext(5000).getClass());
        waitUntil(() -> user(phone).contains("\"state\":4"));
        // A second login must bring the state back to 0.
        AppRunner.login(phone, "secret8");
        waitUntil(() -> user(phone).contains("\"state\":0"));
    }

    @Test
    public void aLogoutDuringAnOutageKeepsTheSocketClosedWhenTheServerReturns() throws Exception {
        Activity settings = settings(AppRunner.registerAndLogin(phone, "secret11"));
        waitUntil(() -> user(phone).contains("\"state\":0"));
        // Counts the socket clients of every sandbox now connected, the app's included.
        final int before = StubServer.socketClients();
        // Stops the socket server so every client sees its connection drop.
        StubServer.socketServer(false);
        try {
            // the app hears the drop: socket.io retries and the app schedules its own reconnect
            AppRunner.waitFor(1500, () -> false);
            settings.findViewById(R.id.tv_logout).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            assertEquals(WelcomeActivity.class, AppRunner.followNext(5000).getClass());
        } finally {
            // Restarts the socket server even when an assert fails, so later tests find it
            // running.
            StubServer.socketServer(true);
        }
        // Moves the app's clock so that any reconnect the app has scheduled comes due.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        // sockets of other test sandboxes come back within socket.io's longest retry delay; the app's must not
        AppRunner.waitFor(8000, () -> StubServer.socketClients() >= before);
        // Fewer clients than before means the app's socket stayed closed.
        assertTrue(StubServer.socketClients() < before);
    }

    @Test
    public void changeTheBoundPhoneInSettings() throws Exception {
        Activity settings = settings(AppRunner.registerAndLogin(phone, "secret9"));
        Activity input = click(settings, R.id.rl_phone);
        assertEquals(PhoneInputActivity.ACTION_MODIFY_PHONE, input.getIntent().getAction());
        // The phone number goes into edt_verify_code, the same field that typeNumber fills.
        type(input, R.id.edt_verify_code, "13900001111");
        input.findViewById(R.id.btn_next).performClick();
        // The input screen finishes once the server has taken the new number; only then can its
        // result be passed on.
        waitUntil(input::isFinishing);
        returnResult(settings, input);
        assertEquals("13900001111", text(settings, R.id.tv_phone));
        assertEquals("13900001111", Me.getInstance().getTelphone());
        assertTrue(user(phone).contains("\"telphone\":\"13900001111\""));
    }

    @Test
    public void logoutReturnsToWelcomeAndANewStartShowsIt() throws Exception {
        Activity settings = settings(AppRunner.registerAndLogin(phone, "secret10", true));
        settings.findViewById(R.id.tv_logout).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirms the logout even though auto login was saved at registration.
        confirm.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(WelcomeActivity.class, AppRunner.followNext(5000).getClass());
        assertFalse(Me.getInstance().isLogin());
        assertEquals(null, new HXClientInit(App.getInstance()).getUserName());

        // A new start reads the saved state again, which must now lead to the welcome screen.
        Me.logout();
        AppRunner.launch(SplashActivity.class, null);
        Activity welcome = AppRunner.followNext(5000);
        assertEquals(WelcomeActivity.class, welcome.getClass());
        waitUntil(() -> welcome.findViewById(R.id.ll_buttons).isShown());
    }

    @Test
    public void areaFilterTypedWhileTheListLoadsIsApplied() {
        Activity area = click(click(welcome(), R.id.tv_register), R.id.rl_countries_area);
        ListView list = area.findViewById(R.id.country_lvcountry);
        ((EditText) area.findViewById(R.id.filter_edit)).setText("香港");   // before the list has loaded
        // The filter typed earlier must still take effect once the list arrives.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
    }

    @Test
    public void wrongOrMissingInputShowsTheAppsMessages() throws Exception {
        Activity input = click(welcome(), R.id.tv_register);
        input.findViewById(R.id.btn_next).performClick();
        assertEquals("手机号码为空", ShadowToast.getTextOfLatestToast());
        Activity verify = typeNumber(input);
        verify.findViewById(R.id.btn_submit).performClick();
        assertEquals("请填写验证码", ShadowToast.getTextOfLatestToast());
        submitCode(verify, "000000");
        waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));

        // Opens a second verify screen for a three-digit number, which the server refuses at the
        // code step.
        Activity shortNumber = typeNumber(input, "123");
        submitCode(shortNumber, "123456");
        waitUntil(() -> "手机号错误".equals(ShadowToast.getTextOfLatestToast()));

        // Goes back to the first verify screen with the real code to reach the register screen.
        submitCode(verify, code(phone));
        Activity register = AppRunner.followNext(5000);
        register.findViewById(R.id.btn_register).performClick();
        assertEquals("昵称不能为空!", ShadowToast.getTextOfLatestToast());
        type(register, R.id.edt_nick, "小明");
        type(register, R.id.edt_password, "abc");
        type(register, R.id.edt_confirm, "abd");
        register.findViewById(R.id.btn_register).performClick();
        assertEquals("两次密码不一致!", ShadowToast.getTextOfLatestToast());

        // An empty name and password are refused before any request is sent.
        Activity login = AppRunner.launch(LoginActivity.class, null);
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("用户名或密码为空", ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers ----

    /** The user's record on the server, as JSON. */
    private static String user(String name) {
        try {
            // The search reply holds the fields these tests check, such as state, sex and
            // telphone.
            return StubServer.call("/api/account/search", "username", name);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Activity welcome() {
        AppRunner.launch(SplashActivity.class, null);
        final Activity welcome = AppRunner.followNext(5000);
        // The buttons show some time after the welcome screen opens.
        waitUntil(() -> welcome.findViewById(R.id.ll_buttons).isShown());
        return welcome;
    }

    private Activity typeNumber(Activity input) {
        return typeNumber(input, phone);
    }

    private static Activity typeNumber(Activity input, String number) {
        type(input, R.id.edt_verify_code, number);
        Activity verify = click(input, R.id.btn_next);
        // The verify screen repeats the number it was opened for.
        assertEquals(number, text(verify, R.id.tv_phone));
        return verify;
    }

    /** The code the server sent to the number. */
    private static String code(final String number) {
        // The code is sent in the background, so this waits until the server has one for the
        // number.
        waitUntil(() -> StubServer.lastSmsCode(number) != null);
        return StubServer.lastSmsCode(number);
    }

    private static void submitCode(Activity verify, String code) {
        type(verify, R.id.edt_verify_code, code);
        verify.findViewById(R.id.btn_submit).performClick();
    }

    private static Activity settings(Activity main) {
        // Settings are reached through the table tab, the avatar and the settings row.
        Activity center = click(click(main, R.id.tab_table), R.id.ari_avatar);
        return click(center, R.id.ll_settings);
    }

    private static void assertLoggedIn(String username, String password) {
        Me me = Me.getInstance();
        assertTrue(me.isLogin());
        assertEquals(username, me.getUsername());
        // The app and the chat client both keep the MD5 of the password, not the password itself.
        assertEquals(Utils.passwordMd5(password), me.getPassword());
        HXClientInit chat = new HXClientInit(App.getInstance());
        assertEquals(username, chat.getUserName());
        assertEquals(Utils.passwordMd5(password), chat.getPassword());
    }

    /** Android hands the result of a finished screen to the screen that started it for one. */
    private static void returnResult(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        // Hands over the finished screen's intent, result code and result data as the caller's
        // onActivityResult would get them.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** Clicks a view and follows the screen it opens (null when none opens within a while). */
    private static Activity click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Waits up to 20 s for the next screen.
        return AppRunner.followNext(20000);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void waitUntil(AppRunner.Condition condition) {
        // The 30 s limit is real time while the main looper runs; if the condition does not hold
        // by then, the test fails.
        assertTrue(AppRunner.waitFor(30000, condition));
    }
}
