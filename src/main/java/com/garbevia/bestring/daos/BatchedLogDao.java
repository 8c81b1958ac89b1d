/*
 * Keeps each queued log as a single JSON column, with the id left out of the insert and taken back
 * into the model by BaseDao.save. The DAO keeps the default id-only restrictions, so deleting a
 * sent log removes exactly its row. findN and getBatchedLogsCount give the oldest entries and the
 * queue length.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.models.BatchedLog;

import java.util.List;

/**
 * Queue of logs waiting for upload in BATCHED_LOG, oldest first. Each row holds the JSON of one
 * report.
 */
public class BatchedLogDao extends BaseDao<BatchedLog> {
    private static final String JSON_COLUMN = "json";

    public BatchedLogDao(Context context) {
        super(context);
    }

    @Override
    protected String getTableName() {
        return "BATCHED_LOG";
    }

    @Override
    protected String getInsertStatementString() {
        // The id is not bound; BaseDao.save copies the id of the new row from executeInsert into a
        // log whose id is 0.
        return "INSERT INTO " + getTableName() + " (" + JSON_COLUMN + ") VALUES (?)";
    }

    @Override
    protected void fillInInsertStatement(BatchedLog object, SQLiteStatement statement) {
        statement.bindString(1, object.getJson());
    }

    @Override
    protected String getUpdateStatementString() {
        return "UPDATE " + getTableName() + " SET " + JSON_COLUMN + " = ? WHERE id = ?";
    }

    @Override
    protected void fillInUpdateStatement(BatchedLog object, SQLiteStatement statement) {
        statement.bindString(1, object.getJson());
        // Position 2 fills the WHERE id, so only the row with this log's id is rewritten.
        statement.bindLong(2, object.getId());
    }

    @Override
    protected BatchedLog getObject(Cursor cursor) {
        BatchedLog object = new BatchedLog();
        object.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        object.setJson(cursor.getString(cursor.getColumnIndexOrThrow(JSON_COLUMN)));
        return object;
    }

    @Override
    protected void loadChildren(BatchedLog object) {
        // no children
    }

    @Override
    protected void saveChildren(BatchedLog object, SQLiteDatabase db) throws SQLiteException {
        // no children
    }

    public long getBatchedLogsCount() {
        SQLiteDatabase db = getReadableDatabase();
        try {
            // Counts every row without loading any.
            return DatabaseUtils.queryNumEntries(db, getTableName());
        } finally {
            db.close();
        }
    }

    /**
     * The n oldest logs, fewer when the queue is shorter.
     */
    public List<BatchedLog> findN(int n) {
        SQLiteDatabase db = getReadableDatabase();
        try {
            // n is bound as text, and SQLite treats a negative LIMIT as no limit, so findN(-1)
            // returns the whole queue and findN(0) an empty list.
            Cursor cursor = db.rawQuery("SELECT * FROM " + getTableName() + " ORDER BY id LIMIT ?",
                    new String[]{String.valueOf(n)});
            cursor.moveToFirst();
            List<BatchedLog> logs = getList(cursor);
            cursor.close();
            return logs;
        } finally {
            db.close();
        }
    }
}
