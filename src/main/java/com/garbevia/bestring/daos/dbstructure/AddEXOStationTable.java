/*
 * Creates the EXO_STATION table. name and permanent_id are required, while the company, tablet,
 * location, location group, menu and user ids are nullable integers with no foreign keys.
 */
package com.garbevia.bestring.daos.dbstructure;

import android.database.sqlite.SQLiteDatabase;

public class AddEXOStationTable extends AndroidDatabaseUpgrade {
    @Override
    protected void upgradeTables(SQLiteDatabase db) {
        // IF NOT EXISTS leaves an existing EXO_STATION table as it is, even if its columns differ
        // from this definition.
        db.execSQL("CREATE TABLE IF NOT EXISTS EXO_STATION (" +
                "id integer primary key, " +
                "name text not null, " +
                "permanent_id text not null, " +
                "company_id integer, " +
                "tablet_id integer, " +
                "location_id integer, " +
                "location_group_id integer, " +
                "menu_id integer, " +
                "user_id integer" +
                ");");
    }

    @Override
    protected void upgradeTriggers(SQLiteDatabase db) {

    }
}
