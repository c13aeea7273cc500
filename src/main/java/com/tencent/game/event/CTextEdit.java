/*
 * An EditText placed at absolute coordinates inside a RelativeLayout and tagged with a form id and
 * a widget id, so its text and focus can be routed back to the matching CForm widget. The full
 * constructor sets the layout margins, drops the background, installs the input filters, and
 * registers the watcher and touch listener, each of which is given this instance. The shorter
 * constructors only create the watcher and leave both ids at -1 without registering anything.
 */
package com.tencent.game.event;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class CTextEdit extends EditText {
    int left;
    int top;
    int width;
    int height;
    int inputType;
    int formId;
    int widgetId;
    int maxLength;
    TextWatcher textWatcher;
    Context context;

    public CTextEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.textWatcher = new TextEditWatcher(this);
        this.formId = -1;
        this.widgetId = -1;
        this.context = context;
    }

    public CTextEdit(Context context) {
        super(context);
        this.textWatcher = new TextEditWatcher(this);
        this.formId = -1;
        this.widgetId = -1;
        this.context = context;
    }

    public CTextEdit(final Context context, final int inputType, final int maxLength, final int formId, final int widgetId, final int left, final int top, final int width, final int height) {
        super(context);
        this.textWatcher = new TextEditWatcher(this);
        this.context = context;
        this.inputType = inputType;
        this.maxLength = maxLength;
        this.formId = formId;
        this.widgetId = widgetId;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        this.setLayoutParams(layoutParams);
        this.setTextColor(0);
        this.setBackgroundDrawable(null);
        this.installFilters();
        this.addTextChangedListener(this.textWatcher);
        this.setOnTouchListener(new TextEditTouchListener(this));
    }

    public int getFormId() {
        return this.formId;
    }

    public int getWidgetId() {
        return this.widgetId;
    }

    /**
     * setText would fire the registered TextWatcher, so text that is already equal is skipped.
     */
    public void setTextIfChanged(final String s) {
        if (!s.equals(this.getText().toString())) {
            this.setText(s);
        }
    }

    /**
     * The context must be a QQXL activity, or this cast throws ClassCastException.
     */
    public void notifyTextChanged() {
        ((QQXL)this.context).getGameView().sendTextToForm(this.formId, this.widgetId, this.getText().toString());
    }

    /**
     * Does nothing if no form with this id exists.
     */
    public void notifyFocus() {
        final CForm form = CGame.getForm(this.formId);
        if (form != null) {
            form.setFocusById(this.widgetId);
        }
    }

    /**
     * The custom filter always runs first; a length filter follows unless maxLength is -1.
     */
    private void installFilters() {
        InputFilter.LengthFilter lengthFilter;
        if (this.maxLength != -1) {
            lengthFilter = new InputFilter.LengthFilter(this.maxLength);
        }
        else {
            lengthFilter = null;
        }
        final TextEditInputFilter textEditInputFilter = new TextEditInputFilter(this);
        final InputFilter[] filters = new InputFilter[(lengthFilter == null) ? 1 : 2];
        filters[0] = textEditInputFilter;
        if (lengthFilter != null && filters.length > 1) {
            filters[1] = lengthFilter;
        }
        this.setFilters(filters);
    }
}
