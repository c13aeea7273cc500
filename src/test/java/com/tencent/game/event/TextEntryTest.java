package com.tencent.game.event;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J4: tapping the account box puts a native edit over it, and what is typed reaches the box. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class TextEntryTest {
    @Test
    public void typedTextReachesTextBoxAndLoneSectionSignIsDropped() throws Exception {
        GameStart game = new GameStart();
        game.start();
        assertTrue(game.await(() -> CGame.findFormById(CGame.FORM_LOGIN) != null));
        game.step("tap 285 90");
        CTextEdit edit = (CTextEdit) game.edit();
        assertNotNull(edit);
        assertEquals(3, edit.getWidgetId());
        // placed over the box (x 200, y 76 at scale 2) in screen pixels
        assertTrue(Math.abs(edit.getLeft() - 400) <= 20 && Math.abs(edit.getTop() - 152) <= 20);
        game.step("type 12345");
        game.step("type §");
        game.step("wait 300");
        CTextBox box = (CTextBox) CGame.findFormById(CGame.FORM_LOGIN).getWidgetById(3);
        assertEquals("12345", box.getText());
        assertEquals("12345", edit.getText().toString());
    }
}
