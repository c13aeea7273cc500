/*
 * Robolectric test that starts the game, checks its next scheduled alarm repeats every 30000 ms,
 * and fires it before and after entering the game so that exactly one "1001:36" message reaches
 * the server.
 */
package com.tencent.game.event;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** J8: the 30 s alarm sends event 36 to the game server while flag 7 is set. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class AlarmTest {
    @Test
    public void alarmReachesTheGameServer() throws Exception {
        GameStart game = new GameStart();
        game.start();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.activity.getSystemService(Context.ALARM_SERVICE));
        // The interval is the alarm's repeat period in milliseconds.
        assertEquals(30000, alarms.peekNextScheduledAlarm().interval);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()); // flag 7 not set yet: nothing is sent
        Steps.enterGame(game, "12345");
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The condition is passed as a lambda so it can be re-evaluated rather than read once.
        assertTrue(Steps.waitFor(game, () -> game.server.received().contains("1001:36")));
        // A count of one shows the first firing added nothing.
        assertEquals(1, game.server.received().stream().filter("1001:36"::equals).count());
    }
}
