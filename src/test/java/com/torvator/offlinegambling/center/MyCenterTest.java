/*
 * Drives my centre, profile editing and the settings screens through the app's own views against a
 * stub server, with Robolectric's shadows standing in for toasts, dialogs and started activities.
 * Each test logs in as a fresh user, opens my centre through the tables screen's header avatar,
 * and checks what the screens show against what the server stores, read back through the account
 * search call. Activity results are not delivered on their own here, so the tests pass each result
 * back with receiveResult. Waits poll for up to a few seconds, because every screen answers only
 * after a server round trip.
 */
package com.torvator.offlinegambling.center;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvator.offlinegambling.AppRunner;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.activity.GameSelectorActivity;
import com.torvator.offlinegambling.activity.MyCenterActivity;
import com.torvator.offlinegambling.activity.MyMainActivity;
import com.torvator.offlinegambling.activity.SettingsActivity;
import com.torvator.offlinegambling.activity.SugesstActivity;
import com.torvator.offlinegambling.activity.UpdateUserInfoActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.StubServer.call;

/** My centre, profile and settings: each job from the main screen, through a home screen's header avatar. */
@RunWith(RobolectricTestRunner.class)
public class MyCenterTest {

    /**
     * Set by each login to a fresh phone number; user() and the results posted by the tests refer
     * to it.
     */
    private String me;

    @After
    public void tearDown() {
        // Logging out after each test keeps the next test's login from starting inside the
        // previous session.
        AppRunner.logout();
    }

    private MyMainActivity login() {
        me = AppRunner.newPhone();
        return AppRunner.registerAndLogin(me, "secret1");
    }

    /** The tables home screen, then my centre through its header avatar. */
    private MyCenterActivity openCenter(MyMainActivity main) {
        main.findViewById(R.id.tab_table).performClick();
        // Waits for the tables screen before tapping its avatar, then waits again for my centre.
        AppRunner.followNext(5000).findViewById(R.id.ari_avatar).performClick();
        return (MyCenterActivity) AppRunner.followNext(5000);
    }

    private Activity openFromSettings(int id) {
        openCenter(login()).findViewById(R.id.ll_settings).performClick();
        // Works for any settings row whose id starts a new activity; the result is cast by the
        // caller.
        AppRunner.followNext(5000).findViewById(id).performClick();
        return AppRunner.followNext(5000);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean waitToast(final String text, long ms) {
        // Only the latest toast is compared, so an earlier matching toast followed by another one
        // does not count; the wait's outcome is returned so that callers can assert either way.
        return AppRunner.waitFor(ms, new AppRunner.Condition() {
            @Override
            public boolean holds() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private static JSONObject user(String username) throws Exception {
        // Returns the server's stored account, so tests can check what a screen saved rather than
        // what it shows.
        return new JSONObject(call("/api/account/search", "username", username)).getJSONObject("record");
    }

    private static Intent nextStarted(long ms) {
        // The anonymous condition cannot assign a local variable, so the found intent is passed
        // out through a one-element array.
        final Intent[] next = new Intent[1];
        AppRunner.waitFor(ms, new AppRunner.Condition() {
            @Override
            public boolean holds() {
                // getNextStartedActivity removes the intent it returns, so each poll that finds
                // one consumes it; on timeout null is returned.
                return (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;
            }
        });
        return next[0];
    }

    @Test
    public void centreShowsProfileAndStatsFromGameRecords() throws Exception {
        MyMainActivity main = login();
        // the game app reports a finished game at my table: two hands, +20.00 and -7.50 for me
        String key = new JSONObject(call("/api/table/create", "username", me, "tableName", "t"))
                .getJSONObject("record").getString("offlinekey");
        // The two hands are 2000 and -750 hundredths, so the one game nets 20.00 - 7.50 = 12.5 for
        // me.
        stubserver.StubServer.postResults("{\"offlinekey\":\"" + key + "\",\"hands\":[[{\"username\":\"" + me
                + "\",\"wincoin\":2000}],[{\"username\":\"" + me + "\",\"wincoin\":-750}]]}");
        final MyCenterActivity center = openCenter(main);
        // The stats arrive after my centre opens, so the test waits for the game count before
        // reading the other fields.
        AppRunner.waitFor(5000, new AppRunner.Condition() {
            @Override
            public boolean holds() {
                return text(center, R.id.tv_playing_count).equals("1");
            }
        });
        assertEquals("1", text(center, R.id.tv_playing_count));
        assertEquals("12.5", text(center, R.id.tv_highest_winnings));
        // One game with a positive net gives a win rate of 1 out of 1.
        assertEquals("100%", text(center, R.id.tv_win_rate));
        assertEquals("nick" + me, text(center, R.id.tv_name));
        assertEquals(me, text(center, R.id.tv_user_name));
        // Only the first ten characters of the stored register time are expected on screen.
        assertEquals(user(me).getString("registerTime").substring(0, 10), text(center, R.id.tv_register_date));
    }

    @Test
    public void editAvatarNickAndSex() throws Exception {
        MyCenterActivity center = openCenter(login());
        center.findViewById(R.id.rl_info).performClick();
        // Peeking leaves the request queued for followNext, and its intent is kept to hand the
        // edit screen's result back to my centre at the end.
        Intent editRequest = shadowOf(center).peekNextStartedActivityForResult().intent;
        UpdateUserInfoActivity edit = (UpdateUserInfoActivity) AppRunner.followNext(5000);

        // avatar from the gallery: the host's gallery and crop app writes the picture where it is asked to
        edit.findViewById(R.id.user_head_container_rl).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_select_from_photo).performClick();
        // The gallery request is taken from the edit screen's queue; the next line drops the same
        // start from the application's queue of started activities.
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The picture is written to the file named in the request's EXTRA_OUTPUT, as the picker
        // app would do, before the result is delivered.
        FileOutputStream out = new FileOutputStream(((Uri) pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The old drawable is kept so the test can check afterwards that the upload replaced the
        // image object.
        Drawable avatar = ((ImageView) edit.findViewById(R.id.iv_avatar)).getDrawable();
        // A null result intent is enough because the picture is read from the EXTRA_OUTPUT file.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, null);
        assertTrue(waitToast("上传成功!", 5000));
        assertTrue(user(me).getString("photoUrl").startsWith("http://api.example:8088/files/avatar/" + me));
        assertNotSame(avatar, ((ImageView) edit.findViewById(R.id.iv_avatar)).getDrawable());

        // nick
        edit.findViewById(R.id.user_name_container_rl).performClick();
        Intent nickRequest = shadowOf(edit).peekNextStartedActivityForResult().intent;
        Activity nick = AppRunner.followNext(5000);
        ((EditText) nick.findViewById(R.id.edt_name)).setText("Ace");
        nick.findViewById(R.id.btn_launch).performClick();
        assertTrue(waitToast("修改资料成功!", 5000));
        // The nick screen's own result code and intent are passed back, so the edit screen shows
        // only what that screen returned.
        shadowOf(edit).receiveResult(nickRequest, shadowOf(nick).getResultCode(), shadowOf(nick).getResultIntent());
        assertEquals("Ace", text(edit, R.id.username_tv));

        // sex: the picker opens on the stored one (man); the user picks woman
        edit.findViewById(R.id.user_sex_container_rl).performClick();
        Dialog sex = ShadowDialog.getLatestDialog();
        // The tick on man and none on woman show that the picker opened on the stored sex.
        assertEquals(View.VISIBLE, sex.findViewById(R.id.select_man_iv).getVisibility());
        assertEquals(View.INVISIBLE, sex.findViewById(R.id.select_woman_iv).getVisibility());
        sex.findViewById(R.id.select_woman_rl).performClick();
        assertTrue(waitToast("修改成功", 5000));
        assertEquals("女", text(edit, R.id.user_sex_tv));
        assertEquals("Ace", user(me).getString("nick"));
        // The server stores woman as "1", while the edit screen shows it as "女".
        assertEquals("1", user(me).getString("sex"));

        // back in my centre
        edit.findViewById(R.id.tv_header_left).performClick();
        // Leaving the edit screen returns a result that makes my centre show the new nick.
        shadowOf(center).receiveResult(editRequest, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("Ace", text(center, R.id.tv_name));
    }

    @Test
    public void updateDownloadsTheApkAndStartsTheInstaller() throws Exception {
        login().findViewById(R.id.tab_table).performClick();
        Activity table = AppRunner.followNext(5000);
        // the game list, which downloads through the same service, stays open below the settings
        table.findViewById(R.id.tv_create_table).performClick();
        assertTrue(AppRunner.followNext(5000) instanceof GameSelectorActivity);
        table.findViewById(R.id.ari_avatar).performClick();
        AppRunner.followNext(5000).findViewById(R.id.ll_settings).performClick();
        SettingsActivity settings = (SettingsActivity) AppRunner.followNext(5000);
        // "later" first, then the update after all
        updateDialog(settings).findViewById(R.id.cancel_btn).performClick();
        View dialog = updateDialog(settings);
        // The dialog names the server's newer version, 1.1, after the version prompt text.
        assertTrue(AppRunner.visibleTexts(dialog).contains(settings.getString(R.string.find_new_version) + "1.1"));
        dialog.findViewById(R.id.sure_btn).performClick();
        // The download runs in a service that Robolectric only starts when told to.
        AppRunner.runServices();

        // The installer is started by an intent once the download ends, so the test waits up to
        // ten seconds for it.
        Intent installer = nextStarted(10000);
        assertNotNull(installer);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        File apk = new File(installer.getData().getPath());
        // The file is named after the app name and the offered version, for example name_1.1.apk.
        assertEquals(settings.getString(R.string.app_name) + "_1.1.apk", apk.getName());
        assertEquals("100%", text(dialog.findViewById(R.id.progress_data_tv)));
        assertTrue(apk.length() > 0);

        // the APK is found as already downloaded: no second download dialog
        dialog.findViewById(R.id.cancel_update_btn).performClick();
        // Lets the dialog's dismissal finish before the toast count is taken, so a late toast from
        // the closing dialog does not pass the wait below.
        AppRunner.idle();
        final int toasts = ShadowToast.shownToastCount();
        settings.findViewById(R.id.rl_update).performClick();
        // A second tap is expected to end in a toast and no dialog, because the APK file for 1.1
        // already exists.
        AppRunner.waitFor(5000, new AppRunner.Condition() {
            @Override
            public boolean holds() {
                return ShadowToast.shownToastCount() > toasts;
            }
        });
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("dialogFragment"));
    }

    /** Taps "update" and answers the dialog's view once the server's answer has shown it. */
    private static View updateDialog(final SettingsActivity settings) {
        // Runs pending main-thread work first, so a dialog that is still closing is not taken for
        // the new one.
        AppRunner.idle();
        settings.findViewById(R.id.rl_update).performClick();
        AppRunner.waitFor(5000, new AppRunner.Condition() {
            @Override
            public boolean holds() {
                return settings.getSupportFragmentManager().findFragmentByTag("dialogFragment") != null;
            }
        });
        // The dialog is found by its fragment tag, and its decor view is returned so that tests
        // can read texts and click its buttons.
        return ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("dialogFragment"))
                .getDialog().getWindow().getDecorView();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void updateSaysLatestWhenTheServerHasNoNewerVersion() throws Exception {
        // The installed version is set to 1.1, the version the server offers in the update test,
        // before any screen reads it, so the server has nothing newer.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.1";
        openCenter(login()).findViewById(R.id.ll_settings).performClick();
        SettingsActivity settings = (SettingsActivity) AppRunner.followNext(5000);
        settings.findViewById(R.id.rl_update).performClick();
        assertTrue(waitToast("已是最新版本", 5000));
        // With nothing newer, the toast is the only answer and no update dialog fragment is added.
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("dialogFragment"));
    }

    @Test
    public void suggestionIsSentAndThanked() throws Exception {
        SugesstActivity suggest = (SugesstActivity) openFromSettings(R.id.tv_suggest);
        ((EditText) suggest.findViewById(R.id.suggest_text)).setText("更多游戏");
        suggest.findViewById(R.id.suggest_submit).performClick();
        assertTrue(waitToast(suggest.getString(R.string.suggest_thx), 5000));
        // After thanking, the screen is expected to close itself.
        assertTrue(suggest.isFinishing());
    }

    @Test
    public void emptyOrCancelledSuggestionIsNotThanked() throws Exception {
        SugesstActivity suggest = (SugesstActivity) openFromSettings(R.id.tv_suggest);
        EditText input = (EditText) suggest.findViewById(R.id.suggest_text);
        View submit = suggest.findViewById(R.id.suggest_submit);
        // Text made only of spaces keeps the submit button disabled.
        input.setText("   ");
        assertFalse(submit.isEnabled());
        // Clicking anyway is expected to show the hint asking for input instead of sending
        // anything.
        submit.performClick();
        assertEquals(suggest.getString(R.string.suggest_input), ShadowToast.getTextOfLatestToast());

        // back on the loading dialog cancels the request that is under way
        input.setText("更多游戏");
        submit.performClick();
        // The back key is sent to the loading dialog straight after submit, while the request is
        // still running.
        ShadowDialog.getLatestDialog().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Only a wait that runs out can show that no thanks came, so the wait is kept short at one
        // second.
        assertFalse(waitToast(suggest.getString(R.string.suggest_thx), 1000));
        assertFalse(suggest.isFinishing());
    }

    @Test
    public void aboutShowsNameAndVersion() throws Exception {
        Activity about = openFromSettings(R.id.tv_about);
        // The expected version is read from the package manager, so the check does not depend on
        // any fixed version number.
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertTrue(AppRunner.visibleTexts(about.getWindow().getDecorView()).contains(about.getString(R.string.app_name)));
        // The label is the version prompt text, a space and the version name.
        assertTrue(AppRunner.visibleTexts(about.getWindow().getDecorView()).contains("版本 " + version));
    }
}
