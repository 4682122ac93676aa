/*
 * Shows one game's ledger for a single month. listBooks runs when the screen opens and again when
 * the picker selects a different year or month; it sends the date as year-MM-01 to NetClient, with
 * this activity as the listener. onSuccess parses the JSON reply with Gson into a
 * Response<BookInfoBean>, and handleBooks refills mData, which the adapter shares, and shows the
 * win, lose and total amounts divided by 100. Tapping a row opens BookDetailActivity with the
 * whole list, the row's position and that row's OfflineKey, so the detail screen can step through
 * the month's records.
 */
package com.torvator.offlinegambling.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.adapter.BookAdapter;
import com.torvator.offlinegambling.model.bean.BookInfoBean;
import com.torvator.offlinegambling.net.NetClient;
import com.torvator.offlinegambling.net.RequestWrapper;
import com.torvator.offlinegambling.net.Response;
import com.torvator.offlinegambling.util.L;
import com.torvator.offlinegambling.util.Utils;
import com.torvator.offlinegambling.widget.AlertDatePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BookActivity extends BaseActivity implements AdapterView.OnItemClickListener, RequestWrapper.RequestListener, View.OnClickListener{

	private TextView tv_year;
	private TextView tv_winnings;
	private TextView tv_month;
	private TextView tv_lose;
	private TextView tv_win;
	private ListView lv_list;
	private TextView tv_empty;
	
	/**
	 * The current date seeds the shown month; mMonthOfYear is zero-based as in Calendar, and
	 * mDayOfMonth is only passed along, since listBooks always replaces the day with "01".
	 */
	private Calendar mCalendar = Calendar.getInstance();
	private int mYear = mCalendar.get(Calendar.YEAR);
	private int mMonthOfYear = mCalendar.get(Calendar.MONTH);
	private int mDayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);
	private AlertDatePicker mDatePicker;
	
	/**
	 * Shared with BookAdapter and refilled in place rather than replaced, so the adapter sees new
	 * rows after notifyDataSetChanged; onItemClick's cast to ArrayList holds because it is created
	 * as one.
	 */
	private List<BookInfoBean.Item> mData = new ArrayList<BookInfoBean.Item>();
	private BookAdapter mAdapter;
	/**
	 * Falls back to 0 when the intent has no GameId extra.
	 */
	private int mGameId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book);
		initViews();
		initHeader();
		
		String name = getIntent().getStringExtra("GameName");
		mGameId = getIntent().getIntExtra("GameId", 0);
		getHeader().setTitle(name + "账本");
		lv_list.setOnItemClickListener(this);
		tv_month.setOnClickListener(this);
		
		tv_year.setText(mYear+"年");
		// Calendar months run 0 to 11, so 1 is added for display; MONTH 0 shows "1月".
		tv_month.setText((mMonthOfYear+1)+"月");
		
		mAdapter = new BookAdapter(this, mData);
		lv_list.setAdapter(mAdapter);
		mDatePicker = new AlertDatePicker(this, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Only a change of year or month reloads; picking another day of the same month
				// does nothing, because every request starts at day one anyway.
				if((mYear != year)||(mMonthOfYear != monthOfYear)){
					tv_year.setText(year+"年");
					tv_month.setText((monthOfYear+1)+"月");
					mYear = year;
					mMonthOfYear = monthOfYear;
					listBooks(mYear, mMonthOfYear, mDayOfMonth);
				}
			}
		}, true, true, false, mYear, mMonthOfYear, mDayOfMonth);
		
		// Initial load for the current month, before any picker use.
		listBooks(mYear, mMonthOfYear, mDayOfMonth);
		
	}
	
	private void initViews(){
		tv_year = (TextView)findViewById(R.id.tv_year);
		tv_winnings = (TextView)findViewById(R.id.tv_winnings);
		tv_month = (TextView)findViewById(R.id.tv_month);
		tv_lose = (TextView)findViewById(R.id.tv_lose);
		tv_win = (TextView)findViewById(R.id.tv_win);
		lv_list = (ListView)findViewById(R.id.lv_list);
		tv_empty = (TextView)findViewById(R.id.tv_empty);
	}
	
	private void listBooks(int year,int month,int day){
		// The dialog is hidden again in onSuccess or onFailure.
		showProcessDialog("正在获取,请稍候...");
		// Zero-pads the one-based month, e.g. month 8 gives add_month 9, formatMonth "09" and a
		// request date of year-09-01.
		int add_month = month+1;
		String formatMonth = String.valueOf(add_month);
		String formatDay = String.valueOf(day);
		// books are always listed from the first day of the month
		formatDay = "01";
		if(add_month < 10)
			formatMonth = "0"+formatMonth;
		L.i("dataSeleted==="+year+"-"+formatMonth+"-"+formatDay);
		NetClient.getInstance().listBooks(mGameId,
				year+"-"+formatMonth+"-"+formatDay, new RequestWrapper(this));
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		L.i("currenttime==BookActivity=onResume==="+System.currentTimeMillis());
	}
	/**
	 * The empty label starts visible and is hidden only when the bean has rows; a null bean
	 * empties the list and leaves all three totals at zero.
	 */
	private void handleBooks(BookInfoBean bean){
		mData.clear();
		double win = 0;
		double lose = 0;
		double winnings = 0;
		tv_empty.setVisibility(View.VISIBLE);
		if(bean != null){
			if(bean.hasData()){
				tv_empty.setVisibility(View.GONE);
				mData.addAll(bean.getGameInfoList());
			}
			win = bean.getWin();
			lose = bean.getLose();
			winnings = bean.getTotal();
		}
		
		// Amounts arrive in hundredths: win 1250 shows "赢+12.5", while a win of 0 shows "赢0"
		// rather than "赢+0.0".
		tv_win.setText(win>0?("赢+"+win / 100.0):"赢0");
		tv_lose.setText("输" +lose / 100.0);
		// Zero and positive totals get a "+" prefix; a negative total keeps its own minus, e.g.
		// -300 shows "-3.0".
		tv_winnings.setText(winnings>=0?("+"+winnings/100.0):(winnings/100.0+""));
		
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		BookInfoBean.Item item = mData.get(position);
		Intent intent = new Intent(this, BookDetailActivity.class);
		// The full list plus the position lets BookDetailActivity page to neighbouring records
		// without another list request.
		intent.putParcelableArrayListExtra("Data", (ArrayList<BookInfoBean.Item>)mData);
		intent.putExtra("Position", position);
		intent.putExtra("OfflineKey", item.getOfflinekey());
		startActivity(intent);
	}

	@Override
	public void onSuccess(RequestWrapper wrapper, ResponseInfo<String> responseInfo) {
		hideProcessDialog();
		// Gson returns null for an empty body, which is treated as a request error.
		Response<BookInfoBean> response = new Gson().fromJson(responseInfo.result, new TypeToken<Response<BookInfoBean>>(){}.getType());
		if(response == null){
			Utils.toast("请求错误!");
			return;
		}
		if(response.isSuccess()){
			handleBooks(response.getRecord());
		}else{
			Utils.toast(response.getResultCode());
		}
	}

	@Override
	public void onFailure(RequestWrapper wrapper, HttpException error, String msg) {
		hideProcessDialog();
		Utils.toast("加载失败:"+msg);
	}

	@Override
	public void onClick(View v) {
		// Only tv_month is registered with this listener, and it opens the month picker.
		switch(v.getId()){
		case R.id.tv_month:
			mDatePicker.show();
			break;
		}
	}
}
