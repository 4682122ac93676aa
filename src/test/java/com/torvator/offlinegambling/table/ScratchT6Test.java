package com.torvator.offlinegambling.table;

import android.content.Context;
import android.location.LocationManager;

import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScratchT6Test {
    @Test
    public void scratch() throws Exception {
        LocationManager lm = (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
        System.out.println("PROVIDERS " + lm.getProviders(true) + " all " + lm.getAllProviders());
        System.out.println("LISTENERS " + shadowOf(lm).getRequestLocationUpdateListeners());
        String a = AppRunner.newPhone(), b = AppRunner.newPhone();
        AppRunner.startServer();
        StubServer.call("/api/account/register", "username", b, "password", com.torvator.offlinegambling.util.Utils.passwordMd5("pw"), "nick", "B" + b);
        StubServer.call("/api/account/register", "username", a, "password", com.torvator.offlinegambling.util.Utils.passwordMd5("pw"), "nick", "A" + a);
        StubServer.call("/api/contact/add", "username", a, "friendUsername", b, "type", "1");
        System.out.println("MAIN " + AppRunner.login(a, "pw"));
        long t0 = System.currentTimeMillis();
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(50);
            if (StubServer.received(b).toString().contains(a)) break;
        }
        System.out.println("RECEIVED B " + StubServer.received(b) + " after " + (System.currentTimeMillis() - t0));
    }
}
