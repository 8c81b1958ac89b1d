package com.garbevia.bestring.daos.dbstructure;

import android.database.sqlite.SQLiteDatabase;

public class AddItemTokenPromotionImages extends AndroidDatabaseUpgrade {
    @Override
    protected void upgradeTables(SQLiteDatabase db) {
        // NOT NULL needs the '' default for rows already present.
        db.execSQL("ALTER TABLE ITEM_TOKEN_PROMOTIONS ADD COLUMN promotion_images text default '' not null");
    }

    @Override
    protected void upgradeTriggers(SQLiteDatabase db) {

    }
}
