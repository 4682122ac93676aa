package com.torvator.offlinegambling;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.torvator.offlinegambling.activity.LoginActivity;
import com.torvator.offlinegambling.activity.MyMainActivity;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.service.DownloadService;
import com.torvator.offlinegambling.util.Utils;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the tests and the start command: starts the replacement server,
 * launches activities as the system would and follows the ones they start.
 */
public class AppRunner {

    private static final List<ActivityController<?>> sControllers = new ArrayList<ActivityController<?>>();

    public static void startServer() {
        stubserver.StubServer.start();
    }

    /** Registers a phone user on the server (its chat account too) and logs in through LoginActivity. */
    public static MyMainActivity registerAndLogin(String username, String password) {
        return registerAndLogin(username, password, false);
    }

    /** The same, with the login screen's "auto login" box checked or not. */
    public static MyMainActivity registerAndLogin(String username, String password, boolean autoLogin) {
        startServer();
        try {
            stubserver.StubServer.call("/api/account/register", "username", username,
                    "password", Utils.passwordMd5(password), "nick", "nick" + username,
                    "longitude", "0", "latitude", "0");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return login(username, password, autoLogin);
    }

    /** Types the name and password into LoginActivity and follows it to the main screen. */
    public static MyMainActivity login(String username, String password) {
        return login(username, password, false);
    }

    public static MyMainActivity login(String username, String password, boolean autoLogin) {
        LoginActivity login = launch(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.tv_name)).setText(username);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        ((CheckBox) login.findViewById(R.id.cb_auto_login)).setChecked(autoLogin);
        login.findViewById(R.id.btn_login).performClick();
        return (MyMainActivity) followNext(10000);
    }

    /** A fresh user name (a phone number) for each test, since the server keeps its data. */
    public static String newPhone() {
        return "13" + (100000000 + (long) (Math.random() * 899999999));
    }

    /** The screens, the chat session and the saved login outlive a test in the sandbox: ends them. */
    public static void logout() {
        closeAll();
        EMChatManager.getInstance().logout(null);
        Me.getInstance().clear();
        Me.logout();
    }

    /** Ends the screens this app instance still has open, as Android would: their listeners go with them. */
    public static void closeAll() {
        for (ActivityController<?> controller : sControllers) {
            if (controller.get().getApplication() != RuntimeEnvironment.getApplication()) {
                continue;
            }
            Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(controller.get());
            if (stage == Stage.DESTROYED) {
                continue;
            }
            if (stage == Stage.RESUMED) {
                controller.pause();
            }
            if (stage == Stage.RESUMED || stage == Stage.PAUSED) {
                controller.stop();
            }
            controller.destroy();
        }
        sControllers.clear();
    }

    private static ServiceController<DownloadService> sDownloads;
    private static Application sDownloadsApp;

    /** The app's DownloadService as Android runs it: one instance, which the screens bind. */
    private static void hostDownloadService() {
        Application app = RuntimeEnvironment.getApplication();
        if (sDownloadsApp != app) {
            sDownloadsApp = app;
            sDownloads = Robolectric.buildService(DownloadService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                    sDownloads.get().onBind(null));
        }
    }

    /** Hands what the app passed to startService so far to its DownloadService, as Android would. */
    public static void runServices() {
        hostDownloadService();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            sDownloads.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Launches an activity and brings it to the resumed state. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        hostDownloadService();
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(cls)
                : Robolectric.buildActivity(cls, intent);
        sControllers.add(controller);
        controller.setup();
        idle();
        return controller.get();
    }

    /** Runs the main looper until nothing is due, letting background work post back for a while. */
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Waits up to timeoutMs (real time) while the main looper runs, until the condition holds. */
    public static boolean waitFor(long timeoutMs, Condition condition) {
        long end = System.nanoTime() + timeoutMs * 1000000L;
        while (System.nanoTime() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.holds()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        ShadowLooper.idleMainLooper();
        return condition.holds();
    }

    public interface Condition {
        boolean holds();
    }

    /** Waits for the next activity that the app starts, launches it and returns it. */
    public static Activity followNext(long timeoutMs) {
        final Intent[] next = new Intent[1];
        waitFor(timeoutMs, new Condition() {
            @Override
            public boolean holds() {
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        if (next[0] == null) {
            return null;
        }
        try {
            Class<? extends Activity> cls = Class.forName(next[0].getComponent().getClassName())
                    .asSubclass(Activity.class);
            return launch(cls, next[0]);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the visible TextViews (buttons and inputs included) under a view. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
