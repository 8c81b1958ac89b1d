/*
 * Maps one table to model objects for subclasses that supply the SQL text, the statement binding
 * and the row reading. Writes go through save, which binds the insert via fillInInsertStatement,
 * copies a new row id back into the model and then hands the same handle to saveChildren. Reads go
 * through find, which queries with the restrictions from getQueryRestrictions ordered by rowid. It
 * then passes the cursor to getList, which builds each model with getObject and loads children
 * when the DAO is eager. Each public call gets its own handle and closes it.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.BaseModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the DAOs: one table per DAO, rows turned into models by getObject. Children are saved
 * with their parent always, and loaded only when the DAO was built with FetchType.EAGER.
 *
 * Every call opens its own connection and closes it before returning, so a DAO can be used from
 * inside another DAO's loadChildren while the outer cursor is still open. Child rows written by
 * saveChildren must go through the database handle passed in, which holds the open transaction.
 */
public abstract class BaseDao<T extends BaseModel> {

    private final Context context;
    /**
     * True only for FetchType.EAGER; getList checks it for every row to decide whether
     * loadChildren runs.
     */
    private final boolean eager;

    public BaseDao(Context context) {
        this(context, FetchType.LAZY);
    }

    public BaseDao(Context context, FetchType fetchType) {
        this.context = context;
        this.eager = fetchType == FetchType.EAGER;
    }

    protected abstract String getTableName();

    protected abstract String getInsertStatementString();

    protected abstract void fillInInsertStatement(T object, SQLiteStatement statement);

    protected abstract String getUpdateStatementString();

    protected abstract void fillInUpdateStatement(T object, SQLiteStatement statement);

    protected abstract T getObject(Cursor cursor);

    protected abstract void loadChildren(T object);

    /**
     * Runs after the parent row's insert, so the parent's id, including one just copied from the
     * new row, can be put on the children; a thrown SQLiteException leaves the transaction
     * unmarked, so endTransaction rolls back parent and children together.
     */
    protected abstract void saveChildren(T object, SQLiteDatabase db) throws SQLiteException;

    /**
     * By default an example matches on its id alone, so one without an id matches no row. DAOs
     * that look rows up by other fields override this; a wrapper without restrictions matches
     * every row.
     */
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(T object) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        restrictions.addRestriction("id = ?");
        restrictions.addRestrictionValue(Long.toString(object.getId()));
        return restrictions;
    }

    protected Context getContext() {
        return context;
    }

    /**
     * A fresh helper is built on each call, and the caller owns the returned handle and closes it
     * in a finally block.
     */
    protected SQLiteDatabase getReadableDatabase() {
        // Locked so that two first opens cannot both run the schema creation.
        synchronized (AndroidDatabase.class) {
            return new AndroidDatabase(context).getReadableDatabase();
        }
    }

    protected SQLiteDatabase getWritableDatabase() {
        synchronized (AndroidDatabase.class) {
            return new AndroidDatabase(context).getWritableDatabase();
        }
    }

    /**
     * Reads from the cursor's current row to the last one. Callers move the cursor to the first
     * row before; an empty cursor gives an empty list.
     */
    protected List<T> getList(Cursor cursor) {
        List<T> list = new ArrayList<>();
        // Only a cursor still before the first row is moved, so a caller that has already
        // positioned the cursor, as find does, keeps that position and reading starts there.
        if (cursor.isBeforeFirst()) {
            cursor.moveToFirst();
        }
        while (!cursor.isAfterLast()) {
            T object = getObject(cursor);
            if (eager) {
                loadChildren(object);
            }
            list.add(object);
            cursor.moveToNext();
        }
        return list;
    }

    /**
     * Inserts the object and its children in one transaction.
     */
    public void save(T object) throws SQLiteException {
        SQLiteDatabase db = getWritableDatabase();
        // Begun before the insert so that the parent row and every child row written in
        // saveChildren commit or roll back together.
        db.beginTransaction();
        try {
            save(db.compileStatement(getInsertStatementString()), object, db);
            // Reached only when nothing threw; otherwise endTransaction rolls back and the
            // exception propagates after the handle is closed.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Inserts with a statement compiled from getInsertStatementString on db, then saves the
     * children on the same db. An object without an id takes the id of the new row.
     */
    public void save(SQLiteStatement statement, T object, SQLiteDatabase db) throws SQLiteException {
        // Cleared first because saveList reuses one statement for every object, so a value bound
        // for an earlier object cannot stay at a position the fill leaves unbound.
        statement.clearBindings();
        fillInInsertStatement(object, statement);
        long rowId = statement.executeInsert();
        // executeInsert returns -1 when no row went in, so the rowId > 0 test leaves the id alone
        // then; an object that already has an id keeps it, e.g. id 42 stays 42 whatever rowid
        // comes back.
        if (object.getId() == 0 && rowId > 0) {
            object.setId(rowId);
        }
        saveChildren(object, db);
    }

    public void saveList(List<T> objects) throws SQLiteException {
        if (objects == null || objects.isEmpty()) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Compiled once for the whole list; all objects share one transaction, so one failing
            // insert rolls back the whole list.
            SQLiteStatement statement = db.compileStatement(getInsertStatementString());
            for (T object : objects) {
                save(statement, object, db);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Updates the object's own row only; children are left as they are.
     */
    public void update(T object) throws SQLiteException {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // Runs without a transaction and discards the affected row count, so an object whose
            // row is missing updates nothing and raises no error.
            SQLiteStatement statement = db.compileStatement(getUpdateStatementString());
            fillInUpdateStatement(object, statement);
            statement.executeUpdateDelete();
        } finally {
            db.close();
        }
    }

    /**
     * Deletes the rows the object matches through getQueryRestrictions. An object without any
     * restriction deletes nothing rather than the whole table.
     */
    public void delete(T object) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            delete(object, db);
        } finally {
            db.close();
        }
    }

    public void deleteList(List<T> objects) {
        if (objects == null || objects.isEmpty()) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (T object : objects) {
                delete(object, db);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    private void delete(T object, SQLiteDatabase db) {
        SqlRestrictionsWrapper restrictions = getQueryRestrictions(object);
        if (!restrictions.isEmpty()) {
            db.delete(getTableName(), restrictions.getWhereClause(), restrictions.getRestrictionValues());
        }
    }

    public List<T> findByExample(T example) {
        return find(getQueryRestrictions(example), null);
    }

    /**
     * The first row the example matches, or null when none does.
     */
    public T findOneByExample(T example) {
        // Passes "1" as the SQL LIMIT, so at most one row is read, the match with the lowest
        // rowid.
        List<T> list = find(getQueryRestrictions(example), "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public List<T> findAll() {
        return find(new SqlRestrictionsWrapper(), null);
    }

    private List<T> find(SqlRestrictionsWrapper restrictions, String limit) {
        SQLiteDatabase db = getReadableDatabase();
        try {
            // Null columns selects every column, ordering by rowid keeps results in a stable
            // order, and a null limit reads all matches.
            Cursor cursor = db.query(getTableName(), null, restrictions.getWhereClause(),
                    restrictions.getRestrictionValues(), null, null, "rowid", limit);
            try {
                cursor.moveToFirst();
                return getList(cursor);
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
    }

    /**
     * Deletes every row of the table; delete triggers remove the rows that hang off them.
     */
    public void clearTable() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // A null where clause removes all rows; unlike delete, no restrictions are consulted.
            db.delete(getTableName(), null, null);
        } finally {
            db.close();
        }
    }
}
