package com.tencent.game.event;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J5: the masked password box takes its text from the soft keyboard. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class SoftKeyboardTest {
    @Test
    public void keyboardTypesLettersSwitchesCaseAndCloses() throws Exception {
        GameStart game = new GameStart();
        game.start();
        assertTrue(game.await(() -> CGame.findFormById(CGame.FORM_LOGIN) != null));
        game.step("tap 285 134");
        assertTrue(CGame.inputPanel.isActive());
        // z, Shift, x, OK on the lower-case board
        game.step("tap 48 256");
        game.step("tap 455 215");
        game.step("tap 96 256");
        game.step("tap 432 256");
        assertFalse(CGame.inputPanel.isActive());
        CTextBox box = (CTextBox) CGame.findFormById(CGame.FORM_LOGIN).getWidgetById(4);
        assertEquals("zX", box.getText());
    }
}
