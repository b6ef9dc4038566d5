// Stands in for xUtils 2's DbUtils (not served by any registry here): own code written from the callers.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores plain entity objects in SQLite. Each entity class has a table named after its simple class
 * name, made on first use from its fields (superclasses' too; static and transient ones left out):
 * the column is the field name, the field "id" is the primary key. String is TEXT; whole numbers,
 * booleans (1/0) and java.util.Date (millis) are INTEGER; float and double are REAL. Every value is
 * bound as a parameter.
 */
public class DbUtils {
	/** One open database per file, shared by all callers. */
	private static final Map<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();
	private static final Map<Class<?>, Table> TABLES = new HashMap<Class<?>, Table>();

	private final SQLiteDatabase db;
	private final Set<Class<?>> createdTables = new HashSet<Class<?>>();

	private DbUtils(SQLiteDatabase db) {
		this.db = db;
	}

	public static synchronized DbUtils create(Context context, String dbName) {
		File file = context.getDatabasePath(dbName);
		String key = file.getAbsolutePath();
		DbUtils dbUtils = INSTANCES.get(key);
		if (dbUtils == null || !dbUtils.db.isOpen()) {
			File dir = file.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			dbUtils = new DbUtils(SQLiteDatabase.openOrCreateDatabase(file, null));
			INSTANCES.put(key, dbUtils);
		}
		return dbUtils;
	}

	public void dropTable(Class<?> entityType) throws DbException {
		Table table = table(entityType);
		try {
			db.execSQL("DROP TABLE IF EXISTS " + quote(table.name));
		} catch (SQLException e) {
			throw new DbException(e);
		}
		synchronized (createdTables) {
			createdTables.remove(entityType);
		}
	}

	public void save(Object entity) throws DbException {
		insert("INSERT", entity);
	}

	/** Inserts the entity, or replaces the row with the same id. */
	public void saveOrUpdate(Object entity) throws DbException {
		insert("INSERT OR REPLACE", entity);
	}

	public void saveOrUpdateAll(List<?> entities) throws DbException {
		insertAll("INSERT OR REPLACE", entities);
	}

	/** Updates the named columns (all of them when none is named) of the row with the entity's id. */
	public void update(Object entity, String... updateColumnNames) throws DbException {
		Table table = ensureTable(entity.getClass());
		Field id = table.requireId();
		List<Field> fields = new ArrayList<Field>();
		if (updateColumnNames == null || updateColumnNames.length == 0) {
			for (Field field : table.columns) {
				if (field != id) {
					fields.add(field);
				}
			}
		} else {
			for (String name : updateColumnNames) {
				Field field = table.column(name);
				if (field == null) {
					throw new DbException("no column " + name + " in " + table.name);
				}
				fields.add(field);
			}
		}
		StringBuilder sql = new StringBuilder("UPDATE ").append(quote(table.name)).append(" SET ");
		Object[] args = new Object[fields.size() + 1];
		for (int i = 0; i < fields.size(); i++) {
			sql.append(i == 0 ? "" : ", ").append(quote(fields.get(i).getName())).append(" = ?");
			args[i] = columnValue(fields.get(i), entity);
		}
		sql.append(" WHERE ").append(quote(id.getName())).append(" = ?");
		args[fields.size()] = columnValue(id, entity);
		execute(sql.toString(), args);
	}

	public void delete(Object entity) throws DbException {
		Table table = ensureTable(entity.getClass());
		Field id = table.requireId();
		execute("DELETE FROM " + quote(table.name) + " WHERE " + quote(id.getName()) + " = ?",
				new Object[] { columnValue(id, entity) });
	}

	/** The entity with that id, or null. */
	public <T> T findById(Class<T> entityType, Object idValue) throws DbException {
		Table table = ensureTable(entityType);
		Field id = table.requireId();
		List<T> list = query(entityType, "SELECT * FROM " + quote(table.name) + " WHERE " + quote(id.getName())
				+ " = ? LIMIT 1", new Object[] { toColumnValue(idValue) }, 1);
		return list.isEmpty() ? null : list.get(0);
	}

	/** All entities the selector finds (an empty list when none). */
	@SuppressWarnings("unchecked")
	public <T> List<T> findAll(Selector selector) throws DbException {
		// A table that does not exist yet is made here and an empty list returned; xUtils returns
		// null in that case.
		ensureTable(selector.getEntityType());
		return (List<T>) query((Class<Object>) selector.getEntityType(), selector.toString(),
				selector.getBindArgs(), -1);
	}

	public long count(Selector selector) throws DbException {
		ensureTable(selector.getEntityType());
		try {
			Cursor cursor = rawQuery("SELECT COUNT(*) FROM (" + selector + ")", selector.getBindArgs());
			try {
				return cursor.moveToFirst() ? cursor.getLong(0) : 0;
			} finally {
				cursor.close();
			}
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	private void insert(String verb, Object entity) throws DbException {
		Table table = ensureTable(entity.getClass());
		StringBuilder sql = new StringBuilder(verb).append(" INTO ").append(quote(table.name)).append(" (");
		StringBuilder marks = new StringBuilder();
		Object[] args = new Object[table.columns.size()];
		for (int i = 0; i < table.columns.size(); i++) {
			Field field = table.columns.get(i);
			sql.append(i == 0 ? "" : ", ").append(quote(field.getName()));
			marks.append(i == 0 ? "?" : ", ?");
			args[i] = columnValue(field, entity);
		}
		sql.append(") VALUES (").append(marks).append(')');
		execute(sql.toString(), args);
	}

	private void insertAll(String verb, List<?> entities) throws DbException {
		db.beginTransaction();
		try {
			for (Object entity : entities) {
				insert(verb, entity);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void execute(String sql, Object[] args) throws DbException {
		try {
			db.execSQL(sql, args);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	private <T> List<T> query(Class<T> entityType, String sql, Object[] args, int max) throws DbException {
		Table table = table(entityType);
		List<T> list = new ArrayList<T>();
		try {
			Cursor cursor = rawQuery(sql, args);
			try {
				while ((max < 0 || list.size() < max) && cursor.moveToNext()) {
					list.add(entityType.cast(table.read(cursor)));
				}
			} finally {
				cursor.close();
			}
		} catch (SQLException e) {
			throw new DbException(e);
		}
		return list;
	}

	/** rawQuery binds only strings; this binds each value with its own SQLite type. */
	private Cursor rawQuery(String sql, final Object[] args) {
		return db.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
			@Override
			public Cursor newCursor(SQLiteDatabase database, SQLiteCursorDriver driver, String editTable,
					SQLiteQuery query) {
				bind(query, args);
				return new SQLiteCursor(driver, editTable, query);
			}
		}, sql, null, null);
	}

	private static void bind(SQLiteProgram program, Object[] args) {
		for (int i = 0; i < args.length; i++) {
			Object value = toColumnValue(args[i]);
			if (value == null) {
				program.bindNull(i + 1);
			} else if (value instanceof Long) {
				program.bindLong(i + 1, (Long) value);
			} else if (value instanceof Double) {
				program.bindDouble(i + 1, (Double) value);
			} else {
				program.bindString(i + 1, value.toString());
			}
		}
	}

	private Table ensureTable(Class<?> entityType) throws DbException {
		Table table = table(entityType);
		synchronized (createdTables) {
			if (!createdTables.contains(entityType)) {
				execute(table.createSql(), new Object[0]);
				createdTables.add(entityType);
			}
		}
		return table;
	}

	private static Table table(Class<?> entityType) {
		synchronized (TABLES) {
			Table table = TABLES.get(entityType);
			if (table == null) {
				table = new Table(entityType);
				TABLES.put(entityType, table);
			}
			return table;
		}
	}

	private static Object columnValue(Field field, Object entity) throws DbException {
		try {
			return toColumnValue(field.get(entity));
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	/** The stored form of a value: null, Long, Double or String. */
	private static Object toColumnValue(Object value) {
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1L : 0L;
		}
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		if (value instanceof Float || value instanceof Double) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return value;
	}

	private static String quote(String name) {
		return "\"" + name + "\"";
	}

	/** An entity class mapped to its table. */
	private static class Table {
		final Class<?> type;
		final String name;
		final List<Field> columns = new ArrayList<Field>();
		Field id;

		Table(Class<?> type) {
			this.type = type;
			// The table is named by the simple class name; xUtils takes a @Table name or else the
			// full class name with dots turned to underscores.
			this.name = type.getSimpleName();
			for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					// Fields of types sqlType does not know, such as byte[] or char, are left out
					// here, while xUtils stores them through its column converters.
					int modifiers = field.getModifiers();
					// Fields of other types are not stored.
					if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
							|| sqlType(field.getType()) == null || column(field.getName()) != null) {
						continue;
					}
					field.setAccessible(true);
					columns.add(field);
					// Only a field named id becomes the key; xUtils first looks for an @Id field,
					// then one named id or _id.
					if (field.getName().equals("id")) {
						id = field;
					}
				}
			}
		}

		Field column(String name) {
			for (Field field : columns) {
				if (field.getName().equals(name)) {
					return field;
				}
			}
			return null;
		}

		Field requireId() throws DbException {
			if (id == null) {
				throw new DbException(name + " has no id field");
			}
			return id;
		}

		String createSql() {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(name)).append(" (");
			for (int i = 0; i < columns.size(); i++) {
				Field field = columns.get(i);
				sql.append(i == 0 ? "" : ", ").append(quote(field.getName())).append(' ')
						.append(sqlType(field.getType()));
				if (field == id) {
					sql.append(" PRIMARY KEY");
				}
			}
			return sql.append(')').toString();
		}

		Object read(Cursor cursor) throws DbException {
			try {
				Constructor<?> constructor = type.getDeclaredConstructor();
				constructor.setAccessible(true);
				Object entity = constructor.newInstance();
				for (Field field : columns) {
					int index = cursor.getColumnIndex(field.getName());
					if (index >= 0) {
						field.set(entity, readValue(cursor, index, field.getType()));
					}
				}
				return entity;
			} catch (ReflectiveOperationException e) {
				throw new DbException(e);
			}
		}

		/** A NULL reads back as null, or as 0/false for a primitive field. */
		private static Object readValue(Cursor cursor, int index, Class<?> t) {
			boolean isNull = cursor.isNull(index);
			if (t == String.class) {
				return isNull ? null : cursor.getString(index);
			}
			if (t == Date.class) {
				return isNull ? null : new Date(cursor.getLong(index));
			}
			if (isNull && !t.isPrimitive()) {
				return null;
			}
			if (t == boolean.class || t == Boolean.class) {
				return cursor.getLong(index) != 0;
			}
			if (t == int.class || t == Integer.class) {
				return cursor.getInt(index);
			}
			if (t == long.class || t == Long.class) {
				return cursor.getLong(index);
			}
			if (t == short.class || t == Short.class) {
				return cursor.getShort(index);
			}
			if (t == float.class || t == Float.class) {
				return cursor.getFloat(index);
			}
			return cursor.getDouble(index);
		}

		static String sqlType(Class<?> t) {
			if (t == String.class) {
				return "TEXT";
			}
			if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
					|| t == Short.class || t == boolean.class || t == Boolean.class || t == Date.class) {
				return "INTEGER";
			}
			if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
				return "REAL";
			}
			return null;
		}
	}
}
