/*
 * Stores QuestionInfo rows in the local cuotibang.db and pages through the current user's
 * questions for the question list. Each query starts from userSelector, which reads the user id
 * from UserInfo on every call, so a change of login takes effect at once. A DbException is logged
 * and turned into a no-op write, null, an empty list or false.
 */
package com.brilalia.cuotibang.dao;

import android.content.Context;

import com.brilalia.cuotibang.entity.QuestionInfo;
import com.brilalia.cuotibang.util.UserInfo;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

/**
 * 提问的本地存取。"当前用户"即 UserInfo.userId
 */
public class QuestionInfoDAO {

	/** 每页条数 */
	private static final int PAGE_SIZE = 10;

	private Context context;
	private DbUtils db;

	public QuestionInfoDAO(Context context) {
		this.context = context;
		db = DbUtils.create(context, "cuotibang.db");
	}

	private Selector userSelector() {
		return Selector.from(QuestionInfo.class).where("userId", "=", UserInfo.getUserInfo(context).userId);
	}

	public void save(QuestionInfo info) {
		try {
			db.save(info);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public void update(QuestionInfo info) {
		try {
			db.update(info);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public void saveOrUpdate(QuestionInfo info) {
		try {
			db.saveOrUpdate(info);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public void saveOrUpdateAll(List<QuestionInfo> list) {
		try {
			db.saveOrUpdateAll(list);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/** 没有时为 null */
	public QuestionInfo find(String id) {
		try {
			return db.findById(QuestionInfo.class, id);
		} catch (DbException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 当前用户的提问，从第 offset 条起的十条：按状态排序，同状态的最近改动的在前
	 */
	public List<QuestionInfo> QueryPage(int offset) {
		// order comes from QuestionStatusEnum.getOrder, so WAIT_TO_ACCEPT (1) rows come first and
		// SOLVED (4) rows last. offset is a row count, e.g. 20 for the third page.
		Selector selector = userSelector().orderBy("order").orderBy("changeTime", true).limit(PAGE_SIZE).offset(offset);
		try {
			return db.findAll(selector);
		} catch (DbException e) {
			e.printStackTrace();
			return new ArrayList<QuestionInfo>();
		}
	}

	/**
	 * 当前用户是否有问题收到了未看的新回答
	 */
	public boolean hasAnswer() {
		try {
			// Counting tests for a match without loading any rows.
			return db.count(userSelector().and("hasNewAnswer", "=", true)) > 0;
		} catch (DbException e) {
			e.printStackTrace();
			return false;
		}
	}
}
