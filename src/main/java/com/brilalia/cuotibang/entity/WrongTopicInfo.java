/*
 * Holds one wrong topic as stored by WrongTopicInfoDAO, which filters and sorts on userId,
 * subject, wrongType, needUpload, change, reviewCount, reviewNode, createTime and nextReviewTime,
 * so those field names are column names. A new topic belongs to the visitor id until
 * WrongTopicInfoDAO.updataVisitorData moves it to a real user. Review scheduling lives in
 * reviewNode, reviewCount and the review times, and sync state lives in needUpload and change. The
 * DAO's due list and sync lists read only these fields.
 */
package com.brilalia.cuotibang.entity;

import java.io.Serializable;

/**
 * 错题（本地表 WrongTopicInfo，字段名即列名，id 为主键）
 */
public class WrongTopicInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 错题主键 */
	private String id;
	/** 所属用户（未登录时为游客id） */
	private String userId;
	/** 年级（GradeEnum 名称） */
	private String grade;
	/** 科目（SubjectEnum 名称） */
	private String subject;
	/** 图片id（服务器上的图片） */
	private String photoId;
	/** 本地图片路径；从服务器下载的错题没有本地图片，为空串 */
	private String photoPath = "";
	/** 笔记 */
	private String remark;
	/** 错误类型（WrongTypeEnum 名称） */
	private String wrongType;
	/** 是否重点（列名 isEmphasis） */
	private boolean isEmphasis;
	/** 是否已提问 */
	private boolean question;
	/** 提问后关联的问题id */
	private String relativedQuestionId;
	/** 是否还需上传到服务器 */
	private boolean needUpload;
	/** 上传后是否又有改动需要同步 */
	private boolean change;
	/** 已复习次数 */
	private int reviewCount;
	/** 复习节点（ReviewNodeEnum 名称） */
	private String reviewNode;
	/**
	 * Breaks ties in findAllOrderBy, newest first among topics with the same reviewCount.
	 */
	private long createTime;
	private long lastReviewTime;
	/**
	 * WrongTopicInfoDAO treats the topic as due once this is <= its now argument and reviewNode is
	 * not NODE_5. It lists due topics with the smallest value first.
	 */
	private long nextReviewTime;

	/**
	 * Public no-argument constructor, so rows can be created by reflection before their fields are
	 * set.
	 */
	public WrongTopicInfo() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getPhotoId() {
		return photoId;
	}

	public void setPhotoId(String photoId) {
		this.photoId = photoId;
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getWrongType() {
		return wrongType;
	}

	public void setWrongType(String wrongType) {
		this.wrongType = wrongType;
	}

	public boolean isEmphasis() {
		return isEmphasis;
	}

	public void setEmphasis(boolean isEmphasis) {
		this.isEmphasis = isEmphasis;
	}

	public boolean isQuestion() {
		return question;
	}

	public void setQuestion(boolean question) {
		this.question = question;
	}

	public String getRelativedQuestionId() {
		return relativedQuestionId;
	}

	public void setRelativedQuestionId(String relativedQuestionId) {
		this.relativedQuestionId = relativedQuestionId;
	}

	public boolean isNeedUpload() {
		return needUpload;
	}

	public void setNeedUpload(boolean needUpload) {
		this.needUpload = needUpload;
	}

	public boolean isChange() {
		return change;
	}

	public void setChange(boolean change) {
		this.change = change;
	}

	public int getReviewCount() {
		return reviewCount;
	}

	public void setReviewCount(int reviewCount) {
		this.reviewCount = reviewCount;
	}

	public String getReviewNode() {
		return reviewNode;
	}

	public void setReviewNode(String reviewNode) {
		this.reviewNode = reviewNode;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getLastReviewTime() {
		return lastReviewTime;
	}

	public void setLastReviewTime(long lastReviewTime) {
		this.lastReviewTime = lastReviewTime;
	}

	public long getNextReviewTime() {
		return nextReviewTime;
	}

	public void setNextReviewTime(long nextReviewTime) {
		this.nextReviewTime = nextReviewTime;
	}
}
