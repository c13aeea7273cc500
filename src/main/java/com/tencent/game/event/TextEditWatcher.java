package com.tencent.game.event;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Hands every change of a native editor's text to its CTextEdit, which sends it on to the game
 * form.
 */
class TextEditWatcher implements TextWatcher {
    final CTextEdit edit;

    TextEditWatcher(CTextEdit edit) {
        this.edit = edit;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        this.edit.notifyTextChanged();
    }
}
