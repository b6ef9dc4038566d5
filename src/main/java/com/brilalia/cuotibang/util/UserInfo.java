/*
 * Holds the signed-in user's profile, login state and cookie in one shared object backed by the
 * "user_info" SharedPreferences file. The constructor loads every field from that file, with the
 * field initializers as defaults. Callers change the public fields and then call update to write
 * them all back. Json2DBUser changes memory only, so it must be followed by update to persist.
 */
package com.brilalia.cuotibang.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo{
	
	/**
	 * getUserInfo fills this slot, but the constructor is public. A second instance reads the same
	 * file and does not see changes the first has not yet saved.
	 */
	private static UserInfo userInfo=null;
	public String nickname="";
	public String username="";
	public String grade="UNKNOWN";
	public String userId="";
	public Boolean isLogin=false;
	public int loginType=TYPE_NOTLOGIN;
	/**
	 * 用户cookie
	 */
	public String Cookie="";
	
	Context ctx;
	private SharedPreferences userSp;
	public static final int TYPE_QQLOGIN=110;
	public static final int TYPE_PHONELOGIN=111;
	public static final int TYPE_NOTLOGIN=112;
	
	
	public static final String USERNAME="username";
	public static final String NICKNAME="nickname";
	public static final String USERID="userId";
	public static final String GRADE="grade";
	
	
	
	public String rememberMe="";
	public String sid="";
	public Boolean userInfoComplate=false;
	/**
	 * 目前软件是否有新版本
	 */
	public Boolean hasNewVersion=true;
	/**
	 * 当时游客登录的id
	 */
	public String visitorId="";
	
	/**
	 * 是否已上传游客信息
	 */
	public Boolean isUploadGuestorInfo=false;
	
	
	public UserInfo(Context ctx){
		this.ctx=ctx;
		userSp=ctx.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		initUserInfo();
		
	}
	
	private void initUserInfo() {
		nickname = userSp.getString(NICKNAME, nickname);
		
		username= userSp.getString(USERNAME, username);
		userId=userSp.getString(USERID, userId);
		grade = userSp.getString(GRADE, grade);
		// rememberMe is stored under the key "Set-Cookie".
		rememberMe=userSp.getString("Set-Cookie", rememberMe);
		sid=userSp.getString("sid", sid);
		// Cookie is derived, never stored. For example, rememberMe "a=1" with sid "b=2" gives
		// "a=1;b=2", and an empty sid gives just "a=1".
		if (Common.empty(sid)) {
			Cookie=rememberMe;
		}else {
			Cookie=rememberMe+";"+sid;
		}
		isLogin = userSp.getBoolean("isLogin", isLogin);
		loginType=userSp.getInt("loginType", loginType);
		userInfoComplate=userSp.getBoolean("userInfoComplate", userInfoComplate);
		hasNewVersion=userSp.getBoolean("hasNewVersion", hasNewVersion);
		visitorId=userSp.getString("visitorId", visitorId);
		isUploadGuestorInfo=userSp.getBoolean("isUploadGuestorInfo", isUploadGuestorInfo);
	}

	public void update(){
		SharedPreferences.Editor userEdit=userSp.edit();
		userEdit.putString(NICKNAME, nickname);
		userEdit.putString(USERNAME, username);
		userEdit.putString(USERID, userId);
		userEdit.putString(GRADE, grade);
		userEdit.putString("Set-Cookie", rememberMe);
		userEdit.putString("sid", sid);
		userEdit.putBoolean("isLogin", isLogin);
		userEdit.putInt("loginType", loginType);
		userEdit.putBoolean("userInfoComplate", userInfoComplate);
		userEdit.putBoolean("hasNewVersion", hasNewVersion);
		userEdit.putString("visitorId", visitorId);
		userEdit.putBoolean("isUploadGuestorInfo", isUploadGuestorInfo);
		
		// Cookie is rebuilt here so it matches any rememberMe or sid change the caller made before
		// saving.
		if (Common.empty(sid)) {
			Cookie=rememberMe;
		}else {
			Cookie=rememberMe+";"+sid;
		}
		// commit writes synchronously before returning.
		userEdit.commit();
	}
	
	/**
	 * getString throws JSONException on a missing key, and fields assigned before that key keep
	 * their new values.
	 */
	public void Json2DBUser(JSONObject userMap) throws JSONException{
		nickname=userMap.getString(NICKNAME);
		username=userMap.getString(USERNAME);
		grade=userMap.getString(GRADE);
		userId=userMap.getString(USERID);
	}
	public static UserInfo getUserInfo(Context ctx){
		if (userInfo==null) {
			userInfo=new UserInfo(ctx);
		}
		return userInfo;
	}
}
