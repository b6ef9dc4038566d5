/*
 * Lists the subjects with their display text. Lookups by name or by text scan values() and give
 * null when nothing matches, so callers must check the result.
 */
package com.brilalia.cuotibang.myenum;

/**
 * 科目（库里和服务器上存名称，界面显示文字）
 */
public enum SubjectEnum {
	MATH("数学"), CHINESE("语文"), ENGLISH("英语"), PHYSICS("物理"), CHEMISTRY("化学"), BIOLOGY("生物"), POLITICS("政治"), HISTORY("历史"), GEOGRAPHY("地理"), OTHER("其他");

	private String text;

	private SubjectEnum(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	/**
	 * 按名称查找，没有时返回 null
	 */
	public static SubjectEnum instanceOf(String name) {
		for (SubjectEnum subject : values()) {
			if (subject.name().equals(name)) {
				return subject;
			}
		}
		return null;
	}

	/**
	 * 按显示文字查找，没有时返回 null
	 */
	public static SubjectEnum instanceOfText(String text) {
		for (SubjectEnum subject : values()) {
			// The match uses exact equals, so text with extra spaces finds nothing and yields
			// null.
			if (subject.text.equals(text)) {
				return subject;
			}
		}
		return null;
	}
}
