/*
 * Shows the group chat screen from ChatActivity as a full-width panel at the bottom of the screen,
 * with a transparent background, no title or top bar and the keyboard raised. It registers itself
 * as the GroupChatFinishedSend listener, so once a message is sent finishedSendMsg hides the
 * keyboard and closes the screen. A static field points at the live instance.
 */
package com.torvator.offlinegambling.hxClient.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.torvator.offlinegambling.hxClient.model.GroupChatFinishedSend;

/**
 * 群聊
 * 
 */
public class GroupChatActivity extends ChatActivity implements GroupChatFinishedSend {

	/**
	 * Static handle to the most recently created instance. It is set in onCreate and cleared when
	 * that instance is destroyed.
	 */
	public static GroupChatActivity instance = null;

	@Override
		protected void onCreate(Bundle savedInstanceState) {
			// A window feature must be requested before content is added, so this call comes
			// before super.onCreate.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			super.onCreate(savedInstanceState);
			instance = this;
			top_bar.setVisibility(View.GONE);
			root_layout.setBackgroundColor(Color.parseColor("#00000000"));

			WindowManager m = getWindowManager();
			Display d = m.getDefaultDisplay();
			WindowManager.LayoutParams  p = getWindow().getAttributes();  
			// The panel width is set to the full width of the default display.
			p.width = d.getWidth();    //宽度设置为屏幕的1.0        
			getWindow().setGravity(Gravity.BOTTOM);                    
			getWindow().setAttributes(p);                                   
			mEditTextContent.requestFocus();
			top_bar.setVisibility(View.GONE);
			swipeRefreshLayout.setVisibility(View.GONE);
			super.setGroupChatFinishListener(this);
			isgroupChat = true;  //标识点击的是群聊
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The field is cleared only while it still points here, so a newer instance created before
		// this one is destroyed keeps its reference.
		if (instance == this) {
			instance = null;
		}
	}
	
	

	@Override
//	完成消息发送之后的方法
	public void finishedSendMsg() {
		//完成发送之后，对activity关闭进行软键盘的隐藏，然后软键盘不会在activity退出之后依然显示
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		InputMethodManager imm = (InputMethodManager)this.getSystemService(this.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.mEditTextContent.getWindowToken(),0);
		onBackPressed();
	}

}
