/*
 * Holds one answer or student follow-up as stored by AnswerInfoDAO and passed around as
 * Serializable. The DAO filters on relativeQuestionId and belongStudent and sorts on createTime,
 * so renaming those fields changes the columns its queries name.
 */
package com.brilalia.cuotibang.entity;

import java.io.Serializable;

/**
 * 问题的回答或学生的追问（本地表 AnswerInfo，字段名即列名，id 为主键）
 */
public class AnswerInfo implements Serializable {

	/**
	 * Fixed at 1, so serialized instances stay readable across compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	/** 回答主键 */
	private String id;
	/** 所属问题id */
	private String relativeQuestionId;
	/** 回答者昵称 */
	private String username;
	/** 语音id（没有时为空串） */
	private String voiceId;
	/** 图片id（没有时为空串） */
	private String photoId;
	private String remark;
	/** 是否学生自己的追问 */
	private boolean belongStudent;
	/**
	 * Sort key of AnswerInfoDAO.queryAnswer, which lists a question's thread in this order.
	 */
	private long createTime;
	/** 语音时长（秒），0 表示没有语音 */
	private int duration;

	/**
	 * Public no-argument constructor, so instances can be created by reflection and then filled
	 * field by field.
	 */
	public AnswerInfo() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRelativeQuestionId() {
		return relativeQuestionId;
	}

	public void setRelativeQuestionId(String relativeQuestionId) {
		this.relativeQuestionId = relativeQuestionId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getVoiceId() {
		return voiceId;
	}

	public void setVoiceId(String voiceId) {
		this.voiceId = voiceId;
	}

	public String getPhotoId() {
		return photoId;
	}

	public void setPhotoId(String photoId) {
		this.photoId = photoId;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public boolean isBelongStudent() {
		return belongStudent;
	}

	public void setBelongStudent(boolean belongStudent) {
		this.belongStudent = belongStudent;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}
}
