package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the ActiveAndroid stand-in: the FROM part of a Select or Delete and what follows it.
 * Each where/and clause is put in parentheses and joined with AND (or() joins with OR); the values
 * given with a clause are bound to its "?" in order (booleans as 1/0).
 */
public final class From {
    private final String mHead;
    private final Class<? extends Model> mType;
    private String mAlias;
    private final List<Join> mJoins = new ArrayList<>();
    private final StringBuilder mWhere = new StringBuilder();
    private String mGroupBy;
    private String mOrderBy;
    private String mLimit;
    private String mOffset;
    final List<Object> mArguments = new ArrayList<>();

    From(String head, Class<? extends Model> type) {
        mHead = head;
        mType = type;
    }

    public From as(String alias) {
        mAlias = alias;
        return this;
    }

    public Join join(Class<? extends Model> table) {
        Join join = new Join(this, "JOIN", table);
        mJoins.add(join);
        return join;
    }

    public Join leftJoin(Class<? extends Model> table) {
        Join join = new Join(this, "LEFT JOIN", table);
        mJoins.add(join);
        return join;
    }

    public From where(String clause, Object... args) {
        appendClause(mWhere, " AND ", clause);
        addArguments(mArguments, args);
        return this;
    }

    public From and(String clause, Object... args) {
        return where(clause, args);
    }

    public From or(String clause, Object... args) {
        appendClause(mWhere, " OR ", clause);
        addArguments(mArguments, args);
        return this;
    }

    public From groupBy(String groupBy) {
        mGroupBy = groupBy;
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        mLimit = String.valueOf(limit);
        return this;
    }

    public From offset(int offset) {
        mOffset = String.valueOf(offset);
        return this;
    }

    static void appendClause(StringBuilder where, String joiner, String clause) {
        if (where.length() > 0) where.append(joiner);
        where.append('(').append(clause).append(')');
    }

    static void addArguments(List<Object> arguments, Object[] args) {
        for (Object arg : args) arguments.add(arg instanceof Boolean ? ((Boolean) arg ? 1 : 0) : arg);
    }

    static String[] strings(List<Object> arguments) {
        String[] result = new String[arguments.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = arguments.get(i) == null ? null : arguments.get(i).toString();
        }
        return result;
    }

    private String tail() {
        StringBuilder sql = new StringBuilder("FROM ").append(Cache.getTableInfo(mType).getTableName()).append(' ');
        if (mAlias != null) sql.append("AS ").append(mAlias).append(' ');
        for (Join join : mJoins) sql.append(join.toSql());
        if (mWhere.length() > 0) sql.append("WHERE ").append(mWhere).append(' ');
        if (mGroupBy != null) sql.append("GROUP BY ").append(mGroupBy).append(' ');
        if (mOrderBy != null) sql.append("ORDER BY ").append(mOrderBy).append(' ');
        if (mLimit != null) sql.append("LIMIT ").append(mLimit).append(' ');
        if (mOffset != null) sql.append("OFFSET ").append(mOffset).append(' ');
        return sql.toString().trim();
    }

    public String toSql() {
        return mHead + tail();
    }

    /** The selected rows as entities (rows already loaded reuse their instance); null for a Delete. */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        if (!mHead.startsWith("SELECT")) {
            // ActiveAndroid notifies the table's content URI after a delete; this stub runs the
            // statement without notifying any observer.
            Cache.openDatabase().execSQL(toSql(), strings(mArguments));
            return null;
        }
        List<T> entities = new ArrayList<>();
        try (Cursor cursor = Cache.openDatabase().rawQuery(toSql(), strings(mArguments))) {
            int id = Cache.columnIndex(cursor, Cache.getTableInfo(mType).getIdName());
            while (cursor.moveToNext()) {
                Model entity = id < 0 || cursor.isNull(id) ? null : Cache.getEntity(mType, cursor.getLong(id));
                if (entity == null) entity = mType.getDeclaredConstructor().newInstance();
                entity.loadFromCursor(cursor);
                entities.add((T) entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return entities;
    }

    public <T extends Model> T executeSingle() {
        mLimit = "1";
        List<T> entities = execute();
        return entities == null || entities.isEmpty() ? null : entities.get(0);
    }

    public int count() {
        return intQuery("SELECT COUNT(*) " + tail());
    }

    public boolean exists() {
        return intQuery("SELECT EXISTS(SELECT 1 " + tail() + ")") != 0;
    }

    private int intQuery(String sql) {
        try (Cursor cursor = Cache.openDatabase().rawQuery(sql, strings(mArguments))) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }
}
