package com.torvator.offlinegambling.hxscratch;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.AppRunner;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.hxClient.HXClientInit;
import com.torvator.offlinegambling.hxClient.HXClientSDKhepler;
import com.torvator.offlinegambling.hxClient.activity.ChatActivity;
import com.torvator.offlinegambling.hxClient.contorller.HXSDKHelper;
import com.torvator.offlinegambling.hxClient.db.InviteMessgeDao;
import com.torvator.offlinegambling.hxClient.domain.InviteMessage;
import com.torvator.offlinegambling.hxClient.utils.SmileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HxScratchTest {
    @Test
    public void scratch() throws Exception {
        AppRunner.startServer();
        stubserver.Chat.createAccount("alice", "pw");
        stubserver.Chat.createAccount("bob", "pw");
        assertSame(HXSDKHelper.getInstance(), HXClientSDKhepler.getInstance());
        assertFalse(HXClientSDKhepler.getInstance().isLogined());
        final CountDownLatch l = new CountDownLatch(1);
        EMChatManager.getInstance().login("alice", "pw", new EMCallBack() {
            public void onSuccess() { l.countDown(); }
            public void onError(int c, String m) { System.out.println("ERR " + c + m); }
            public void onProgress(int p, String s) {}
        });
        assertTrue(l.await(5, TimeUnit.SECONDS));
        final HXClientInit init = new HXClientInit(App.getInstance());
        init.setUserName("alice");
        init.setPassword("pw");
        assertTrue(HXClientSDKhepler.getInstance().isLogined());

        // invitation
        stubserver.Chat.invite("bob", "alice", "Bobby");
        final InviteMessgeDao dao = new InviteMessgeDao(App.getInstance());
        assertTrue(AppRunner.waitFor(5000, () -> dao.getMessagesList().size() == 1));
        InviteMessage m = dao.getMessagesList().get(0);
        assertEquals("bob", m.getFromUser());
        assertEquals("Bobby", m.getNickname());
        assertEquals(1, m.getStatus());
        assertTrue(AppRunner.waitFor(5000, () -> init.getUser("item_new_friends") != null));
        assertEquals(1, init.getUser("item_new_friends").getUnreadMsgCount());
        m.setStatus(5);
        dao.newUpdateMessage(m);
        assertEquals(5, dao.getMessagesList().get(0).getStatus());

        // chat
        Intent intent = new Intent(App.getInstance(), ChatActivity.class);
        intent.putExtra("userId", "bob");
        final ChatActivity chat = AppRunner.launch(ChatActivity.class, intent);
        stubserver.Chat.send("bob", "alice", "hello :)", false);
        final ListView list = chat.findViewById(R.id.list);
        assertTrue(AppRunner.waitFor(5000, () -> list.getAdapter().getCount() == 1));
        System.out.println("TEXTS " + AppRunner.visibleTexts(chat.getWindow().getDecorView()));
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("");
        chat.findViewById(R.id.btn_send).performClick();
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("yo");
        chat.findViewById(R.id.btn_send).performClick();
        AppRunner.idle();
        System.out.println("COUNT after send " + list.getAdapter().getCount() + " conv alice " + EMChatManager.getInstance().getConversation("alice").getAllMessages().size());

        // notifier + sound
        HXSDKHelper.getInstance().getModel().setSettingMsgSound(true);
        stubserver.Chat.send("bob", "alice", "again", false);
        Thread.sleep(1000);
        AppRunner.idle();
        ShadowVibrator v = shadowOf((android.os.Vibrator) App.getInstance().getSystemService(Context.VIBRATOR_SERVICE));
        System.out.println("VIBRATING " + v.isVibrating() + " ms " + v.getMilliseconds());
        HXClientSDKhepler.getInstance().getNotifier().onNewMsg(EMChatManager.getInstance().getConversation("bob").getLastMessage());
        NotificationManager nm = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("NOTIFS " + shadowOf(nm).getAllNotifications().size());
        System.out.println("SMILE " + SmileUtils.getSmiledText(App.getInstance(), "a :) b :( c").getSpans(0, 11, Object.class).length);
    }
}
