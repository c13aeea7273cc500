/*
 * Drops a single typed U+00A7 character by returning an empty replacement. Any other source is
 * kept as typed, including longer ones that contain it.
 */
package com.tencent.game.event;

import android.text.InputFilter;
import android.text.Spanned;

class TextEditInputFilter implements InputFilter {
    final CTextEdit edit;

    TextEditInputFilter(CTextEdit edit) {
        this.edit = edit;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (source.length() == 1 && source.charAt(0) == '\u00a7') {
            return "";
        }
        return source;
    }
}
