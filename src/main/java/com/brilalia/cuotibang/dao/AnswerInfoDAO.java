/*
 * Reads and writes AnswerInfo rows in the local cuotibang.db through xUtils DbUtils. Every method
 * logs a DbException and carries on: writes then do nothing, the list query returns an empty list
 * and the count returns 0.
 */
package com.brilalia.cuotibang.dao;

import android.content.Context;

import com.brilalia.cuotibang.entity.AnswerInfo;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

/**
 * 回答的本地存取
 */
public class AnswerInfoDAO {

	private DbUtils db;

	public AnswerInfoDAO(Context context) {
		db = DbUtils.create(context, "cuotibang.db");
	}

	public void save(AnswerInfo info) {
		try {
			db.save(info);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rows whose id already exists are updated and the others are inserted.
	 */
	public void saveOrUpdataAll(List<AnswerInfo> list) {
		try {
			db.saveOrUpdateAll(list);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 某问题的全部回答和追问，早的在前
	 */
	public List<AnswerInfo> queryAnswer(String questionId) {
		Selector selector = Selector.from(AnswerInfo.class).where("relativeQuestionId", "=", questionId).orderBy("createTime");
		try {
			return db.findAll(selector);
		} catch (DbException e) {
			e.printStackTrace();
			return new ArrayList<AnswerInfo>();
		}
	}

	/**
	 * 某问题收到的回答数（学生自己的追问不算）
	 */
	public long queryAnswerNumisBelongStudent(String questionId) {
		try {
			// belongStudent = false keeps only replies from others; e.g. two replies plus one
			// student follow-up give 2.
			return db.count(Selector.from(AnswerInfo.class).where("relativeQuestionId", "=", questionId).and("belongStudent", "=", false));
		} catch (DbException e) {
			e.printStackTrace();
			return 0;
		}
	}
}
