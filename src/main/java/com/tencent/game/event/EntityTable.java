/*
 * Describes entries the player can use, as Page objects backed by a static row table read from one
 * byte buffer, in the same header and offset format as the other loaders. Each instance stores its
 * row index in subType and caches icon, group, cost, name, description, level limit and its own
 * cooldown length. Getters for the other fields read the row on each call. One static cooldown
 * pair is shared by every instance: resetCooldown starts it, tickCooldown runs it down, and
 * computeAction and drawHealthBar consult it. readRecord rebuilds an instance from a big-endian
 * saved record instead of the constructor.
 */
package com.tencent.game.event;

class EntityTable
extends Page {
    int group;
    int lastValue;
    int baseCost;
    int limit;
    static int cooldown = 0;
    static int cooldownStart = 0;
    static byte[] data;
    static int version;
    static int entryCount;
    static int[] offsets;
    static final int[][] nameIds = new int[][]{{2298, 2299, 2300}, {2298, 2301, 2302}, {2298, 2303, 2304}, {2298, 2305, 2306}};

    EntityTable() {
        this.flags |= 0x40000;
    }

    /**
     * The id must exist in the loaded table. maxHealth takes the row's own cooldown from field 13,
     * which drawHealthBar uses as the bar maximum against health.
     */
    EntityTable(int id) {
        this.key = id;
        this.subType = EntityTable.findIndex(id);
        this.posY = EntityTable.readIcon(this.subType);
        this.posX = 2;
        this.group = EntityTable.readGroup(this.subType);
        this.lastValue = 0;
        this.baseCost = EntityTable.readBaseCost(this.subType);
        this.name = EntityTable.readName(this.subType);
        this.description = EntityTable.readDescription(this.subType);
        this.limit = EntityTable.readLevelLimit(this.subType);
        this.maxHealth = EntityTable.readCooldown(this.subType);
        this.markFlags();
    }

    /**
     * Returns a status code from checks run in order, and the first failure wins: 14 with no live
     * player, 15 when equipment is needed but missing, 6 when a status blocks, then the target
     * rule, the casting state, cooldowns and rank. 0 means usable.
     */
    int computeAction(Unit unit) {
        boolean singleCheck;
        if (Unit.player == null || Unit.player.isDead()) {
            return 14;
        }
        if (this.getEquipmentNeed() != 0 && !Unit.player.state.hasEquipment()) {
            return 15;
        }
        // && binds tighter than ||: status 8 always blocks, while status 4 blocks only when
        // getEquipmentNeed is nonzero.
        if (Unit.player.state.hasStatus(8) || Unit.player.state.hasStatus(4) && this.getEquipmentNeed() != 0) {
            return 6;
        }
        // Target rule 1 (row field 18) needs a unit with flag 0x200000, and returns 18 without a
        // unit. Values 0 and 2 pass. Any other value fails with 2.
        switch (this.getTargetRule()) {
            case 1: {
                if (unit == null) {
                    return 18;
                }
                singleCheck = unit.isHostile();
                break;
            }
            case 0: 
            case 2: {
                singleCheck = true;
                break;
            }
            default: {
                singleCheck = false;
            }
        }
        if (!singleCheck) {
            return 2;
        }
        // This entry is being cast, but the cast has no target.
        if (this.key == CGame.castingSkillId && CGame.getCastTarget() == null) {
            return 6;
        }
        if (!this.isDead()) {
            return 1;
        }
        // While the shared cooldown runs, the entry being cast reports 0 and every other entry
        // reports 1.
        if (!this.isCooldownOver()) {
            return this.key == CGame.castingSkillId ? 0 : 1;
        }
        // Both rank limits must be strictly below the player's rankValue, and points must reach
        // both getPointsNeeded and getGroup. Example: limits 3 and 5 with rankValue 6 pass;
        // needing 10 points with group 20 and 15 points gives 4; rankValue 5 gives 5.
        if (this.getRankLimit() < Unit.player.state.rankValue && this.getSecondRankLimit() < Unit.player.state.rankValue) {
            if (this.getPointsNeeded() <= Unit.player.state.points && this.getGroup() <= Unit.player.state.points) {
                return 0;
            }
            return 4;
        }
        return 5;
    }

    @Override
    int apply(Unit unit) {
        return this.computeAction(unit);
    }

    @Override
    void drawHealthBar(Graphics g, int y, int i) {
        // The entry's own bar shows only while isDead is false and health exceeds the shared
        // cooldown. Otherwise the shared bar shows, but only while it runs and not for the entry
        // being cast. Example: health 500 against a shared 800 falls through to the shared bar.
        if (!this.isDead() && this.health > EntityTable.cooldown) {
            CGame.drawBar(g, this.maxHealth, this.health, y, i);
        } else if (!this.isCooldownOver() && this.key != CGame.castingSkillId) {
            CGame.drawBar(g, EntityTable.cooldownStart, EntityTable.cooldown, y, i);
        }
    }

    @Override
    void spawn() {
        // Starts the shared cooldown from this row after the base spawn, so isCooldownOver stays
        // false until tickCooldown brings it to zero or below, unless the row value is already 0
        // or less.
        super.spawn();
        this.resetCooldown();
    }

    /**
     * Same layout as the other loaders: version, count, one unsigned-short offset per row, then
     * the rows; offsets count from the end of the offset table.
     */
    static void load(byte[] buffer) {
        version = GLLib.readShortAt(buffer, 0);
        entryCount = GLLib.readShortAt(buffer, 2);
        offsets = new int[entryCount];
        int dataOffset = 4;
        for (int i = 0; i < entryCount; ++i) {
            EntityTable.offsets[i] = GLLib.readUShortAt(buffer, dataOffset);
            dataOffset += 2;
        }
        data = new byte[buffer.length - dataOffset];
        System.arraycopy(buffer, dataOffset, data, 0, data.length);
    }

    static void unload() {
        data = null;
        offsets = null;
    }

    static final boolean isLoaded() {
        return data != null;
    }

    /**
     * Returns -1 for an unknown id; the read methods then index offsets[-1] and throw.
     */
    static final int findIndex(int id) {
        for (int i = 0; i < entryCount; ++i) {
            if (EntityTable.readId(i) != id) continue;
            return i;
        }
        return -1;
    }

    static final int readId(int entryIndex) {
        return GLLib.readUShortAt(data, offsets[entryIndex] + 0);
    }

    /**
     * Row fields used here: 0 id, 2 equipment need, 4 name column, 5 max value, 9 shared cooldown
     * and 13 own cooldown as ints, 18 target rule, 24 icon, 25 points needed, 27 and 31 rank
     * limits, 29 group, 34 level limit, 35 flag bits, 36 base cost, 37 name.
     */
    static final int readBaseCost(int entryIndex) {
        return GLLib.readByteAt(data, offsets[entryIndex] + 36);
    }

    static final String readName(int entryIndex) {
        int offset = offsets[entryIndex] + 37;
        int nameLen = GLLib.readUShortAt(data, offset);
        offset += 2;
        return GLLib.decodeWithCharset(data, offset, nameLen, "UTF-16LE");
    }

    static final String readDescription(int entryIndex) {
        // The name length is skipped as a byte count. With a name length of 8, the description
        // length is read at row offset 47, and its text starts at 49.
        int offset = offsets[entryIndex] + 37;
        offset += 2 + GLLib.readUShortAt(data, offset);
        int descLen = GLLib.readUShortAt(data, offset);
        return GLLib.decodeWithCharset(data, offset += 2, descLen, "UTF-16LE");
    }

    static final int readIcon(int entryIndex) {
        return GLLib.readByteAt(data, offsets[entryIndex] + 24);
    }

    static final int readEquipmentNeed(int entryIndex) {
        return GLLib.readUByteAt(data, offsets[entryIndex] + 2);
    }

    static final int readNameColumn(int entryIndex) {
        return GLLib.readUByteAt(data, offsets[entryIndex] + 4);
    }

    static final int readMaxValue(int entryIndex) {
        return GLLib.readUByteAt(data, offsets[entryIndex] + 5);
    }

    // Unit reads the fields below by row: 6 the frame of the skill's floating name in the effect
    // sprite, 7 the cast time in ms, 19 the most targets hit, 20 the side of the hit area in
    // cells, 21 to 23 the hit, status and casting effect ids (negative: none).
    static final int readNameFrame(int entryIndex) {
        return GLLib.readUByteAt(data, offsets[entryIndex] + 6);
    }

    static final int readCastTime(int entryIndex) {
        return GLLib.readUShortAt(data, offsets[entryIndex] + 7);
    }

    static final int readSharedCooldown(int entryIndex) {
        return GLLib.readIntAt(data, offsets[entryIndex] + 9);
    }

    static final int readCooldown(int entryIndex) {
        return GLLib.readIntAt(data, offsets[entryIndex] + 13);
    }

    static final int readAt17(int entryIndex) {
        // The 0xFF mask keeps the value in 0 to 255, as in readMaxTargets and readAreaSize.
        return GLLib.readByteAt(data, offsets[entryIndex] + 17) & 0xFF;
    }

    static final int readTargetRule(int entryIndex) {
        // Unmasked, so a negative byte reaches the default branch in computeAction and fails with
        // 2.
        return GLLib.readByteAt(data, offsets[entryIndex] + 18);
    }

    static final int readMaxTargets(int entryIndex) {
        return GLLib.readByteAt(data, offsets[entryIndex] + 19) & 0xFF;
    }

    static final int readAreaSize(int entryIndex) {
        return GLLib.readByteAt(data, offsets[entryIndex] + 20) & 0xFF;
    }

    static final int readHitEffect(int entryIndex) {
        return GLLib.readByteAt(data, offsets[entryIndex] + 21);
    }

    static final int readStatusEffect(int entryIndex) {
        return GLLib.readByteAt(data, offsets[entryIndex] + 22);
    }

    static final int readCastEffect(int entryIndex) {
        return GLLib.readByteAt(data, offsets[entryIndex] + 23);
    }

    static final int readPointsNeeded(int entryIndex) {
        return GLLib.readShortAt(data, offsets[entryIndex] + 25);
    }

    static final int readRankLimit(int entryIndex) {
        return GLLib.readShortAt(data, offsets[entryIndex] + 27);
    }

    static final int readGroup(int entryIndex) {
        return GLLib.readShortAt(data, offsets[entryIndex] + 29);
    }

    static final int readSecondRankLimit(int entryIndex) {
        return GLLib.readShortAt(data, offsets[entryIndex] + 31);
    }

    static final int readAt33(int entryIndex) {
        return GLLib.readByteAt(data, offsets[entryIndex] + 33);
    }

    static final int readLevelLimit(int entryIndex) {
        return GLLib.readUByteAt(data, offsets[entryIndex] + 34);
    }

    static final int readFlagBits(int entryIndex) {
        return GLLib.readUByteAt(data, offsets[entryIndex] + 35);
    }

    static final boolean isSingleAt(int entryIndex) {
        return EntityTable.readTargetRule(entryIndex) == 1;
    }

    /**
     * Drops by GLLib.frameTime per call while positive. It can go below zero, which isCooldownOver still
     * treats as over.
     */
    static void tickCooldown() {
        if (EntityTable.cooldown > 0) {
            EntityTable.cooldown -= GLLib.frameTime;
        }
    }

    static final boolean isCooldownOver() {
        return EntityTable.cooldown <= 0;
    }

    final int getEquipmentNeed() {
        return EntityTable.readEquipmentNeed(this.subType);
    }

    final int getNameColumn() {
        return EntityTable.readNameColumn(this.subType);
    }

    final int getMaxValue() {
        return EntityTable.readMaxValue(this.subType);
    }

    final int getLastValue() {
        return this.lastValue;
    }

    final int getNameFrame() {
        return EntityTable.readNameFrame(this.subType);
    }

    final int getCastTime() {
        return EntityTable.readCastTime(this.subType);
    }

    final int getAt17() {
        return EntityTable.readAt17(this.subType);
    }

    final int getTargetRule() {
        return EntityTable.readTargetRule(this.subType);
    }

    final int getPointsNeeded() {
        return EntityTable.readPointsNeeded(this.subType);
    }

    final int getRankLimit() {
        return EntityTable.readRankLimit(this.subType);
    }

    final int getGroup() {
        return this.group;
    }

    final int getSecondRankLimit() {
        return EntityTable.readSecondRankLimit(this.subType);
    }

    final int getBaseCost() {
        return this.baseCost;
    }

    final int getFlagBits() {
        return EntityTable.readFlagBits(this.subType);
    }

    /**
     * Rows are picked by profession (0 to 3) and columns by getNameColumn (0 to 2).
     */
    final String getLabelName() {
        return CGame.getString(nameIds[Unit.player.state.profession][this.getNameColumn()]);
    }

    final String getHint() {
        // The hint icon appears only when the player's level has reached the entry's level limit,
        // lastValue differs from the row's max value, and CGame.isSkillQueued does not report this
        // entry.
        if (this.limit <= Unit.player.state.level && this.lastValue != this.getMaxValue() && !CGame.isSkillQueued(this)) {
            return CGame.iconString(1, 23);
        }
        return "";
    }

    final int getLimit() {
        return this.limit;
    }

    final String getFullText() {
        // Joins label, name, the icon string for posY and the hint, which is empty when getHint's
        // conditions fail.
        return this.getLabelName() + this.getName() + CGame.iconString(2, this.posY) + this.getHint();
    }

    final boolean hasNoEquipmentNeed() {
        return this.getEquipmentNeed() == 0;
    }

    final void resetCooldown() {
        // Both fields take the same value, so drawHealthBar draws the shared bar full at its
        // start.
        EntityTable.cooldownStart = EntityTable.readSharedCooldown(this.subType);
        EntityTable.cooldown = EntityTable.readSharedCooldown(this.subType);
    }

    static final void clearCooldowns() {
        // Zero counts as over in isCooldownOver, so no entry is held back afterwards.
        EntityTable.cooldownStart = 0;
        EntityTable.cooldown = 0;
    }

    final boolean isSingle() {
        return this.getTargetRule() == 1;
    }

    boolean hasFlag(int bit) {
        // Tests one bit of the row's flag byte; hasFlag(3) checks mask 0x08.
        return (this.getFlagBits() & 1 << bit) != 0;
    }

    final void markFlags() {
        this.flags |= 0x40000;
    }

    /**
     * Reads 14 big-endian bytes: key, lastValue, maxHealth, group, limit and health, and returns
     * the offset after them, so a read from offset 100 returns 114. group and limit come from the
     * record, not the row.
     */
    int readRecord(byte[] data, int offset, int type) {
        this.key = GLLib.readUShortBE(data, offset);
        offset += 2;
        this.lastValue = GLLib.readUByteBE(data, offset);
        ++offset;
        this.maxHealth = GLLib.readIntBE(data, offset);
        offset += 4;
        this.group = GLLib.readUShortBE(data, offset);
        offset += 2;
        this.limit = GLLib.readUByteBE(data, offset);
        ++offset;
        this.health = GLLib.readIntBE(data, offset);
        offset += 4;
        // The key must exist in the loaded table, since the row supplies the icon and name.
        this.subType = EntityTable.findIndex(this.key);
        this.posY = EntityTable.readIcon(this.subType);
        this.posX = 2;
        this.name = EntityTable.readName(this.subType);
        // Only records with positive health are passed to addToPool.
        if (this.health > 0) {
            this.addToPool(this);
        }
        // A zero in row field 17 sets flag bit 1; the two high flag bits and level are set for
        // every record.
        if (this.getAt17() == 0) {
            this.flags |= 1;
        }
        this.flags |= 0x4000000;
        this.flags |= 0x8000000;
        this.level = type;
        return offset;
    }

}
