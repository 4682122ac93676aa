/*
 * Registers a new account and then logs straight in with it. The user name comes from the
 * launching intent, and the nickname and password are typed on this screen. A register click sends
 * a TAG_REGISTER request. When it succeeds, the activity logs into the chat SDK with the same name
 * and hashed password. When that succeeds, it sends a TAG_LOGIN request to the server. A
 * successful login saves the user into Me, sets AutoLogin and opens MyMainActivity. Both network
 * requests report to this activity, so the request tag is what tells their results apart, and
 * mUserName and mPassword carry the credentials through every step.
 */
package com.torvator.offlinegambling.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.hxClient.HXClientInit;
import com.torvator.offlinegambling.hxClient.utils.CommonUtils;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.model.bean.User;
import com.torvator.offlinegambling.net.NetClient;
import com.torvator.offlinegambling.net.RequestWrapper;
import com.torvator.offlinegambling.net.Response;
import com.torvator.offlinegambling.util.L;
import com.torvator.offlinegambling.util.Objects;
import com.torvator.offlinegambling.util.SharedPreferencesHelper;
import com.torvator.offlinegambling.util.Utils;

import java.lang.reflect.Type;

public class RegisterActivity extends BaseActivity implements View.OnClickListener,RequestWrapper.RequestListener {
    private EditText edt_nick;
    private EditText edt_password;
    private EditText edt_confirm;
    private Button btn_register;
    /**
     * Tags are set on each RequestWrapper and read back in onSuccess, because the register and
     * login requests share one listener.
     */
    private static final int TAG_REGISTER=1;
    private static final int TAG_LOGIN=2;
    /**
     * Read from the intent in onCreate; mPassword is set on click to the hashed password, and both
     * are reused by the chat login, the server login and the saved Me record.
     */
    private String mUserName;
    private String mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initViews();
        initHeader();
        btn_register.setOnClickListener(this);
        // The user name is never typed here; if the "userName" extra is missing this stays null
        // and is sent as null.
        mUserName=getIntent().getStringExtra("userName");

    }

    private void initViews() {
        edt_nick = (EditText) findViewById(R.id.edt_nick);
        edt_password = (EditText) findViewById(R.id.edt_password);
        edt_confirm = (EditText) findViewById(R.id.edt_confirm);
        btn_register = (Button) findViewById(R.id.btn_register);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_register:
                String password=edt_password.getText().toString();
                String confirmPassword=edt_confirm.getText().toString();
                String nick=edt_nick.getText().toString();
                // Only the nickname is checked for emptiness; the password is checked only against
                // its confirmation.
                if(TextUtils.isEmpty(nick)){
                    Utils.toast("昵称不能为空!");
                    return;
                }
                if(Objects.equals(password,confirmPassword)){
                    if (!CommonUtils.isNetWorkConnected(this)) {
                        Utils.toast("请检查是否连接网络");
                        return;
                    }
                    showProcessDialog("正在注册,请稍候...");
                    // The hashed value, not the typed text, is what every later step sends or
                    // stores.
                    mPassword=Utils.passwordMd5(password);
                    NetClient.getInstance().register(mUserName, mPassword, nick, Me.getInstance().getIpAddress(),new RequestWrapper(this).setTag(TAG_REGISTER));
                }else{
                    Utils.toast("两次密码不一致!");
                }
                break;
        }
    }

    @Override
    public void onSuccess(RequestWrapper wrapper, ResponseInfo<String> responseInfo) {
        L.e("请求结果:"+responseInfo.result);
        int tag=wrapper.getTag();
        if(tag==TAG_REGISTER){
            Gson gson=new Gson();
            // The register reply is parsed without a record type, since only its success flag and
            // result code are read.
            Response response=gson.fromJson(responseInfo.result,Response.class);
            if(response!=null){
                if(response.isSuccess()){
                    // The progress dialog stays open across the chat login; it is closed by the
                    // TAG_LOGIN result or by the chat error callback.
                    LoginHXService(mUserName, mPassword);
                }else{
                    hideProcessDialog();
                    Utils.toast(response.getResultCode());
                }
            }else{
                hideProcessDialog();
            }
        }else if(tag==TAG_LOGIN){
            // The TypeToken keeps the generic argument, so Gson builds the record as a User rather
            // than a generic map.
            Type type=new TypeToken<Response<User>>(){}.getType();
            Gson gson=new Gson();
            Response<User> response=gson.fromJson(responseInfo.result,type);
            // Hiding first means every outcome of the login reply closes the dialog.
            hideProcessDialog();
            if(response!=null){
                if(response.isSuccess()){
                    App.getInstance().loadHxData();
                    App.getInstance().saveMsgAndGroupChat();
                    // SplashActivity reads this flag on the next start to decide whether to skip
                    // the welcome screen.
                    SharedPreferencesHelper.putBoolean("AutoLogin", true);
                    // Me is filled from the server record first, then its credentials are
                    // overwritten with the local values, and only then is it saved.
                    Me.getInstance().update(response.getRecord());
                    Me.getInstance().setUsername(mUserName);
                    Me.getInstance().setPassword(mPassword);
                    Me.getInstance().save();
                    Intent intent=new Intent(this,MyMainActivity.class);
                    // The main screen is requested before App.getInstance().exit() runs.
                    startActivity(intent);
                    App.getInstance().exit();
                }else{
                    Utils.toast(response.getResultCode());
                }
            }else{
                Utils.toast("失败!"+responseInfo.result);
            }
        }
    }

    @Override
    public void onFailure(RequestWrapper wrapper, HttpException e, String s) {
        hideProcessDialog();
        Utils.toast("注册失败:" + s);
        L.e("注册失败:"+s);
    }

    /**
     * Chat SDK login with the same credentials; onError uses runOnUiThread because it touches the
     * dialog and a toast.
     */
    private void LoginHXService(final String userName, final String password) {
        EMChatManager.getInstance().login(userName, password, new EMCallBack() {
            @Override
            public void onSuccess() {
                // The server login starts only after the chat login succeeds and reports back here
                // under TAG_LOGIN.
                NetClient.getInstance().login(mUserName,mPassword,"0","0",Me.getInstance().getIpAddress(),new RequestWrapper(RegisterActivity.this).setTag(TAG_LOGIN));
                // An HXClientInit is built on the application object and given the same user name
                // and hashed password.
                HXClientInit hxClientInit=new HXClientInit (App.getInstance());
                hxClientInit.setUserName(mUserName);
                hxClientInit.setPassword(mPassword);
            }
            @Override
            public void onProgress(int i, String s) {

            }
            @Override
            public void onError(int i, final String s) {
               runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       hideProcessDialog();
                       Utils.toast(s);
                   }
               });
            }
        });
    }
}
