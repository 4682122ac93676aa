/*
 * Holds the name of the default preferences file and a table that turns the server's result codes
 * into the message text shown to the user.
 */
package com.torvator.offlinegambling;

import java.util.HashMap;
import java.util.Map;

/**
 * 常量
 */
public class Constants {

	/** SharedPreferences 文件名 */
	public static class SP {
		/** 默认的配置文件, SharedPreferencesHelper 不带文件名的方法都用它 */
		public static final String NAME_DEFAULT = "offlinegambling";
	}

	/**
	 * 服务器返回的结果码(Response.getResult())对应的提示文字
	 */
	public static class ErrorCodes {
		/**
		 * Keyed by the result code as a string; it is filled once in the static block and only
		 * read after that.
		 */
		private static final Map<String, String> CODES = new HashMap<String, String>();

		static {
			CODES.put("10001", "验证成功");
			CODES.put("10002", "用户不存在或密码错误");
			CODES.put("10003", "该手机号尚未注册");
			CODES.put("10004", "该用户已注册");
			CODES.put("10005", "手机号错误");
			CODES.put("10006", "请求参数错误");
			CODES.put("10014", "没有这个牌局");
			CODES.put("10018", "验证码为空");
			CODES.put("10019", "验证码错误");
			CODES.put("20001", "牌桌不存在");
			CODES.put("20002", "只有房主才能解散牌桌");
			CODES.put("20003", "你不在该牌桌中");
			CODES.put("20004", "只有房主才能开始游戏");
			CODES.put("20005", "牌桌已满");
			CODES.put("20006", "至少需要两名玩家");
		}

		/** 未知的结果码返回 "操作失败(结果码)" */
		public static String get(String code) {
			String text = CODES.get(code);
			// For example, get("20005") returns its mapped text, while an unmapped code such as
			// "99999" returns "操作失败(99999)", and null gives "操作失败(null)".
			return text != null ? text : "操作失败(" + code + ")";
		}
	}
}
