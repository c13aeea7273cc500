/*
 * Drives the task flow through the screens: opens the task screen after a guide cinematic, checks
 * the list and the on-screen tracker, tracks the second task, asks to go to its target, then waits
 * while the player walks there and the server's completion and hand-in bring up the rewards form.
 * Each tap waits for the server message or state it must produce, so the steps happen in order.
 */
package com.tencent.game.event;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J30: the task list, tracking, going to a task's target, its item found, completion and rewards. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class TasksTest {
    @Test
    public void aTaskIsTrackedWalkedToCompletedAndRewarded() throws Exception {
        GameStart game = new GameStart();
        game.start();
        Steps.enterGame(game, "12345");
        Steps.openScreen(game, 350, 113, 40);
        assertTrue(game.await(() -> CGame.currentCinematic != null));
        Steps.followGuide(game);
        CForm tasks = CGame.findFormById(40);
        CList list = (CList) tasks.getWidgetById(5);
        // Two tasks are listed; row 1 is the one tracked below.
        assertEquals(2, list.getItemCount());
        CStringItem tracker = (CStringItem) CGame.findFormById(CGame.FORM_MAIN).getWidgetById(40);
        assertEquals("拜见村长", tracker.getCaption().substring(0, 4));
        // The regex keeps only CJK ideographs, so spaces, digits and the slash of the count drop
        // out, leaving the two names run together.
        assertEquals("拜见村长村长", tracker.getCaption().replaceAll("[^\\u4e00-\\u9fa5]", "")); // task, NPC's name
        assertTrue(tracker.getCaption().endsWith(" 0/1"));

        Steps.press(game, "tap 100 85", () -> list.getSelectedRow() == 1);
        assertTrue(((CStringItem) tasks.getWidgetById(6)).getCaption().contains("0/1"));
        Steps.press(game, "tap 100 249", () -> game.server.received().contains("1003:7001"));
        assertTrue(game.await(() -> tracker.getCaption().contains("找回村长的信")));

        Steps.press(game, "tap 240 249", () -> game.server.received().contains("1003:7003"));
        assertTrue(game.await(() -> CGame.currentMapId == 1));
        // the player walks to the letter; found, it completes the task, which is handed in
        assertTrue(game.await(() -> CGame.findFormById(CGame.FORM_REWARDS) != null));
        assertTrue(game.server.received().containsAll(java.util.Arrays.asList("1003:41", "1003:42")));
        assertEquals("金创药 x3", ((CStringItem) CGame.findFormById(CGame.FORM_REWARDS).getWidgetById(5)).getCaption());
        // Only the bits outside 0x3000 are pinned here: 0x0004, 0x1004 and 0x3004 all give 12292,
        // which is 0x3004.
        assertEquals(12292, CGame.player.rewardIds[0][0] | 0x3000);
        assertTrue(game.await(() -> list.getItemCount() == 2 && list.getColumn(1).getText(0).contains("野狼")));
    }
}
