/*
 * Collects a country prefix and phone number and either sends them on to PhoneVerifyActivity for
 * code checking or, when started with ACTION_MODIFY_PHONE, sends the number to the server as the
 * user's new phone. The prefix field is rewritten after every edit so it always starts with one
 * plus sign, and the country picker reached through rl_countries_area fills both the country label
 * and that prefix. In modify mode the typed number travels with the request as its user tag and
 * comes back in onSuccess, where it is saved to Me and returned to the caller.
 */
package com.torvator.offlinegambling.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.hxClient.utils.Util;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.net.NetClient;
import com.torvator.offlinegambling.net.RequestWrapper;
import com.torvator.offlinegambling.net.Response;
import com.torvator.offlinegambling.util.Utils;

public class PhoneInputActivity extends BaseActivity implements View.OnClickListener, TextWatcher,
        RequestWrapper.RequestListener {
    private TextView tv_country_area;
    private RelativeLayout rl_countries_area;
    /**
     *  +86 手机前缀
     */
    private EditText edt_phone_prefix;
    /**
     * 手机号码
     */
    private EditText edt_phone;
    private Button btn_next;
    /**
     * Request code for the country picker; it shares the value 1 with TAG_MODIFY_PHONE, but one is
     * an activity result code and the other a network request tag, so they never meet.
     */
    private static final int REQUEST_SELECT_COUNTRY_AREA = 1;
    private String mAction;
    public static final String ACTION_MODIFY_PHONE = "Action Modify Phone";
    private static final int TAG_MODIFY_PHONE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_input);
        initViews();
        initHeader();

        mAction = getIntent().getAction();
        btn_next.setOnClickListener(this);
        rl_countries_area.setOnClickListener(this);
        edt_phone_prefix.addTextChangedListener(this);

        if (ACTION_MODIFY_PHONE.equals(mAction)) {
            // In modify mode the button confirms the change instead of moving on to verification.
            btn_next.setText("确定");
        }
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        tv_country_area = (TextView) findViewById(R.id.tv_country_area);
        rl_countries_area = (RelativeLayout) findViewById(R.id.rl_countries_area);
        edt_phone_prefix = (EditText) findViewById(R.id.edt_phone_prefix);
        edt_phone = (EditText) findViewById(R.id.edt_verify_code);
        btn_next = (Button) findViewById(R.id.btn_next);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_countries_area:
                startActivityForResult(new Intent(PhoneInputActivity.this,
                        CountryAreaActivity.class), REQUEST_SELECT_COUNTRY_AREA);
                break;
            case R.id.btn_next:
                // Only the number field is required here; an empty prefix still reaches the digit
                // check below.
                if (TextUtils.isEmpty(edt_phone.getText())) {
                    Utils.toast("手机号码为空");
                    return;
                }

                if (ACTION_MODIFY_PHONE.equals(mAction)) {
                    String phone = edt_phone.getText().toString();
                    showProcessDialog("正在修改,请稍候...");
                    RequestWrapper wrapper = new RequestWrapper(this);
                    // The wrapper carries the exact number sent, so onSuccess stores that value
                    // rather than whatever the field holds when the reply arrives.
                    wrapper.setUserTag(phone);
                    wrapper.setTag(TAG_MODIFY_PHONE);

                    NetClient.getInstance().editUserInfo(null, null, phone, null, wrapper);
                    return;
                }

                try {
                    // The Long.valueOf call below serves only as a check: the prefix without plus
                    // signs joined to the number, e.g. "+86" and "13800000000" giving
                    // "8613800000000", must parse as a long; letters, or more digits than a long
                    // holds, throw NumberFormatException and end in the error toast.
                    Intent intent = new Intent(PhoneInputActivity.this, PhoneVerifyActivity.class);
                    // 校验前缀加号码是否为数字
                    Long.valueOf(edt_phone_prefix.getText().toString().replaceAll("\\+", "").trim()
                            + edt_phone.getText().toString().trim());
                    // The prefix is passed without its plus sign and the number trimmed, the same
                    // strings that passed the check.
                    intent.putExtra("PhonePrefix", edt_phone_prefix.getText().toString().replaceAll("\\+", "").trim());
                    intent.putExtra("PhoneNumber", edt_phone.getText().toString().trim());
                    startActivity(intent);
                } catch (NumberFormatException e) {
                    Utils.toast("输入有误!");
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_COUNTRY_AREA && resultCode == RESULT_OK) {
            // Setting the prefix text below runs afterTextChanged, so a countryNo without a plus
            // sign still shows with one.
            String country = data.getStringExtra("country");
            String countryNo = data.getStringExtra("countryNo");
            tv_country_area.setText(country);
            edt_phone_prefix.setText(countryNo);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Guards afterTextChanged against itself: setText inside it fires the watcher again, and
     * without this flag the rewrite would recurse.
     */
    boolean mBroadcasting = false;

    @Override
    public void afterTextChanged(Editable s) {
        // 修改号码
        if (!mBroadcasting) {
            mBroadcasting = true;
            // Strips every plus sign and prepends one, so "86" and "++86" both become "+86".
            String number = s.toString().replaceAll("\\+", "");
            number = "+" + number;

            // The cursor keeps its old index, clamped to the new length; with "++8" and the cursor
            // at 3 the text becomes "+8" and the cursor 2.
            int selectionEnd = edt_phone_prefix.getSelectionEnd();
            if (selectionEnd > number.length())
                selectionEnd = number.length();

            edt_phone_prefix.setText(number);
            edt_phone_prefix.setSelection(selectionEnd);
            mBroadcasting = false;
        }
    }

    @Override
    public void onSuccess(RequestWrapper wrapper, ResponseInfo<String> responseInfo) {
        hideProcessDialog();
        Response response;
        switch (wrapper.getTag()) {
            case TAG_MODIFY_PHONE:
                response = new Gson().fromJson(responseInfo.result, Response.class);
                // A body that parses to null shows no toast; the progress dialog was already
                // hidden above.
                if (response != null) {
                    if (response.isSuccess()) {
                        Utils.toast("修改资料成功!");

                        String phone = (String) wrapper.getUserTag();
                        Me.getInstance().setTelphone(phone);
                        Me.getInstance().save();
                        Intent intent = new Intent();
                        intent.putExtra("Phone", phone);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        Utils.toast(response.getResultCode());
                    }
                }
                break;
        }
    }

    @Override
    public void onFailure(RequestWrapper wrapper, HttpException error, String msg) {
        // Any failure, whatever the tag, closes the dialog and shows one generic message.
        hideProcessDialog();
        Util.toast("修改失败!");
    }
}
