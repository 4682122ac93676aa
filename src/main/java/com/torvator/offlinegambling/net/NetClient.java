/*
 * Builds the requests the app sends to its API server, an SMS gateway and an IP lookup address,
 * through one lazily created instance. Each method fills an xUtils RequestParams with form body
 * fields and hands it, with a fixed endpoint, to the post or get inherited from NetClientAdapter.
 * It returns the HttpHandler so the caller keeps a hold on the running request. Many methods read
 * the current username from the Me singleton at call time instead of taking it as a parameter. The
 * no-argument requestIp and listFriends supply their own callbacks and write what they parse back
 * into Me.
 */
package com.torvator.offlinegambling.net;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.torvator.offlinegambling.model.Me;
import com.torvator.offlinegambling.model.bean.User;
import com.torvator.offlinegambling.util.L;
import com.torvator.offlinegambling.util.Utils;
import com.torvator.offlinegambling.util.ViewHelper;

import java.io.File;
import java.util.List;

//对接的接口

public class NetClient extends NetClientAdapter implements API {

	/**
	 * Null until the first getInstance call.
	 */
	private static NetClient instance;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static NetClient getInstance() {
		if (instance == null) {
			instance = new NetClient();
		}
		return instance;
	}
	@Override
	public HttpHandler<String> login(String name, String password, String longitude, String latitude, String ip, RequestCallBack<String> callBack) {

		// Credentials, coordinates and IP go out as form fields of one POST, each passed through
		// exactly as given.
		RequestParams params = new RequestParams();
		params.addBodyParameter("username", name);
		params.addBodyParameter("password", password);
		params.addBodyParameter("longitude", longitude);
		params.addBodyParameter("latitude", latitude);
		params.addBodyParameter("ip", ip);
		
		return post("http://api.example:8088/api/account/login", params, callBack);
		
		
		
	}

	@Override
	public HttpHandler<File> download(String downloadFileUrl, String storagePath, RequestCallBack<File> callBack) {
		// Delegates to the inherited downLoadFile, with storagePath as its target.
		return downLoadFile(downloadFileUrl, storagePath, callBack);
	}

	@Override
	public HttpHandler<File> postData(String url, String filePath, RequestCallBack<File> callBack) {

		RequestParams params = new RequestParams();
		params.addHeader("name", "value");
		params.addQueryStringParameter("name", "value");
		params.addBodyParameter("name", "value");
		// The path is wrapped in a File, so the upload is attached as the body field named file.
		params.addBodyParameter("file", new File(filePath));

		return post(url, params, callBack);

	}

	@Override
	public <T> HttpHandler<T> inviteUser(String url, String tableId, String username, String invitedName, String gameType, RequestCallBack<T> callBack) {
		
		// Unlike most endpoints here, the URL comes from the caller. Only the four fields below
		// are added.
		RequestParams params = new RequestParams();
		params.addBodyParameter("tableId", tableId);
		params.addBodyParameter("username",username);
		params.addBodyParameter("invitedName", invitedName);
		params.addBodyParameter("gameType", gameType);
		return post(url, params, callBack);
	}

	@Override
	public <T> HttpHandler<T> requestIp(RequestCallBack<T> callBack) {
		// A GET with no parameters. The no-argument requestIp reads the plain-text body of the
		// reply as the device's public IP.
		return get("http://whatismyip.akamai.com/", null, callBack);
	}

	@Override
	public <T> HttpHandler<T> tableList(String userName, String type, RequestCallBack<T> callBack) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("username",userName);
		params.addBodyParameter("type", type);
		// The user name is sent as given, not read from Me.
		return post("http://api.example:8088/api/table/list", params, callBack);
	}
	//获取用户IP地址
	public void requestIp() {
		// The result goes only into Me, and the failure handler is empty, so callers read the IP
		// from Me later rather than waiting on this call.
		requestIp(new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String ipAddress = responseInfo.result;
				// The body is stored only when ViewHelper.matchesUrl accepts it. Any body it
				// rejects leaves the IP already held in Me unchanged.
				if (ViewHelper.matchesUrl(ipAddress)) {
					L.e("用户IP:" + ipAddress);
					Me.getInstance().setIpAddress(ipAddress);
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});

	}

	public HttpHandler<String> deleteTable(String tableId, String reason, RequestCallBack<String> callBack) {

		RequestParams params = new RequestParams();
		// The acting user is whoever Me holds as the current username when this runs.
		params.addBodyParameter("username", Me.getInstance().getUsername());
		params.addBodyParameter("tableId", tableId);
		params.addBodyParameter("reason", reason);
		return post("http://api.example:8088/api/table/delete", params, callBack);
	}

	public HttpHandler<String> createTable(String tableName, String desc, String type, int game, String fraction, int playerMax, int playerMin,
			String pkg, RequestCallBack<String> callBack) {
		L.e("创建桌子接口:"+tableName+",desc="+desc+",type="+type+",name="+Me.getInstance().getUsername());
		RequestParams params = new RequestParams();
		params.addBodyParameter("username", Me.getInstance().getUsername());
		params.addBodyParameter("tableName", tableName);
		params.addBodyParameter("tableDesc", desc);
		params.addBodyParameter("type", type);
		// The int arguments become decimal text because form fields are strings. For example, game
		// 3 and playerMax 8 are sent as "3" and "8".
		params.addBodyParameter("game", String.valueOf(game));
		params.addBodyParameter("fraction", fraction);
		params.addBodyParameter("playerMax", String.valueOf(playerMax));
		params.addBodyParameter("playerMin", String.valueOf(playerMin));
		// pkg is sent under the field name package.
		params.addBodyParameter("package", pkg);
		
		return post("http://api.example:8088/api/table/create/", params, callBack);

	}
	
	//根据桌子id查找详情
	public HttpHandler<String> tableDetail(String tableId,RequestCallBack<String> callBack){
		
		RequestParams params = new RequestParams();
		// Only the table id is sent, with no username attached.
		params.addBodyParameter("tableId", tableId);
		return post("http://api.example:8088/api/table/search/", params, callBack);
	}

	// 查找游戏记录列表
	public HttpHandler<String> listBooks(int gameId, String time, RequestCallBack<String> callBack) {

		RequestParams params = new RequestParams();
		params.addBodyParameter("username", Me.getInstance().getUsername());
		// time is sent unchanged under the name dtime, and gameId as decimal text.
		params.addBodyParameter("dtime", time);
		params.addBodyParameter("gameId", String.valueOf(gameId));
		return post("http://api.example:8088/api/books/total", params, callBack);
	}
	//加入游戏
	public HttpHandler<String> joinTable(String tableId, String inviteName, String joinType, RequestCallBack<String> callBack) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("tableId", tableId);
		params.addBodyParameter("inviteName", inviteName);//房主名字
		params.addBodyParameter("type", "1");
		// The joining user is Me's current username.
		params.addBodyParameter("username", Me.getInstance().getUsername());
		return post("http://api.example:8088/api/table/join/", params, callBack);
	}

	public HttpHandler<String> listTableBooks(String offlineKey, RequestCallBack<String> callBack) {

		RequestParams params = new RequestParams();
		params.addBodyParameter("username", Me.getInstance().getUsername());// 登录账号
		// offlineKey travels under the short name offkey. boardBookDetails sends the same key to a
		// different endpoint without a username.
		params.addBodyParameter("offkey", offlineKey);// 获取入参数
		return post("http://api.example:8088/api/books/tableTotal", params, callBack);
	}

	public HttpHandler<String> boardBookDetails(String offlineKey, RequestCallBack<String> callBack) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("offkey", offlineKey);// 获取入参数
		return post("http://api.example:8088/api/books/tableDetail", params, callBack);
	}

	// 修改桌子信息
	public HttpHandler<String> updateTable(String tableId, String tableName, String desc, String city, String longitude, String latitude, String type, String fraction,
			RequestCallBack<String> callBack) {
		RequestParams params = new RequestParams();
		// tableId is always sent. Each other field is added only when non-null, so a null argument
		// is left out of the body rather than sent empty. For example, passing only a new name
		// sends just tableId and tableName.
		params.addBodyParameter("tableId", tableId);
		if (tableName != null) {
			params.addBodyParameter("tableName", tableName);
		}
		if (desc != null) {
			params.addBodyParameter("tableDesc", desc);
		}
		if (city != null) {
			params.addBodyParameter("currCity", city);
		}
		if (longitude != null) {
			params.addBodyParameter("longitude", longitude);
		}
		if (latitude != null) {
			params.addBodyParameter("latitude", latitude);
		}
		if (type != null) {
			params.addBodyParameter("type", type);
		}
		if (fraction != null) {
			params.addBodyParameter("fraction", fraction);
		}
		return post("http://api.example:8088/api/table/updateTable/", params, callBack);
	}
	
	//退出房间
	public HttpHandler<String> quitTable(String tableId,String userName,String kickName,RequestCallBack<String> callBack){
		RequestParams params = new RequestParams();
		// Both the leaving user and kickName are explicit parameters here, not read from Me.
		params.addBodyParameter("tableId", tableId);
		params.addBodyParameter("username", userName);
		params.addBodyParameter("kickName", kickName);
		return post("http://api.example:8088/api/table/quit/", params, callBack);
	}
	//编辑用户信息
	public HttpHandler<String> editUserInfo(String nick,String sex,String phone,String email,RequestCallBack<String> callBack){
		RequestParams params = new RequestParams();
		params.addBodyParameter("username",Me.getInstance().getUsername());
		// Same null-skipping rule as updateTable, with the username always taken from Me. The
		// phone argument travels under the field name telphone.
		if (nick!=null) {
			params.addBodyParameter("nick", nick);
		}
		if (sex!=null) {
			params.addBodyParameter("sex", sex);
		}
		if (email!=null) {
			params.addBodyParameter("email", email);
		}
		if (phone!=null) {
			params.addBodyParameter("telphone", phone);
		}
		return post("http://api.example:8088/api/account/update", params, callBack);
	}
	//上传用户头像
	public HttpHandler<String> uploadHeader(File file,RequestCallBack<String> callBack){
		RequestParams params = new RequestParams();
		params.addBodyParameter("username", Me.getInstance().getUsername());
		// The file goes as a body part named headPhoto, labelled image/png.
		params.addBodyParameter("headPhoto", file, "image/png");
		return post("http://api.example:8088/api/account/upload", params, callBack);
	}
	//获取短信验证码
	public HttpHandler<String> verifyPhone(String phoneNumber,RequestCallBack<String> callBack){
		RequestParams params = new RequestParams();
		params.addBodyParameter("num", phoneNumber);
		// The number is URI-encoded into the query string of this GET, so characters such as + or
		// spaces reach the server intact.
		return get("http://tools.example/game/webtool/req/sendSMS.php?num="+Uri.encode(phoneNumber), callBack);
	}
	//邀请朋友加入游戏
	public HttpHandler<String> inviteByPhone(String phoneNumber,String sendPhone,RequestCallBack<String> callBack){
		RequestParams params = new RequestParams();
		params.addBodyParameter("num", phoneNumber);
		// The message text is built here from sendPhone plus the link from Utils.createInviteUrl,
		// and sent with type "2". sendSmsMessage instead sends caller-supplied text with type "0".
		params.addBodyParameter("content","您的好友"+sendPhone+"邀请您一起打牌."+Utils.createInviteUrl());
		params.addBodyParameter("type", "2");
		return post("http://sms.example/API/sendSMS.php", params, callBack);
	}
	//获取用户头像
	public HttpHandler<String> getUserImage(String username,RequestCallBack<String> callBack){
		RequestParams params = new RequestParams();
		params.addBodyParameter("username", username);
		// Same endpoint and single field as searchUser.
		return post("http://api.example:8088/api/account/search", params, callBack);
	}
	//注册
	public HttpHandler<String> register(String userName, String password, String nick, String ip, RequestCallBack<String> callBack) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("username", userName);
		params.addBodyParameter("password", password);
		// Registration sends fixed coordinates of "0" rather than taking them as arguments, unlike
		// login.
		params.addBodyParameter("longitude", "0");
		params.addBodyParameter("latitude", "0");
		params.addBodyParameter("ip", ip);
		params.addBodyParameter("nick",nick);
		L.e("username:"+userName+",nick:"+nick);
		return post("http://api.example:8088/api/account/register", params, callBack);
	}
	//列出好友请求
	public HttpHandler<String> listFriends(RequestCallBack<String> callBack){
		L.e("列出好友:"+Me.getInstance().getUsername());
		RequestParams params = new RequestParams();
		params.addBodyParameter("username", Me.getInstance().getUsername());
		params.addBodyParameter("type", "1");
		return post("http://api.example:8088/api/contact/list", params, callBack);
	}
	//列出好友请求
	public void listFriends(){
		// Wraps the callback version, applies a successful result to Me's friend list and reports
		// the outcome by toast.
		listFriends(new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				L.e("好友:"+responseInfo.result);
				Gson gson = new Gson();
				// The TypeToken subclass keeps the full generic type, which Gson needs to build
				// User objects instead of plain maps. For an empty body, fromJson returns null,
				// and the next check covers that.
				Response<List<User>> friendSearchList = gson.fromJson(responseInfo.result, new TypeToken<Response<List<User>>>() {}.getType());
				if (friendSearchList!=null) {
					// A success flag alone is not enough. A null record list falls to the else
					// branch and shows the result code instead.
					if (friendSearchList.isSuccess()&&friendSearchList.getRecord()!=null) {
						// The list from getFriends is emptied and refilled in place rather than
						// replaced. An empty record list therefore leaves it empty.
						Me.getInstance().getFriends().clear();
						Me.getInstance().getFriends().addAll(friendSearchList.getRecord());
						Utils.toast("获取好友列表成功");
					}else {
						Utils.toast("列出好友:"+friendSearchList.getResultCode());
					}
				}
				
				
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
			// A failure only shows a toast with the library's message, and Me's friend list stays
			// as it was.
			Utils.toast("失败:"+msg);
				
			}
		});
	}
	//开始请求游戏
	public HttpHandler<String> startGame(String tableId,RequestCallBack<String> callBack){
		L.e("请求开始游戏"+tableId+","+Me.getInstance().getUsername());
		RequestParams params = new RequestParams();
		// Sends the table id together with Me's current username.
		params.addBodyParameter("tableId", tableId);
		params.addBodyParameter("username", Me.getInstance().getUsername());
		return post("http://api.example:8088/api/table/begin/", params, callBack);
	}
	//获取使用本应用的好友
	public HttpHandler<String> queryUsedApp(String username,List<String> myPhones,RequestCallBack<String> callBack){
		RequestParams params = new RequestParams();
		
		Gson gson = new Gson();
		// The whole list is turned by Gson into one JSON array string in a single phone field. For
		// example, two numbers become ["111","222"], and a null list becomes the text null.
		String datas = gson.toJson(myPhones);
		params.addBodyParameter("phone",datas);
		params.addBodyParameter("username",username);
		return post("http://api.example:8088/api/account/useapp", params, callBack);
	}
	
	//列出游戏记录
	public HttpHandler<String> listGameBook(RequestCallBack<String> callBack){
		RequestParams params = new RequestParams();
		params.addBodyParameter("username", Me.getInstance().getUsername());
		return post("http://api.example:8088/api/game/record", params, callBack);
	}
	public HttpHandler<String> listGame(RequestCallBack<String> callBack) {
		// Unlike the other calls to this server, this is a GET with no fields, using
		// NetClientAdapter's two-argument get.
		return get("http://api.example:8088/api/game/list",callBack);
	}
	//添加好友
	public HttpHandler<String> addFriend(String username,String friendUsername,String type,RequestCallBack<String> callBack){
		RequestParams params = new RequestParams();
		// The caller supplies both names and the type, so the request is not tied to Me's
		// username.
		params.addBodyParameter("username", username);
		params.addBodyParameter("friendUsername", friendUsername);
		params.addBodyParameter("type", type);
		return post("http://api.example:8088/api/contact/add", params, callBack);
	}
	//删除好友
	public HttpHandler<String> deletFriend(String username,String friendUsername,String type,String reason,RequestCallBack<String> callBack){
		RequestParams params = new RequestParams();
		params.addBodyParameter("username", username);
		params.addBodyParameter("friendUsername", friendUsername);
		params.addBodyParameter("type", type);
		params.addBodyParameter("reason", reason);
		return post("http://api.example:8088/api/contact/delete", params, callBack);
	}
	//查询用户信息
	public HttpHandler<String> querryUserDetail(String username,String player,RequestCallBack<String> callBack){
		RequestParams params = new RequestParams();
		params.addBodyParameter("username", username);
		params.addBodyParameter("player", player);
		return post("http://api.example:8088/api/contact/queryplayer", params, callBack);
	}
	//查询用户信息
	public HttpHandler<String> searchUser(String username,RequestCallBack<String> callBack){
		RequestParams params = new RequestParams();
		params.addBodyParameter("username", username);
		return post("http://api.example:8088/api/account/search", params, callBack);
	}
	//查询联系人信息
	public HttpHandler<String> searchUserList(String username,RequestCallBack<String> callBack){
		RequestParams params = new RequestParams();
		// Same single username field as searchUser, but sent to the contact player-list endpoint.
		params.addBodyParameter("username", username);
		return post("http://api.example:8088/api/contact/playerlist", params, callBack);
	}
	
	
	public HttpHandler<String> getWechatToken(String getUrl,RequestCallBack<String> callBack){
		// The caller builds the full URL, including any query, and nothing is added here.
		return get(getUrl,callBack);
	}
	//获取附近的桌子
	public HttpHandler<String> listNearbyTables(String city, RequestCallBack<String> callBack) {
		RequestParams params = new RequestParams();
		// With a null city, the POST goes out with no body fields at all.
		if (city != null) {
			params.addBodyParameter("currCity", city);
		}
		L.e("发的就哭了附近的看了l 城市:"+city);
		return post("http://api.example:8088/api/table/querytab/", params, callBack);
	}
	//第三方登陆，第三方登陆本地对接接口。
	public HttpHandler<String> thirdPartLoginLoaclService(String openId,String loginType,String nick,String sex,String photoUrl,String longitude,String latitude,String ip,RequestCallBack<String> callBack){
		RequestParams params = new RequestParams();
		// All eight values go out as passed. Unlike register, the coordinates here come from the
		// caller.
		params.addBodyParameter("openId", openId);
		params.addBodyParameter("loginType", loginType);
		params.addBodyParameter("nick", nick);
		params.addBodyParameter("sex", sex);
		params.addBodyParameter("photoUrl", photoUrl);
		params.addBodyParameter("longitude", longitude);
		params.addBodyParameter("latitude", latitude);
		params.addBodyParameter("ip", ip);
		return post("http://api.example:8088/api/account/loginext", params, callBack);
	}
	public HttpHandler<String> deleteUserRecordFromTable(String tableId,RequestCallBack<String> callBack){
		RequestParams params = new RequestParams();
		// Removes the record for Me's current username at the given table.
		params.addBodyParameter("username", Me.getInstance().getUsername());
		params.addBodyParameter("tableId", tableId);
		return post("http://api.example:8088/api/table/delInviteRecord/", params, callBack);
	}
	//更新桌子中的玩家状态
	public HttpHandler<String> updatePlayerState(String tableId,RequestCallBack<String> callBack){
		RequestParams params = new RequestParams();
		params.addBodyParameter("username", Me.getInstance().getUsername());
		params.addBodyParameter("tableId", tableId);
		// The state is fixed at "5" here. changeUserState sends a caller-chosen state to an
		// account endpoint instead.
		params.addBodyParameter("state", "5");
		return post("http://api.example:8088/api/table/updplstate/", params, callBack);
	}
	//提交建议
	public HttpHandler<String> commitSugession(String username,String suggestion,RequestCallBack<String> callBack){
		RequestParams params = new RequestParams();
		params.addBodyParameter("username", username);
		params.addBodyParameter("suggestion", suggestion);
		return post("http://api.example:8088/api/setting/suggest", params, callBack);
	}
	//检查更新
	public HttpHandler<String> updateApp(String version,RequestCallBack<String> callBack){
		RequestParams params = new RequestParams();
		params.addBodyParameter("version", version);
		return post("http://api.example:8088/api/version/check/", params, callBack);
	}
	//请求赢币
	public HttpHandler<String> requestWinCoin(RequestCallBack<String> callBack){
		RequestParams params = new RequestParams();
		params.addBodyParameter("username",Me.getInstance().getUsername());
		return post("http://api.example:8088/api/game/wincoin/", params, callBack);
	}
	//发送短信
	public HttpHandler<String> sendSmsMessage(String phone,String message,RequestCallBack<String> callBack){
		RequestParams params = new RequestParams();
		// Every space is stripped from the number, so "123 456 789" becomes "123456789", while
		// other characters such as dashes are kept. A null phone throws NullPointerException at
		// this point.
		params.addBodyParameter("num", phone.replaceAll(" ",""));
		params.addBodyParameter("content", message);
		params.addBodyParameter("type", "0");
		L.e("发送短信:"+phone+",内容:"+message);
		return post("http://sms.example/API/sendSMS.php", params, callBack);
	}
	
	//修改用户状态
	public HttpHandler<String> changeUserState(int state,String tableId,RequestCallBack<String> callBack){
		RequestParams params = new RequestParams();
		params.addBodyParameter("username", Me.getInstance().getUsername());
		// state is sent as decimal text, so 2 becomes "2", along with the table id and Me's
		// username.
		params.addBodyParameter("state", String.valueOf(state));
		params.addBodyParameter("tableId", tableId);
		return post("http://api.example:8088/api/account/state/", params, callBack);
	}
	//获取验证码
	public HttpHandler<String> getSecurityCode(String phoneNumber,RequestCallBack<String> callBack){
		RequestParams params = new RequestParams();
		// The phone number travels in the username field here and in checkSecurityCode.
		// verifyPhone instead puts it in a query string to another host.
		params.addBodyParameter("username", phoneNumber);
		return post("http://api.example:8088/api/account/sendsmscode/", params, callBack);
	}
	//检查验证码
	public HttpHandler<String> checkSecurityCode(String phoneNumber,String securityCode,RequestCallBack<String> callBack){
		RequestParams params = new RequestParams();
		// Pairs the same username field used by getSecurityCode with the code the user typed.
		params.addBodyParameter("username",phoneNumber);
		params.addBodyParameter("code",securityCode);
		return post("http://api.example:8088/api/account/regcheck/", params, callBack);
	}
}
