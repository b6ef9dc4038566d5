/*
 * Holds one question as stored by QuestionInfoDAO, which selects on userId and hasNewAnswer and
 * sorts on order and changeTime, so those field names are column names. status and order are kept
 * side by side so the database can sort by status rank without knowing the enum. The two must
 * therefore be set together, e.g. WAIT_TO_REPLY with 3, or the question sorts into the wrong group
 * of the list.
 */
package com.brilalia.cuotibang.entity;

import java.io.Serializable;

/**
 * 提问（本地表 QuestionInfo，字段名即列名，id 为主键）
 */
public class QuestionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 问题主键 */
	private String id;
	/** 提问者id */
	private String userId;
	private String photoId;
	private String grade;
	private String subject;
	/** 问题描述 */
	private String remark;
	/**
	 * QuestionInfoDAO does not sort on this; within a status it orders by changeTime instead.
	 */
	private long createTime;
	/** 最后改动时间（同状态的问题按它倒序） */
	private long changeTime;
	/** 是否有未看的新回答 */
	private boolean hasNewAnswer;
	/** 状态（QuestionStatusEnum 名称） */
	private String status;
	/** 状态的排序值（QuestionStatusEnum.getOrder） */
	private int order;

	public QuestionInfo() {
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

	public String getPhotoId() {
		return photoId;
	}

	public void setPhotoId(String photoId) {
		this.photoId = photoId;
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

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getChangeTime() {
		return changeTime;
	}

	public void setChangeTime(long changeTime) {
		this.changeTime = changeTime;
	}

	public boolean isHasNewAnswer() {
		return hasNewAnswer;
	}

	public void setHasNewAnswer(boolean hasNewAnswer) {
		this.hasNewAnswer = hasNewAnswer;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
}
