/*
 * Settings screen that shows the phone, email and version name, persists the message-sound switch,
 * and links to phone editing, about, suggestions, update and logout. An update check asks
 * NetClient.updateApp with the current version name and keeps the returned UpdateBean in
 * myUpdateBean. It then shows UpdateDialogFragment unless the matching APK already exists. Through
 * IStartDownLoadApp, that fragment later calls startDownLoadApp or stopDownLoadApp, which drive
 * DownloadService. Progress comes back to onDownload through the DownloadServiceConnection
 * listener and is forwarded to the fragment's handler. The static instance field and the service
 * listener both live from onCreate or onResume until onDestroy.
 */
package com.torvator.offlinegambling.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.fragment.UpdateDialogFragment;
import com.torvator.offlinegambling.hxClient.HXClientInit;
import com.torvator.offlinegambling.hxClient.contorller.HXSDKHelper;
import com.torvator.offlinegambling.model.DownloadModel;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.model.bean.UpdateBean;
import com.torvator.offlinegambling.net.NetClient;
import com.torvator.offlinegambling.net.Response;
import com.torvator.offlinegambling.net.SocketManager;
import com.torvator.offlinegambling.service.DownloadService;
import com.torvator.offlinegambling.util.DownloadServiceConnection;
import com.torvator.offlinegambling.util.L;
import com.torvator.offlinegambling.util.SharedPreferencesHelper;
import com.torvator.offlinegambling.widget.HeaderView;
import com.torvator.offlinegambling.widget.LoadingDialog;

import java.io.File;
import java.lang.reflect.Type;

/**
 * 类说明：
 * 设置页面
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener, LoadingDialog.ILoadingDialog,DownloadService.DownloadListener, UpdateDialogFragment.IStartDownLoadApp {

    public static final String TAG = "SettingsActivity";
    /**
     * Set in onCreate and cleared in onDestroy; onDownload forwards progress only while it is
     * non-null.
     */
    public static SettingsActivity instance;
    private HeaderView hv_header;
    private TextView tv_phone;
    private RelativeLayout rl_phone;
    private TextView tv_email;
    private LinearLayout ll_email;
    private CheckBox cb_message_sound_effect;
    private CheckBox cb_table_sound_effect;
    private TextView tv_about;
    private TextView tv_suggest;
    private RelativeLayout rl_update;
    private TextView current_version_tv;
    /**
     * Request code matched in onActivityResult to pick up the edited phone number.
     */
    private static final int REQUEST_MODIFY_PHONE = 1;
    private static final int REQUEST_WIN_COIN = 2;
    private TextView tv_logout;
    private AlertDialog mExitDialog;
    private static final int TAG_MODIFY_PHONE = 1;
    /**
     * Preference file name and key holding the message-sound switch; the key's name mentions the
     * table checkbox but stores the message checkbox state.
     */
    private static final String NAME_ISCHECKED = "sound_effect_is_opened";
    private static final String KEY_ISCHECKED_STATE_SOUND = "cb_table_sound_effect";


    /**
     * Filled only when an update check succeeds; startDownLoadApp reads its id, URL and version,
     * so a download can start only after update() has stored it.
     */
    private UpdateBean myUpdateBean;
    /**
     * The last model reported by onDownload; stopDownLoadApp needs it, so a stop requested before
     * the first progress report does nothing.
     */
    private DownloadModel mymodel;
    /**
     * While true, progress reports are dropped instead of forwarded; startDownLoadApp resets it to
     * false.
     */
    public boolean stop = false;

    private boolean open_msg_sound_eff = false;

    private LoadingDialog loadingDialog;

    //子线程不断发过来的Progress进度，耗时操作
    @Override
    public void onDownload(DownloadModel model, Object args) {
        // Each report is packed into a fresh Message whose Bundle has keys "progress" and "path",
        // which is what the fragment's handler receives.
        L.i("progress====>" + model.getProgress());
        mymodel = model;
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putFloat("progress", model.getProgress());
        bundle.putString("path", model.getPath());
        message.setData(bundle);
        if (instance != null) {
            if (!stop) {
                UpdateDialogFragment.instance.handler.sendMessage(message);
            }
        }
    }

    //开始下载App
    @Override
    public void startDownLoadApp() {
        // Clears any earlier stop so progress of this new download is forwarded again.
        stop = false;
        DownloadModel model = new DownloadModel();
        model.setId(String.valueOf(myUpdateBean.getId()));
        String url = myUpdateBean.getUpdateUrl();
        model.setUrl(url);
        model.setVersion(myUpdateBean.getVersion());
        // The name is app_name plus "_" plus version, the same base name that showUpdateDialog
        // checks for with ".apk" appended.
        model.setName(getString(R.string.app_name) + "_" + myUpdateBean.getVersion());
        model.setDownloads(App.getApplicationDirectory());
        DownloadService.download(this, model);
    }

    /**
     * 下载停止
     */
    @Override
    public void stopDownLoadApp() {
        if (mymodel != null) {
            DownloadService.stop(this, mymodel);
        }
    }

    /**
     * Set to this activity in onCreate.
     */
    public UpdateDialogFragment.IStartDownLoadApp iStartDownLoadApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        instance = this;
        initViews();
        initHeader();
        setListener();
        loadingDialog = new LoadingDialog(this, this);
        iStartDownLoadApp = this;
        String phone = Me.getInstance().getTelphone();
        // setListener has already run, so setChecked fires the change listener whenever the
        // restored value differs from the checkbox's current state. That also pushes the value to
        // the chat settings model.
        open_msg_sound_eff = SharedPreferencesHelper.getBoolean(NAME_ISCHECKED, KEY_ISCHECKED_STATE_SOUND, false);
        cb_message_sound_effect.setChecked(open_msg_sound_eff);
        // Falls back to the user name only when the phone is null; an empty phone string is shown
        // as is.
        tv_phone.setText(phone == null ? Me.getInstance().getUsername() : phone);
        tv_email.setText(Me.getInstance().getEmail());
        //显示当前版本号
        String version_code = getVersion();
        if (version_code != null && !TextUtils.isEmpty(version_code)) {
            current_version_tv.setText(version_code);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 绑定服务
        bindService(new Intent(this, DownloadService.class), DownloadServiceConnection.getInstance().addListener(this), BIND_AUTO_CREATE);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared before unbinding so a late progress report is no longer forwarded.
        instance = null;
        // 解绑服务
        unbindService(DownloadServiceConnection.getInstance().removeListener(this));
    }

    private void setListener() {
        tv_logout.setOnClickListener(this);
        tv_about.setOnClickListener(this);
        tv_suggest.setOnClickListener(this);
        rl_update.setOnClickListener(this);
        rl_phone.setOnClickListener(this);
        ll_email.setOnClickListener(this);
        cb_message_sound_effect.setOnCheckedChangeListener  (new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                open_msg_sound_eff = isChecked;
                // Written both to the chat model, for immediate effect, and to preferences, so
                // onCreate can restore it next time.
                HXSDKHelper.getInstance().getModel().setSettingMsgSound(open_msg_sound_eff);
                SharedPreferencesHelper.putBoolean(NAME_ISCHECKED, KEY_ISCHECKED_STATE_SOUND, open_msg_sound_eff);
            }
        });
    }

    /**
     * 初始化子控件
     */
    private void initViews() {
        hv_header = (HeaderView) findViewById(R.id.hv_header);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        rl_phone = (RelativeLayout) findViewById(R.id.rl_phone);
        tv_email = (TextView) findViewById(R.id.tv_email);
        ll_email = (LinearLayout) findViewById(R.id.ll_email);
        cb_message_sound_effect = (CheckBox) findViewById(R.id.cb_message_sound_effect);
        cb_table_sound_effect = (CheckBox) findViewById(R.id.cb_table_sound_effect);
        tv_about = (TextView) findViewById(R.id.tv_about);
        tv_suggest = (TextView) findViewById(R.id.tv_suggest);
        rl_update = (RelativeLayout) findViewById(R.id.rl_update);
        tv_logout = (TextView) findViewById(R.id.tv_logout);
        current_version_tv = (TextView) findViewById(R.id.current_version_tv);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_phone:
                Intent intent = new Intent(this, PhoneInputActivity.class);
                intent.setAction(PhoneInputActivity.ACTION_MODIFY_PHONE);
                startActivityForResult(intent, REQUEST_MODIFY_PHONE);
                break;
            case R.id.tv_about:
                getAppInfo();
                break;
            case R.id.tv_suggest:
                suggestions();
                break;
            case R.id.rl_update:
                update();
                break;
            case R.id.tv_logout:
                logout();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed result from the phone screen updates the label, read from the "Phone"
        // extra.
        if (requestCode == REQUEST_MODIFY_PHONE && resultCode == RESULT_OK) {
            String phone = data.getStringExtra("Phone");
            tv_phone.setText(phone);
        }
    }


    /**
     * 网络更新功能
     */
    private void update() {
        // A null version name means the package lookup failed, so no request is sent.
        if (getVersion() == null) {
            Toast.makeText(this, R.string.cant_getversion_name, Toast.LENGTH_SHORT).show();
        } else {
            // The loading dialog stays up until either callback cancels it.
            loadingDialog.show();
            NetClient.getInstance().updateApp(getVersion(), new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    loadingDialog.cancel();
                    Gson gson = new Gson();
                    Type type = new TypeToken<Response<UpdateBean>>() {
                    }.getType();
                    // The TypeToken keeps the generic argument, so the record is built as an
                    // UpdateBean.
                    Response<UpdateBean> resUpdate = gson.fromJson(responseInfo.result, type);
                    if (resUpdate.isSuccess()) {
                        UpdateBean bean = resUpdate.getRecord();
                        myUpdateBean = bean;
                        // The record may be null; showUpdateDialog treats that as already being on
                        // the latest version.
                        showUpdateDialog(bean);
                    } else {
                        Toast.makeText(SettingsActivity.this, R.string.failed_get_version_info, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    Toast.makeText(SettingsActivity.this, R.string.net_failed, Toast.LENGTH_SHORT).show();
                    loadingDialog.cancel();
                }
            });
        }
    }

    /**
     * 是否需要更新（新版本）
     */
    private void showUpdateDialog(UpdateBean updateBean) {
        UpdateDialogFragment dialogFragment = new UpdateDialogFragment();
        Bundle bundle = new Bundle();
        if (updateBean != null) {
            bundle.putString("url", updateBean.getUpdateUrl());
            bundle.putString("version", updateBean.getVersion());
            bundle.putString("content", updateBean.getContent());//新版本的更新内容
            dialogFragment.setArguments(bundle);//用Bunlde来给Fragment传递值
            String appname = getResources().getString(R.string.app_name);
            // For example, app_name "X" and version "2.0" give App.getApplicationDirectory() +
            // "/X_2.0.apk"; if that file exists, no dialog is shown.
            String downLoadname = "/" + appname + "_" + updateBean.getVersion() + ".apk";
            //判断本地文件是否已经存在
            String path = App.getApplicationDirectory() + downLoadname;
            File file = new File(path);
            if (file.exists()) {
                Toast.makeText(SettingsActivity.this,"",Toast.LENGTH_SHORT).show();
            } else {
                //显示对话框
                dialogFragment.show(getSupportFragmentManager(), "dialogFragment");//显示对话框
            }
        } else {
            Toast.makeText(SettingsActivity.this, "已是最新版本", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 意见反馈功能的实现
     */
    private void suggestions() {
        startActivity(new Intent(this, SugesstActivity.class));
    }

    /**
     * 获取APP相关信息
     */
    private void getAppInfo() {
        startActivity(new Intent(this, AboutAppActivity.class));
    }

    /**
     * 注销功能实现
     */
    private void logout() {
        // The dialog is built once and reused; its button handlers dismiss it through the
        // mExitDialog field.
        if (mExitDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("注销登录?");
            builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mExitDialog.dismiss();
                    // Logout clears Me, logs out, disconnects the socket and calls App exit. It
                    // then logs out of the chat SDK, ends LoginActivity.myTencent's session if one
                    // was created, clears chat users and opens WelcomeActivity.
                    Me.getInstance().clear();
                    Me.logout();
                    SocketManager.getInstance().disconnect();
                    App.getInstance().exit();
                    HXClientInit hxClientInit = new HXClientInit(App.getInstance());
                    hxClientInit.logout(null);
                    if (LoginActivity.myTencent != null) {
                        LoginActivity.myTencent.logout(SettingsActivity.this);
                    }
                    hxClientInit.clearUsers();
                    startActivity(new Intent(SettingsActivity.this, WelcomeActivity.class));
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mExitDialog.dismiss();
                }
            });
            mExitDialog = builder.create();
        }
        mExitDialog.show();
    }

    /**
     * 获取应用版本号
     */
    public String getVersion() {
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void cancleTask() {

    }
}
