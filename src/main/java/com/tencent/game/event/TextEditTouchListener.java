/*
 * Calls notifyFocus on the owning CTextEdit whenever a touch on the attached view is released;
 * other touch actions pass without any call.
 */
package com.tencent.game.event;

import android.view.MotionEvent;
import android.view.View;

class TextEditTouchListener implements View.OnTouchListener {
    final CTextEdit edit;

    TextEditTouchListener(CTextEdit edit) {
        this.edit = edit;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the view handle the touch too.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            this.edit.notifyFocus();
        }
        return false;
    }
}
