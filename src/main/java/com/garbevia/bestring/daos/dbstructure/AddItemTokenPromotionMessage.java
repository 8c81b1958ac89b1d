package com.garbevia.bestring.daos.dbstructure;

import android.database.sqlite.SQLiteDatabase;

public class AddItemTokenPromotionMessage extends AndroidDatabaseUpgrade {
    @Override
    protected void upgradeTables(SQLiteDatabase db) {
        // Nullable, so existing promotions have no message.
        db.execSQL("ALTER TABLE ITEM_TOKEN_PROMOTIONS ADD COLUMN message text");
    }

    @Override
    protected void upgradeTriggers(SQLiteDatabase db) {

    }
}
