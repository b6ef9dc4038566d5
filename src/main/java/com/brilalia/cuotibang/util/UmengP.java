/*
 * Holds the string keys for Umeng click tracking; the class has only constants, and each value is
 * the same text as its field name.
 */
package com.brilalia.cuotibang.util;

/**
 * 友盟按钮监测
 */
public final class UmengP {

	
	/**
	 * 界面一
	 */
	public static final String Statistics="Statistics";
	/**
	 * The value text is what gets sent, so renaming a field alone leaves the tracked key
	 * unchanged.
	 */
	public static final String Wrong_details="Wrong_details";
	public static final String Wrong_title="Wrong_title";
	
	public static final String issues_add_note="issues_add_note";
	public static final String issues_changeto_question="issues_changeto_question";
	public static final String issues_details="issues_details";
	public static final String issues_list="issues_list";
	public static final String issues_see_detail="issues_see_detail";
	public static final String issues_select_wrongtype="issues_select_wrongtype";
	public static final String issues_set_emphasis="issues_set_emphasis";

	//点击设置
	public static final String setting = "setting";
	//点击选择
	public static final String wrong_select = "wrong_select";
	//点击确定
	public static final String wrong_add = "wrong_add";
	//点击ib_back
	public static final String wrong_ib_back = "wrong_ib_back";
	//点击今日复习
	public static final String wrong_review_today = "wrong_review_today";

}
