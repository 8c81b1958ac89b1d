/*
 * Stores cashless tags with the patron flattened into two columns and the status kept as an enum
 * ordinal. Saving inserts or replaces the tag row under the id the model carries. saveChildren
 * then writes the open loop and, when a closed loop is present, clears and rewrites the tag's
 * patron funds, sponsor funds and item tokens inside the same transaction. Reading builds the tag
 * from its row, and for EAGER DAOs looks up each kind of child through its own DAO by cashless tag
 * id.
 */
package com.garbevia.bestring.daos;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.garbevia.bestring.daos.utils.SqlRestrictionsWrapper;
import com.garbevia.bestring.enums.CashlessTagStatus;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.cashless.CashlessTag;
import com.garbevia.bestring.models.cashless.ClosedLoop;
import com.garbevia.bestring.models.cashless.ItemToken;
import com.garbevia.bestring.models.cashless.OpenLoop;
import com.garbevia.bestring.models.cashless.Patron;
import com.garbevia.bestring.models.cashless.PatronLoadedFunds;
import com.garbevia.bestring.models.cashless.SponsorLoadedFunds;

/**
 * Cashless tags (wristbands, cards) of a location group in CASHLESS_TAG, keyed by the server's id.
 * The open loop and the closed loop (patron funds, sponsor funds, item tokens) are children in
 * their own tables, loaded with FetchType.EAGER and deleted with the tag (trigger
 * delete_cashless_tag).
 */
public class CashlessTagDao extends BaseDao<CashlessTag> {
    private static final String UID_COLUMN = "uid";
    private static final String PIN_COLUMN = "pin";
    private static final String STATUS_COLUMN = "status";
    private static final String LOCATION_GROUP_ID_COLUMN = "location_group_id";
    private static final String PATRON_ID_COLUMN = "patron_id";
    private static final String PATRON_EMAIL_COLUMN = "patron_email";

    public CashlessTagDao(Context context) {
        super(context);
    }

    public CashlessTagDao(Context context, FetchType fetchType) {
        super(context, fetchType);
    }

    @Override
    protected String getTableName() {
        return "CASHLESS_TAG";
    }

    @Override
    protected String getInsertStatementString() {
        // With the id bound explicitly, saving a tag whose id is already stored overwrites that
        // row instead of failing on the key.
        return "INSERT OR REPLACE INTO " + getTableName() + " (" + UID_COLUMN + "," + PIN_COLUMN + "," + STATUS_COLUMN + ","
                + LOCATION_GROUP_ID_COLUMN + "," + PATRON_ID_COLUMN + "," + PATRON_EMAIL_COLUMN + ",id) VALUES (?,?,?,?,?,?,?)";
    }

    @Override
    protected void fillInInsertStatement(CashlessTag object, SQLiteStatement statement) {
        bind(statement, object);
    }

    @Override
    protected String getUpdateStatementString() {
        // bind serves both this and the insert string, so a change to the column order here must
        // be mirrored there and in bind.
        return "UPDATE " + getTableName() + " SET " + UID_COLUMN + " = ?, " + PIN_COLUMN + " = ?, " + STATUS_COLUMN + " = ?, "
                + LOCATION_GROUP_ID_COLUMN + " = ?, " + PATRON_ID_COLUMN + " = ?, " + PATRON_EMAIL_COLUMN + " = ? WHERE id = ?";
    }

    @Override
    protected void fillInUpdateStatement(CashlessTag object, SQLiteStatement statement) {
        bind(statement, object);
    }

    /**
     * Insert and update share one order, with the id last. A tag without a patron stores NULL for
     * both patron columns.
     */
    private void bind(SQLiteStatement statement, CashlessTag object) {
        statement.bindString(1, object.getUid());
        if (object.getPin() != null) {
            statement.bindString(2, object.getPin());
        } else {
            statement.bindNull(2);
        }
        if (object.getStatus() != null) {
            // Stored as the ordinal, so reordering or inserting CashlessTagStatus constants
            // changes the meaning of stored rows; e.g. stored 2 always reads back as the third
            // constant.
            statement.bindLong(3, object.getStatus().ordinal());
        } else {
            statement.bindNull(3);
        }
        // Bound with bindLong, so this column and the id are never NULL.
        statement.bindLong(4, object.getLocationGroupId());
        Patron patron = object.getPatron();
        if (patron != null) {
            // The patron id is stored even when the email is missing; getObject rebuilds a patron
            // whenever this column is not NULL.
            statement.bindLong(5, patron.getId());
            if (patron.getEmail() != null) {
                statement.bindString(6, patron.getEmail());
            } else {
                statement.bindNull(6);
            }
        } else {
            statement.bindNull(5);
            statement.bindNull(6);
        }
        statement.bindLong(7, object.getId());
    }

    @Override
    protected CashlessTag getObject(Cursor cursor) {
        CashlessTag object = new CashlessTag();
        object.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
        object.setUid(cursor.getString(cursor.getColumnIndexOrThrow(UID_COLUMN)));
        object.setPin(cursor.getString(cursor.getColumnIndexOrThrow(PIN_COLUMN)));
        int index = cursor.getColumnIndexOrThrow(STATUS_COLUMN);
        if (!cursor.isNull(index)) {
            // The stored int indexes CashlessTagStatus.values(), so a number beyond the current
            // constants throws ArrayIndexOutOfBoundsException; a NULL column leaves status unset.
            object.setStatus(CashlessTagStatus.values()[cursor.getInt(index)]);
        }
        object.setLocationGroupId(cursor.getLong(cursor.getColumnIndexOrThrow(LOCATION_GROUP_ID_COLUMN)));
        index = cursor.getColumnIndexOrThrow(PATRON_ID_COLUMN);
        // No Patron is created unless patron_id was stored; a patron_email without an id is
        // ignored.
        if (!cursor.isNull(index)) {
            Patron patron = new Patron();
            patron.setId(cursor.getLong(index));
            patron.setEmail(cursor.getString(cursor.getColumnIndexOrThrow(PATRON_EMAIL_COLUMN)));
            object.setPatron(patron);
        }
        return object;
    }

    /**
     * Matches on id when above 0, uid when set, and location group when above 0.
     */
    @Override
    protected synchronized SqlRestrictionsWrapper getQueryRestrictions(CashlessTag example) {
        SqlRestrictionsWrapper restrictions = new SqlRestrictionsWrapper();
        // An id or group id of zero or less counts as unset, so an example with id 0, uid null and
        // group 0 adds no restriction. findByExample then reads every tag, and delete removes
        // nothing.
        if (example.getId() > 0) {
            restrictions.addRestriction("id = ?");
            restrictions.addRestrictionValue(Long.toString(example.getId()));
        }
        // uid is matched exactly; uid "ab" with group 7 gives two restrictions whose values "ab"
        // then "7" follow the order they were added.
        if (example.getUid() != null) {
            restrictions.addRestriction(UID_COLUMN + " = ?");
            restrictions.addRestrictionValue(example.getUid());
        }
        if (example.getLocationGroupId() > 0) {
            restrictions.addRestriction(LOCATION_GROUP_ID_COLUMN + " = ?");
            restrictions.addRestrictionValue(Long.toString(example.getLocationGroupId()));
        }
        return restrictions;
    }

    @Override
    protected void loadChildren(CashlessTag tag) {
        // Every lookup matches on the tag's id; open loop and patron funds take the first match or
        // null, while sponsor funds and item tokens come back as lists that may be empty.
        OpenLoop openLoop = new OpenLoop();
        openLoop.setCashlessTagId(tag.getId());
        tag.setOpenLoop(new OpenLoopDao(getContext()).findOneByExample(openLoop));

        ClosedLoop closedLoop = new ClosedLoop();
        PatronLoadedFunds patronLoadedFunds = new PatronLoadedFunds();
        patronLoadedFunds.setCashlessTagId(tag.getId());
        closedLoop.setPatronLoadedFunds(new PatronLoadedFundsDao(getContext()).findOneByExample(patronLoadedFunds));
        SponsorLoadedFunds sponsorLoadedFunds = new SponsorLoadedFunds();
        sponsorLoadedFunds.setCashlessTagId(tag.getId());
        closedLoop.setSponsorLoadedFunds(new SponsorLoadedFundsDao(getContext()).findByExample(sponsorLoadedFunds));
        ItemToken itemToken = new ItemToken();
        itemToken.setCashlessTagId(tag.getId());
        closedLoop.setItemTokens(new ItemTokenDao(getContext()).findByExample(itemToken));
        // Set even when every part is empty, so an eagerly loaded tag always has a closed loop,
        // and saving that tag back clears and rewrites all its funds and tokens.
        tag.setClosedLoop(closedLoop);
    }

    /**
     * The open loop replaces the stored one. A closed loop replaces all the stored funds and
     * tokens of the tag; a tag saved without one keeps them.
     */
    @Override
    protected void saveChildren(CashlessTag tag, SQLiteDatabase db) throws SQLiteException {
        if (tag.getOpenLoop() != null) {
            OpenLoopDao openLoopDao = new OpenLoopDao(getContext());
            // Set before saving so the child row points at this tag; the tag's own insert has
            // already run at this point.
            tag.getOpenLoop().setCashlessTagId(tag.getId());
            // A fresh statement from the child DAO's insert string, run on db so it joins the
            // tag's transaction.
            openLoopDao.save(db.compileStatement(openLoopDao.getInsertStatementString()), tag.getOpenLoop(), db);
        }
        ClosedLoop closedLoop = tag.getClosedLoop();
        if (closedLoop == null) {
            return;
        }
        PatronLoadedFundsDao patronLoadedFundsDao = new PatronLoadedFundsDao(getContext());
        SponsorLoadedFundsDao sponsorLoadedFundsDao = new SponsorLoadedFundsDao(getContext());
        ItemTokenDao itemTokenDao = new ItemTokenDao(getContext());
        // Deleting all three kinds before inserting makes this a full replacement: an empty
        // sponsor-funds list leaves the tag with none, and null patron funds remove the stored
        // ones.
        String[] tagId = {Long.toString(tag.getId())};
        db.delete(patronLoadedFundsDao.getTableName(), "cashless_tag_id = ?", tagId);
        db.delete(sponsorLoadedFundsDao.getTableName(), "cashless_tag_id = ?", tagId);
        db.delete(itemTokenDao.getTableName(), "cashless_tag_id = ?", tagId);

        if (closedLoop.getPatronLoadedFunds() != null) {
            closedLoop.getPatronLoadedFunds().setCashlessTagId(tag.getId());
            patronLoadedFundsDao.save(db.compileStatement(patronLoadedFundsDao.getInsertStatementString()),
                    closedLoop.getPatronLoadedFunds(), db);
        }
        if (closedLoop.getSponsorLoadedFunds() != null) {
            // Compiled once and reused for every entry; BaseDao.save clears its bindings before
            // each fill.
            SQLiteStatement statement = db.compileStatement(sponsorLoadedFundsDao.getInsertStatementString());
            for (SponsorLoadedFunds funds : closedLoop.getSponsorLoadedFunds()) {
                funds.setCashlessTagId(tag.getId());
                sponsorLoadedFundsDao.save(statement, funds, db);
            }
        }
        if (closedLoop.getItemTokens() != null) {
            SQLiteStatement statement = db.compileStatement(itemTokenDao.getInsertStatementString());
            for (ItemToken token : closedLoop.getItemTokens()) {
                token.setCashlessTagId(tag.getId());
                itemTokenDao.save(statement, token, db);
            }
        }
    }

    public int getCashlessTagCountByLocationGroupId(long locationGroupId) {
        SQLiteDatabase db = getReadableDatabase();
        try {
            // Counts matching rows with the group id bound as text, without loading tags or
            // children; the long result is narrowed to int.
            return (int) DatabaseUtils.queryNumEntries(db, getTableName(), LOCATION_GROUP_ID_COLUMN + " = ?",
                    new String[]{String.valueOf(locationGroupId)});
        } finally {
            db.close();
        }
    }
}
