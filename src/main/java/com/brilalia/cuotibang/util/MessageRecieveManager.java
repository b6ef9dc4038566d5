package com.brilalia.cuotibang.util;

/** 一些广播动作常量 */
public class MessageRecieveManager {

	/** 用户登录后广播 */
	public final static String ACTION_LOGIN = "com.brilalia.cuotibang.ACTION_LOGIN";

	/** 用户登出广播 */
	public final static String ACTION_LOGOUT = "com.brilalia.cuotibang.ACTION_LOGOUT";
	
	/** 用户有新的答案 */
	public final static String ACTION_NEW_ANSWER ="com.brilalia.cuotibang.ACTION_NEW_ANSWER";
	
	/** 用户修改个人信息 */
	public final static String ACTION_MODIFY_USERINFO ="com.brilalia.cuotibang.ACTION_MODIFY_USERINFO";
	
	/** 管理端发来的通知广播 */
	public final static String ACTION_Manager ="com.brilalia.cuotibang.ACTION_Manager";

	/** 管理端发来的审核通知 */
	public final static String ACTION_ReviewNotification ="com.brilalia.cuotibang.ACTION_ReviewNotification";
	
	/** 刷新首页广播 */
	public final static String ACTION_FreshHome ="com.brilalia.cuotibang.ACTION_FreshHome";
	
}
