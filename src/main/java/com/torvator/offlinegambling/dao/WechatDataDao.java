/*
 * Stores and reads saved WeChat login data (openid, tokens, expiry and scope) by passing each call
 * to the DemoDBManager singleton. The constructor initialises that manager with a context, so a
 * DAO must be built before its methods are used. The column constants name the fields of the
 * "wechat" table, and this class itself never reads them.
 */
package com.torvator.offlinegambling.dao;

import android.content.Context;

import com.torvator.offlinegambling.entity.WechatDataEntity;
import com.torvator.offlinegambling.hxClient.db.DemoDBManager;

import java.util.List;

public class WechatDataDao
{
	public static final String TABLE_NAME = "wechat";
	public static final String COLUMN_NAME_OEPEN_ID = "openid";
	public static final String COLUMN_NAME_UNIONID = "unionid";
	public static final String COLUMN_NAME_ACCESS_TOKEN = "access_token";
	public static final String COLUMN_NAME_REFRESH_TOKEN = "refresh_token";
	public static final String COLUMN_NAME_OVER_TIME = "expires_in";
	public static final String COLUMN_NAME_SCOPE = "scope";
	
	public WechatDataDao(Context context)
	{
        	DemoDBManager.getInstance().onInit(context);
	}

	public void saveWechatUserData(WechatDataEntity wechat)
	{
		DemoDBManager.getInstance().saveWechatUser(wechat);
	}

	public void saveWechatUserListData(List<WechatDataEntity> wechatList)
	{
		DemoDBManager.getInstance().saveWechatDataList(wechatList);
	}

	public List<WechatDataEntity> getWechatData()
	{
		return DemoDBManager.getInstance().getWechatDataList();
	}

	/**
	 * Rows are matched by openid.
	 */
	public void deleteWechatUserData(String openId)
	{
		DemoDBManager.getInstance().deleteWechatUser(openId);
	}
}
