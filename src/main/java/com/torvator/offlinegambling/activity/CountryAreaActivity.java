/*
 * Lets the user pick a country or area code from a resource array and returns it to the caller
 * through setResult. run, on a background thread, splits each "name_code" entry, gives it an
 * uppercase initial taken from CharacterParser's conversion, and sorts the list. It then posts to
 * the main thread to create the adapter, apply whatever filter text is present, and fill the side
 * bar letters. The filter box narrows the list by name substring or by prefix of the converted
 * name. The side bar jumps to a letter's section. dataAdapter stays null until the posted runnable
 * runs, and the callbacks check for that.
 */
package com.torvator.offlinegambling.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.adapter.CountryAreaAdapter;
import com.torvator.offlinegambling.model.CountryAreaModel;
import com.torvator.offlinegambling.util.CharacterParser;
import com.torvator.offlinegambling.widget.AreaSideBar;
import com.torvator.offlinegambling.widget.ClearEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CountryAreaActivity extends BaseActivity implements Runnable {

	/**
	 * Built on the worker thread and read on the main thread only after the post hands it over.
	 */
	private List<CountryAreaModel> listData;
	private CountryAreaAdapter dataAdapter;
	private ClearEditText filterEdit;
	private ListView countryView;
	private CharacterParser characterParser;
	private PyComparator pinyinComparator;
	private AreaSideBar mSideBar;
	private TextView mDialog;
	/**
	 * Created during field initialisation on the main thread, so posted runnables run on the UI
	 * thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_country_area);
		initHeader();
		filterEdit = (ClearEditText) findViewById(R.id.filter_edit);
		countryView = (ListView) findViewById(R.id.country_lvcountry);

		mDialog = (TextView) findViewById(R.id.lotter_dialog);
		mSideBar = (AreaSideBar) findViewById(R.id.lotter_sidrbar);
		mSideBar.setTextView(mDialog);
		mSideBar.setOnTouchingLetterChangedListener(new AreaSideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// A letter maps to the first row of its section. -1 means no row has that letter
				// or the list has not loaded yet, so the list is not moved.
				int position = dataAdapter == null ? -1 : dataAdapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					countryView.setSelection(position);
				}
			}
		});

		countryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter holds the filtered list, so position maps to the row as currently
				// shown.
				CountryAreaModel mode = (CountryAreaModel) dataAdapter
						.getItem(position);
				Intent intent = new Intent();
				intent.putExtra("country", mode.getCountry());
				intent.putExtra("countryNo", mode.getAreaNum());
				// The caller reads "country" and "countryNo" from the result intent.
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		filterEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Refilters on every edit of the box.
				filterData(s.toString());
			}
		});
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PyComparator();
		// Parsing and sorting the resource array run off the main thread.
		new Thread(this).start();
	}

	@Override
	public void run() {
		listData = filledData(getResources().getStringArray(R.array.countryarea));
		Collections.sort(listData, pinyinComparator);
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// filterData relies on dataAdapter, which exists only after this posted runnable
				// has run; what was typed before then is applied here.
				dataAdapter = new CountryAreaAdapter(listData,
						CountryAreaActivity.this);
				countryView.setAdapter(dataAdapter);
				filterData(filterEdit.getText().toString());
				// letters is a static field on AreaSideBar, so the sorted initials are set for the
				// class as a whole, not only for mSideBar.
				AreaSideBar.letters = sortLotter(listData);
				mSideBar.invalidate();
			}
		});
	}

	/**
	 * Collects the distinct initials of listData, sorts them and appends "#" as a last entry, e.g.
	 * initials {"M","A","B"} give ["A","B","M","#"].
	 */
	private String[] sortLotter(List<CountryAreaModel> list) {
		Set<String> set = new HashSet<String>();
		for (CountryAreaModel l : listData) {
			set.add(l.getSortLetters());
		}
		String[] l = new String[set.size()];
		String[] buff = set.toArray(l);
		Arrays.sort(buff);
		// One extra slot holds the trailing "#" after the copied initials.
		String[] buff1 = new String[buff.length + 1];
		buff1[buff.length] = "#";
		System.arraycopy(buff, 0, buff1, 0, buff.length);
		return buff1;
	}

	// 根据英文首字母的ASCII值进行排序
	public class PyComparator implements Comparator<CountryAreaModel> {
		@Override
		public int compare(CountryAreaModel o1, CountryAreaModel o2) {
			// "@" sorts before everything and "#" after everything. Other initials compare
			// alphabetically; equal initials are equal.
			if (o1.getSortLetters().equals(o2.getSortLetters())) {
				return 0;
			} else if (o1.getSortLetters().equals("@")
					|| o2.getSortLetters().equals("#")) {
				return -1;
			} else if (o1.getSortLetters().equals("#")
					|| o2.getSortLetters().equals("@")) {
				return 1;
			} else {
				// For one-letter strings compareTo is the character difference, e.g. "A" against
				// "C" gives -2, so A sorts first.
				return o1.getSortLetters().compareTo(o2.getSortLetters());
			}

		}
	}

	/**
	 * 填充数据
	 * 
	 * @param arraydata
	 */
	private List<CountryAreaModel> filledData(String[] arraydata) {
		List<CountryAreaModel> mSortList = new ArrayList<CountryAreaModel>();

		for (int i = 0; i < arraydata.length; i++) {
			// Each entry must hold a "_": data[0] is the shown name and data[1] the area number;
			// an entry without one makes data[1] throw.
			String[] data = arraydata[i].split("_");
			CountryAreaModel sortModel = new CountryAreaModel();
			sortModel.setCountry(data[0]);
			sortModel.setAreaNum(data[1]);
			// 汉字转换成拼音
			String pinyin = characterParser.getSelling(data[0]);
			// Only the first character of the converted name decides the section, e.g. one
			// starting with "b" gets "B", while one starting with a digit fails the letter test
			// and gets "#".
			String sortString = pinyin.substring(0, 1).toUpperCase();
			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				sortModel.setSortLetters(sortString.toUpperCase());
			} else {
				sortModel.setSortLetters("#");
			}
			mSortList.add(sortModel);
		}
		return mSortList;

	}

	/**
	 * Without an adapter, the typed text is applied later by the runnable posted from run.
	 */
	private void filterData(String filterStr) {
		if (dataAdapter == null) {
			return;
		}
		List<CountryAreaModel> filterDateList = new ArrayList<CountryAreaModel>();

		// An empty or null filter shows the whole list, using listData itself, so the sort below
		// reorders listData in place.
		if (filterStr == null || "".equals(filterStr)) {
			filterDateList = listData;
		} else {
			filterDateList.clear();
			// A row matches when its name contains the text or its converted name starts with it;
			// both checks are case-sensitive.
			for (CountryAreaModel sortModel : listData) {
				String name = sortModel.getCountry();
				if (name.indexOf(filterStr.toString()) != -1
						|| characterParser.getSelling(name).startsWith(
								filterStr.toString())) {
					filterDateList.add(sortModel);
				}
			}
		}
		// Filtered rows are sorted again so sections stay grouped for the side bar.
		Collections.sort(filterDateList, pinyinComparator);
		dataAdapter.updateListView(filterDateList);
	}
}
