package com.tencent.qqxl;

import javax.microedition.lcdui.Graphics;

class GameCore {
    public static byte cachedBytes[];
    static GameCore player;
    static int dropTables[][];
    static int dropCounts[];
    static int dropValues[];
    static int dropValueCount;
    public static Character defaultState = new Character();
    static int tempCounter = 0;
    public static int pendingX = 0;
    public static int pendingY = 0;
    public static int slotDefs[] = null;
    public static int slotDefExtras[] = null;
    public static int mode = 0;
    public static int commandCount = 0;
    public static int commandArgs[] = null;
    public static int idTable[] = null;
    public static String specialText = "";
    public static int levelTable[] = new int[7];
    public static int rankTable[] = new int[7];
    public static String nameTable[] = new String[7];
    public static int primaryFrames[][] = new int[7][];
    public static int secondaryFrames[][] = new int[7][];
    public static ComposedSprite skins[] = new ComposedSprite[7];
    public static int statTotals[] = new int[7];
    static int gridX = -1;
    static int costIndex = -1;
    static int lastMode = -1;
    public int auxValue;
    public int screenX;
    public int screenY;
    public byte payload[];
    /**
     * Holds the target list laid out as described at writeTargetSlot; a negative count byte means
     * empty.
     */
    public byte data[];
    public boolean flagged;
    public boolean active;
    public Character state;
    public int attributes[];
    public AnimationPlayer sprite;
    public AnimationPlayer spriteList[];
    GameCore buddyActor;
    public AnimationPlayer altFrames[];
    public AnimationPlayer animFx;
    public int type;
    public int level;
    public int posX;
    public int posY;
    public int step;
    public boolean drawHud;
    public int flags;
    public int counters[];
    public int subState;
    public int xOffset;
    public int ownerId;
    public int attackRange = 0;
    public MapLayer map = null;
    public int actionId = -1;
    public int direction = 1;
    public int actionParam = -1;
    public int cooldown = -1;
    public int lastAction = -1;
    private int hidden = 0;
    public int hitCount = 0;
    public String label = "";
    private boolean flipped = false;

    int rollEffectValue(int i, GameCore other) {
        if (type == 10000) {
            for (int n = 0; n < Character.roster.length; n++) {
                if (Character.roster[n] != null && Character.roster[n].getSkillId() == i && dropCounts[n] > 0) {
                    int i1 = GLLib.fk(0, dropCounts[n]);
                    // The high 16 bits of the table entry are the base value and the low byte
                    // holds the flags. The base is scaled by (100 + offset) / 100, with the offset
                    // from GLLib.fk(-10, 11), so a base of 200 becomes 180 at -10 and 220 at +10.
                    int j1 = (dropTables[n][i1] >> 16) & 0xffff;
                    int k1 = (100 + GLLib.fk(-10, 10 + 1)) * j1 / 100;
                    // Flags go in the low byte and the value in bits 16..31. writeTargetSlot
                    // splits them back into the flags byte at +5 and the short at +6.
                    return (0xff & dropTables[n][i1]) | ((k1 & 0xffff) << 16);
                }
            }

        }
        int i2 = GLLib.fk(0, 20 + 1);
        // Fallback flags are 1 for basic entries, which applyHit turns into a negative amount, and
        // 32 otherwise.
        return (((EntityTable.isBasic(i)) ? 1 : 32) & 0xff) | ((i2 & 0xffff) << 16);
    }

    int rollAmount() {
        int i;
        if (type == 10000 && dropValueCount > 0) {
            i = dropValues[GLLib.fk(0, dropValueCount)];
            // Uses the same percent scaling as rollEffectValue; a drop value of 50 becomes 45 at
            // an offset of -10 and 55 at +10.
            i = (i * (100 + GLLib.fk(-10, 10 + 1))) / 100;
        } else {
            i = GLLib.fk(10, 30 + 1);
        }
        return i;
    }

    // Target list layout: count byte, then 8 bytes per target (code, id, flags, value), then a trailing short
    void writeTargetSlot(int i, int j, int k, int l) {
        // Slot i ends at (i + 1) * 8 + 1, and the two-byte trailing short follows it. For i = 2
        // the buffer needs 27 bytes and the slot starts at offset 17. The count byte is set to i +
        // 1, so slots must be written in ascending order for the final count to cover them all.
        int i1 = (i + 1) * 8 + 1 + 2;
        if (data == null || data.length < i1) {
            data = new byte[i1];
        }
        GLLib.b(data, 0, (byte) (i + 1));
        int j1 = i * 8 + 1;
        GLLib.b(data, j1 + 0, (byte) codeFromType(j));
        GLLib.j(data, j1 + 1, k);
        GLLib.b(data, j1 + 5, (byte) (l & 255));
        GLLib.b(data, j1 + 6, (short) ((l >> 16) & 0xffff));
    }

    void setTargetCount(int i, int j) {
        // Only the trailing short at offset count * 8 + 1 is written here; writeTargetSlot sets
        // the count byte. For a count of 3 the short sits at offset 25 of a 27-byte buffer.
        i = i * 8 + 1 + 2;
        if (data == null || data.length < i) {
            data = new byte[i];
        }
        GLLib.b(data, i - 2, (short) j);
    }

    void collectTargets(int i) {
        clearStateMark();
        GameCore target = getGridTarget();
        if (target == null) {
            return;
        }
        int j = EntityTable.getTargetCount(i);
        // Half the area, used as the cell radius of a square box around the main target's cell.
        int k = EntityTable.getArea(i) >> 1;
        if (type == 10000 && j > 1 && k > 0) {
            GameCore targets[] = new GameCore[j];
            int l = 0;
            int i1 = target.posX;
            int k1 = target.posY;
            if (i1 < 0) {
                // The magnitude is shifted before the sign is restored, so this step rounds toward
                // zero; the following >> 4 on a negative value rounds down. For posX = -300: -(300
                // >> 8) = -1, then -1 >> 4 = -1. For posX = 5000: 19 >> 4 = 1.
                l = (-((-i1) >> 8)) >> 4;
            } else {
                l = (i1 >> 8) >> 4;
            }
            if (k1 < 0) {
                k1 = (-((-k1) >> 8)) >> 4;
            } else {
                k1 = (k1 >> 8) >> 4;
            }
            int i2 = 0;
            for (int l2 = 0; l2 < CGame.world.visibleCount; l2++) {
                GameCore candidate = CGame.world.getObject(CGame.world.visibleObjects[l2]);
                if (canTargetOther(i, candidate)) {
                    int i3 = 0, j3 = 0;
                    if (candidate.posX < 0) {
                        i3 = (-((-candidate.posX) >> 8)) >> 4;
                    } else {
                        i3 = (candidate.posX >> 8) >> 4;
                    }
                    if (candidate.posY < 0) {
                        j3 = (-((-candidate.posY) >> 8)) >> 4;
                    } else {
                        j3 = (candidate.posY >> 8) >> 4;
                    }
                    // Skips candidates outside the cells l - k to l + k and k1 - k to k1 + k.
                    if (i3 < l - k || i3 > l + k || j3 < k1 - k || j3 > k1 + k) {
                        continue;
                    }
                    // keep the list sorted by distance to the main target
                    for (int k3 = 0; k3 < j; k3++) {
                        if (targets[k3] == null) {
                            targets[k3] = candidate;
                            break;
                        }

                        if (distanceSq(target, candidate) < distanceSq(target, targets[k3])) {
                            if (k3 < j - 1) {
                                // Shifts the tail down one place; when the array is full, the
                                // farthest entry falls off the end.
                                System.arraycopy(targets, k3, targets, k3 + 1, j - k3 - 1);
                            }

                            targets[k3] = candidate;
                            break;
                        }
                    }

                    // Counts accepted candidates but never beyond the capacity j.
                    i2 = (i2 + 1 < j ? i2 + 1 : j);
                }
            }

            // The buffer is sized for i2 slots before any slot is written, so writeTargetSlot
            // never has to grow it here.
            setTargetCount(i2, rollAmount());
            for (int i4 = 0; i4 < i2; i4++) {
                if (targets[i4] != null) {
                    // Slots are written in index order, so the last one written leaves the count
                    // byte at i2.
                    writeTargetSlot(i4, targets[i4].type, targets[i4].level, rollEffectValue(i, targets[i4]));
                }
            }

        } else if (canTargetOther(i, target)) {
            setTargetCount(1, rollAmount());
            writeTargetSlot(0, target.type, target.level, rollEffectValue(i, target));
        }
    }

    /**
     * Skips count entries of 8 bytes and the 2-byte trailing short, then returns the byte after
     * the list. For a count of 2 starting at i, that byte is at i + 19.
     */
    private int readCompactInt(byte buf[], int i) {
        byte count = GLLib.O(buf, i++);
        for (int j = 0; j < count; j++) {
            int k = GLLib.P(buf, i++);
            int l = GLLib.S(buf, i);
            i += 4;
            int i1 = GLLib.P(buf, i++);
            int j1 = GLLib.R(buf, i);
            i += 2;
        }

        i += 2;
        return GLLib.P(buf, i++);
    }

    void readSlots(byte buf[], int i) {
        byte count = GLLib.O(buf, i++);
        for (int j = 0; j < count; j++) {
            int k = GLLib.P(buf, i++);
            int l = GLLib.S(buf, i);
            i += 4;
            int i1 = GLLib.P(buf, i++);
            int j1 = GLLib.R(buf, i);
            i += 2;
            GameCore target = CGame.findObject(typeFromCode(k), l);
            if (target != null) {
                // Flag bit 1 makes the amount negative, matching the sign rule in applyHit.
                target.sendOrder(j1 * ((i1 & 1) != 0 ? -1 : 1), i1, this);
            }
        }

    }

    int readSlotsAt(int i, int j, byte buf[], int k) {
        // Only the owning side keeps a copy of the list in data, so a later applyState can replay
        // it.
        boolean flag = ownerId == i;
        // The mask keeps counts up to 255 positive; 255 entries need 2043 bytes.
        int l = GLLib.O(buf, k) & 0xff;
        int i1 = l * 8 + 1 + 2;
        if (flag) {
            clearStateMark();
            if (data == null || data.length < i1) {
                data = null;
                data = new byte[i1];
            }
            System.arraycopy(buf, k, data, 0, i1);
        }
        // Each entry is 8 bytes; the code byte is read only to step past it.
        for (k++; l-- > 0;) {
            GLLib.P(buf, k++);
            int j1 = GLLib.S(buf, k);
            k += 4;
            int k1 = GLLib.P(buf, k++);
            int l1 = GLLib.R(buf, k);
            k += 2;
            recordEvent(j, l1, k1 & 255);
        }

        int i2 = GLLib.R(buf, k);
        k += 2;
        // A zero trailing short is not logged.
        if (i2 > 0) {
            pushLog(i2);
        }
        // Returns the offset just past the trailing short so the caller can keep parsing.
        return k;
    }

    void readState(byte buf[]) {
        clearStateMark();
        // The list starts at offset 11 of the message, and its length is count * 8 + 3.
        int i = (GLLib.O(buf, 11) & 0xff) * 8 + 1 + 2;
        if (data == null || data.length < i) {
            data = null;
            data = new byte[i];
        }
        System.arraycopy(buf, 11, data, 0, i);
    }

    final void clearStateMark() {
        if (data != null) {
            // A count byte of -1 marks the list as consumed; isStateEmpty tests for a negative
            // count.
            GLLib.b(data, 0, (byte) -1);
        }
    }

    final boolean isStateEmpty() {
        return data == null || GLLib.O(data, 0) < 0;
    }

    void applyState(int i) {
        if (isStateEmpty()) {
            // An empty list is rebuilt from the current grid target before any hits are applied.
            collectTargets(i);
        }
        // The list is still empty when there is no grid target or it cannot be targeted.
        if (isStateEmpty()) {
            return;
        }
        byte targetCode = -1;
        int targetId = -1;
        byte count = GLLib.O(data, 0);
        int k = 0;
        for (int l = 1; k < count; ++k) {
            byte i1 = GLLib.O(data, l + 0);
            int j1 = GLLib.S(data, l + 1);
            int k1 = GLLib.O(data, l + 5);
            int l1 = GLLib.R(data, l + 6);
            // Only the first entry is reported to the buddy afterwards, and only when it carries
            // flag 64 and the type is 10000 or 10001.
            if ((type == 10000 || type == 10001) && (k1 & 64) != 0 && k == 0) {
                targetId = j1;
                targetCode = i1;
            }
            GameCore target = CGame.findObject(typeFromCode(i1), j1);
            if (target != null) {
                // Status effects are shown for the first target only.
                target.applyHit(this, i, k1, l1, true, k == 0, true, true);
            }
            l += 8;
        }

        clearStateMark();
        // Reading the trailing short after clearStateMark still works, because that call only
        // overwrites byte 0.
        int i2 = GLLib.R(data, count * 8 + 1);
        if (targetCode != -1 && targetId != -1 && buddyActor != null) {
            reportTarget(buddyActor.state.getId(), targetCode, targetId, i2);
        }

    }

    boolean isLowLevel() {
        boolean flag = false;
        if (state != null) {
            int l = state.getGrade();
            // Grades 0..7 count as low and 8 or more as high. Negative grades are neither, and a
            // null state is neither.
            if (l < 8 && l >= 0) {
                flag = true;
            }
        }
        return flag;
    }

    boolean isHighLevel() {
        boolean flag = false;
        if (state != null) {
            int l = state.getGrade();
            if (l >= 8) {
                flag = true;
            }
        }
        return flag;
    }

    void drawIcon(Graphics graphics) {
        int i = state.getGrade();
        if (animFx == null) {
            animFx = new AnimationPlayer(CGame.getSprite(1, 2), 0, 0);
        }
        animFx.playTimes(i, -1);
        animFx.setPosition(screenX, screenY);
        animFx.paint(graphics);
        animFx.update();
    }

    boolean isNearPlayer() {
        return distanceSq(this, player) <= 16384;
    }

    void addEffect(int i, int j, int k, int l, int i1) {
        if (altFrames == null) {
            altFrames = new AnimationPlayer[10];
        }
        AnimationPlayer effect = new AnimationPlayer(CGame.getSprite(1, i), k, l);
        if (effect != null) {
            effect.playTimes(j, i1);
            // When all 10 slots are busy, the new effect is dropped.
            for (int j1 = 0; j1 < 10; j1++) {
                if (altFrames[j1] == null) {
                    altFrames[j1] = effect;
                    break;
                }
            }

        }
    }

    void updateEffects() {
        if (altFrames != null) {
            for (int i = 0; i < 10; i++) {
                if (altFrames[i] != null) {
                    // Finished effects free their slot for later addEffect calls.
                    if (altFrames[i].isFinished()) {
                        altFrames[i] = null;
                    } else {
                        altFrames[i].update();
                    }
                }
            }

        }
    }

    void drawEffects(Graphics graphics) {
        if (altFrames != null) {
            for (int i = 0; i < 10; i++) {
                if (altFrames[i] != null && altFrames[i].getAnimId() != -1) {
                    altFrames[i].paint(graphics);
                }
            }

        }
    }

    void setButtons(int i) {
        if (spriteList == null) {
            spriteList = new AnimationPlayer[2];
            for (int j = 0; j < 2; j++) {
                spriteList[j] = new AnimationPlayer(CGame.getSprite(1, 1), 0, 0);
            }

        }
        switch (i) {
            case 0:
                spriteList[0].playTimes(0, 6);
                spriteList[1].playTimes(1, 6);
                break;

            case 1:
                spriteList[0].playTimes(2, 3);
                spriteList[1].playTimes(3, 3);
                spawnEffect(3, 1988, -1, 0, 5);
                break;
        }
    }

    void updateButtons() {
        if (spriteList != null) {
            // Both players are released together, and only when both have finished.
            if (spriteList[0].isFinished() && spriteList[1].isFinished()) {
                spriteList[0] = null;
                spriteList[1] = null;
                spriteList = null;
            } else {
                spriteList[0].update();
                spriteList[1].update();
            }
        }
    }

    void drawButton(Graphics graphics, int i) {
        if (spriteList != null) {
            if (spriteList[i].getAnimId() != -1) {
                spriteList[i].setPosition(screenX, screenY);
                spriteList[i].paint(graphics);
            }
        }
    }

    final int getKind() {
        int i = state.kind;
        return i;
    }

    void setFlagMode(boolean flag) {
        if (flag) {
            setFlag(64);
        } else {
            clearFlag(64);
        }
    }

    boolean isUnlocked() {
        // Unlocked means neither bit 2 nor bit 4 of flags is set.
        return (flags & 6) == 0;
    }

    boolean isInView() {
        // posX and posY are converted to whole units, rounding toward zero, before the map lookup;
        // -300 gives -1.
        return map.isBlocked(posX < 0 ? ((-posX) >> 8) * -1 : (posX >> 8) * 1,
                posY >= 0 ? ((posY >> 8) * 1) : (((-posY) >> 8) * -1));
    }

    static void attachBuddy(GameCore owner, Character character) {
        MapLayer m1 = CGame.world;
        // The buddy is placed at the owner's position in whole units, rounded toward zero, and
        // takes the owner's flags, type and level.
        GameCore buddy = m1.addObject(new int[]{20003, character.uid,
                    owner.posX < 0 ? ((-owner.posX) >> 8) * -1 : ((owner.posX >> 8) * 1),
                    owner.posY >= 0 ? (((owner.posY >> 8) * 1)) : (((-owner.posY) >> 8) * -1),
                    3, owner.flags, owner.type, owner.level});
        if (buddy != null) {
            buddy.state = character;
            buddy.update();
            owner.buddyActor = buddy;
        }
    }

    static int readBuddy(byte buf[], int i) {
        int j = GLLib.S(buf, i);
        i += 4;
        int k = GLLib.S(buf, i);
        i += 4;
        Character character = new Character();
        // The character is always parsed, so the returned offset is right even when no owner is
        // found.
        i = character.read(buf, i);
        character.uid = j;
        GameCore owner = CGame.findObject(10001, k);
        if (owner != null) {
            // The local player's buddy uses the stored pet info instead of the parsed character.
            if (owner == player && CGame.getPetInfo() != null) {
                attachBuddy(owner, CGame.getPetInfo());
            } else {
                // Another owner's previous buddy is released before the new one is attached.
                if (owner.buddyActor != null) {
                    owner.buddyActor.release();
                    owner.buddyActor = null;
                }
                attachBuddy(owner, character);
            }
        }
        return i;
    }

    GameCore getParent() {
        return buddyActor;
    }

    boolean hasAction() {
        return isSpecialA() || isSpecialB() || findSlot() >= 0;
    }

    static boolean hasActionFor(Character character) {
        return isSpecialAFor(character) || isSpecialBFor(character) || findSlotFor(character) >= 0;
    }

    int findSlot() {
        return findSlotFor(state);
    }

    static int findSlotFor(Character character) {
        int slot = -1;
        if (character != null) {
            // A negative slotIndex means the slot is not yet resolved. The first statTotals match
            // ends the search, and it is cached only when its name is non-empty.
            if (character.slotIndex < 0) {
                for (int i = 0; i < 7; i++) {
                    if (statTotals[i] == character.typeId) {
                        if (nameTable[i] != null && nameTable[i].length() != 0) {
                            character.slotIndex = i;
                            slot = i;
                        }
                        return slot;
                    }
                }
                return slot;
            }
            // A cached slot whose name has been cleared is reset and returned as -1.
            if (nameTable[character.slotIndex] == null || nameTable[character.slotIndex].length() == 0) {
                character.slotIndex = -1;
            }
            slot = character.slotIndex;
        }
        return slot;
    }

    boolean isSpecialA() {
        boolean flag = false;
        if (state != null) {
            flag = state.typeId == 28869 && CGame.isSpecialEnabled();
        }
        return flag;
    }

    static boolean isSpecialAFor(Character character) {
        boolean flag = false;
        if (character != null) {
            flag = character.typeId == 28869 && CGame.isSpecialEnabled();
        }
        return flag;
    }

    boolean isSpecialB() {
        boolean flag = false;
        if (state != null) {
            flag = state.typeId == 28908 && specialText != null && specialText.length() != 0;
        }
        return flag;
    }

    static boolean isSpecialBFor(Character character) {
        boolean flag = false;
        if (character != null) {
            flag = character.typeId == 28908 && specialText != null && specialText.length() != 0;
        }
        return flag;
    }

    boolean isTypeX() {
        boolean flag = false;
        if (state != null) {
            flag = state.typeId == 28995;
        }
        return flag;
    }

    boolean isTypeGroup() {
        boolean flag = false;
        if (state != null) {
            flag = state.typeId == 28967 || state.typeId == 28969 || state.typeId == 28971 || state.typeId == 28968 || state.typeId == 28970 || state.typeId == 28972 || state.typeId == 28965 || state.typeId == 28966 || state.typeId == 28871 || state.typeId == 28872 || state.typeId == 28873
                    || state.typeId == 29193;
        }
        return flag;
    }

    void startTimer(int i) {
        // A running timer, or flag 64 set through setFlagMode, is neither restarted nor extended.
        if (hasFlag(64)) {
            return;
        }
        if (i > 0) {
            setFlag(64);
            hidden = i;
        }
    }

    void tickTimer() {
        if (hidden > 0) {
            // Flag 64 is cleared only when the countdown reaches zero.
            if (--hidden <= 0) {
                clearFlag(64);
            }
        }
    }

    boolean hasCharges() {
        boolean flag = false;
        switch (type) {
            case 10001: {
                // Each type keeps its charges at a different counters index, and clearCharges must
                // use the same index. Other types report no charges.
                flag = counters[1] > 0;
                break;
            }

            case 20000: {
                flag = counters[5] > 0;
                break;
            }

            case 20001: {
                flag = counters[6] > 0;
                break;
            }

            case 20002: {
                flag = counters[0] > 0;
                break;
            }
        }
        return flag;
    }

    void clearCharges() {
        switch (type) {
            case 10001: {
                counters[1] = 0;
                break;
            }

            case 20000: {
                counters[5] = 0;
                break;
            }

            case 20001: {
                counters[6] = 0;
                break;
            }

            case 20002: {
                counters[0] = 0;
                break;
            }
        }
    }

    final int readTypeData(byte buf[], int i) {
        switch (type) {
            case 10001:
                i = readPlayerData(buf, i);
                break;

            case 20000:
                i = readMobData(buf, i);
                break;

            case 20001:
                i = readNpcData(buf, i);
                break;

            case 20002:
                i = readDropData(buf, i);
                break;
        }
        // Every read resets active; markStateDirty sets it again for every type except 10000.
        active = false;
        return i;
    }

    final void markStateDirty() {
        if (type != 10000) {
            active = true;
        }
    }

    final void readCounters(byte buf[]) {
        if (isDead()) {
            return;
        }
        int i = GLLib.R(buf, 11);
        int j = GLLib.R(buf, 13);
        int k = 16;
        int l = GLLib.P(buf, 15);
        // One command is sent per step. The step count is at offset 15, and the delta byte pairs
        // follow from offset 16.
        for (int i1 = 0; i1 < l; i1++) {
            cachedBytes = getCommandBytes(10, 0);
            byte dx = GLLib.O(buf, k++);
            byte dy = GLLib.O(buf, k++);
            int j1 = dx >= 0 ? dx : -dx;
            // Shifting the magnitude and then reapplying the sign scales a signed byte delta by
            // 256, so dx = -3 becomes -768.
            j1 <<= 8;
            j1 *= (dx >= 0 ? 1 : -1);
            int k1 = dy >= 0 ? dy : -dy;
            k1 <<= 8;
            k1 *= dy >= 0 ? 1 : -1;
            GLLib.a(cachedBytes, 2, (short) j1);
            GLLib.a(cachedBytes, 4, (short) k1);
            // The position accumulates the deltas, so each command carries the running position
            // rather than the start.
            i += dx;
            GLLib.a(cachedBytes, 6, (short) i);
            j += dy;
            GLLib.a(cachedBytes, 8, (short) j);
            sendCommand(cachedBytes, 0, GLLib.I(cachedBytes, 0) & 0xff);
        }

    }

    final void writeSlot(int i, int j, byte buf[], int k) {
        if (isDead()) {
            return;
        }
        // For type 10000 the byte after the list selects the path: 1 applies orders directly, and
        // any other value stores and records the list.
        if (type == 10000 && 1 == readCompactInt(buf, k)) {
            readSlots(buf, k);
        } else if (type == 10000) {
            readSlotsAt(i, j, buf, k);
        } else {
            // The length covers an 11-byte header plus the whole list; for 2 targets the list is
            // 19 bytes and the request is 30.
            int l = (GLLib.O(buf, k) & 0xff) * 8 + 1 + 2;
            cachedBytes = getCommandBytes(11 + l, 1);
            GLLib.a(cachedBytes, 2, (short) i);
            GLLib.a(cachedBytes, 4, (short) j);
            GLLib.a(cachedBytes, 6, (byte) -1);
            GLLib.i(cachedBytes, 7, -1);
            System.arraycopy(buf, k, cachedBytes, 11, l);
            // Replaces the -1 defaults with the first entry's code and id. The list is copied to
            // offset 11, so they sit at offsets 12 and 13.
            GLLib.a(cachedBytes, 6, GLLib.O(cachedBytes, 12));
            GLLib.i(cachedBytes, 7, GLLib.S(cachedBytes, 13));
            sendCommand(cachedBytes, 0, GLLib.I(cachedBytes, 0) & 0xff);
        }
    }

    void applyHit(GameCore source, int i, int j, int k, boolean react, boolean showStatus, boolean applyOrder, boolean notify) {
        // Flag 16 discards the hit entirely: no display, no order and no reaction.
        if ((j & 16) != 0) {
            return;
        }
        // Flag bit 1 selects a negative amount.
        int i1 = ((j & 1) == 0) ? 1 : -1;
        i1 *= k;
        if (notify) {
            // The hit is shown only when the player is the target or the source, or when the
            // source is the player's buddy.
            if (this == player || source == player || player != null && player.buddyActor == source) {
                CGame.showHit(source, this, i, i1, j);
            }
        }
        if (applyOrder) {
            sendOrder(i1, j, source);
        }
        if (showStatus && i != -1) {
            spawnStatusEffect(i);
        }
        // Damage reactions need a negative amount, react set, a living target and isCombatant
        // true.
        if (i1 < 0 && react && !isDead() && isCombatant()) {
            onDamaged();
            afterDamaged();
        }
        if (type == 10000 && source != null) {
            if (i1 < 0 && !isDead()) {
                CGame.onPlayerHurt();
            }
        }
    }

    void onKey(int i, int j) {
        if (state == null) {
            return;
        }
        state.addBuff(i, j);
        if (this == player) {
            CGame.showMessage(CGame.colorText(654, 4, false) + CGame.getText(1203) + CGame.colorText(Codes.nameIdOf(Codes.indexOf(i)), 2, false));
        } else {
            CGame.showMessage(CGame.colorText(state.getNameId(), 4, false) + CGame.getText(1203) + CGame.colorText(Codes.nameIdOf(Codes.indexOf(i)), 2, false));
        }
        // Buff 33586 also sets flipped, which onKeyRelease undoes.
        if (33586 == i) {
            flipped = true;
        }
    }

    void setAttr(int i, int j, int k) {
        if (state != null) {
            state.setAttribute(i, j, k);
        }
    }

    void onKeyRelease(int i) {
        if (state != null) {
            state.removeBuff(i);
        }
        if (this == player) {
            CGame.showMessage(CGame.colorText(Codes.nameIdOf(Codes.indexOf(i)), 2, false) + CGame.getText(1204));
        } else {
            CGame.showMessage(CGame.colorText(state.getNameId(), 4, false) + CGame.getText(1205) + CGame.colorText(Codes.nameIdOf(Codes.indexOf(i)), 2, false) + CGame.getText(1204));
        }
        if (33586 == i) {
            flipped = false;
        }
    }

    void setValue(int i, long l, int j) {
        if (i != 0) {
            spawnEffect(4, 1979, i, 3, 3);
        }
        if (state != null) {
            state.lastGain = l;
            if (type == 10000) {
                CGame.showGain(i, CGame.getText(654));
                // Only when j is 69 is a message with the amount also posted.
                if (j == 69) {
                    CGame.postMessage(2, CGame.formatText(2024, "{105}", Integer.toString(i)));
                }
            }
            if (type == 20003 && i != 0) {
                CGame.showGain(i, state.getName());
            }
        }
    }

    void setBonus(int i, int j, int k, long l) {
        if (state != null) {
            state.level = i;
            state.experience = l;
            // Current and maximum HP, and current and maximum MP, get the same values, so the
            // entity ends full.
            state.setHp(j);
            state.setMaxHp(j);
            state.setMp(k);
            state.setMaxMp(k);
        }
        if (this == player && CGame.isBoosting()) {
            CGame.boostTimer = 300000L;
        }
        setButtons(1);
    }

    static void notifyType(int i) {
        Character.notifyEvent(i);
    }

    static void applyTypeEvent(int i, int j) {
        switch (i) {
            case 131: {
                Character.setPrimaryValue(j);
                break;
            }

            case 132: {
                Character.setSecondaryValue(j);
                break;
            }
        }
    }

    void readExtra(byte buf[], int i) {
        int j = GLLib.S(buf, 11);
        int k = GLLib.R(buf, 15);
        int l = GLLib.R(buf, 17);
        // The int and two shorts read at offsets 11, 15 and 17 span 8 bytes, so this skip matches
        // them when i starts at 11.
        i += 4 + 2 + 2;
        switch (type) {
            case 10000: {
                int i1 = GLLib.R(buf, i);
                i += 2;
                int j1 = GLLib.R(buf, i);
                i += 2;
                placeAt(j, i1, j1, k, l);
                break;
            }

            case 20000: {
                int k1 = GLLib.P(buf, i++);
                int l1 = GLLib.S(buf, i);
                i += 4;
                relocate(j, k, l, k1, l1);
                break;
            }
        }
    }

}
