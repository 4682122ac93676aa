/*
 * Drives phone sign-in by SMS code: on start it requests a code for the PhoneNumber extra, runs a
 * 60-second resend countdown after each successful request, and on submit sends the typed code for
 * checking. Every network reply comes back to onSuccess and is routed by its tag, VERIFY,
 * CHECK_SECURITY_CODE or LOGIN. A check result for an existing account stores the returned
 * password and shows a CustomDialog; confirming it logs into the chat server through EMChatManager
 * and then into the app server, whose LOGIN reply updates Me and opens MyMainActivity. Another
 * result opens RegisterActivity, and the rest only show a toast.
 */
package com.torvator.offlinegambling.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.hxClient.HXClientInit;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.model.bean.User;
import com.torvator.offlinegambling.net.NetClient;
import com.torvator.offlinegambling.net.RequestWrapper;
import com.torvator.offlinegambling.net.Response;
import com.torvator.offlinegambling.util.L;
import com.torvator.offlinegambling.util.SharedPreferencesHelper;
import com.torvator.offlinegambling.util.Utils;
import com.torvator.offlinegambling.widget.CustomDialog;
import com.torvator.offlinegambling.widget.HeaderView;

public class PhoneVerifyActivity extends BaseActivity implements View.OnClickListener, RequestWrapper.RequestListener,
        CustomDialog.ICustomDialog, TextWatcher {
    private HeaderView hv_header;
    private TextView tv_phone;
    private EditText edt_verify_code;
    private TextView tv_count_down;
    private TextView tv_text;
    private Button btn_submit;
    private String mPhoneNumber;
    /**
     * Tags for the three request kinds; they are distinct, so each reply in onSuccess matches at
     * most one branch.
     */
    private static final int CHECK_SECURITY_CODE = 1103; //验证码验证请求
    private static final int VERIFY = 1102;// 验证码请求
    private static final int LOGIN = 1101;// 登录请求
    private CustomDialog dialog;
    /**
     * Filled only from a successful code check and read by sureTask, so the login steps depend on
     * that check having run first.
     */
    private String userPassword;
    private String mVerifyCode;

    public static final int MAX_TIME = 60;
    /**
     * Seconds left on the resend label; onTick lowers it by one, so the first tick after start
     * shows 59, and onFinish puts it back to 60 for the next run.
     */
    private int mCurrentTick = MAX_TIME;
    private boolean mCountDownEnable = false;// 是否计时完毕

    /**
     * A 60000 ms timer ticking every 1000 ms; it starts only when a code request succeeds and is
     * cancelled in onDestroy so it no longer updates the views after the activity is gone.
     */
    private CountDownTimer mCountDownTimer = new CountDownTimer(MAX_TIME * 1000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            mCountDownEnable = false;
            mCurrentTick--;
            tv_count_down.setText("重新获取验证码(" + mCurrentTick + ")");
            // Keeps the resend label disabled for the whole countdown; onFinish enables it again.
            tv_count_down.setEnabled(false);
            btn_submit.setPressed(false);
            btn_submit.setClickable(true);
        }

        @Override
        public void onFinish() {
            tv_count_down.setText("点击此处重新获取验证码");
            mCountDownEnable = true;
            tv_count_down.setEnabled(true);
            mCurrentTick = MAX_TIME;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_verify);
        initViews();
        initHeader();
        setlistener();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCountDownTimer.cancel();
    }

    private void initViews() {
        hv_header = (HeaderView) findViewById(R.id.hv_header);
        tv_text = (TextView) findViewById(R.id.tv_text);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        edt_verify_code = (EditText) findViewById(R.id.edt_verify_code);
        tv_count_down = (TextView) findViewById(R.id.tv_count_down);
        btn_submit = (Button) findViewById(R.id.btn_submit);
    }

    private void setlistener() {
        btn_submit.setOnClickListener(this);
        tv_count_down.setOnClickListener(this);
    }


    private void initData() {
        mPhoneNumber = getIntent().getStringExtra("PhoneNumber");
        tv_phone.setText(mPhoneNumber);
        tv_text.setText(Html.fromHtml("已经发送<font color='#3aab44'>验证码短信</font>到手机号"), TextView.BufferType.SPANNABLE);

        try {
            // The first code request goes out as soon as the screen opens; an empty or missing
            // number only shows a toast, and no countdown starts.
            getVerifyCodeToPhone(mPhoneNumber, this, VERIFY);
        } catch (NumberFormatException e) {
            Utils.toast("手机号码有误");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_count_down:
                // Disabled at once so repeated taps send no extra requests before the reply; a
                // success starts the countdown, which keeps it disabled, and a failure enables it
                // again in onFailure.
                tv_count_down.setEnabled(false);
                try {
                    getVerifyCodeToPhone(mPhoneNumber, this, VERIFY);
                } catch (NumberFormatException e) {
                    Utils.toast("手机号码有误");
                }
                break;
            case R.id.btn_submit:
                // The dialog opens before validation, so checkSecuityCode hides it again on each
                // early exit.
                showProcessDialog();
                 String code= edt_verify_code.getText().toString().trim();
                checkSecuityCode(mPhoneNumber, code, this, CHECK_SECURITY_CODE);
                break;
        }
    }


    /**
     * 请求验证码验证的接口
     * @param phoneNumber 手机号码
     */
    private void checkSecuityCode(String phoneNumber, String code, RequestWrapper.RequestListener requestListener, int tag) {
        // Both the number and the trimmed code must be non-empty before the request goes out; each
        // failing case shows its own toast.
        if (phoneNumber == null || "".equals(phoneNumber)) {
            Utils.toast("手机号错误");
            hideProcessDialog();
        } else {
            if (code == null || code.equals("")) {
                Utils.toast("请填写验证码");
                hideProcessDialog();
            } else {
                NetClient.getInstance().checkSecurityCode(phoneNumber, code, new RequestWrapper(requestListener).setTag(tag));
            }
        }
    }

    /**
     * 请求验证码的接口
     * @param phoneNumber 手机号码
     */
    private void getVerifyCodeToPhone(String phoneNumber, RequestWrapper.RequestListener requestListener, int tag) {
        if (phoneNumber == null || "".equals(phoneNumber)) {
            Utils.toast("手机号错误");
            return;
        }


        NetClient.getInstance().getSecurityCode(phoneNumber, new RequestWrapper(requestListener).setTag(tag));
    }

    @Override
    public void onSuccess(RequestWrapper wrapper, ResponseInfo<String> responseInfo) {
        // Reply to LoginLocalSevice. On success, chat data is loaded, messages and group chats are
        // saved on a background thread, auto-login is switched on, Me takes the returned user plus
        // the password from the code check, App.exit is called, and MyMainActivity is started.
        if (wrapper.getTag() == LOGIN) {
            hideProcessDialog();
            Response<User> response;
            L.e("请求结果:" + responseInfo.result);
            response = new Gson().fromJson(responseInfo.result, new TypeToken<Response<User>>() {
            }.getType());
            if (response != null) {
                if (response.isSuccess()) {
                    try {
                        App.getInstance().loadHxData();
                        HXClientInit hxClientInit = new HXClientInit(App.getInstance());
                        hxClientInit.setUserName(mPhoneNumber);
                        hxClientInit.setPassword(userPassword);
                        App.getInstance().loadHxData();// 加载环信id
                        // 保存信息和群组信息，从后台查询
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                App.getInstance().saveMsgAndGroupChat();
                            }
                        }).start();
                        SharedPreferencesHelper.putBoolean("AutoLogin", true);
                        // 更新我的信息
                        Me.getInstance().update(response.getRecord());
                        Me.getInstance().setPassword(userPassword);
                        Me.getInstance().save();
                        // 结束此界面
                        App.getInstance().exit();
                        // 转入我的主界面
                        Intent intent = new Intent(PhoneVerifyActivity.this, MyMainActivity.class);
                        startActivity(intent);
                    } catch (Exception e) {
                        // Any exception in that sequence logs the chat client out and shows the
                        // login failure text on the UI thread, then returns before the later tag
                        // checks.
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new HXClientInit(App.getInstance()).logout(null);
                                Toast.makeText(getApplicationContext(), R.string.login_failure_failed, Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                } else {
                    // 失败
                    Utils.toast(response.getResultCode());
                }
            } else {
                Utils.toast("失败!" + responseInfo.result);
            }
        }
        // Only a successful code request starts the countdown; a failed one leaves the label
        // enabled through onFailure.
        if (wrapper.getTag() == VERIFY) {
            mCountDownTimer.start();
            L.e("结果:" + responseInfo.result);

        }
        if (wrapper.getTag() == CHECK_SECURITY_CODE) {
            hideProcessDialog();
            Response<Info> response;
            response = new Gson().fromJson(responseInfo.result, new TypeToken<Response<Info>>() {
            }.getType());
            // A reply with no result code is dropped after the dialog is hidden.
            if (response == null || response.getResult() == null) {
                return;
            }
            // Result codes with no case here show nothing.
            switch (response.getResult()) {
                case "10001":
                    // 验证码认证成功(登陆界面)
                    Info userInfo;
                    userInfo = response.getRecord();
                    // The password from the record is kept for sureTask, so the login runs without
                    // the user typing a password.
                    userPassword = userInfo.password;// 获取密码
                    dialog = new CustomDialog(this, this);
                    dialog.show();
                    break;
                case "10003":
                    // 转入注册界面
                    Intent intent = new Intent(this, RegisterActivity.class);
                    intent.putExtra("userName", mPhoneNumber);
                    startActivity(intent);
                    break;
                case "10005":
                    // 手机号不正确
                    Toast.makeText(this, "手机号错误", Toast.LENGTH_SHORT).show();
                    break;
                case "10018":
                    // 验证码为空
                    Toast.makeText(this, "验证码为空", Toast.LENGTH_SHORT).show();
                    break;
                case "10019":
                    // 验证码错误
                    Toast.makeText(this, "验证码错误", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * 请求失败时的操作
     */
    @Override
    public void onFailure(RequestWrapper wrapper, HttpException error, String msg) {
        // Every failed request, whatever its tag, re-enables the resend label and hides the
        // progress dialog.
        L.e("请求失败:" + msg);
        tv_count_down.setEnabled(true);
        hideProcessDialog();
    }

    /**
     * Record type that Gson fills from CHECK_SECURITY_CODE replies; only its password is read.
     */
    private class Info {
        private String username;
        private String password;

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }

    /**
     * 提示用户登陆窗口
     */
    @Override
    public void cancleDialogTask() {
        dialog.dismiss();
    }

    @Override
    public void sureTask() {
        // Runs when the user confirms the dialog; the progress dialog then stays up across both
        // logins until a LOGIN reply, a chat error or a request failure hides it.
        dialog.dismiss();
        showProcessDialog();
        // 转入登录界面
        login(mPhoneNumber, userPassword);
    }

    private void login(final String username, final String passWord) {
        // Both result callbacks post their view work through runOnUiThread, and the app server
        // login is only started from the chat login's success callback, so it always follows a
        // successful chat login.
        EMChatManager.getInstance().login(username, passWord, new EMCallBack() {
            @Override
            public void onSuccess() {
                L.e("login huanxin success!");
                PhoneVerifyActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoginLocalSevice(username, passWord);
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {
                L.e("login huanxin onProgress:" + status);
            }

            @Override
            public void onError(int code, String message) {
                // Two toasts are posted, the server's message and a fixed text, and the second
                // runnable also hides the progress dialog.
                PhoneVerifyActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Utils.toast(message);
                    }
                });
                L.e("登陆聊天服务器失败！" + message);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.toast("登陆聊天服务器失败");
                        hideProcessDialog();
                    }
                });
            }
        });
    }

    private void LoginLocalSevice(String usrename, String password) {
        showProcessDialog("正在登陆服务器,请稍候...");
        // Sends the phone number and the password from the code check, "0" for the two middle
        // arguments and the IP address held in Me, tagged LOGIN so onSuccess handles the reply.
        NetClient.getInstance().login(usrename, password, "0", "0", Me.getInstance().getIpAddress(), new RequestWrapper(this).setTag(LOGIN));
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
