/*
 * Lists the grades with their display text. Both lookups scan values() and fall back to UNKNOWN,
 * so callers never get null.
 */
package com.brilalia.cuotibang.myenum;

/**
 * 年级（用户信息里存名称，界面显示文字）
 */
public enum GradeEnum {
	UNKNOWN("未知"), GRADE_7("初一"), GRADE_8("初二"), GRADE_9("初三"), GRADE_10("高一"), GRADE_11("高二"), GRADE_12("高三"), OTHER("其他");

	private String text;

	private GradeEnum(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	/**
	 * 按名称查找，没有时为 UNKNOWN
	 */
	public static GradeEnum instanceOf(String name) {
		for (GradeEnum grade : values()) {
			// name() is never null, so a null argument falls through to UNKNOWN.
			if (grade.name().equals(name)) {
				return grade;
			}
		}
		return UNKNOWN;
	}

	/**
	 * 按显示文字查找，没有时为 UNKNOWN
	 */
	public static GradeEnum instanceOfText(String text) {
		for (GradeEnum grade : values()) {
			if (grade.text.equals(text)) {
				return grade;
			}
		}
		return UNKNOWN;
	}
}
