/*
 * Checks GLLib's record helpers against RecordStore: a name never written reads null, a write
 * returns 0 and replaces the earlier bytes rather than adding a record, and after the store is
 * deleted, reads are null again; the second test shows setRecord keeps only the given slice.
 */
package com.tencent.game.event;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GLLib's record calls over RecordStore (SQLite rms.db). */
@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {
    @Test
    public void recordIsKeptAcrossCloseAndReopenAndOverwritten() {
        GLLib.appContext = RuntimeEnvironment.getApplication();
        RecordStore.initPath();
        assertNull(GLLib.readRecord("account"));
        assertEquals(0, GLLib.writeRecord("account", new byte[] {1, 2, 3}));
        assertArrayEquals(new byte[] {1, 2, 3}, GLLib.readRecord("account"));
        // A second write to the same name overwrites: the store still holds one record, number 1,
        // now {9}.
        assertEquals(0, GLLib.writeRecord("account", new byte[] {9}));
        RecordStore store = RecordStore.open("account", false);
        assertEquals(1, store.getNumRecords());
        assertArrayEquals(new byte[] {9}, store.getRecord(1));
        store.close();
        assertEquals(4, GLLib.deleteRecordStore("account"));
        assertNull(GLLib.readRecord("account"));
    }

    @Test
    public void setRecordStoresTheGivenSlice() {
        GLLib.appContext = RuntimeEnvironment.getApplication();
        RecordStore.initPath();
        RecordStore store = RecordStore.open("slice", true);
        store.addRecord(new byte[] {1, 2, 3}, 0, 3);
        // Offset 1 and length 2 of {4, 5, 6, 7} store {5, 6} in place of record 1's three bytes.
        store.setRecord(1, new byte[] {4, 5, 6, 7}, 1, 2);
        assertArrayEquals(new byte[] {5, 6}, store.getRecord(1));
        store.close();
    }
}
