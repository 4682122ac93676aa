/*
 * Launch screen that first reads optional invite data from the launching URI. The "data" query
 * parameter is Base64-decoded as UTF-8, and its userName and tableId values are stored on App. A
 * background thread then waits 500 ms and routes the user. MyMainActivity opens only when the chat
 * SDK is logged in, the AutoLogin flag is set and Me reports a login; otherwise WelcomeActivity
 * opens. The splash then finishes either way.
 */
package com.torvator.offlinegambling.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.hxClient.HXClientSDKhepler;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.util.L;
import com.torvator.offlinegambling.util.SharedPreferencesHelper;
import com.torvator.offlinegambling.util.Utils;

import java.io.UnsupportedEncodingException;

public class SplashActivity extends BaseActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Uri uri=getIntent().getData();
        L.e("Uri地址:"+uri);
        if(uri!=null){
            String encryptData=uri.getQueryParameter("data");
            if(encryptData!=null){
                try {
                    // Malformed Base64 throws IllegalArgumentException, which is swallowed,
                    // leaving the invite values unset.
                    String data=new String(Base64.decode(encryptData.getBytes("UTF-8"), Base64.DEFAULT), "UTF-8");
                    String userName=Utils.getDataValue(data,"userName",true);
                    String tableId=Utils.getDataValue(data,"tableId",true);
                    App.getInstance().setInviteUserName(userName);
                    App.getInstance().setInviteTableId(tableId);
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {

                }
            }
        }
        // The delay runs on a separate thread so the UI thread is not blocked; startActivity and
        // finish are called from that thread.
        new Thread(){
            @Override
            public void run() {
                super.run();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {

                }
                if(HXClientSDKhepler.getInstance().isLogined()){
                    App.getInstance().loadHxData();
                   // Set to true by RegisterActivity after a successful login.
                   boolean isAutoLogin= SharedPreferencesHelper.getBoolean("AutoLogin", false);
                    L.e("自动登录:"+isAutoLogin+","+Me.getInstance().isLogin());
                    // Either a missing AutoLogin flag or no saved login sends the user to the
                    // welcome screen, even when the chat SDK is logged in.
                    if(!isAutoLogin||!Me.getInstance().isLogin()){
                        startActivity(new Intent(SplashActivity.this,WelcomeActivity.class));
                    }else {
                        startActivity(new Intent(SplashActivity.this,MyMainActivity.class));
                    }
                }else{
                    L.e("环信登陆失败");
                    startActivity(new Intent(SplashActivity.this,WelcomeActivity.class));
                }
                // Finishing after either route keeps the splash out of the back stack.
                finish();
            }
        }.start();
    }
}
