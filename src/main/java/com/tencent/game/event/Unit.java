package com.tencent.qqxl;

class Unit {
    static int hudMode;
    static int hudTimer;
    static boolean busyFlag;
    static int[] hudValues;
    static int cursorX;
    static int cursorY;
    static int moveDirX;
    static int moveDirY;
    static int lastPosX;
    static int lastPosY;
    static Unit player;
    static int delayMillis;
    static AnimationPlayer camera;
    static int[] favorites;
    static int pendingCount;
    static Unit focusUnit;
    static EntityTable cameraState;
    static int[][] dropTables;
    static int[] dropCounts;
    static int[] eventHead;
    static int[] dropValues;
    static int countA;
    static int countB;
    static int[][] actionSteps;
    static int stateIndex;
    static Unit hoverTarget;
    static EntityTable[] actionBank;
    static int candidateCount;
    static int candidateIndex;
    public static Character defaultState = new Character();
    public static int viewCount = 0;
    static int holdTicks = 0;
    static int lastAction = -1;
    static int lastKind = -1;
    static Unit currentTarget = null;
    static int dragFlags = 0;
    static int dragSteps = 0;
    static int[] moveDx = new int[5];
    static int[] moveDy = new int[5];
    static int moveCount = 0;
    static int moveState = 2;
    static int[] packedDx = new int[5];
    static int[] packedDy = new int[5];
    static int idleCounter = 0;
    static final int[] levelThresholds = {1000, 2000, 5000};
    static int restTime = 0;
    static int seedValue = 0;
    static int stepTicks = 0;
    static long lastStepTime = 0L;
    static int hoverIndex = -1;
    static int[] recentIds = new int[5];
    static EntityTable[] recentSkills = new EntityTable[5];
    static boolean released = false;
    static int selectedSlots = -1;
    static AnimationPlayer healthBar = null;
    static boolean pathPaused = false;
    static int bonusTimer = 0;
    static int bonusElapsed = 0;
    static int bonusRound = 0;
    static int lastBonusId = -1;
    public int attackRange;
    public int screenX;
    public int screenY;
    public byte[] data;
    public int dataOffset;
    public int dataLength;
    public byte[] packetBytes;
    public int packetType;
    public int[] costs;
    public byte[] extraBytes;
    public boolean active;
    public Character state;
    public int[] buffValues;
    public AnimationPlayer sprite;
    public AnimationPlayer[] spriteList;
    Unit buddyActor;
    Unit linkedUnit;
    boolean bonusActive;
    int bonusLevel;
    int bonusStart;
    boolean farMoveX;
    boolean farMoveY;
    int idleTimer;
    public AnimationPlayer[] altFrames;
    public AnimationPlayer animFx;
    public int type;
    public int level;
    public int posX;
    public int posY;
    public int stepX;
    public int stepY;
    public boolean drawHud;
    public int flags;
    public int startY;
    public int[] counters;
    public int state2;
    public int facing;
    public int actionId;
    public int actionParam;
    public int cooldown2 = 0;
    public MapLayer effectRef = null;
    public int animPhase = -1;
    public int actionIndex = -1;
    public int cooldown = -1;
    public int direction = 1;
    boolean acted = false;
    public int gridX = -1;
    public int gridY = -1;
    private int hidden = 0;
    public int hitCount = 0;
    private boolean flipped = false;
    AnimationPlayer animator = null;

    // Builds the movement packet (code 12010) from the buffered steps.
    static final byte[] serialize() {
        byte[] data;
        // This must run before the size is computed, because merging can lower moveCount.
        compressSteps();
        data = CGame.createPacket(CGame.packetContext, moveCount * 2 + 18, 12010);
        // Halves of the drag values are sent as whole units: the magnitude is shifted right 8 and
        // the sign put back, so the result truncates toward zero. For example -300 gives -1, where
        // a plain -300 >> 8 would give -2.
        GLLib.writeShortBE(data, 6, (short) (((dragFlags < 0 ? -dragFlags : dragFlags) >> 8) * (dragFlags >= 0 ? 1 : -1)));
        GLLib.writeShortBE(data, 8, (short) (((dragSteps < 0 ? -dragSteps : dragSteps) >> 8) * (dragSteps >= 0 ? 1 : -1)));
        GLLib.writeIntBE(data, 10, cursorX);
        GLLib.writeShortBE(data, 14, (short) cursorY);
        GLLib.writeByteBE(data, 16, (byte) (moveCount & 0xFF));
        int index = 17;
        // Each step goes out as one signed byte per axis after the same shift. compressSteps caps
        // a merged step at ±30720, which is 120 after >> 8 and so fits a byte.
        for (int i = 0; i < moveCount; ++i) {
            GLLib.writeByteBE(data, index++, (byte) (((moveDx[i] < 0 ? -moveDx[i] : moveDx[i]) >> 8) * (moveDx[i] >= 0 ? 1 : -1)));
            GLLib.writeByteBE(data, index++, (byte) (((moveDy[i] < 0 ? -moveDy[i] : moveDy[i]) >> 8) * (moveDy[i] >= 0 ? 1 : -1)));
        }
        return data;
    }

    // Merges consecutive steps along the same axis while they stay in range.
    static void compressSteps() {
        // With zero or one step there is nothing to merge, and the buffers are left as they are.
        if (moveCount > 1) {
            // idleCounter serves here as the write index into packedDx/packedDy. The output never
            // has more entries than the input, so it stays within 5.
            idleCounter = 0;
            moveState = -1;
            int accX = 0;
            int accY = 0;
            for (int i = 0; i < moveCount; ++i) {
                switch (moveState) {
                    case -1: {
                        moveState = classifyMove(moveDx[i], moveDy[i]);
                        accX = moveDx[i];
                        accY = moveDy[i];
                        break;
                    }
                    // A diagonal or zero step (class 2) is never merged: it is flushed as soon as
                    // the next step arrives.
                    case 2:
                    case 0:
                    case 1: {
                        int nx = accX + moveDx[i];
                        int ny = accY + moveDy[i];
                        int next = classifyMove(moveDx[i], moveDy[i]);
                        switch (moveState) {
                            case 0: {
                                // A run of horizontal steps keeps growing until a step of another
                                // class appears or the sum would leave ±30720.
                                if (next != 0 || nx < -30720 || nx > 30720) {
                                    appendMove(accX, accY);
                                    moveState = next;
                                    accX = moveDx[i];
                                    accY = moveDy[i];
                                    break;
                                }
                                accX = nx;
                                accY = ny;
                                break;
                            }
                            case 1: {
                                if (next != 1 || ny < -30720 || ny > 30720) {
                                    appendMove(accX, accY);
                                    moveState = next;
                                    accX = moveDx[i];
                                    accY = moveDy[i];
                                    break;
                                }
                                accX = nx;
                                accY = ny;
                                break;
                            }
                            case 2: {
                                appendMove(accX, accY);
                                moveState = next;
                                accX = moveDx[i];
                                accY = moveDy[i];
                                break;
                            }
                        }
                        break;
                    }
                }
            }
            // The last run is appended only if it is non-zero, so a trailing zero step is dropped.
            if (accX != 0 || accY != 0) {
                appendMove(accX, accY);
            }
            moveCount = idleCounter;
            // All 5 slots are copied back. Entries past the new moveCount are stale and are not
            // read by serialize.
            System.arraycopy(packedDx, 0, moveDx, 0, 5);
            System.arraycopy(packedDy, 0, moveDy, 0, 5);
        }
    }

    // 0: horizontal only, 1: vertical only, 2: diagonal or none.
    static int classifyMove(int deltaX, int deltaY) {
        // Both deltas non-zero, or both zero, give 2. For example (5, 0) gives 0, (0, -3) gives 1,
        // and (0, 0) gives 2.
        return (deltaX == 0 || deltaY != 0) ? ((deltaX == 0 && deltaY != 0) ? 1 : 2) : 0;
    }

    static void appendMove(int deltaX, int deltaY) {
        packedDx[idleCounter] = deltaX;
        packedDy[idleCounter] = deltaY;
        ++idleCounter;
    }

    static int pickRandomLimit() {
        // This is not random. The limit depends on how many type-10001 units exist: up to 6 gives
        // 1000, 7 to 11 gives 2000, and more gives 5000.
        int roll = CGame.world.countUnits(10001);
        return roll <= 6 ? levelThresholds[0] : (roll <= 11 ? levelThresholds[1] : levelThresholds[2]);
    }

    static final byte[] serializeLeader() {
        // The fields fill offsets 6 to 13 exactly, ending at the 14-byte size passed here.
        byte[] data = CGame.createPacket(CGame.packetContext, 14, 12023);
        GLLib.writeShortBE(data, 6, (short) player.actionParam);
        GLLib.writeByteBE(data, 8, (byte) cameraState.getLevel());
        GLLib.writeIntBE(data, 9, player.gridY);
        GLLib.writeByteBE(data, 13, (byte) encodeCoord(player.gridX));
        return data;
    }

    static final void selectTarget(Unit target) {
        int index = (target != null) ? target.sideIndex() : -1;
        if (camera != null) {
            camera.playTimes(index, -1);
        }
        // A null target maps to -1, which also clears the remembered action and kind.
        if (index == -1) {
            clearTarget();
        }
    }

    static EntityTable findIdleSlot() {
        for (int i = 0; i < Character.skills.length; i++) {
            // Returns the first non-null skill whose state is 0, or null when there is none.
            if (Character.skills[i] != null && Character.skills[i].getState() == 0) {
                return Character.skills[i];
            }
        }
        return null;
    }

    void useItem(int skillId) {
        int slot = CGame.findItemSlot(skillId);
        if (slot != -1) {
            sendAction(3, slot, -1, 0, 6);
        }
    }

    static final void setAutoMode(int mode) {
        // The action is sent only on an actual change while gameState is 7. holdTicks is updated
        // in every case, so a change made in any other state is never sent later.
        if (holdTicks != mode && CGame.gameState == 7) {
            player.sendAction(3, mode == 1 ? 2059 : 2060, -1, 0, mode == 1 ? 8 : 22);
        }
        holdTicks = mode;
    }

    static final boolean isAutoMode() {
        return holdTicks == 1;
    }

    static final void stopPathing() {
        Entity.initPool();
    }

    static final void resumePathing() {
        Entity.updatePool();
    }

    static final void clearTarget() {
        lastAction = -1;
        lastKind = -1;
    }

    static int findSlotIndex(int skillId) {
        if (Character.skills != null) {
            for (int i = 0; i < Character.skills.length; i++) {
                if (Character.skills[i] != null && skillId == Character.skills[i].getId()) {
                    return i;
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    static final void initEventLog() {
        dropTables = new int[20][10];
        dropCounts = new int[20];
        eventHead = new int[20];
        dropValues = new int[10];
        countA = 0;
        countB = 0;
    }

    // Stores the damage and event type in a ring buffer of 10 entries per skill slot.
    static void recordEvent(int skillId, int damage, int eventType) {
        // Events with bit 0x10 set, and zero-damage events, are not recorded.
        if ((eventType & 0x10) != 0 || damage == 0) {
            return;
        }
        // The skill's index in Character.skills is used as the row. initEventLog must have run,
        // and the index must stay below 20.
        int slot = findSlotIndex(skillId);
        if (slot == -1) {
            return;
        }
        // The low 8 bits hold the event type and the upper 16 the low half of the damage. For
        // example, damage 300 with type 2 packs to 0x012C0002.
        dropTables[slot][eventHead[slot]] = (eventType & 0xFF) | ((0xFFFF & damage) << 16);

        eventHead[slot]++;
        if (eventHead[slot] >= 10) {
            eventHead[slot] = 0;
        }
        dropCounts[slot]++;
        // Once 10 events have been stored the count stays at 10, while the head keeps wrapping
        // over the oldest entry.
        if (dropCounts[slot] >= 10) {
            dropCounts[slot] = 10;
        }
    }

    static void pushLog(int value) {
        // countB wraps from 0 to 9, and countA counts stored values up to a maximum of 10.
        dropValues[countB] = value;
        countB++;
        countB %= 10;
        countA++;
        if (countA >= 10) {
            countA = 10;
        }
    }

    final void drawLabel(Graphics g) {
        int y;
        // The label starts 50 pixels above the unit and moves upward as each layer is drawn: 25 or
        // 30 for a title, then 12 for the badge. state must be non-null here.
        y = this.screenY - 50;
        if (isLowLevel() && this.cooldown2 != 0) {
            y = this.screenY + this.cooldown2;
        }
        if (this.state.hasTitle()) {
            y -= this.state.isTitleSmall() ? 25 : 30;
        }
        if (!isAutoMode()) {
            y = paintWithAlpha(g, y);
        }
        y = drawBadge(g, y);
        paintTitle(g, y);
    }

    final int drawBadge(Graphics g, int y) {
        if (this.state != null && this.state.title != null) {
            healthBar.setPosition(this.screenX, y);
            healthBar.paint(g);
            healthBar.update();
            y -= 12;
        }
        return y;
    }

    final void refreshState() {
        if (isDead()) {
            changeStatus(7);
        } else {
            changeStatus(0);
        }
    }

    static void toggleFavorite(int mode, int skillId) {
        String text = CGame.getString(734);
        if (mode == 0) {
            CGame.showMessage(1, text);
            CGame.logMessage(text);
            if (favorites == null) {
                favorites = new int[8];
            }
            int freeSlot = -1;
            int i = 0;
            // The loop reaches 8 only when skillId is not already present. The first empty (0)
            // slot seen on the way is remembered.
            while (i < 8 && favorites[i] != skillId) {
                if (favorites[i] == 0 && freeSlot == -1) {
                    freeSlot = i;
                }
                i++;
            }
            // A duplicate id, or a full list, leaves the favorites unchanged, though the message
            // is still shown.
            if (freeSlot != -1 && i >= 8) {
                favorites[freeSlot] = skillId;
            }
        } else if (mode == 1 && favorites != null) {
            text = CGame.getString(735);
            CGame.showMessage(1, text);
            CGame.logMessage(text);
            int i = 0;
            while (i < 8) {
                if (favorites[i] == skillId) {
                    favorites[i] = 0;
                    break;
                }
                i++;
            }
        }
    }

    static boolean isFavorite(int skillId) {
        if (favorites != null) {
            for (int i = 0; i < 8; i++) {
                if (favorites != null && favorites[i] == skillId) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    final void saveStats() {
        moveDirX = stepX;
        moveDirY = stepY;
        lastPosX = posX;
        lastPosY = posY;
    }

    void initSteps() {
        // Each step holds {template id, packed position}, with x in the high 16 bits and y in the
        // low 16. Up to 15 steps are allowed.
        actionSteps = new int[15][2];
        stateIndex = 0;
        restTime = 0;
        actionBank = new EntityTable[20];
        candidateCount = 0;
        candidateIndex = 0;
        selectedSlots = -1;
        hoverTarget = null;
    }

    static void clearSteps() {
        actionSteps = null;
        actionBank = null;
        candidateCount = 0;
        candidateIndex = 0;
        selectedSlots = 0;
        hoverTarget = null;
    }

    void loadPath(int skillId) {
        int itemIndex;
        int count;
        hoverIndex = 0;
        hoverTarget = null;
        seedValue = 0;

        // Only an item of kind 6 that has a non-zero target position becomes a single-step path.
        if (skillId <= 0 || CGame.getItemKind(skillId) != 6) {
            stateIndex = 0;
            restTime = 0;
        } else {
            actionSteps[0][0] = skillId;
            itemIndex = CGame.findTargetIndex(skillId);
            count = CGame.getTargetPosition(itemIndex);
            if (count != 0) {
                actionSteps[0][1] = count;
                stateIndex = 1;
                restTime = 0;
            } else {
                stateIndex = 0;
            }
        }
        candidateCount = 0;
        candidateIndex = 0;
        // When the slots are active, candidates come from the 5 remembered skills. If none of them
        // is set, the slots are switched off and every skill usable in mode 0 is taken instead.
        if (released) {
            for (itemIndex = 0; itemIndex < 5; itemIndex++) {
                EntityTable slot = recentSkills[itemIndex];
                if (slot != null) {
                    actionBank[candidateCount] = slot;
                    candidateCount++;
                }
            }
        }
        if (candidateCount <= 0) {
            released = false;
            candidateCount = 0;
            candidateIndex = 0;

            for (itemIndex = 0; itemIndex < Character.skills.length; itemIndex++) {
                EntityTable slot = Character.skills[itemIndex];
                if (slot != null && slot.isUsable(0)) {
                    actionBank[candidateCount] = slot;
                    candidateCount++;
                }
            }
        }
        CGame.refreshHud();
    }

    void assignPending(Unit target) {
        if (target != null) {
            int itemType = -1;
            if (target.type != 10001 && CGame.world.isSkillTargetMode()) {
                itemType = target.state.getLinkedSkill();
            }
            loadPath(itemType);
            hoverTarget = target;
        }
    }

    boolean startSequence(int mask, EntityTable[] slots) {
        int i;
        // A zero mask shows message 700, and all-null slots show 701. Both return false without
        // touching the sequence state.
        if (mask == 0) {
            CGame.showMessageId(3, 700);
            return false;
        }
        for (i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                break;
            }
        }
        if (i == slots.length) {
            CGame.showMessageId(3, 701);
            return false;
        }
        // The notice is shown only when switching into sequence mode (hoverIndex 1) from another
        // mode.
        if (hoverIndex != 1 && CGame.isOptionEnabled(7)) {
            CGame.showMessage(3, CGame.getString(2309));
        }
        hoverIndex = 1;
        hoverTarget = null;
        seedValue = 0;
        selectedSlots = mask;

        int count = 0;
        int mapIndex = 0;
        // Bit n of the mask selects the n-th type-20000 entry of targetTable, not table index n.
        // At most 15 may be selected, the size of actionSteps.
        for (i = 0; i < CGame.targetTable.length; i++) {
            if (CGame.targetTable[i] != null && CGame.targetTable[i][1] == 20000) {
                if ((selectedSlots & (1 << mapIndex)) != 0) {
                    actionSteps[count][0] = CGame.getTargetTemplate(i);
                    actionSteps[count][1] = CGame.getTargetPosition(i);
                    count++;
                }
                mapIndex++;
            }
        }
        stateIndex = count;
        restTime = 0;
        count = 0;
        // slots must have at least 5 entries. Each non-null one becomes a candidate in order.
        for (i = 0; i < 5; i++) {
            recentSkills[i] = slots[i];
            recentIds[i] = recentSkills[i] == null ? 0 : recentSkills[i].getId();
            if (recentSkills[i] != null) {
                actionBank[count] = recentSkills[i];
                count++;
            }
        }
        candidateCount = count;
        candidateIndex = 0;
        sendSlots(recentIds, released);
        return true;
    }

    static void sendSlots(int[] batchIds, boolean autoFill) {
        CGame.saveAutoSlots(batchIds, autoFill);
    }

    static void loadSlots(int[] targetIds, boolean autoFill) {
        for (int i = 0; i < 5; i++) {
            recentIds[i] = i < targetIds.length ? targetIds[i] : 0;
            recentSkills[i] = recentIds[i] <= 0 ? null : Character.findSkill(recentIds[i]);
        }
        released = autoFill;
    }

    static void clearSlots() {
        for (int i = 0; i < 5; i++) {
            recentIds[i] = 0;
            recentSkills[i] = null;
        }
        released = false;
    }

    static final void clearStepCount() {
        stateIndex = 0;
    }

    /**
     * stateIndex must be positive, or the modulo divides by zero. Callers reach this only after
     * checking stateIndex > 0.
     */
    static void advanceStep() {
        restTime++;
        restTime %= stateIndex;
        seedValue = 0;
    }

    boolean tryNextAction(boolean resetStep) {
        if (hoverIndex != -1 && !isDead() && !hasMoveState() && hoverTarget == null) {
            if (stateIndex <= 0) {
                abortSequence();
                return false;
            } else if (seedValue >= 15) {
                advanceStep();
                return false;
            } else {
                Unit target = findNearestTarget();
                if (target == null) {
                    if (resetStep) {
                        skipStep();
                    }
                    return false;
                } else {
                    resetPath();
                    initPathBuffer();
                    setActive(target);
                    return true;
                }
            }
        }
        return false;
    }

    void abortSequence() {
        if (hoverIndex == 1 && CGame.isOptionEnabled(7)) {
            CGame.showMessage(3, CGame.getString(2310));
        }
        stateIndex = 0;
        restTime = 0;
        candidateCount = 0;
        candidateIndex = 0;
        hoverIndex = -1;
        hoverTarget = null;
        seedValue = 0;
    }

    // Moves to the current step's position, or skips the step when already there.
    void skipStep() {
        // The packed target is in whole units, while player positions carry 8 fraction bits.
        int targetX = (actionSteps[restTime][1] >> 16) & 0xFFFF;
        int targetY = actionSteps[restTime][1] & 0xFFFF;

        // Both sides are compared in cells of 16 units. For example, target x 100 and posX 25856
        // (101 << 8) both give cell 6, so the step counts as reached.
        if ((targetX >> 4) == (player.posX < 0 ? -1 : 1) * ((player.posX < 0 ? -player.posX : player.posX) >> 8) >> 4
                && (targetY >> 4) == (player.posY < 0 ? -1 : 1) * ((player.posY < 0 ? -player.posY : player.posY) >> 8) >> 4) {
            advanceStep();
        } else {
            setTarget(targetX, targetY, -1, -1);
        }
    }

    Unit findNearestTarget() {
        // This starting distance is larger than any real one, so the first matching unit always
        // replaces it.
        int bestDist = 268435455;
        Unit best = null;
        for (int i = 0; i < MapLayer.MAX_COUNTS[2]; i++) {
            Unit unit = CGame.world.units[2][i];
            if (isStepTarget(unit)) {
                int dist = CGame.distance(posX, posY, unit.posX, unit.posY);
                if (dist < bestDist) {
                    bestDist = dist;
                    best = unit;
                }
            }
        }
        return best;
    }

    static boolean isStepTarget(Unit unit) {
        // Matches only type-20000 units whose template is the current step's template.
        return unit != null && unit.type == 20000 && unit.state != null && unit.state.templateId == actionSteps[restTime][0] && isValidTarget(unit);
    }

    /**
     * Round robin through actionBank starting at candidateIndex, where checkTarget returning 0
     * means accepted. candidateCount must be positive.
     */
    static EntityTable findCandidate(Unit unit) {
        int count = 0;
        int index = candidateIndex;
        EntityTable slot;
        do {
            slot = actionBank[index];
            if (slot == null || slot.checkTarget(unit) != 0) {
                ++index;
                index %= candidateCount;
                ++count;
                // When every candidate has refused, the first idle skill is returned if it accepts
                // the unit, otherwise null.
                if (count >= candidateCount) {
                    slot = findIdleSlot();
                    if (slot != null && slot.checkTarget(unit) != 0) {
                        slot = null;
                    }
                    return slot;
                }
                continue;
            }
            // On success candidateIndex points past the chosen slot, so the next call tries the
            // following candidate first.
            ++index;
            candidateIndex = index;
            candidateIndex %= candidateCount;
            return slot;
        } while (true);
    }

    static void setActive(Unit target) {
        hoverTarget = target;
        seedValue++;
        currentTarget = target;
        selectTarget(currentTarget);
        busyFlag = true;
    }

    static EntityTable[] collectReadySkills() {
        // The first pass only counts, so the result array has exactly one entry per ready skill.
        int count = 0;
        for (int i = 0; i < Character.skills.length; i++) {
            EntityTable slot = Character.skills[i];
            if (slot != null && slot.isUsable(1)) {
                count++;
            }
        }
        EntityTable[] result = new EntityTable[count];
        int index = 0;
        for (int i = 0; i < Character.skills.length; i++) {
            EntityTable slot = Character.skills[i];
            if (slot != null && slot.isUsable(1)) {
                result[index] = slot;
                index++;
            }
        }
        return result;
    }

    static final void setSlotUnit(int slot, EntityTable table) {
        recentSkills[slot] = table;
    }

    static final void setSlotId(int slot, EntityTable table) {
        recentIds[slot] = table == null ? 0 : table.getId();
    }

    static final boolean areSlotsActive() {
        return released;
    }

    static final void setSlotsActive(boolean active) {
        if (active) {
            boolean ok = true;
            for (int i = 0; i < 5; i++) {
                if (recentSkills[i] != null) {
                    ok = false;
                }
            }
            // Enabling with all 5 slots empty is refused with message 701, and the slots stay
            // inactive.
            if (ok) {
                CGame.showMessageId(3, 701);
                active = false;
            }
        }
        released = active;
    }

    static boolean isHealthLow() {
        // Integer percent below 30. For example, hp 29 of 100 gives 29 and counts as low. maxHp
        // must be non-zero.
        if (player != null && player.state != null && (player.state.getHp() * 100) / player.state.getMaxHp() < 30) {
            return true;
        }
        return false;
    }

    static void decayCooldown() {
        if (delayMillis > 0) {
            // The value can go one frame below zero, for example 10 minus a 16 ms frame gives -6.
            // The next call resets it to 0.
            delayMillis -= GLLib.frameTime;
        } else if (delayMillis < 0) {
            delayMillis = 0;
        }
    }

    void findClosestEnemy() {
        int dist = 268435455;
        int value;
        Unit target = null;
        for (int i = 0; i < CGame.world.units[2].length; i++) {
            Unit unit = CGame.world.units[2][i];
            // Only units within distance 49152 are considered, and ties keep the earlier unit.
            if (unit != null && !unit.isNone() && !unit.isDead() && !unit.isInView() && !unit.hasFlagBit(64) && (value = CGame.distance(this.posX, this.posY, unit.posX, unit.posY)) <= 49152 && value < dist) {
                dist = value;
                target = unit;
            }
        }
        if (target != null) {
            currentTarget = target;
            selectTarget(currentTarget);
            busyFlag = true;
        }
    }

    static boolean isBattleMode() {
        return CGame.world.getMode() == 7;
    }

    void tickBonus() {
        if (isBattleMode() && (this.state2 == 4 || this.state2 == 5) && cameraState != null && cameraState.isActive()) {
            // Time keeps adding up while gridX is not 20000. It is reset only after a request is
            // made.
            bonusElapsed += GLLib.frameTime;
            if (bonusElapsed > bonusTimer && this.gridX == 20000) {
                CGame.requestBonus(this.gridY);
                bonusElapsed = 0;
            }
        }
    }

    public void resetState() {
        initSteps();
        clearSlots();
    }

    final void loadFromData(int[] data) {
        int typeCode;

        this.flags = data[5];
        this.startY = data[6];
        this.state = new Character();
        // this.level must already be set, since it is copied into the new state here.
        this.state.level = this.level;
        typeCode = CGame.findTemplate(data[7]);
        int value = CGame.getTemplateValue(typeCode, 2);
        this.animPhase = 4;
        // An empty template value gives -1, and any other value is reduced modulo 24576.
        this.actionIndex = CGame.isEmptyValue(value) ? -1 : value % 24576;
        this.cooldown = -1;
        this.direction = -1;
        this.state.title = CGame.getTemplateTitle(typeCode);
        this.state.templateId = data[7];
        // counters[0] selects the animation set that setState multiplies by 6.
        this.counters = new int[7];
        this.counters[0] = CGame.getTemplateValue(typeCode, 3);
        this.counters[1] = 0;
        this.counters[4] = CGame.getTemplateValue(typeCode, 1);
        this.counters[5] = 1;
        this.counters[6] = 0;
    }

    final void randomizeTimer() {
        this.facing = GLLib.randomRange(0, 4);
        resetCounters();
        updateIdle();
    }

    void updateTick() {
        // A packet is read before the state runs, so a new command takes effect in the same tick.
        // The current target is snapped after it has moved.
        resetFlags();
        handlePacket();
        runState();
        tickCooldown();
        if (this == currentTarget) {
            snapTo(this.posX, this.posY);
        }
    }

    void paintUnit(Graphics g) {
        // No shadow is drawn in state 5.
        if (this.state2 != 5) {
            drawShadow(g);
        }
        if (this == currentTarget) {
            drawTargetMark(g);
        }
        if (hasCustomBody() && !isDead()) {
            drawCustomBody(g);
        } else {
            drawBody(g);
        }
        drawOverlay(g);
    }

    final void handlePacket() {
        int direction;
        int state;
        // A new packet is read only when no header is pending and the unit is not moving.
        if (isHeaderEmpty() && !hasMoveState()) {
            this.packetBytes = readPacket();
            if (isHeaderEmpty()) {
                if (this.state2 == 1) {
                    setState(0);
                }
            } else {
                // The type is in byte 1. For type 1, the short at 2 is the param, the short at 4
                // the action id, byte 6 an index and the int at 7 a position.
                this.packetType = GLLib.readByteAt(this.packetBytes, 1);
                switch (this.packetType) {
                    case 0:
                        direction = GLLib.readShortAt(this.packetBytes, 2);
                        state = GLLib.readShortAt(this.packetBytes, 4);
                        this.facing = computeAnchor(direction, state);
                        setState(1);
                        break;
                    case 1:
                        direction = decodeIndex(GLLib.readByteAt(this.packetBytes, 6) & 0xFF);
                        state = GLLib.readIntAt(this.packetBytes, 7);
                        setGridPos(direction, state);
                        this.actionId = EntityTable.toActionId(GLLib.readShortAt(this.packetBytes, 4) & 0xFFFF);
                        this.actionParam = GLLib.readShortAt(this.packetBytes, 2) & 0xFFFF;
                        readState(this.packetBytes);
                        setState(2);
                        break;
                    case 7:
                        setState(6);
                        break;
                }
                // Any type, including one with no case, is consumed here, so an unhandled packet
                // is dropped.
                this.packetType = -1;
            }
        }
    }

    // Each state uses a block of 6 actions per animation set.
    void setState(int newState) {
        // For example, counters[0] of 2 gives base 12: state 1 plays 13, state 4 plays 15, state 3
        // plays 16 and state 5 plays 17.
        int action = this.counters[0] * 6;
        switch (newState) {
            case 0:
                clearHeader();
                this.startY = 0;
                playAction(action, -1);
                break;
            case 1:
                this.drawHud = false;
                action++;
                playAction(action, -1);
                break;
            case 2:
                applySkillType(EntityTable.getSkillType(this.actionId));
                beginSkill(this.actionId);
                markSkill(this.actionId);
                if (!isChanneling()) {
                    applyDirection(getDirection());
                    playAction(action, -1);
                }
                break;
            case 3:
                stopMoving();
                resetAttack();
                applyDirection(getDirection());
                action += 4;
                playAction(action, 1);
                finishSkill(this.actionId);
                break;
            case 4:
                action += 3;
                playAction(action, 1);
                break;
            case 5:
                this.counters[6] = 2000;
                this.startY = -1;
                action += 5;
                playAction(action, -1);
                break;
            default:
                break;
        }
        // Entering state 2 does not trigger onStateChanged.
        if (newState != 2) {
            onStateChanged();
        }
        // The state is assigned after the calls above, so anything they run still sees the
        // previous state2.
        this.state2 = newState;
    }

    void runState() {
        if (!isFrozen()) {
            if (isOverridden()) {
                updateIdle();
            } else {
                switch (this.state2) {
                    case 0:
                        updateIdleState();
                        break;
                    case 1:
                        updateMoveState();
                        break;
                    case 2:
                        updatePrepareState();
                        break;
                    case 3:
                        updateCastState();
                        break;
                    case 4:
                        updateHitState();
                        break;
                    case 5:
                        updateDyingState();
                        break;
                    case 6:
                        updateRemovedState();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Nothing to do while idle.
    final void updateIdleState() {}

    final void updateMoveState() {
        if (!stepMove()) {
            playAction(this.counters[0] * 6 + 1, -1);
        }
    }

    final void updatePrepareState() {
        if (isPrepared()) {
            setState(3);
        } else {
            playAction(this.counters[0] * 6 + 0, -1);
        }
    }

    final void updateCastState() {
        if (isHitFrame()) {
            applySkillHit(this.actionId);
        }
        if (isActionDone()) {
            setState(0);
        }
    }

    final void updateHitState() {
        if (isAnimationDone()) {
            setState(5);
        }
    }
}
