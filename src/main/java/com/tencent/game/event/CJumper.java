/*
 * Moves a highlight round a ring of up to eight widgets, slowing as it goes, until it stops on a
 * chosen widget, and then reports a target widget. loadData reads the ring, timing, mode and
 * target from the data array. startSpin starts the countdown. Each update tick may step the index
 * and copies the current widget's position onto this box. When the countdown ends, showTarget
 * calls notifyEvent once per spin.
 */
package com.tencent.game.event;

public class CJumper extends CObjectBox
{
    private CWidget current;
    private CWidget target;
    private int targetId;
    private int value;
    private int[] items;
    private int index;
    private int count;
    private int timer;
    private boolean done;
    private int frameRate;
    private int timerLimit;
    private int mode;
    
    CJumper() {
        this.value = -1;
        this.timer = -1;
        this.done = false;
        this.targetId = -1;
    }
    
    CJumper(final short[] data, final CForm form) {
        this.value = -1;
        this.timer = -1;
        this.done = false;
        this.targetId = -1;
        this.setForm(form);
        this.loadData(data);
    }
    
    @Override
    public void loadData(final short[] data) {
        super.loadData(data);
        this.items = new int[8];
        for (int i = 0; i < this.items.length; ++i) {
            this.items[i] = data[18 + i];
        }
        // count is the number of leading positive ids, so the first id of zero or less ends the
        // ring.
        for (int slot = 0; slot < this.items.length && this.items[slot] > 0; ++slot) {
            ++this.count;
        }
        this.value = data[26];
        this.frameRate = data[27];
        // The spin lasts 16 ticks per frame-rate unit and is split into thirds, one for each step
        // rate.
        this.timerLimit = this.frameRate * 16;
        this.mode = data[28];
        this.targetId = data[29];
        this.addFlag(16384);
    }
    
    @Override
    public void update(final int tick) {
        super.update(tick);
        this.updateSpin();
    }
    
    public void updateSpin() {
        if (this.mode == 0) {
            if (this.timer > 0) {
                --this.timer;
                // Steps on every tick at first, then every second and finally every fourth tick
                if (this.timer >= this.timerLimit / 3 * 2) {
                    if (this.timer % 1 == 0) {
                        this.advance();
                        this.current = this.getForm().getWidgetById(this.items[this.getIndex()]);
                    }
                }
                else if (this.timer >= this.timerLimit / 3) {
                    if (this.timer % 2 == 0) {
                        this.advance();
                        this.current = this.getForm().getWidgetById(this.items[this.getIndex()]);
                    }
                }
                else if (this.timer % 4 == 0) {
                    this.advance();
                    this.current = this.getForm().getWidgetById(this.items[this.getIndex()]);
                }
                this.setX(this.current.getX());
                this.setY(this.current.getY());
                // If the countdown ends off the chosen item, it restarts at four ticks per
                // remaining step, capped below the slow third. For example, from index 2 with the
                // value at slot 5 of 8 it restarts at 12, and the steps at timer 8, 4 and 0 land
                // on slot 5.
                if (this.timer == 0 && this.value != this.items[this.index]) {
                    this.timer = ((this.distanceTo(this.index) * 4 < this.timerLimit / 3 - 1) ? (this.distanceTo(this.index) * 4) : (this.timerLimit / 3 - 1));
                }
            }
        }
        // done limits notification to one per startSpin. Because timer starts at -1, nothing fires
        // before the first spin.
        if (this.timer == 0 && !this.done) {
            this.showTarget();
            this.done = true;
        }
    }
    
    public void startSpin() {
        this.timer = this.timerLimit;
        this.done = false;
        // current is set here so that a tick which does not step still has a widget to read its
        // position from.
        this.current = this.getForm().getWidgetById(this.items[this.index]);
    }
    
    public int getIndex() {
        return this.index;
    }
    
    private void advance() {
        this.index = (this.index + 1) % this.count;
    }
    
    private int distanceTo(final int from) {
        int position = 0;
        for (int i = 0; i < this.count; ++i) {
            if (this.value == this.items[i]) {
                position = i;
                break;
            }
        }
        // Counts forward steps with wrap-around: from slot 6 to slot 2 in a ring of 8 gives 8 - (6
        // - 2) = 4. A value missing from the ring counts as slot 0.
        return (position >= from) ? (position - from) : (this.count - (from - position));
    }
    
    /**
     * The widget id in this slot becomes the stop point that updateSpin steers toward.
     */
    public void setSelected(final int slot) {
        this.value = this.items[slot];
    }
    
    public void showItem(final int slot) {
        this.current = this.getForm().getWidgetById(this.items[slot]);
        this.setX(this.current.getX());
        this.setY(this.current.getY());
    }
    
    private void showTarget() {
        this.target = this.getForm().getWidgetById(this.targetId);
        this.notifyEvent(this.target);
    }
}
