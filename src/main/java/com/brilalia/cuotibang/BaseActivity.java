/*
 * Screens extend this class to get the shared UserInfo in onCreate and to join named groups kept
 * in one static map. A flow adds each of its screens with addActToGroup, and destroyGroup later
 * finishes them all at once. onDestroy takes a screen out of every group, so the map does not hold
 * on to finished activities.
 */
package com.brilalia.cuotibang;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brilalia.cuotibang.util.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the app's screens: holds the shared UserInfo and lets multi-step flows (login, regist,
 * findpw) register their activities in a named group that can be finished in one call.
 */
public class BaseActivity extends Activity {

	/**
	 * Static, so groups reach across activity instances. A group's list is created on its first
	 * add and dropped as a whole by destroyGroup.
	 */
	private static Map<String, List<Activity>> groups = new HashMap<String, List<Activity>>();

	protected UserInfo userInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userInfo = UserInfo.getUserInfo(this);
	}

	@Override
	protected void onDestroy() {
		// A destroyed activity leaves every group it was added to.
		for (List<Activity> group : groups.values()) {
			group.remove(this);
		}
		super.onDestroy();
	}

	/**
	 * 把activity加入到指定的组
	 */
	public void addActToGroup(String group, Activity activity) {
		List<Activity> list = groups.get(group);
		if (list == null) {
			list = new ArrayList<Activity>();
			groups.put(group, list);
		}
		// An activity added twice is kept in the list only once.
		if (!list.contains(activity)) {
			list.add(activity);
		}
	}

	/**
	 * 关闭指定组的所有activity
	 */
	public static void destroyGroup(String group) {
		// The group leaves the map before its activities finish, so their later onDestroy calls do
		// not touch this list. An unknown group does nothing.
		List<Activity> list = groups.remove(group);
		if (list == null) {
			return;
		}
		for (Activity activity : list) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/**
	 * 关闭当前页面
	 */
	public void myfinish() {
		finish();
	}

	public void openActivity(Class<?> cls) {
		startActivity(new Intent(this, cls));
	}

	/**
	 * 新页面从右向左进入
	 */
	public void startAnimationLeftToRight() {
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
}
