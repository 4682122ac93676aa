/*
 * Shows the friend-invitation messages stored in InviteMessgeDao. From the list the user can open
 * a sender's details or accept an invitation. refreshUI reloads the list from the DAO on the UI
 * thread and runs on every onResume. The static instance lets other code reach it while the
 * activity is alive. Accepting posts an add-friend request with type "1". On success it marks the
 * inviter's local messages with status 5, fetches and saves the new contact, and lowers the
 * new-friends unread count. It then accepts the invitation with EMChatManager on a background
 * thread and refreshes the list.
 */
package com.torvator.offlinegambling.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.exceptions.EaseMobException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.adapter.SystemMsgAdapter;
import com.torvator.offlinegambling.hxClient.Constant;
import com.torvator.offlinegambling.hxClient.HXClientInit;
import com.torvator.offlinegambling.hxClient.db.InviteMessgeDao;
import com.torvator.offlinegambling.hxClient.domain.InviteMessage;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.model.bean.User;
import com.torvator.offlinegambling.net.NetClient;
import com.torvator.offlinegambling.net.Response;
import com.torvator.offlinegambling.util.GetContactsAndSave;
import com.torvator.offlinegambling.util.Utils;
import com.torvator.offlinegambling.widget.HeaderView;
import com.torvator.offlinegambling.widget.LoadingDialog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SystemMsgsActivity extends BaseActivity implements View.OnClickListener, LoadingDialog.ILoadingDialog{

    /**
     * Also sent as the "tag" extra when a user's details are opened from this list.
     */
    public static final String TAG = "SystemMsgsActivity";

    private ListView msg_lv;

    private HeaderView hv_header;
    private LoadingDialog loadingDialog;

    private List<InviteMessage> dataList;

    private SystemMsgAdapter adapter;

    private InviteMessgeDao inviteMessgeDao;

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no live instance of this
     * page is registered.
     */
    public static SystemMsgsActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_messges);
        instance = this;
        // initView has to run before initData, because initData sets the adapter on msg_lv.
        initView();
        initData();
        setListener();

    }

    private void setListener() {
        msg_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {    //listView的条目点击事件
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position indexes dataList directly, since the adapter was built on that
                // same list.
                String fromUsername = dataList.get(position).getFromUser();
                int statue = dataList.get(position).getStatus();
                Intent intent = new Intent(SystemMsgsActivity.this, UserDetailActivity.class);
                intent.putExtra("username",fromUsername);
                intent.putExtra("tag",TAG);
                // The invitation's status is passed along as the "statue" extra.
                intent.putExtra("statue",statue);
                startActivity(intent);
            }
        });
    }

    private void initData() {
        loadingDialog = new LoadingDialog(this,this);
        inviteMessgeDao = new InviteMessgeDao(SystemMsgsActivity.this);
        dataList = new ArrayList<InviteMessage>();
        // The activity is passed to the adapter as its third argument. onClick expects each accept
        // view's tag, keyed by R.id.accept_invit_tv, to hold the inviter's username.
        adapter = new SystemMsgAdapter(this,dataList,this);
        msg_lv.setAdapter(adapter);

    }

    private void initView() {
        msg_lv = (ListView) findViewById(R.id.msg_lv);
        hv_header = (HeaderView)findViewById(R.id.hv_header);
        hv_header.setOnHeaderClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume keeps the list in step with what the DAO holds whenever the
        // page comes to the front.
        refreshUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    public void refreshUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // dataList is refilled in place rather than reassigned, so it stays the same list
                // object that was handed to the adapter.
                dataList.clear();
                dataList.addAll(loadInviteMsg());
                if (adapter != null){
                    msg_lv.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.tv_header_left:
                this.onBackPressed();
                break;
            case R.id.accept_invit_tv://同意好友请求
                // The username is read from the tag stored under the accept view's own id.
                String inviteUsername = (String) v.getTag(R.id.accept_invit_tv);

                aceptUserInvite(inviteUsername);

                break;

        }

    }

    /**
     * 加载邀请消息
     */
    private  List<InviteMessage> loadInviteMsg(){

        return inviteMessgeDao.getMessagesList();

    }

    private void aceptUserInvite(final String friendUsername){//上传好友添加请求
        String myUsername = Me.getInstance().getUsername();
        String type = "1";//1是同意好友请求
        // A missing username is rejected before the dialog opens or any request is made.
        if(TextUtils.isEmpty(friendUsername)){
            Utils.toast("好友或者用户不能为空");
            return;
        }

        loadingDialog.show();
        NetClient.getInstance().addFriend(myUsername, friendUsername, type, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException error, String msg) {
                loadingDialog.dismiss();
                Toast.makeText(SystemMsgsActivity.this, R.string.net_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                Type jasonType = new TypeToken<Response<ArrayList<String>>>() {}.getType();
                Response<String> response = new Gson().fromJson(responseInfo.result, jasonType);
                if (response.isSuccess()) {
                    Toast.makeText(SystemMsgsActivity.this, R.string.add_friend_success, Toast.LENGTH_SHORT).show();


                    // On success the dialog closes before the local updates, which run on this
                    // callback's thread.
                    loadingDialog.dismiss();

                    List<InviteMessage> messageList = inviteMessgeDao.getMessagesList();
                    // Every stored message from this user is updated. With two invitations from
                    // the same sender, both get status 5, the contact is fetched twice and the
                    // unread count drops by up to 2.
                    for (InviteMessage inviteMessage : messageList) {
                        if(friendUsername.equals(inviteMessage.getFromUser())){
                            inviteMessage.setStatus(5);
                            // Status 5 is saved back through newUpdateMessage so the change
                            // survives reloads.
                            inviteMessgeDao.newUpdateMessage(inviteMessage);

                            //同意邀请就拉取该好友信息，并保存到本地
                            GetContactsAndSave getContactsAndSave = new GetContactsAndSave(SystemMsgsActivity.this);
                            getContactsAndSave.getContactAndSave(friendUsername);

                            //同意好友后，减少好友请求未读消息数量
                            HXClientInit hxClientInit = new HXClientInit(App.getInstance());
                            // The unread counter sits on the contact stored under
                            // Constant.NEW_FRIENDS_USERNAME. If that entry is missing, the count
                            // is left alone.
                            User user = hxClientInit.getUserContactListMap().get(Constant.NEW_FRIENDS_USERNAME);
                            if (user != null) {
                                // The count never goes below zero: 3 becomes 2, and 0 stays 0.
                                if(user.getUnreadMsgCount()!=0){
                                    user.setUnreadMsgCount(user.getUnreadMsgCount()-1);
                                }

                                hxClientInit.saveUserContact(user);
                            }
                        }
                    }

                    // acceptInvitation runs on its own thread, off the main thread. A failure
                    // there is only printed, because the local records were already updated above.
                    new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            try {
                                EMChatManager.getInstance().acceptInvitation(friendUsername);
                            } catch (EaseMobException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();

                    // refreshUI posts its work through runOnUiThread, so calling it from this
                    // callback is fine.
                    refreshUI();
                }else{
                    loadingDialog.dismiss();
                    // The server's result code is shown as the error text.
                    Utils.toast(response.getResultCode());
                }

            }
        });

    }


    @Override
    public void cancleTask() {

    }
}
