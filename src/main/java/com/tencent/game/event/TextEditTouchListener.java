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
        // Action 1 is ACTION_UP. Returning false lets the view handle the touch too.
        if (event.getAction() == 1) {
            this.edit.notifyFocus();
        }
        return false;
    }
}
