/*
 * Checks where the app goes on start. Each test starts StubServer, launches SplashActivity as the
 * launcher would, follows the next activity it starts and expects WelcomeActivity. tearDown closes
 * the opened screens so the next test starts fresh.
 */
package com.torvator.offlinegambling;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.torvator.offlinegambling.activity.SplashActivity;
import com.torvator.offlinegambling.activity.WelcomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        AppRunner.closeAll();
    }

    @Test
    public void startWithoutChatLoginShowsWelcomeButtons() {
        AppRunner.startServer();
        AppRunner.launch(SplashActivity.class, null);
        // followNext returns null if nothing starts within 5 s; getClass on that would fail the
        // test.
        final Activity welcome = AppRunner.followNext(5000);
        assertEquals(WelcomeActivity.class, welcome.getClass());
        // The buttons appear some time after the screen opens, so the test waits for them.
        assertTrue(AppRunner.waitFor(5000, new AppRunner.Condition() {
            @Override
            public boolean holds() {
                return welcome.findViewById(R.id.ll_buttons).getVisibility() == View.VISIBLE;
            }
        }));
        assertTrue(welcome.findViewById(R.id.tv_login).isShown());
        assertTrue(welcome.findViewById(R.id.tv_register).isShown());
    }

    @Test
    public void linkWithDataThatIsNotBase64StillOpensTheWelcomeScreen() {
        AppRunner.startServer();
        // An invite link whose data parameter is not Base64 must still lead to the welcome screen,
        // not stop the start.
        AppRunner.launch(SplashActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://api.example:8088/invite?data=not*base64")));
        assertEquals(WelcomeActivity.class, AppRunner.followNext(5000).getClass());
    }
}
