/*
 * Stores WrongTopicInfo rows in the local cuotibang.db and answers the list, review, sync and
 * statistics queries about the current user's wrong topics. userSelector reads the user id from
 * UserInfo on each call and every query builds on it, so rows of other users or of the visitor
 * never mix in. Sync uses two flags: needUpload marks rows the server has never seen, and change
 * marks later edits to rows already uploaded. A DbException is logged and turned into a no-op
 * write, null, an empty list or 0.
 */
package com.brilalia.cuotibang.dao;

import android.content.Context;

import com.brilalia.cuotibang.entity.WrongTopicInfo;
import com.brilalia.cuotibang.util.UserInfo;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

/**
 * 错题的本地存取。"当前用户"即 UserInfo.userId（未登录时为游客id）
 */
public class WrongTopicInfoDAO {

	private Context context;
	private DbUtils db;

	public WrongTopicInfoDAO(Context context) {
		this.context = context;
		db = DbUtils.create(context, "cuotibang.db");
	}

	private String currentUserId() {
		return UserInfo.getUserInfo(context).userId;
	}

	/** 当前用户的全部错题 */
	private Selector userSelector() {
		return Selector.from(WrongTopicInfo.class).where("userId", "=", currentUserId());
	}

	/** 当前用户到 now 为止该复习的错题（NODE_5 之后没有复习） */
	private Selector needReviewSelector(long now) {
		// A topic becomes due once nextReviewTime <= now; e.g. a row due at 1000 is included for
		// now = 1000 but not for 999. Rows at NODE_5 are left out whatever their time.
		return userSelector().and("nextReviewTime", "<=", now).and("reviewNode", "!=", "NODE_5");
	}

	public void save(WrongTopicInfo info) {
		try {
			db.save(info);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public void update(WrongTopicInfo info) {
		try {
			db.update(info);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public void delete(WrongTopicInfo info) {
		try {
			db.delete(info);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public void saveOrUpdateAll(List<WrongTopicInfo> list) {
		try {
			db.saveOrUpdateAll(list);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/** 没有时为 null */
	public WrongTopicInfo find(String id) {
		try {
			return db.findById(WrongTopicInfo.class, id);
		} catch (DbException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 当前用户的全部错题：复习次数少的在前，次数相同的新录入的在前
	 */
	public List<WrongTopicInfo> findAllOrderBy(long now) {
		return queryByQuery(userSelector().orderBy("reviewCount").orderBy("createTime", true));
	}

	/**
	 * 今日复习：当前用户到 now 为止该复习的错题，先到期的在前
	 */
	public List<WrongTopicInfo> findNeedReview(long now) {
		return queryByQuery(needReviewSelector(now).orderBy("nextReviewTime"));
	}

	/**
	 * 当前用户还没上传到服务器的错题
	 */
	public List<WrongTopicInfo> findAllNeedSync() {
		return queryByQuery(userSelector().and("needUpload", "=", true));
	}

	/**
	 * 当前用户已在服务器上、之后又有改动的错题
	 */
	public List<WrongTopicInfo> findAllChanged() {
		// needUpload = false keeps out rows still waiting for their first upload, so this list and
		// findAllNeedSync never overlap.
		return queryByQuery(userSelector().and("change", "=", true).and("needUpload", "=", false));
	}

	/** 出错时为空列表 */
	public List<WrongTopicInfo> queryByQuery(Selector selector) {
		try {
			return db.findAll(selector);
		} catch (DbException e) {
			e.printStackTrace();
			return new ArrayList<WrongTopicInfo>();
		}
	}

	/** 当前用户的错题数 */
	public long queryCount4All() {
		return count(userSelector());
	}

	/** 当前用户今日要复习的错题数（与 findNeedReview 同一范围） */
	public long queryCount4Review(long now) {
		return count(needReviewSelector(now));
	}

	/** 当前用户已录入的错题数 */
	public long queryTotalCount() {
		return count(userSelector());
	}

	/** 当前用户某科目（SubjectEnum 名称）的错题数 */
	public long querySubjectCount(String subject) {
		return count(userSelector().and("subject", "=", subject));
	}

	/** 当前用户某错误类型（WrongTypeEnum 名称）的错题数 */
	public long queryWrongTypeCount(String wrongType) {
		return count(userSelector().and("wrongType", "=", wrongType));
	}

	/**
	 * 登录或注册后，把游客录入的错题归到该用户名下，并设为该用户的年级
	 */
	public void updataVisitorData(String userId, String grade) {
		String visitorId = UserInfo.getUserInfo(context).visitorId;
		try {
			// Only rows owned by the visitor id are moved. Each update writes just the userId and
			// grade columns and leaves the others as stored.
			List<WrongTopicInfo> list = db.findAll(Selector.from(WrongTopicInfo.class).where("userId", "=", visitorId));
			for (WrongTopicInfo info : list) {
				info.setUserId(userId);
				info.setGrade(grade);
				db.update(info, "userId", "grade");
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * All count queries share this method, so a failure reads as 0, the same as no rows.
	 */
	private long count(Selector selector) {
		try {
			return db.count(selector);
		} catch (DbException e) {
			e.printStackTrace();
			return 0;
		}
	}
}
