package com.tencent.game.event;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J24: the storage keeper's storage: an item is put in and taken out again; both packs show it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class StorageTest {
    @Test
    public void storeAndTakeBack() throws Exception {
        GameStart game = new GameStart();
        game.start();
        Steps.enterGame(game, "20003");
        // a tap on the storage keeper (NPC 3): the player walks up and talks to him (Unit.pickItem)
        Steps.tapUnit(game, CGame.findObject(20001, 3));
        assertTrue(game.await(() -> CGame.findFormById(25) != null));
        CForm form = CGame.findFormById(25);
        assertEquals(15, CGame.storageSize);

        Steps.openItemMenu(game, form, 7, 0);
        assertTrue(Steps.choose(game, 3));
        Steps.waitFor(game, () -> Character.storageItems[0] != null);
        assertEquals("金创药", Character.storageItems[0].getName());
        assertEquals(5, ((GameItem) Character.storageItems[0]).count);
        assertNull(Character.bagItems[0]);
        assertSame(Character.storageItems, ((CGrid) form.getWidgetById(8)).getItems());

        Steps.openItemMenu(game, form, 8, 0);
        assertTrue(Steps.choose(game, 0));
        Steps.waitFor(game, () -> Character.bagItems[0] != null);
        assertEquals("金创药", Character.bagItems[0].getName());
        assertNull(Character.storageItems[0]);
    }
}
