/*
 * Edits a table's name, saves it on the server and returns the result to the caller. The id, name
 * and description arrive as the "TableId", "TableName" and "TableDesc" extras. On confirm, an
 * empty name is rejected; otherwise the keyboard is hidden, a progress dialog shows, and
 * updateTable is called with these three values and null for every other field. A successful
 * Response sends the same three extras back with RESULT_OK and finishes the page. A failed reply
 * or an HTTP failure shows the result code or the error message.
 */
package com.torvator.offlinegambling.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.net.NetClient;
import com.torvator.offlinegambling.net.RequestWrapper;
import com.torvator.offlinegambling.net.Response;
import com.torvator.offlinegambling.util.Utils;

public class TableNameEditActivity extends BaseActivity implements View.OnClickListener,
        RequestWrapper.RequestListener {

    /**
     * On confirm, mTableName is overwritten with the edited text, so the returned extras carry the
     * new name. The description is passed through unchanged.
     */
    private String mTableId, mTableName, mTableDesc;

    private EditText edt_name;
    private Button btn_confirm;

    public InputMethodManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_table_name_edit);
        initHeader();
        edt_name = (EditText) findViewById(R.id.edt_name);
        btn_confirm = (Button) findViewById(R.id.btn_launch);
        btn_confirm.setOnClickListener(this);

        mTableId = getIntent().getStringExtra("TableId");
        mTableName = getIntent().getStringExtra("TableName");
        mTableDesc = getIntent().getStringExtra("TableDesc");

        edt_name.setText(mTableName);
        manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_launch:
                // The name is not trimmed, so a name made only of spaces passes the empty check.
                mTableName = edt_name.getText().toString();
                if (TextUtils.isEmpty(mTableName)) {
                    Utils.toast("名字不能为空!");
                    return;
                }
                hideKeyboard();
                showProcessDialog("正在修改,请稍候...");
                // The activity is wrapped as the RequestListener, so the reply comes back to
                // onSuccess or onFailure below.
                NetClient.getInstance().updateTable(mTableId, mTableName, mTableDesc, null, null,
                        null, null, null, new RequestWrapper(this));
                break;
        }

    }

    @Override
    public void onSuccess(RequestWrapper wrapper, ResponseInfo<String> responseInfo) {

        // The dialog is hidden before parsing, so it closes whatever the reply holds.
        hideProcessDialog();
        Response response = new Gson().fromJson(responseInfo.result, Response.class);
        // If Gson yields null, neither branch runs and the page stays open with no message.
        if (response != null) {
            if (response.isSuccess()) {
                Intent intent = new Intent();
                intent.putExtra("TableId", mTableId);
                intent.putExtra("TableName", mTableName);
                intent.putExtra("TableDesc", mTableDesc);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Utils.toast(response.getResultCode());
            }
        }
    }

    @Override
    public void onFailure(RequestWrapper wrapper, HttpException error, String msg) {
        Utils.toast("修改失败:" + msg);
        hideProcessDialog();
    }

    public void hideKeyboard() {
        // The keyboard is only hidden when the soft input state is not already set to hidden and
        // some view has focus to supply a window token.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null) {
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }
}
