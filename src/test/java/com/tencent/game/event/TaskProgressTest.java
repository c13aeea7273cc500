package com.tencent.game.event;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules J30 rests on, for a count the server makes: talking to the village head (his unit
 * selected, request 24, as Unit sends it when the NPC is tapped) comes back as the task's record
 * and state (8000, section 30), which completes it: it is handed in and its rewards shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class TaskProgressTest {
    @Test
    public void aTalkCountedByTheServerCompletesTheTask() throws Exception {
        GameStart game = new GameStart();
        game.start();
        Steps.enterGame(game, "12345");
        assertTrue(Character.findTask(1001) >= 0);
        // west along the road, then a tap on the village head (NPC 1): the player talks to him
        Steps.walkTo(game, 240, 264);
        Steps.tapUnit(game, CGame.findObject(20001, 1));
        assertTrue(game.await(() -> CGame.findFormById(CGame.FORM_REWARDS) != null));
        assertEquals(CGame.getText(2581), CGame.hintText);
        assertTrue(game.server.received().contains("1003:42"));
        assertEquals(-1, Character.findTask(1001));
        assertEquals("回气丹 x2", ((CStringItem) CGame.findFormById(CGame.FORM_REWARDS).getWidgetById(5)).getCaption());
        CStringItem tracker = (CStringItem) CGame.findFormById(CGame.FORM_MAIN).getWidgetById(40);
        assertEquals("", tracker.getCaption());
    }
}
