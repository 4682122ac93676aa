/*
 * Shows contacts whose used flag is 1, leaving out the signed-in user, in a pull-to-refresh list
 * with a letter sidebar. getData loads the contacts on a background thread, filters them and posts
 * them to handler. handler sorts them on the main thread and passes them to the adapter through
 * setData. Reloads come from onResume, pull-to-refresh, friend-change callbacks from the main
 * activity and online-state events from the socket. userStalledData is replaced on each reload and
 * is the one list that both the adapter and item clicks read from.
 */
package com.torvator.offlinegambling.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torvator.offlinegambling.App;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.activity.FriendToUserDetailActivity;
import com.torvator.offlinegambling.activity.MyMainActivity;
import com.torvator.offlinegambling.adapter.FriendsAdapter;
import com.torvator.offlinegambling.hxClient.HXClientInit;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.model.bean.User;
import com.torvator.offlinegambling.net.SocketManager;
import com.torvator.offlinegambling.util.L;
import com.torvator.offlinegambling.widget.Sidebar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own scroll, item-click, socket-message and friend-change listener, all of which are
 * wired in setListener.
 */
public class StalledFriendsFragment extends BaseFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, SocketManager.MessageListener, MyMainActivity.IFriendsListener {

    private static final int PAGESIZE = 30;
    private FriendsAdapter myAdapter;
    /**
     * userStalledData is swapped for the list delivered by handler on each reload, so any
     * reference held to the old list goes stale.
     */
    private List<User> userStalledData, show_stallData;
    private Sidebar sidebar;
    private TextView showChar_dialog, used_count;
    private PullToRefreshListView contactsListview;
    private int all_temp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_all_friend, container, false);
    }

    @Override
    public void onInitView(View view, Bundle savedInstanceState) {
        // Order matters: initView must find the views before setListener attaches listeners to
        // them, and initData sets the adapter on the list view that initView found.
        initView(view);
        setListener();
        initData();
    }

    @Override
    public void onVisible(boolean isVisibleToUser) {
        super.onVisible(isVisibleToUser);
        if (isVisibleToUser) {
            // Shows the pull-to-refresh indicator each time the page becomes visible; handler
            // clears it with onRefreshComplete once data arrives.
            contactsListview.setRefreshing(true);
        }
    }

    private void initData() {
        userStalledData = new ArrayList<User>();
        show_stallData = new ArrayList<User>();
        myAdapter = new FriendsAdapter(getActivity());
        // Starts with an empty list so the list view has an adapter before the first load
        // finishes.
        myAdapter.setUserData(new ArrayList<User>(), false);
        contactsListview.setAdapter(myAdapter);
    }

    private void setListener() {
        // The main activity instance may not exist yet, and in that case this fragment receives no
        // friendsChange callbacks.
        if (MyMainActivity.sInstance != null) {
            MyMainActivity.sInstance.addFriendsListener(this);
        }
        SocketManager.getInstance().addMessageListener(this);
        contactsListview.setOnScrollListener(this);
        contactsListview.setOnItemClickListener(this);
        contactsListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                getData();
            }
        });
        sidebar.setOnTouchingLetterChangedListener(new Sidebar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // The first letter of the touched sidebar entry goes to getSectionForPosition,
                // which returns the row where that letter starts, or -1 when no row starts with
                // it, in which case the list stays where it is.
                int position = myAdapter.getSectionForPosition(s.charAt(0));
                if (position != -1) {
                    ListView listView = contactsListview.getRefreshableView();
                    // Adds one because the pull-to-refresh list puts a header row before the
                    // adapter rows, so adapter row 0 is list row 1.
                    listView.setSelection(position + 1);
                }
            }
        });
    }

    private void initView(View view) {
        showChar_dialog = (TextView) view.findViewById(R.id.floating_header);
        sidebar = (Sidebar) view.findViewById(R.id.sidebar);
        sidebar.setTextView(showChar_dialog);
        used_count = (TextView) view.findViewById(R.id.used_count);
        contactsListview = (PullToRefreshListView) view.findViewById(R.id.friends_list);
    }

    @Override
    public void onResume() {
        super.onResume();
        L.i("currenttime==StalledFriendsFragment=onResume===" + System.currentTimeMillis());
        getData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (MyMainActivity.sInstance != null) {
            MyMainActivity.sInstance.removeFriendsListener(this);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Runs on every scroll-state change but only acts once the last row is visible, that is,
        // when the list has been scrolled to its end.
        if (view.getLastVisiblePosition() >= view.getCount() - 1) {
            all_temp += PAGESIZE;
            setData();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), FriendToUserDetailActivity.class);
        // position also counts the pull-to-refresh header row, so subtracting one maps it back
        // into userStalledData; this depends on the adapter showing that same list in the same
        // order.
        User user = userStalledData.get(position - 1);
        String username = user.getUsername();
        intent.putExtra("username", username);
        intent.putExtra("isStalled", true);
        startActivity(intent);
    }

    /*
* 刷新好友列表
* */
    public void setData() {
        // notifyDataSetChanged makes the list view redraw from the list just handed to the
        // adapter.
        myAdapter.setUserData(userStalledData, false);
        myAdapter.notifyDataSetChanged();
    }


    /**
     * Built with no looper argument, so it runs on the thread that created the fragment, which
     * lets the worker thread in getData hand its results to the UI.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                //刷新完成
                contactsListview.onRefreshComplete();
                // Replaces the whole list instead of merging into it, so each reload shows exactly
                // the latest filtered contact set.
                userStalledData = msg.getData().getParcelableArrayList("stalledData");
                // Orders by sort key, then nickname, then contact name. For example, two users
                // with sort key B and nick Tom fall back to contact name, so Ann comes before Zed.
                // All three fields must be non-null for the comparison.
                Collections.sort(userStalledData, new Comparator<User>() {
                    @Override
                    public int compare(User lhs, User rhs) {
                        int sort = lhs.getSortkey().compareTo(rhs.getSortkey());
                        if (sort == 0) {
                            int secondsort = lhs.getNick().compareTo(rhs.getNick());
                            sort = (secondsort == 0 ? lhs.getContcName().compareTo(rhs.getContcName()) : secondsort);
                        }
                        return sort;
                    }
                });
                setData();
            }
        }
    };

    public void getData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls every 100 ms until the app reports that its initial load is done, so
                // contacts are never read half-loaded; an interrupt is logged and the wait goes
                // on.
                while (!App.getInstance().isLoadDataFinish) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        continue;
                    }
                }

                HXClientInit hxClientInit = new HXClientInit(App.getInstance());
                List<User> stalledData = hxClientInit.getUserContactList();
                // When the contact list is null nothing is posted, so handler does not run for
                // this load and the list keeps its previous contents.
                if (stalledData != null) {
                    // Removes through the iterator so the list can be filtered in place without a
                    // ConcurrentModificationException.
                    Iterator<User> i = stalledData.iterator();
                    while (i.hasNext()) {
                        User user = i.next();
                        // keep only used contacts other than the current user
                        if (!(user.getUsed() == 1 && !Me.getInstance().getUsername().equals(user.getUsername()))) {
                            i.remove();
                        }
                    }
                    Bundle bundle = new Bundle();
                    // The cast requires getUserContactList to return an ArrayList; handler reads
                    // the list back under the same stalledData key.
                    bundle.putParcelableArrayList("stalledData", (ArrayList<? extends Parcelable>) stalledData);
                    Message message = new Message();
                    message.what = 1;
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
            }
        }).start();

    }

    @Override
    public void onMessage(String event, String data) {
        if (event.equals(SocketManager.EVENT_PLAYER_LINESTATE)) {  //好友上线状态
            L.i("friendOnline===>" + data.toString());
            try {
                JSONObject jsonObject = new JSONObject(data);
                String username = jsonObject.getString("username");
                int state = jsonObject.getInt("state");
                // Remaps the received state before it is stored: 1 becomes 0, 0 becomes 4, and any
                // other value is stored unchanged.
                if (state == 1) {
                    state = 0;
                } else if (state == 0) {
                    state = 4;
                }
                HXClientInit hxClientInit = new HXClientInit(App.getInstance());
                // Stores the new state for that username, then reloads so the list reflects it.
                hxClientInit.setUserInRAMAndSave(username, state);
                //刷新好友列表
                getData();
            } catch (JSONException e) {
                e.printStackTrace();
            }catch (Exception e){
                L.e("friends exception=="+e.getMessage()+e.toString());
            }
        }

    }

    @Override
    public void friendsChange() {
        // Called by the main activity when its friend data changes, and triggers a full reload.
        getData();
    }
}
