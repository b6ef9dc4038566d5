// Stands in for xUtils 2's Selector (not served by any registry here): own code written from the callers.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A SELECT over one entity's table, built in call order: conditions (where/and), raw expr text,
 * then the orderBy columns, limit and offset. Every condition value is a bound parameter.
 */
public class Selector {
	private final Class<?> entityType;
	/** Everything after the table name that comes before ORDER BY columns and LIMIT. */
	private final StringBuilder clause = new StringBuilder();
	private boolean hasCondition;
	private final List<Object> bindArgs = new ArrayList<Object>();
	private final List<String> orderBy = new ArrayList<String>();
	private int limit = -1;
	private int offset = -1;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(String column, String op, Object value) {
		return condition(column, op, value);
	}

	public Selector and(String column, String op, Object value) {
		return condition(column, op, value);
	}

	/** Appends raw SQL text (for example " ORDER BY a, b DESC") after what is there so far. */
	public Selector expr(String sql) {
		clause.append(sql);
		return this;
	}

	public Selector orderBy(String column) {
		return orderBy(column, false);
	}

	public Selector orderBy(String column, boolean desc) {
		orderBy.add(quote(column) + (desc ? " DESC" : ""));
		return this;
	}

	public Selector limit(int limit) {
		this.limit = limit;
		return this;
	}

	public Selector offset(int offset) {
		this.offset = offset;
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	/** The values for the statement's ? placeholders, in order (booleans as 1/0, dates as millis). */
	public Object[] getBindArgs() {
		return bindArgs.toArray();
	}

	/** The SELECT statement, with a ? for each value. */
	@Override
	public String toString() {
		// The table is the quoted simple class name, while xUtils, when no @Table names it, takes
		// the full class name with dots turned into underscores.
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(quote(entityType.getSimpleName()));
		sql.append(clause);
		for (int i = 0; i < orderBy.size(); i++) {
			sql.append(i == 0 ? " ORDER BY " : ", ").append(orderBy.get(i));
		}
		if (limit >= 0 || offset >= 0) {
			sql.append(" LIMIT ").append(limit);
			if (offset >= 0) {
				sql.append(" OFFSET ").append(offset);
			}
		}
		return sql.toString();
	}

	/**
	 * Values become ? placeholders read back through getBindArgs; xUtils writes the values into
	 * the SQL text itself and has no getBindArgs.
	 */
	private Selector condition(String column, String op, Object value) {
		clause.append(hasCondition ? " AND " : " WHERE ");
		hasCondition = true;
		clause.append(quote(column));
		if (value == null && ("=".equals(op) || "==".equals(op))) {
			clause.append(" IS NULL");
		} else if (value == null && ("!=".equals(op) || "<>".equals(op))) {
			clause.append(" IS NOT NULL");
		} else {
			clause.append(' ').append(op).append(" ?");
			bindArgs.add(toBindValue(value));
		}
		return this;
	}

	private static Object toBindValue(Object value) {
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1L : 0L;
		}
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		return value;
	}

	private static String quote(String name) {
		return "\"" + name + "\"";
	}
}
