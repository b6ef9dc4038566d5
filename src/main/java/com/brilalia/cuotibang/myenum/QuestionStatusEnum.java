/*
 * Pairs each question status with its list rank and display text. The declaration order is not the
 * rank, so sorting must use getOrder.
 */
package com.brilalia.cuotibang.myenum;

/**
 * 问题状态；order 是"我的提问"列表里的排序（升序）
 */
public enum QuestionStatusEnum {
	SOLVED(4, "已解决"), WAIT_TO_ACCEPT(1, "待采纳"), WAIT_TO_REPLY(3, "待回复"), WAIT_TO_SOLVE(2, "待解答");

	private int order;
	private String text;

	private QuestionStatusEnum(int order, String text) {
		this.order = order;
		this.text = text;
	}

	public int getOrder() {
		return order;
	}

	public String getText() {
		return text;
	}

	/**
	 * 按名称查找，没有时返回 null
	 */
	public static QuestionStatusEnum instanceOf(String name) {
		for (QuestionStatusEnum status : values()) {
			if (status.name().equals(name)) {
				return status;
			}
		}
		// Callers must handle null for an unknown name.
		return null;
	}
}
