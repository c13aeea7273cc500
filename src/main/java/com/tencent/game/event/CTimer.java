/*
 * A text label that counts seconds down from, or up to, a duration. start() sets elapsedMillis to
 * the duration or to 0 and marks the timer running. Each update() then steps elapsedMillis by
 * GLLib.frameTime and rewrites the label as the base caption plus the formatted time. On reaching
 * the bound it clamps, shows finishText, notifies the target widget, and stops until start() is
 * called again.
 */
package com.tencent.game.event;

public class CTimer extends CStringItem {
    private int direction;
    private int format;
    private int autoRestart;
    private int style;
    private int targetWidgetId;
    private CWidget targetWidget;
    /**
     * Duration in milliseconds, built from whole seconds in the data.
     */
    private long totalMillis;
    private long elapsedMillis;
    private int running;
    private String baseText;
    private String finishText;

    CTimer() {
        this.running = 0;
    }

    CTimer(final short[] array, final CForm form) {
        this.running = 0;
        this.setForm(form);
        this.loadData(array);
    }

    @Override
    public void loadData(final short[] array) {
        super.loadData(array);
        this.baseText = super.getCaption();
        this.direction = array[25];
        this.format = array[26];
        this.totalMillis = (long)array[27] * 1000L;
        this.autoRestart = array[28];
        this.style = array[29];
        if (array[30] >= 0) {
            this.finishText = CGame.getString(array[30]);
        }
        this.targetWidgetId = array[31];
    }

    /**
     * The bound is checked before stepping, so the finish fires on the tick after the limit is
     * crossed. Counting down with 50 ms left and a 60 ms frame, elapsed becomes -10 and shows 0
     * seconds; the next tick clamps it to 0 and finishes. A direction other than 0 or 1 only
     * refreshes the text.
     */
    @Override
    public void update(final int tick) {
        if (this.running != 0) {
            super.update(tick);
            if (this.direction == 0) {
                if (this.elapsedMillis <= 0L) {
                    this.elapsedMillis = 0L;
                    this.finish();
                    return;
                }
                this.elapsedMillis -= GLLib.frameTime;
            }
            else if (this.direction == 1) {
                if (this.elapsedMillis >= this.totalMillis) {
                    this.elapsedMillis = this.totalMillis;
                    this.finish();
                    return;
                }
                this.elapsedMillis += GLLib.frameTime;
            }
            this.updateDisplay();
        }
    }

    /**
     * Whole seconds, truncated; a format other than 0 or 1 gives an empty string.
     */
    public String formatTime() {
        if (this.format == 0) {
            return CGame.formatTime((int)(this.elapsedMillis / 1000L));
        }
        if (this.format == 1) {
            return CGame.formatTimeShort((int)(this.elapsedMillis / 1000L));
        }
        return "";
    }

    public void setFinishText(final String finishText) {
        this.finishText = finishText;
    }

    /**
     * Multiplying by 1000L keeps the product in long; for a countdown the new duration takes
     * effect at the next start().
     */
    public void setDurationSeconds(final int n) {
        this.totalMillis = n * 1000L;
    }

    public void start() {
        if (this.direction == 0) {
            this.elapsedMillis = this.totalMillis;
        }
        else if (this.direction == 1) {
            this.elapsedMillis = 0L;
        }
        this.running = 1;
    }

    private void applyFinishText() {
        if (!CGame.isEmpty(this.finishText)) {
            this.setText(this.finishText);
        }
    }

    private void updateDisplay() {
        if (CGame.isEmpty(this.baseText)) {
            this.setText(this.formatTime());
        }
        else {
            this.setText(this.baseText + " " + this.formatTime());
        }
    }

    /**
     * The target is looked up by id at each finish rather than once at load.
     */
    private void notifyTarget() {
        this.targetWidget = this.getForm().getWidgetById(this.targetWidgetId);
        this.notifyEvent(this.targetWidget);
    }

    private void finish() {
        this.applyFinishText();
        this.notifyTarget();
        this.running = 0;
    }
}
