/*
 * Drives the records screens end to end against a stub server: each test registers two players,
 * plays poker tables between them through the server's table and results calls, then walks from
 * the main screen's records tab through the game list, the month's book, one session's totals and
 * that session's hands. Amounts go to the server in hundredths and are expected on screen divided
 * by 100, so 1250 is shown as 12.5. The helpers share the fields me, other and main, so login must
 * run before play or openSelector. Every screen check polls for up to five seconds, because the
 * screens fill in from server answers.
 */
package com.torvator.offlinegambling.book;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torvator.offlinegambling.AppRunner;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.activity.BoardBookActivity;
import com.torvator.offlinegambling.activity.BookActivity;
import com.torvator.offlinegambling.activity.BookDetailActivity;
import com.torvator.offlinegambling.activity.GameBookSelectorActivity;
import com.torvator.offlinegambling.util.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The records jobs: games with records, a month's totals, one session's totals and its hands. */
@RunWith(RobolectricTestRunner.class)
public class BooksTest {

    /**
     * JUnit builds a new instance for each test, so each test gets fresh phone numbers as
     * usernames and never sees another test's records.
     */
    private final String me = AppRunner.newPhone();
    private final String other = AppRunner.newPhone();
    /**
     * Set by login; openSelector clicks its records tab.
     */
    private Activity main;

    @After
    public void tearDown() {
        // Logging out after each test keeps the next test's registerAndLogin from starting inside
        // a session that is already logged in.
        AppRunner.logout();
    }

    @Test
    public void gamesWithRecordsRefreshAndOpenTheGameBook() throws Exception {
        login();
        // One win of 12.5 gives the selector's single record; the later play(-300) brings the
        // total to 12.5 - 3.0 = 9.5 and the count to two.
        play(1250);
        Activity selector = openSelector();
        shows(selector, "德州扑克", "赢得+12.5", "1条记录");
        play(-300);
        // The second game is only seen after a pull to refresh, which checks that the list reloads
        // from the server rather than keeping its first answer.
        pull(selector.findViewById(R.id.ptr_list));
        shows(selector, "赢得+9.5", "2条记录");
        // The game's row is at position 1 of the refreshable list, as openBook also expects.
        Activity book = clickRow(((PullToRefreshListView) selector.findViewById(R.id.ptr_list)).getRefreshableView(), 1);
        assertEquals(BookActivity.class, book.getClass());
        assertEquals(5, book.getIntent().getIntExtra("GameId", 0));
        shows(book, "德州扑克账本");
    }

    @Test
    public void monthlyTotalsShowWinLossNetAndSessions() throws Exception {
        login();
        play(1250);
        play(-300);
        Activity book = openBook();
        // Month totals for +12.5 and -3.0: won 12.5, lost 3.0, net +9.5, plus one line for each
        // session.
        shows(book, "赢+12.5", "输3.0", "+9.5", "输了-3.0", "赢了12.5");
    }

    @Test
    public void aMonthWithNoRecordsShowsTheEmptyHintAndZeros() throws Exception {
        login();
        play(1250);
        final Activity book = openBook();
        shows(book, "赢+12.5");
        book.findViewById(R.id.tv_month).performClick();
        // Tapping the month label is expected to open a date picker as the latest dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // the month is picked: the day's spinner is hidden
        assertEquals(View.GONE, picker.getDatePicker().findViewById(Resources.getSystem().getIdentifier("day", "id", "android")).getVisibility());
        Calendar last = Calendar.getInstance();
        last.add(Calendar.MONTH, -1);
        // The day is forced to 1, so the chosen date exists in every month; the previous month is
        // used because it has no records, since both plays ran today.
        picker.updateDate(last.get(Calendar.YEAR), last.get(Calendar.MONTH), 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Calendar months count from 0, hence the + 1 for the month label the book shows.
        shows(book, "赢0", "输0.0", "+0.0", "暂无记录", (last.get(Calendar.MONTH) + 1) + "月");
        assertEquals(0, ((ListView) book.findViewById(R.id.lv_list)).getCount());
    }

    @Test
    public void aSessionRowOpensItsTotalsAndStepsThroughTheMonth() throws Exception {
        login();
        play(1250);
        play(-300);
        // Row 0 is expected to be the later session, the -3.0 one, so ib_next steps back to the
        // +12.5 session and ib_previous returns.
        Activity detail = clickRow((ListView) openBook().findViewById(R.id.lv_list), 0);
        assertEquals(BookDetailActivity.class, detail.getClass());
        // Each session lists both players with opposite amounts, as hand() makes every hand
        // zero-sum.
        shows(detail, "nick" + me, "输了-3.0", "nick" + other, "赢了3.0");
        detail.findViewById(R.id.ib_next).performClick();
        shows(detail, "赢了12.5", "输了-12.5");
        detail.findViewById(R.id.ib_previous).performClick();
        shows(detail, "输了-3.0", "赢了3.0");
    }

    @Test
    public void theHandsOfASessionShowEachHandWithMyCards() throws Exception {
        login();
        play(1250);
        Activity detail = clickRow((ListView) openBook().findViewById(R.id.lv_list), 0);
        shows(detail, "赢了12.5");
        // the session's totals list the other players before me
        assertEquals(Arrays.asList("nick" + other, "输了-12.5", "nick" + me, "赢了12.5"),
                AppRunner.visibleTexts(detail.findViewById(R.id.lv_list)));
        Activity board = clickRow((ListView) detail.findViewById(R.id.lv_list), 0);
        assertEquals(BoardBookActivity.class, board.getClass());
        // play(1250) splits into hands of 1000 and 250, so hand 1 shows 10.0 and hand 2 shows 2.5;
        // the trailing space in the other player's line must match exactly, since shows compares
        // whole strings.
        shows(board, "1", "赢了10.0", "玩家nick" + other + "输了-10.0 ", "2", "赢了2.5");
        // Card images are checked by the resource each drawable was made from, not by any shown
        // text.
        assertEquals(R.drawable.iconred, resId(board.findViewById(R.id.pv_hand1).findViewById(R.id.iv_poker_type)));
        assertEquals(R.drawable.iconspade, resId(board.findViewById(R.id.pv_hand2).findViewById(R.id.iv_poker_type)));
        assertEquals(R.drawable.iconblock, resId(board.findViewById(R.id.pv_public5).findViewById(R.id.iv_poker_type)));
        assertEquals(R.drawable.cardnb8, resId(board.findViewById(R.id.pv_public5).findViewById(R.id.iv_poker_value)));
    }

    private void login() throws Exception {
        AppRunner.startServer();
        // The other player is registered straight on the server with a hashed password, so that
        // table join can name him without a second login through the app.
        StubServer.call("/api/account/register", "username", other, "password", Utils.passwordMd5("pw"), "nick", "nick" + other);
        main = AppRunner.registerAndLogin(me, "secret1");
    }

    /** A table of the poker game begun by me with the other player, then its two hands reported as the game would. */
    private void play(int myWin) throws Exception {
        // Creates a table as me; its answer carries the table id used to join and begin, and the
        // key used to post results.
        String table = StubServer.call("/api/table/create/", "username", me, "tableName", "t", "package", "com.torvator.dpdz",
                "playerMin", "2", "playerMax", "9", "type", "0");
        String tableId = record(table, "tableId"), key = record(table, "offlinekey");
        StubServer.call("/api/table/join/", "tableId", tableId, "inviteName", me, "type", "1", "username", other);
        // Results are posted only after the table has begun, and the test stops here if the server
        // refuses to begin.
        assertTrue(StubServer.call("/api/table/begin/", "tableId", tableId, "username", me).contains("\"success\":true"));
        // A win is split as 1000 plus the rest, and a loss stays whole in the first hand with 0 in
        // the second: 1250 gives 1000 and 250, -300 gives -300 and 0.
        int first = myWin > 0 ? 1000 : myWin;
        String hands = "[" + hand(first) + "," + hand(myWin - first) + "]";
        assertTrue(StubServer.postResults("{\"offlinekey\":\"" + key + "\",\"hands\":" + hands + "}").contains("\"success\":true"));
    }

    /** One hand: me with the queen of hearts and the ace of spades, diamonds 1 to 4 and 8 on the board. */
    private String hand(int myWin) {
        // The other player's wincoin is the negative of mine, so every hand nets to zero between
        // the two.
        return "[{\"username\":\"" + me + "\",\"wincoin\":" + myWin + ",\"pai1\":140,\"pai2\":257,\"paigg\":\"33|34|35|36|40\"},"
                + "{\"username\":\"" + other + "\",\"wincoin\":" + (-myWin) + ",\"pai1\":66,\"pai2\":67,\"paigg\":\"33|34|35|36|37\"}]";
    }

    private static String record(String json, String field) {
        // Server answers wrap their payload in a "record" object; the field is read as a string
        // even when it is numeric.
        return new JsonParser().parse(json).getAsJsonObject().getAsJsonObject("record").get(field).getAsString();
    }

    private Activity openSelector() {
        main.findViewById(R.id.tab_book).performClick();
        // Waits up to five seconds for the activity the tab starts and fails the class check if
        // another screen opened.
        Activity selector = AppRunner.followNext(5000);
        assertEquals(GameBookSelectorActivity.class, selector.getClass());
        return selector;
    }

    private Activity openBook() {
        Activity selector = openSelector();
        shows(selector, "德州扑克");
        // Position 1 is the game's row, as in gamesWithRecordsRefreshAndOpenTheGameBook.
        Activity book = clickRow(((PullToRefreshListView) selector.findViewById(R.id.ptr_list)).getRefreshableView(), 1);
        shows(book, "德州扑克账本");
        return book;
    }

    private static Activity clickRow(final ListView list, final int position) {
        AppRunner.waitFor(5000, new AppRunner.Condition() {
            @Override
            public boolean holds() {
                // A row exists as a child only once the list has laid it out, so position 2 needs
                // at least three children.
                return list.getChildCount() > position;
            }
        });
        // Clicks the row as the list's own item-click path would, with its view, position and id,
        // then follows the activity this starts.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        return AppRunner.followNext(5000);
    }

    private static void shows(final Activity activity, final String... texts) {
        final View root = activity.getWindow().getDecorView();
        AppRunner.waitFor(5000, new AppRunner.Condition() {
            @Override
            public boolean holds() {
                // Each text must match a whole visible string; order does not matter and extra
                // texts are allowed.
                return AppRunner.visibleTexts(root).containsAll(Arrays.asList(texts));
            }
        });
        // Reads again after the wait so that a timeout fails with every visible text listed next
        // to the expected ones.
        List<String> seen = AppRunner.visibleTexts(root);
        assertTrue(seen + " lacks " + Arrays.toString(texts), seen.containsAll(Arrays.asList(texts)));
    }

    /** A finger drawn slowly down the list from its top, then lifted. */
    private static void pull(View list) {
        // Steps of 20 from 0 to 1000 give 51 events: DOWN at 0, UP at 1000 and 49 MOVEs between,
        // all at x = 50.
        for (int y = 0; y <= 1000; y += 20) {
            int action = y == 0 ? MotionEvent.ACTION_DOWN : y == 1000 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // The event time equals y, so the whole pull spans one second of event time.
            list.dispatchTouchEvent(MotionEvent.obtain(0, y, action, 50, y, 0));
        }
    }

    private static int resId(View image) {
        // Robolectric's shadow records which resource id a drawable was created from.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }
}
