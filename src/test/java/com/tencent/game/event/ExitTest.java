/*
 * Drives the app's Back key on the login screen through the exit dialog. It checks that showing
 * the dialog makes the game view lose focus, and that Cancel restores it. OK, with the check box
 * ticked, starts a view activity for a result. The activity finishes only once that result comes
 * back.
 */
package com.tencent.game.event;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** J3: Back outside the game opens the system exit dialog; Cancel returns, OK opens the page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class ExitTest {
    @Test
    public void backOpensExitDialogWhoseButtonsDoWhatTheListenersSay() throws Exception {
        GameStart game = new GameStart();
        game.start();
        assertTrue(game.await(() -> CGame.findFormById(CGame.FORM_LOGIN) != null));
        game.step("back");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // While the dialog is up, the view is not focusable, so game keys do not reach it.
        assertTrue(game.view.dialogShown);
        assertFalse(game.view.isFocusable());
        // the security app is missing, so the check box is offered
        assertEquals(View.VISIBLE, game.view.noAskCheckBox.getVisibility());

        game.step("cancel");
        assertFalse(dialog.isShowing());
        assertFalse(game.view.dialogShown);
        assertTrue(game.view.isFocusable());

        game.step("back");
        // The box is ticked before OK so the OK path runs with it set.
        game.view.noAskCheckBox.setChecked(true);
        game.step("ok");
        Intent page = shadowOf(game.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertFalse(game.activity.isFinishing());
        // Finishing waits for the started page's result, not for the OK press itself.
        shadowOf(game.activity).receiveResult(page, 0, null);
        assertTrue(game.activity.isFinishing());
    }
}
