/*
 * Holds one system message as parsed by MessageFragment from the server list. It is Serializable,
 * so the whole object can be put in the Intent that opens the detail screen.
 */
package com.brilalia.cuotibang.entity;

import java.io.Serializable;

/**
 * 系统消息
 */
public class ServiceMessageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Timestamp from the server's createdTime field, shown through TimeUtils.convertTime.
	 */
	private long createdTime;
	private String msgTitle;
	private String msgContent;

	public ServiceMessageInfo() {
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public String getMsgTitle() {
		return msgTitle;
	}

	public void setMsgTitle(String msgTitle) {
		this.msgTitle = msgTitle;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}
}
