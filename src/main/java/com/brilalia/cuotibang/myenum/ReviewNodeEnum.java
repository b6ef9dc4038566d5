/*
 * Describes the five review stages and the day gap tied to each. getNextNode steps through them in
 * declaration order.
 */
package com.brilalia.cuotibang.myenum;

/**
 * 复习节点：错题录入后处在 NODE_1，每按时复习一次进到下一个节点，NODE_5 之后不再安排复习
 */
public enum ReviewNodeEnum {
	NODE_1(1, 1, "第一次复习"), NODE_2(2, 2, "第二次复习"), NODE_3(3, 4, "第三次复习"), NODE_4(4, 7, "第四次复习"), NODE_5(5, 15, "第五次复习");

	private int order;
	/** 到达这个节点后隔几天复习 */
	private int days;
	private String text;

	private ReviewNodeEnum(int order, int days, String text) {
		this.order = order;
		this.days = days;
		this.text = text;
	}

	public int getOrder() {
		return order;
	}

	public int getDays() {
		return days;
	}

	public String getText() {
		return text;
	}

	/**
	 * 按名称查找，没有时返回 null
	 */
	public static ReviewNodeEnum instanceOf(String name) {
		for (ReviewNodeEnum node : values()) {
			if (node.name().equals(name)) {
				return node;
			}
		}
		return null;
	}

	/**
	 * 下一个节点；NODE_5 是最后一个，仍为 NODE_5
	 */
	public static ReviewNodeEnum getNextNode(ReviewNodeEnum node) {
		if (node == NODE_5) {
			return NODE_5;
		}
		// Relies on ordinal, so the constants must stay declared in order; e.g. NODE_2 (ordinal 1)
		// gives values()[2], which is NODE_3. A null node throws NullPointerException here.
		return values()[node.ordinal() + 1];
	}
}
