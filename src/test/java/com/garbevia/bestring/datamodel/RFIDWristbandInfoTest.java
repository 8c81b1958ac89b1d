/*
 * Feeds comma-separated tag rows into a SQLiteDBManager database and checks that
 * RFIDWristbandInfo.parseFromXML reads the row getTagInfo returns. It also checks that parsing
 * gives null when no row matches or a number cannot be read.
 */
package com.garbevia.bestring.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garbevia.bestring.sqlitedatabase.SQLiteDBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RFIDWristbandInfoTest {

    @Test
    public void readsTheRowTheTagServiceReturns() {
        SQLiteDBManager db = new SQLiteDBManager(RuntimeEnvironment.getApplication(), "Summer_Fest");
        // Rows are separated by newlines; the second row, for tag 04A1B3, is the one read back.
        db.insertBatchTransaction("04A1B2,ann@example.com,2468,1,2,0\n04A1B3,bo@example.com,1357,1,0,1", "Summer_Fest");

        RFIDWristbandInfo info = RFIDWristbandInfo.parseFromXML(db.getTagInfo("04A1B3", "Summer_Fest"));

        assertEquals("bo@example.com", info.getEmailAddress());
        assertEquals("1357", info.getPin());
        assertEquals(0, info.getEmailFrequency());
        assertEquals(1, info.getDeclined());
        assertNull(RFIDWristbandInfo.parseFromXML(db.getTagInfo("FFFFFF", "Summer_Fest")));
    }

    @Test
    public void unreadableNumberGivesNoInfo() {
        // A non-numeric Declined value yields null instead of an exception.
        assertNull(RFIDWristbandInfo.parseFromXML("<RFIDWristbandInfo><Declined>yes</Declined></RFIDWristbandInfo>"));
    }
}
