/*
 * Collects a feedback text of at most 200 characters and posts it to the server under the current
 * user's name. A text watcher enables the submit button only while the trimmed text is non-empty,
 * and it cuts longer input back to 200 characters. submit repeats those checks and requires a
 * username before commitData shows the loading dialog and sends the request. A successful Response
 * thanks the user and leaves the page. The request handle is kept in mTask so that cancleTask can
 * abort it, and the activity hands itself to LoadingDialog as its ILoadingDialog.
 */
package com.torvator.offlinegambling.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.net.NetClient;
import com.torvator.offlinegambling.net.Response;
import com.torvator.offlinegambling.widget.HeaderView;
import com.torvator.offlinegambling.widget.LoadingDialog;

import java.lang.reflect.Type;

/**
 * SugesstActivity 意见页
 */

public class SugesstActivity extends BaseActivity implements View.OnClickListener, LoadingDialog.ILoadingDialog {

    private Button suggest_submit;// 意见提交
    private EditText suggest_text;// 意见输入框
    private HeaderView hv_header;
    private LoadingDialog loadingDialog;
    /**
     * Handle of the most recent submission. It is null until commitData first runs, which is why
     * cancleTask checks it.
     */
    private HttpHandler<String> mTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_sugession);
        // The dialog is built before any listener is set, so it already exists when the first
        // submit happens.
        loadingDialog = new LoadingDialog(this, this);
        initView();
        setListener();

    }

    private void initView() {
        suggest_submit = (Button) findViewById(R.id.suggest_submit);
        suggest_text = (EditText) findViewById(R.id.suggest_text);
        hv_header = (HeaderView) findViewById(R.id.hv_header);
    }

    private void setListener() {
        suggest_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {// 改变后调用

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {// 改变前调用

            }

            @Override
            public void afterTextChanged(Editable s) {// 改变完成后调用
                // The text is read back from the field and trimmed, so text made only of
                // whitespace counts as empty and greys out the button.
                String content = suggest_text.getText().toString().trim();
                if (!TextUtils.isEmpty(content)) {// 设置提交按钮可用
                    suggest_submit.setEnabled(true);
                    suggest_submit.setTextColor(getResources().getColor(
                            R.color.btn_white_normal));
                    // Length is measured after trimming. For 205 characters, the first 200 are
                    // written back. That setText fires afterTextChanged again, but the second pass
                    // sees exactly 200 characters and changes nothing, so the recursion stops.
                    if (content.length() > 200) {
                        content = content.substring(0, 200);
                        suggest_text.setText(content);
                    }
                } else {// 设置提交按钮不可用
                    suggest_submit.setEnabled(false);
                    suggest_submit.setTextColor(getResources().getColor(
                            R.color.btn_gray_normal));
                }
            }
        });
        suggest_submit.setOnClickListener(this);
        // The header and the submit button share onClick, which tells them apart by view id.
        hv_header.setOnHeaderClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_header_left:
                onBackPressed();
                break;
            case R.id.suggest_submit:
                submit();
                break;
        }
    }

    private void submit() {
        String content = suggest_text.getText().toString().trim();
        // These checks run again at send time, so a submit never goes out with empty or over-long
        // text, whatever state the button is in.
        if (TextUtils.isEmpty(content))
            Toast.makeText(this, R.string.suggest_input, Toast.LENGTH_SHORT).show();
        else if (content.length() > 200)
            Toast.makeText(this, R.string.suggest_length, Toast.LENGTH_SHORT).show();
        else {
            // Without a logged-in username no request is sent; the user only sees a toast.
            String username = Me.getInstance().getUsername();
            if (TextUtils.isEmpty(username)) {
                Toast.makeText(this, R.string.user_noexist, Toast.LENGTH_SHORT).show();
                return;
            }
            commitData(content, username);
        }
    }

    private void commitData(String content, String username) {
        // The dialog is shown before the call is issued, and both callbacks close it.
        loadingDialog.show();
        mTask = NetClient.getInstance().commitSugession(username, content, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException error, String msg) {
                // A network failure only closes the dialog and shows no message.
                loadingDialog.cancel();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                loadingDialog.cancel();
                Type type = new TypeToken<Response<String>>() {
                }.getType();
                Response<String> response = new Gson().fromJson(responseInfo.result, type);
                if (response.isSuccess()) {
                    Toast.makeText(SugesstActivity.this, R.string.suggest_thx, Toast.LENGTH_SHORT).show();
                    // On success, going back closes the feedback page.
                    onBackPressed();
                } else {
                    Toast.makeText(SugesstActivity.this, R.string.phone_commit_error, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public void cancleTask() {
        // Stays null when nothing has been submitted yet.
        if (mTask != null) {
            mTask.cancel();
        }
    }
}
