/*
 * Lets the user look up other players by name and invite friends through QQ or WeChat. onCreate
 * sets up both share clients and then binds views, listeners and an empty list, in that order. A
 * text watcher keeps the search button grey and unclickable while the input is empty. A search
 * sends the trimmed text to NetClient and parses the JSON reply with Gson. When results come back,
 * it clears and refills the list given to the adapter. Tapping a result opens UserDetailActivity
 * for that username, and activity results are passed on to the Tencent instance.
 */
package com.torvator.offlinegambling.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.adapter.AddFriendsAdapter;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.model.bean.UserDetailBean;
import com.torvator.offlinegambling.net.NetClient;
import com.torvator.offlinegambling.net.Response;
import com.torvator.offlinegambling.util.ThirdShareUtils;
import com.torvator.offlinegambling.util.Utils;
import com.torvator.offlinegambling.widget.HeaderView;
import com.torvator.offlinegambling.widget.LoadingDialog;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AddFriendsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, LoadingDialog.ILoadingDialog {
    /**
     * Sent as the "tag" extra when a search result opens UserDetailActivity.
     */
    public static final String TAG = "AddFriendsActivity";
    private ListView myListView;
    private HeaderView headerview;
    /**
     * Created once in getData and given to the adapter. searchFriends clears and refills this same
     * instance before calling notifyDataSetChanged, and onItemClick indexes into it by list
     * position.
     */
    private List<UserDetailBean> listdata;
    private AddFriendsAdapter myAdapter;
    private EditText et_input;
    private Button search;
    private LinearLayout qq_share_ll;
    private LinearLayout wechat_share_ll;
    private LoadingDialog loadingDialog;
    /**
     * Holds the trimmed text of the most recent search, which may be empty.
     */
    private String friendUsername;

    private IWXAPI myWxApi;
    private Tencent myTencent;

    @Override  
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addfriends);
        // The same Tencent instance is used for the QQ share in onClick and for forwarding results
        // in onActivityResult, so it must exist before either runs.
        myTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        myWxApi = WXAPIFactory.createWXAPI(this.getApplication(), "YOUR_WECHAT_APP_ID", true);
        myWxApi.registerApp("YOUR_WECHAT_APP_ID");
        // initview must run first because setListener and getData both use the views it looks up,
        // and calling them earlier would throw NullPointerException.
        initview();
        setListener();
        getData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initview() {
        headerview = (HeaderView) find(R.id.headerview);
        myListView = (ListView) find(R.id.select_listview);
        et_input = (EditText) find(R.id.et_input);
        search = (Button) find(R.id.search_btn);
        // Starts in the same grey state the watcher sets for empty text, because afterTextChanged
        // fires only when the text changes, not for the initial empty input.
        search.setBackgroundColor(getResources().getColor(R.color.mygray));
        qq_share_ll = (LinearLayout) find(R.id.qq_share_ll);
        wechat_share_ll = (LinearLayout) find(R.id.wechat_share_ll);
        loadingDialog = new LoadingDialog(this, this);
    }

    private void setListener() {
        myListView.setOnItemClickListener(this);
        headerview.setOnHeaderClickListener(this);
        search.setOnClickListener(this);
        // Must come after setOnClickListener, because Android's setOnClickListener makes the view
        // clickable again. The order is what keeps the button disabled until text is typed.
        search.setClickable(false);
        qq_share_ll.setOnClickListener(this);
        wechat_share_ll.setOnClickListener(this);
        et_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checks the untrimmed text. For example, typing two spaces enables the button,
                // and searchFriends then trims the input to "" and shows the text_isempty toast
                // instead of searching.
                if (s.toString().equals("")) {
                    search.setBackgroundColor(getResources().getColor(R.color.mygray));
                    search.setClickable(false);
                } else {
                    search.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_button_bg));
                    search.setClickable(true);
                }

            }
        });
    }

    /**
     * Fetches nothing: it only creates the empty list and adapter that later search results fill.
     */
    private void getData() {
        listdata = new ArrayList<>();
        myAdapter = new AddFriendsAdapter(this, listdata);
        myListView.setAdapter(myAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_btn:
                searchFriends();
                break;
            case R.id.qq_share_ll://QQ邀请好友加入游戏
                ThirdShareUtils.shareToQQFriends(myTencent, this, new BaseUiListener());
                break;
            case R.id.wechat_share_ll://微信邀请好友加入游戏
                shareToWechatFriends();
                break;
            case R.id.tv_header_left:
                onBackPressed();
                break;
            default:
                break;
        }
    }


    /*
     * 点击搜索按钮后发出网络请求,搜索好友
     */
    private void searchFriends() {
        friendUsername = et_input.getText().toString().trim();
        if (friendUsername.isEmpty()) {
            Toast.makeText(this, R.string.text_isempty, Toast.LENGTH_SHORT).show();
        } else {
            // The dialog opened here is cancelled first in both onSuccess and onFailure, so every
            // finished request closes it.
            loadingDialog.show();
            NetClient.getInstance().searchUserList(friendUsername, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    loadingDialog.cancel();
                    // The anonymous TypeToken subclass keeps the full generic type, so Gson can
                    // build UserDetailBean items rather than untyped maps.
                    Type type = new TypeToken<Response<List<UserDetailBean>>>() {
                    }.getType();
                    Response<List<UserDetailBean>> response = new Gson().fromJson(responseInfo.result, type);
                    if (response.isSuccess()) {
                       // There are three outcomes. A null record shows no_data. An empty list
                       // shows no_user and leaves the previous results on screen. A non-empty list
                       // replaces the shown results.
                       if(response.getRecord()!=null){
                           List<UserDetailBean> datas = response.getRecord();
                           if (datas != null&&datas.size()!=0) {
                               listdata.clear();
                               listdata.addAll(response.getRecord());
                               myAdapter.notifyDataSetChanged();
                           }else{
                               Toast.makeText(AddFriendsActivity.this, R.string.no_user, Toast.LENGTH_SHORT).show();
                           }
                       }else{
                           Toast.makeText(AddFriendsActivity.this, R.string.no_data, Toast.LENGTH_SHORT).show();
                       }
                    } else {
                        // A reply that parses but reports isSuccess() false shows a generic error,
                        // whatever the server's result code is.
                        Toast.makeText(AddFriendsActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    loadingDialog.cancel();
                    // Every HTTP failure, whatever its cause, is reported to the user as a missing
                    // network connection.
                    Toast.makeText(AddFriendsActivity.this, R.string.no_net_connected, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes listdata directly, which works because no header or footer rows are
        // added to this ListView. A result with a null username does nothing when tapped.
        String searchUsername = listdata.get(position).getUsername();
        if (searchUsername != null) {
            Intent intent = new Intent(AddFriendsActivity.this, UserDetailActivity.class);
            intent.putExtra("username", searchUsername);
            intent.putExtra("tag", TAG);
            startActivity(intent);
        }
    }

    /**
     * Passes this activity's registered WeChat API to the two-argument overload below.
     */
    private void shareToWechatFriends() {
        shareToWechatFriends(myWxApi, this);
    }

    //QQ分享监听
    private class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(Object o) {
            Toast.makeText(AddFriendsActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(UiError uiError) {
            Toast.makeText(AddFriendsActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
            Log.i("onError:", "code:" + uiError.errorCode + ", msg:"
                    + uiError.errorMessage + ", detail:" + uiError.errorDetail);
        }

        @Override
        public void onCancel() {
            Toast.makeText(AddFriendsActivity.this, "取消分享", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands every result to the Tencent instance so the QQ share started in onClick can finish
        // and report to its listener.
        myTencent.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void cancleTask() {

    }

    private void shareToWechatFriends(IWXAPI myWxApi, Activity activity) {
        // Without WeChat installed, nothing is sent and the user is only asked to install it.
        if (!myWxApi.isWXAppInstalled()) {
            Toast.makeText(activity, "请先下载安装微信客户端", Toast.LENGTH_SHORT).show();
        } else {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = Utils.createInviteUrl();
            WXMediaMessage msg = new WXMediaMessage(webpage);
            // The title begins with the current user's nickname from Me.
            msg.title = Me.getInstance().getNick() + "邀请你加入线下牌桌";
            msg.description = "不要走，决战到天亮。";
            Bitmap thumb = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_launcher);
            msg.setThumbImage(thumb);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds serves as the request's transaction id.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            // WXSceneSession sends the invite to a WeChat chat rather than to the user's moments
            // feed.
            req.scene = SendMessageToWX.Req.WXSceneSession;
            // Records in app-wide state that the pending WeChat share came from this screen. It is
            // set before sendReq so it is in place before any reply arrives.
            App.getInstance().isAddFriendshare = true;
            myWxApi.sendReq(req);
        }
    }
}
