package com.tencent.game.event;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J32: a second account invited into the team and befriended from it, the team left; friends,
 * blacklist and a master in the tabbed friends list, whose rules follow its rows; a guild founded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class SocialTest {
    @Test
    public void teamFriendsAndGuild() throws Exception {
        GameStart game = new GameStart();
        game.start();
        Steps.enterGame(game, "12345");
        Steps.openScreen(game, 130, 157, 41);
        CForm team = CGame.findFormById(41);
        CList members = (CList) team.getWidgetById(5);
        CCommandBar button = (CCommandBar) team.getWidgetById(6);
        assertEquals("个人", members.getColumn(0).getText(0));
        game.step("tap 210 248");
        game.step("type 23456");
        Steps.press(game, "tap 380 248", () -> game.server.received().contains("1003:7010"));
        assertTrue(game.await(() -> members.getItemCount() == 2 && CGame.isInTeam("23456")));
        assertEquals("23456", members.getColumn(1).getText(1));

        // the button (once the list lets the focus go) befriends another member, hides on a
        // friend's row, and leaves the team on the player's own
        Steps.press(game, "tap 100 88", () -> members.getSelectedRow() == 1);
        Steps.press(game, "tap 240 203", () -> CGame.isFriend("23456"));
        game.step("tap 240 203");
        game.step("tap 240 203");
        assertEquals(1, java.util.Collections.frequency(game.server.received(), "1003:7012"));
        Steps.press(game, "tap 100 55", () -> members.getSelectedRow() == 0);
        assertFalse(button.hasFlag(8));
        Steps.press(game, "tap 240 203", () -> members.getItemCount() == 1);
        assertFalse(CGame.isInTeam("23456"));
        game.step("tap 440 305");

        Steps.openScreen(game, 240, 157, 42);
        CForm friends = CGame.findFormById(42);
        CList groups = (CList) friends.getWidgetById(5);
        assertEquals("  23456", groups.getColumn(1).getText(0));
        // a group's header: no removing, and the hint while the group has names
        assertTrue(friends.getWidgetById(6).hasFlag(4));
        assertFalse(friends.getWidgetById(4).hasFlag(8));
        game.step("tap 145 248");
        game.step("type 34567");
        Steps.press(game, "tap 303 248", () -> CGame.isBlacklisted("34567"));
        Steps.press(game, "tap 365 248", () -> "34567".equals(CGame.player.masterName));
        Steps.press(game, "tap 100 88", () -> groups.getSelectedRow() == 1);
        assertFalse(friends.getWidgetById(6).hasFlag(4));
        assertTrue(friends.getWidgetById(4).hasFlag(8));
        Steps.press(game, "tap 380 203", () -> !CGame.isFriend("23456"));
        assertTrue(game.await(() -> groups.getColumn(1).getText(0).startsWith("黑名单")));
        game.step("tap 440 305");

        Steps.openScreen(game, 350, 157, 43);
        CList guild = (CList) CGame.findFormById(43).getWidgetById(5);
        assertEquals("无", guild.getColumn(0).getText(1));
        Steps.press(game, "tap 140 203", () -> CGame.player.guildId != 0);
        assertTrue(game.await(() -> "12345的帮会（帮主）".equals(guild.getColumn(0).getText(1))));
        assertEquals("1", guild.getColumn(3).getText(1));
    }
}
