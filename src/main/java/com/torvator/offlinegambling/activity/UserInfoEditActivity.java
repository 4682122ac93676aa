/*
 * Lets the user change their nickname. The field starts with Me's current nick, and either the
 * confirm button or the header's right view sends it through NetClient.editUserInfo. The reply
 * comes back to onSuccess or onFailure through RequestWrapper. On success the nick is written to
 * Me and saved, then returned to the caller as the "nick" extra with RESULT_OK.
 */
package com.torvator.offlinegambling.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.net.NetClient;
import com.torvator.offlinegambling.net.RequestWrapper;
import com.torvator.offlinegambling.net.Response;
import com.torvator.offlinegambling.util.L;
import com.torvator.offlinegambling.util.Utils;
import com.torvator.offlinegambling.widget.HeaderView;

/**
 * 修改用户信息 页面
 */
public class UserInfoEditActivity extends BaseActivity implements RequestWrapper.RequestListener, View.OnClickListener {

    private HeaderView hv_header;
    private EditText edt_name;// 用户名
    private Button btn_confirm;
    private RelativeLayout clear_edittext_rl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info_edit);

        initViews();
        initHeader();
        hv_header.setOnHeaderClickListener(this);
        btn_confirm.setOnClickListener(this);
        clear_edittext_rl.setOnClickListener(this);
        // Filled from Me once, so an edit in progress survives a pause.
        edt_name.setText(Me.getInstance().getNick());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        hv_header = (HeaderView)findViewById(R.id.hv_header);
        edt_name = (EditText)findViewById(R.id.edt_name);
        // The confirm button is bound to the btn_launch id, which onClick matches.
        btn_confirm = (Button)findViewById(R.id.btn_launch);
        clear_edittext_rl = (RelativeLayout)findViewById(R.id.clear_edittext_rl);
    }

    /**
     * Shows a progress dialog that onSuccess or onFailure hides. Only the nick is passed; the
     * three other parameters are null.
     */
    private void edit(String nick) {
        showProcessDialog("正在修改,请稍候...");
        NetClient.getInstance().editUserInfo(nick, null, null, null, new RequestWrapper(this));
    }

    @Override
    public void onSuccess(RequestWrapper wrapper, ResponseInfo<String> responseInfo) {
        L.e("修改成功:" + responseInfo.result);
        hideProcessDialog();
        // Parsed as a raw Response, since only isSuccess and getResultCode are read. A null
        // result, as Gson gives for an empty body, shows nothing and leaves the screen open.
        Response response = new Gson().fromJson(responseInfo.result, Response.class);
        if (response != null) {
            if (response.isSuccess()) {
                Utils.toast("修改资料成功!");
                // Reads the field again at reply time, so the saved nick is whatever the field
                // holds then.
                String nick = edt_name.getText().toString();
                Intent intent = new Intent();
                Me.getInstance().setNick(nick);
                Me.getInstance().save();
                intent.putExtra("nick", nick);
                // The caller gets the new nick as the "nick" extra. A failed edit keeps the screen
                // open and sets no result.
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Utils.toast(response.getResultCode());
            }
        }
    }

    @Override
    public void onFailure(RequestWrapper wrapper, HttpException error, String msg) {
        hideProcessDialog();
        Utils.toast("修改失败:" + msg);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_header_left:
                onBackPressed();
                break;
            case R.id.btn_launch:
                // An empty field is rejected here and no request is sent.
                if (TextUtils.isEmpty(edt_name.getText())) {
                    Utils.toast("用户名不能为空");
                } else {
                    edit(edt_name.getText().toString());
                }
                break;

            case R.id.clear_edittext_rl:
                edt_name.setText("");
                break;
            // The header's right view validates and submits the same way as the confirm button.
            case R.id.tv_header_right:
                if (TextUtils.isEmpty(edt_name.getText())) {
                    Utils.toast("用户名不能为空");
                } else {
                    edit(edt_name.getText().toString());
                }
                break;
        }
    }
}
