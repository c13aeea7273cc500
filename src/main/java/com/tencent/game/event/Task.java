/*
 * Tracks one task and its progress, read from a big-endian state record and updated by game
 * events. readState reads the common header, then a section chosen by type. Only type 1 keeps
 * counters, as a slots array; the other types consume one byte per section. onEvent passes type 1
 * events to applyGain or applySet, which update slots, set state 5 once every slot is done, report
 * it through CGame.setTaskState and show messages through dispatch. A static pending array holds
 * one deferred move order, applied by firePending once the current map matches.
 */
package com.tencent.game.event;

class Task {

    /**
     * Holds map id, x, y, target and timeout; clearPending sets all five to -1. The initial zeros
     * never take effect, since applyPending rejects map id 0.
     */
    static int[] pending = new int[5];
    int id;
    int type;
    int category;
    int level;
    boolean flag;
    int state;
    int code;
    String text;
    public int[][] slots;
    boolean dirty;
    boolean done = false;
    String hint = "";

    boolean isTracked() {
        return this.flag;
    }

    /**
     * State 5 is the completed state set by updateSlots, applyGain and applySet.
     */
    final boolean isComplete() {
        return this.state == 5;
    }

    /**
     * Type 2 tasks always count as finished; others only when done is set. dispatch skips
     * completion for finished tasks.
     */
    final boolean isFinished() {
        return this.type == 2 || this.done;
    }

    void update() {
        switch (this.type) {
            case 1:
                this.updateSlots();
                break;
            case 2:
                this.updateTypeTwo();
                break;
            case 3:
                this.updateTypeThree();
        }
    }

    void onEvent(int[] eventData) {
        // Events whose first element differs from the task type are ignored; type 2 has no event
        // handler.
        if (eventData[0] == this.type) {
            switch (this.type) {
                case 1: {
                    this.handleEvent(eventData);
                    break;
                }
                case 3: {
                    this.onTypeThree(eventData);
                }
            }
        }
    }

    /**
     * Reads id (4 bytes), type, category, level, flag and state (1 byte each) and code (2 bytes),
     * then the text. A length byte L is followed by text decoded with length L-1, and the cursor
     * moves past L+1 bytes, so L = 9 advances by 10. A zero L reads no text and leaves text
     * unchanged.
     */
    int readState(byte[] data, int offset) {
        this.id = GLLib.readIntBE(data, offset);
        offset += 4;
        this.type = GLLib.readUByteBE(data, offset);
        ++offset;
        this.category = GLLib.readUByteBE(data, offset);
        ++offset;
        this.level = GLLib.readUByteBE(data, offset);
        ++offset;
        this.flag = GLLib.readUByteBE(data, offset) != 0;
        ++offset;
        this.state = GLLib.readUByteBE(data, offset);
        ++offset;
        this.code = GLLib.readUShortBE(data, offset);
        offset += 2;
        int textLen = GLLib.readByteBE(data, offset) & 0xFF;
        if (textLen != 0) {
            this.text = GLLib.decodeWithCharset(data, offset + 1, textLen - 1, "UTF-16LE");
            ++offset;
            offset += textLen;
        } else {
            ++offset;
        }
        switch (this.type) {
            case 1: {
                offset = this.readSlots(data, offset);
                break;
            }
            case 2: {
                offset = this.readTwoHeader(data, offset);
                break;
            }
            case 3: {
                offset = this.readThreeHeader(data, offset);
                break;
            }
        }
        this.dirty = false;
        return offset;
    }

    /**
     * The per-type data section follows the state record; for type 1 it overwrites slot progress.
     */
    int readDataSection(byte[] data, int offset) {
        switch (this.type) {
            case 1: {
                offset = this.readCounterUpdates(data, offset);
                break;
            }
            case 2: {
                offset = this.readTwoData(data, offset);
                break;
            }
            case 3: {
                offset = this.readThreeData(data, offset);
            }
        }
        return offset;
    }

    final String getCategoryLabel() {
        return Task.getTypeLabel(this.category);
    }

    static String getTypeLabel(int typeId) {
        // Categories 0 to 15 map to string ids from 2113, so category 3 gives 2116; others give
        // null.
        return typeId >= 0 && typeId <= 15 ? CGame.getString(typeId + 2113) : null;
    }

    /**
     * Gives null for any state outside 1 to 5; states 2 and 4 share one string.
     */
    String getStateText() {
        String text = null;
        switch (this.state) {
            case 1: {
                text = CGame.colorize(GLLib.getString(2110), 2, false);
                break;
            }
            case 2:
            case 4: {
                text = CGame.colorize(GLLib.getString(2111), 2, false);
                break;
            }
            case 3: {
                text = CGame.colorize(GLLib.getString(2130), 2, false);
                break;
            }
            case 5: {
                text = CGame.colorize(GLLib.getString(2112), 4, false);
            }
        }
        return text;
    }

    final boolean isCategoryTwo() {
        return this.category == 2;
    }

    /**
     * Maps 1 to 1, 2 to 3, 3 to 0, and 4 and 5 to 2; any other value gives -1.
     */
    static int mapKind(int kind) {
        int mapped = -1;
        switch (kind) {
            case 1: {
                mapped = 1;
                break;
            }
            case 2: {
                mapped = 3;
                break;
            }
            case 3: {
                mapped = 0;
                break;
            }
            case 4:
            case 5: {
                mapped = 2;
            }
        }
        return mapped;
    }

    /**
     * Fills four ints from 7 bytes, one 4-byte int and three single bytes, and returns the next
     * offset.
     */
    static int readHeaderInts(int[] dest, byte[] data, int offset) {
        dest[0] = GLLib.readIntBE(data, offset);
        offset += 4;
        dest[1] = GLLib.readUByteBE(data, offset);
        ++offset;
        dest[2] = GLLib.readUByteBE(data, offset);
        ++offset;
        dest[3] = GLLib.readUByteBE(data, offset);
        ++offset;
        return offset;
    }

    // Slot layout: [0] target id, [1] required count, [5] progress, [6] kind, [7] done flag.
    int readSlots(byte[] data, int offset) {
        // A count byte, then 4 bytes per slot for target id and required count, so two slots take
        // 9 bytes. Every other slot field starts at zero.
        int count = GLLib.readByteBE(data, offset) & 0xFF;
        this.slots = new int[count][];
        ++offset;
        for (int i = 0; i < count; ++i) {
            this.slots[i] = new int[8];
            for (int j = 0; j < this.slots[i].length; ++j) {
                this.slots[i][j] = 0;
            }
            offset = this.readIntPair(data, offset, this.slots[i], 0);
            this.slots[i][6] = Task.getSlotKind(this.slots[i][0]);
        }
        return offset;
    }

    /**
     * Category 6 or 7 gives kind 0, named through the NPC lookup; any other category gives kind 1,
     * named through getEntryName.
     */
    static int getSlotKind(int id) {
        int kind;
        switch (CGame.getCategory(id)) {
            case 6:
            case 7: {
                kind = 0;
                break;
            }
            default: {
                kind = 1;
            }
        }
        return kind;
    }

    int readIntPair(byte[] data, int offset, int[] dest, int destOffset) {
        dest[destOffset + 0] = GLLib.readUShortBE(data, offset);
        offset += 2;
        dest[destOffset + 1] = GLLib.readUShortBE(data, offset);
        offset += 2;
        return offset;
    }

    /**
     * clampSlots runs first, keeping progress at or below the required count. With no slots, both
     * loops pass and the task becomes complete.
     */
    void updateSlots() {
        this.clampSlots();
        for (int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i][7] != 1 && this.slots[i][5] >= this.slots[i][1]) {
                this.slots[i][7] = 1;
            }
        }
        for (int i = 0; i < this.slots.length; ++i) {
            // Any unfinished slot leaves the state unchanged.
            if (this.slots[i][7] != 1) {
                return;
            }
        }
        this.state = 5;
        CGame.setTaskState(this.code, this.state);
    }

    void clampSlots() {
        for (int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i][5] > this.slots[i][1]) {
                this.slots[i][5] = this.slots[i][1];
            }
        }
    }

    String getSlotValue(int slotIndex) {
        String value = null;
        switch (this.slots[slotIndex][6]) {
            case 0: {
                value = CGame.getNpcName(CGame.findNpc(this.slots[slotIndex][0]));
                break;
            }
            case 1: {
                value = Task.getEntryName(this.slots[slotIndex][0]);
            }
        }
        return value;
    }

    /**
     * Page.classify 2 names the id through Skill, 3 through GameItem; anything else gives null.
     */
    static String getEntryName(int id) {
        String name = null;
        switch (Page.classify(id)) {
            case 2: {
                name = Skill.getName(id);
                break;
            }
            case 3: {
                name = GameItem.getNameById(id);
            }
        }
        return name;
    }

    /**
     * A null task is ignored. Event 1 reports completion, 3 shows one slot's progress and 4 the
     * summary; other events do nothing.
     */
    static void dispatch(Task task, int event, int slotIndex) {
        if (task != null) {
            switch (event) {
                case 1: {
                    // Completion is only reported while the world runs and the task is not
                    // finished.
                    if (CGame.world.isRunning() && !task.isFinished()) {
                        CGame.onTaskCompleted(task.id);
                        if (Unit.player != null && Unit.hoverIndex == 0) {
                            Unit.resetStepCount();
                        }
                        break;
                    }
                    break;
                }
                case 3: {
                    CGame.showMessage(4, task.getSlotText(slotIndex));
                    break;
                }
                case 4: {
                    CGame.showMessage(4, task.getSummary());
                }
            }
        }
    }

    /**
     * eventData holds 0 type, 1 target id, 2 amount, 3 zero for a gain and nonzero for a set from
     * inventory counts, 4 written back as 1 after a gain and 0 by a set, and 5 positive to show
     * messages on a set.
     */
    void handleEvent(int[] eventData) {
        if (eventData[3] == 0) {
            this.applyGain(eventData);
        } else {
            this.applySet(eventData);
        }
    }

    /**
     * A zero amount, an unknown id or a finished slot changes nothing. Example: required 10,
     * progress 8, amount 5 gives 13, clamped to 10, which finishes the slot. The completion
     * message follows only if all slots are done; a slot still short shows its progress instead.
     */
    void applyGain(int[] eventData) {
        if (eventData[2] == 0) {
            return;
        }
        int slotIndex = this.findSlot(eventData[1]);
        if (slotIndex == -1 || this.slots[slotIndex][7] == 1) {
            return;
        }
        int[] slot = this.slots[slotIndex];
        slot[5] = slot[5] + eventData[2];
        eventData[4] = 1;
        // For category 2 tasks the amount in the shared array is zeroed, so later readers of the
        // same array see 0.
        if (this.isCategoryTwo() && eventData[3] == 0) {
            eventData[2] = 0;
        }
        this.clampSlots();
        if (this.slots[slotIndex][5] >= this.slots[slotIndex][1]) {
            this.slots[slotIndex][7] = 1;
            for (int i = 0; i < this.slots.length; ++i) {
                if (this.slots[i][7] != 1) {
                    return;
                }
            }
            this.state = 5;
            CGame.setTaskState(this.code, this.state);
            Task.dispatch(this, 1, 0);
        } else {
            Task.dispatch(this, 3, slotIndex);
        }
    }

    /**
     * Progress follows the current count: the bag count, or the stored count when the bag count is
     * 0. Reaching the required count finishes the slot and gives state 5 only if all slots are
     * done, else 2. A lower count sets progress and clears the slot's done flag, so a completed
     * task can return to state 2. Example: required 10 and count 4 give progress 4 and state 2.
     */
    void applySet(int[] eventData) {
        int slotIndex = this.findSlot(eventData[1]);
        if (slotIndex == -1) {
            return;
        }
        int val = Character.getBagCount(eventData[1]);
        if (val == 0) {
            val = Character.getStoredCount(eventData[1]);
        }
        eventData[4] = 0;
        // An unchanged count returns before any state is reported.
        if (this.slots[slotIndex][5] == val) {
            return;
        }
        if (val >= this.slots[slotIndex][1]) {
            this.slots[slotIndex][5] = this.slots[slotIndex][1];
            this.slots[slotIndex][7] = 1;
            this.state = 5;
            for (int i = 0; i < this.slots.length; ++i) {
                if (this.slots[i][7] != 1) {
                    this.state = 2;
                    break;
                }
            }
        } else {
            this.slots[slotIndex][5] = val;
            this.slots[slotIndex][7] = 0;
            this.state = 2;
        }
        this.clampSlots();
        // The state is reported even when no message follows.
        CGame.setTaskState(this.code, this.state);
        if (eventData[5] > 0) {
            if (this.state == 5) {
                Task.dispatch(this, 1, 0);
            } else {
                Task.dispatch(this, 3, slotIndex);
            }
        }
    }

    int findSlot(int id) {
        for (int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i][0] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A count byte, then 4 bytes per update with target id and new progress. Each id must match a
     * slot, since a -1 from findSlot would index slots[-1]. Progress is set without clamping.
     */
    int readCounterUpdates(byte[] data, int offset) {
        int count = GLLib.readByteBE(data, offset) & 0xFF;
        ++offset;
        for (int i = 0; i < count; ++i) {
            int id = GLLib.readUShortBE(data, offset);
            offset += 2;
            int slot = this.findSlot(id);
            this.slots[slot][5] = GLLib.readUShortBE(data, offset);
            offset += 2;
        }
        return offset;
    }

    /**
     * Only type 1 tasks react. Each kind-1 slot whose target equals an entity key gains
     * Skill.getAmount for a type 2 entity or 1 for a type 3 entity, and null entries are skipped.
     * updateSlots then clamps and may complete the task.
     */
    void onEntities(Page[] entities) {
        if (this.type == 1) {
            for (int e = 0; e < entities.length; ++e) {
                for (int s = 0; s < this.slots.length; ++s) {
                    if (this.slots[s][6] == 1 && entities[e] != null && entities[e].getKey() == this.slots[s][0]) {
                        switch (entities[e].getType()) {
                            case 2: {
                                this.slots[s][5] = this.slots[s][5] + ((Skill) entities[e]).getAmount();
                                break;
                            }
                            case 3: {
                                this.slots[s][5]++;
                                break;
                            }
                        }
                    }
                }
            }
            this.updateSlots();
        }
    }

    String slotLabel(int slotIndex) {
        String name = CGame.colorize(this.getSlotValue(slotIndex), 4, true);
        // Produces the coloured name, a space and progress/required, such as "name 3/10".
        String count = this.slots[slotIndex][5] + "/" + this.slots[slotIndex][1];
        return name + " " + count;
    }

    int readTwoHeader(byte[] data, int offset) {
        int param = GLLib.readByteBE(data, offset) & 0xFF;
        return offset + 1;
    }

    final int readTwoData(byte[] data, int offset) {
        int param = GLLib.readByteBE(data, offset) & 0xFF;
        return offset + 1;
    }

    void updateTypeTwo() {
    }

    int readThreeHeader(byte[] data, int offset) {
        int param = GLLib.readByteBE(data, offset) & 0xFF;
        return offset + 1;
    }

    void updateTypeThree() {
    }

    void onTypeThree(int[] eventData) {
    }

    int readThreeData(byte[] data, int offset) {
        int param = GLLib.readByteBE(data, offset) & 0xFF;
        return offset + 1;
    }

    static void setPending(int session, int x, int y, int target, int timeout) {
        pending[0] = session;
        pending[1] = x;
        pending[2] = y;
        pending[3] = target;
        pending[4] = timeout;
    }

    static void clearPending() {
        pending[0] = -1;
        pending[1] = -1;
        pending[2] = -1;
        pending[3] = -1;
        pending[4] = -1;
    }

    /**
     * The pending order stays stored until the current map equals its map id; then it is applied
     * once and cleared.
     */
    static void firePending() {
        if (pending[0] != -1 && CGame.currentMapId == pending[0]) {
            Task.applyPending(pending[0], pending[1], pending[2], pending[3], pending[4]);
            Task.clearPending();
        }
    }

    /**
     * Returns without effect for map id 0, no world, no live player or a different map. Otherwise
     * current actions and the player's sequence are cancelled first. The target's category then
     * picks the move: 6 loads a path, 7 moves with timeout and target, and anything else moves to
     * x, y with -1 for both.
     */
    static void applyPending(int session, int x, int y, int target, int timeout) {
        if (session == 0 || CGame.world == null || Unit.player == null || Unit.player.isDead() || CGame.currentMapId != session) {
            return;
        }
        CGame.cancelActions();
        Unit.player.abortSequence();
        if (CGame.getCategory(target) == 6) {
            Unit.player.loadPath(target);
        } else if (CGame.getCategory(target) == 7) {
            Unit.player.setTarget(x, y, timeout, target);
        } else {
            Unit.player.setTarget(x, y, -1, -1);
        }
    }

    String getSummary() {
        // Wraps the coloured task text between two fixed strings.
        String desc = CGame.colorize(this.text, 9, true);
        return CGame.getString(2107) + desc + CGame.getString(2105);
    }

    /**
     * Only type 1 has slot text; other types give null.
     */
    String getSlotText(int slotIndex) {
        String text = null;
        switch (this.type) {
            case 1: {
                text = this.slotLabel(slotIndex);
            }
        }
        return text;
    }

}
