/*
 * Lists the kinds of mistake with their display text. WrongTopicInfo stores the constant's name,
 * and WrongTopicInfoDAO.queryWrongTypeCount counts by it.
 */
package com.brilalia.cuotibang.myenum;

/**
 * 错误类型
 */
public enum WrongTypeEnum {
	CHECK_ERROR("审题错误"), BLURRY_MEMORY("概念模糊"), CALCULATE_ERROR("计算错误"), THINK_ERROR("思路错误"), CARELESS("粗心大意"), OTHER("其他");

	private String text;

	private WrongTypeEnum(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	/**
	 * 按名称查找，没有时返回 null（未设置的错误类型由调用方自己处理）
	 */
	public static WrongTypeEnum instanceOf(String name) {
		for (WrongTypeEnum wrongType : values()) {
			if (wrongType.name().equals(name)) {
				return wrongType;
			}
		}
		return null;
	}
}
