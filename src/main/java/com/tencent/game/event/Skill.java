/*
 * Skill entries are Page items backed by one shared binary table that load fills: a version and
 * entry count, then an int offset per entry, then the record bytes. Static accessors decode record
 * fields by table index. Each instance resolves that index into subType when built and shares
 * per-index counters and cooldowns with every other instance of the same entry. A single global
 * cooldown is shared across all skills. load must run before any instance is built or queried. A
 * successful use calls spawn, which starts both cooldowns; decay and tickGlobalCooldown then count
 * them down by frame time.
 */
package com.tencent.game.event;

import java.util.Vector;

class Skill extends Page
{

    static byte[] data;
    /**
     * Offsets index into data, which starts after the offset table, not into the raw array passed
     * to load.
     */
    static int[] offsets;
    static int version;
    static int entryCount;
    /**
     * globalCooldown counts down in milliseconds, and globalCooldownMax keeps the full span so
     * drawHealthBar can show progress.
     */
    static int globalCooldown;
    static int globalCooldownMax;
    /**
     * Sized to entryCount and indexed by subType; load recreates them zero-filled.
     */
    static short[] counters;
    static int[] cooldowns;
    int mode;

    Skill()
    {
        flags |= 0x10000;
    }

    /**
     * The id must exist in the loaded table; an unknown id gives subType -1 and getIcon then
     * throws ArrayIndexOutOfBoundsException.
     */
    Skill(int id, int level, int counter, int mode)
    {
        key = id;
        subType = findIndex(id);
        posX = 0;
        posY = getIcon(subType);
        name = readName(subType);
        description = readDescription(subType);
        health = 0;
        // maxHealth holds the entry's full cooldown in milliseconds, which spawn copies into
        // cooldowns and drawHealthBar uses as the bar's total.
        maxHealth = getCooldown();
        amount = counter;
        this.level = level;
        this.mode = mode;
        initFlags();
    }

    /**
     * Returns 0 when usable, otherwise the code of the first failed check in this order: 14 when
     * there is no player or the player is dead, 17 when the player's level is outside the entry's
     * range, 21 when the player owns it without both flags, 7, 9, then 11 while a cooldown is
     * running. For example, cooldowns[subType] = 500 makes isDead false, so the result is 11.
     */
    int actionFor(Unit owner)
    {
        if(Unit.player == null || Unit.player.isDead())
            return 14;
        if(Unit.player.state.level < getMinPlayerLevel() || Unit.player.state.level > getMaxPlayerLevel())
            return 17;
        if(owner == Unit.player && (!isFlag40() || !isFlagForMode()))
            return 21;
        if(Character.hasFlagMask(2))
            return 7;
        if(Unit.isAutoMode() && !isFlag80())
            return 9;
        return !isDead() || !isGlobalReady() ? 11 : 0;
    }

    @Override
    int apply(Unit target)
    {
        return use(target, false, false, 0);
    }

    /**
     * Kinds 5 and 59 skip actionFor and return fixed codes. Kind 134 never calls spawn, so no
     * cooldown starts on that path. With durationOverride <= 0 it only queues a confirmation
     * dialog whose action carries this skill and the override.
     */
    int use(Unit target, boolean force, boolean showFxOverride, int durationOverride)
    {
        switch(getKind())
        {
        case 5:
            CGame.handleKind5Skill();
            return 13;

        case 59:
            CGame.handleKind59Skill();
            return 22;
        }
        int code = actionFor(target);
        if(code != 0)
            return code;
        if(getKind() == 134)
            if(durationOverride > 0)
                CGame.useSkillWithValue(level, durationOverride, force);
            else
            {
                Vector data = new Vector();
                data.addElement(this);
                data.addElement(new Integer(durationOverride));
                CGame.showDialog(CGame.getText(1976), CGame.getText(1977), "1000", 0, 6, CGame.createAction(1601, data), false);
            }
        else
        {
            // spawn runs before the game is told of the use, so the cooldowns are already set when
            // it reacts.
            spawn();
            if(showFxOverride)
                CGame.useSkillWithCounter(level, getCounter(), force);
            else
                CGame.useSkill(level, force);
        }
        // Reached only when code is 0.
        return code;
    }

    @Override
    void drawSprite(Graphics g, int x, int y)
    {
        CGame.drawSkillIcon(g, posX, posY, x, y, amount);
    }

    @Override
    void draw(Graphics g, int x, int y)
    {
        // Unlike drawSprite, draws column 0 and the shared per-entry counter instead of this
        // instance's amount.
        CGame.drawSkillIcon(g, 0, posY, x, y, counters[subType]);
    }

    @Override
    void drawHealthBar(Graphics g, int x, int y)
    {
        // The entry's own bar is drawn only while it outlasts the global one. For example, own
        // 3000 with global 1000 draws own over maxHealth; own 0 with global 1000 draws the global
        // bar.
        if(!isDead() && cooldowns[subType] > globalCooldown)
            CGame.drawCooldown(g, maxHealth, cooldowns[subType], x, y);
        else
        if(!isGlobalReady())
            CGame.drawCooldown(g, globalCooldownMax, globalCooldown, x, y);
    }

    @Override
    void spawn()
    {
        // Sets the entry's cooldown to the full value, pools the item, then starts the global
        // cooldown at this entry's duration.
        cooldowns[subType] = maxHealth;
        addToPool(this);
        resetCooldowns();
    }

    @Override
    void decay()
    {
        // Steps by GLLib.frameTime and may go below zero; isDead treats any value <= 0 as
        // expired.
        if(cooldowns[subType] > 0)
            cooldowns[subType] -= GLLib.frameTime;
    }

    @Override
    boolean isDead()
    {
        return cooldowns[subType] <= 0;
    }

    /**
     * For example, entryCount 2 reads offsets at bytes 4 to 11, so data becomes rawData[12..] with
     * length rawData.length - 12. globalCooldown is not reset here.
     */
    static void load(byte rawData[])
    {
        version = GLLib.readShortAt(rawData, 0);
        entryCount = GLLib.readShortAt(rawData, 2);
        offsets = new int[entryCount];
        counters = new short[entryCount];
        cooldowns = new int[entryCount];
        int pos = 4;
        for(int i = 0; i < entryCount; i++)
        {
            offsets[i] = GLLib.readIntAt(rawData, pos);
            pos += 4;
        }

        data = new byte[rawData.length - pos];
        System.arraycopy(rawData, pos, data, 0, data.length);
    }

    static void unload()
    {
        data = null;
        offsets = null;
        counters = null;
        cooldowns = null;
    }

    static final boolean isLoaded()
    {
        return data != null;
    }

    static void tickGlobalCooldown()
    {
        if(globalCooldown > 0)
            globalCooldown -= GLLib.frameTime;
    }

    static final boolean isGlobalReady()
    {
        return globalCooldown <= 0;
    }

    /**
     * Linear scan; with duplicate ids the first index wins, and -1 means the id is absent.
     */
    static final int findIndex(int id)
    {
        for(int i = 0; i < entryCount; i++)
            if(getId(i) == id)
                return i;

        return -1;
    }

    /**
     * Record layout from its offset: id u16 at 0, group u16 at 3, icon at 5, min level at 6, max
     * level at 7, cooldown and duration seconds at 8 and 9, type at 10, category u16 at 11, then
     * length-prefixed UTF-16LE name and description from 13.
     */
    static final int getId(int index)
    {
        return GLLib.readUShortAt(data, offsets[index] + 0);
    }

    static final int getGroup(int index)
    {
        return GLLib.readUShortAt(data, offsets[index] + 3);
    }

    static final int getIcon(int index)
    {
        return GLLib.readUByteAt(data, offsets[index] + 5);
    }

    static final int getMinLevel(int index)
    {
        return GLLib.readUByteAt(data, offsets[index] + 6);
    }

    static final int getMaxLevel(int index)
    {
        return GLLib.readUByteAt(data, offsets[index] + 7);
    }

    /**
     * The stored byte is whole seconds, so 5 gives 5000 ms and the largest value is 255000 ms.
     */
    static final int getCooldownMs(int index)
    {
        return GLLib.readUByteAt(data, offsets[index] + 8) * 1000;
    }

    static final int getDurationMs(int index)
    {
        return GLLib.readUByteAt(data, offsets[index] + 9) * 1000;
    }

    static final int getType(int index)
    {
        return GLLib.readUByteAt(data, offsets[index] + 10);
    }

    static final int getCategory(int index)
    {
        return GLLib.readUShortAt(data, offsets[index] + 11);
    }

    static final int getExtra(int index)
    {
        return GLLib.readUShortAt(data, skipSection(index, 19));
    }

    /**
     * Steps past the name, then past the description, and adds i - 15. With nameLen 4 and descLen
     * 6 the description ends at offset+27; i = 19 returns offset+31, four bytes further on.
     */
    static final int skipSection(int index, int i)
    {
        int pos = offsets[index] + 13;
        pos += GLLib.readUShortAt(data, pos) + 2;
        GLLib.readUShortAt(data, pos);
        return pos + (GLLib.readUShortAt(data, pos) + 2) - 15 + i;
    }

    static final String readName(int id)
    {
        // Only this reader guards a negative index, so getName of an unknown id gives "" while
        // getDescription of one throws.
        if(id < 0)
            return "";
        int offset = offsets[id];
        offset += 13;
        int length = GLLib.readUShortAt(data, offset);
        offset += 2;
        // The length prefix counts bytes, not characters, and is passed unchanged as the decode
        // length.
        String s = GLLib.decodeWithCharset(data, offset, length, "UTF-16LE");
        return s;
    }

    static final String readDescription(int id)
    {
        int offset = offsets[id];
        offset += 13;
        int nameLength = GLLib.readUShortAt(data, offset);
        offset += 2;
        offset += nameLength;
        int descLength = GLLib.readUShortAt(data, offset);
        offset += 2;
        String s = GLLib.decodeWithCharset(data, offset, descLength, "UTF-16LE");
        return s;
    }

    static String getName(int id)
    {
        return readName(findIndex(id));
    }

    static String getDescription(int id)
    {
        return readDescription(findIndex(id));
    }

    @Override
    int getPriority()
    {
        return getGroup(subType);
    }

    final int getMinPlayerLevel()
    {
        return getMinLevel(subType);
    }

    final int getMaxPlayerLevel()
    {
        return getMaxLevel(subType);
    }

    final int getCooldown()
    {
        return getCooldownMs(subType);
    }

    final int getDuration()
    {
        return getDurationMs(subType);
    }

    final void resetCooldowns()
    {
        // Both get the same value so the global bar starts full.
        globalCooldownMax = getDuration();
        globalCooldown = getDuration();
    }

    /**
     * Clears only the global cooldown; clearTimers clears the per-entry cooldowns.
     */
    static final void clearCooldowns()
    {
        globalCooldownMax = 0;
        globalCooldown = 0;
    }

    static final void clearCounters()
    {
        for(int i = 0; i < entryCount; i++)
            counters[i] = 0;

    }

    static final void clearTimers()
    {
        for(int i = 0; i < entryCount; i++)
            cooldowns[i] = 0;

    }

    final int getKind()
    {
        return getType(subType);
    }

    final void setAmount(int counter)
    {
        amount = counter;
    }

    final int getAmount()
    {
        return amount;
    }

    final int getCounter()
    {
        return counters[subType];
    }

    /**
     * counters is short, so the compound add wraps: 32767 plus 1 stores -32768.
     */
    final int addCounter(int delta)
    {
        counters[subType] += delta;
        return counters[subType];
    }

    final int addAmount(int delta)
    {
        amount += delta;
        return amount;
    }

    final void initFlags()
    {
        // Overwrites any earlier flags; the category fills the low 16 bits and three bits above it
        // are added.
        flags = getCategory(subType);
        flags |= 0x10000;
        flags |= 0x4000000;
        flags |= 0x8000000;
    }

    boolean isDefaultMode()
    {
        return mode == 0;
    }

    @Override
    boolean isUsable()
    {
        // Checks with the player as owner, so the flag check that returns 21 also applies.
        return actionFor(Unit.player) == 0;
    }

    final boolean isLearned()
    {
        return getAmount() > 0;
    }

    final int getPrice()
    {
        return getExtra(subType);
    }

    final boolean canConvert()
    {
        return getPrice() > 0;
    }

    static Page findReadyByKind(int kind)
    {
        Page bag[] = Character.bagItems;
        // Entities passing isSkill are cast to Skill; both constructors set 0x10000. Returns
        // the first one of the kind with a positive amount.
        for(int i = 0; i < bag.length; i++)
            if(bag[i] != null && bag[i].isSkill() && ((Skill)bag[i]).getKind() == kind && ((Skill)bag[i]).getAmount() > 0)
                return bag[i];

        return null;
    }

    /**
     * Same test as findReadyByKind, but returns the bag slot or -1.
     */
    static int indexOfReady(int kind)
    {
        Page bag[] = Character.bagItems;
        for(int i = 0; i < bag.length; i++)
            if(bag[i] != null && bag[i].isSkill() && ((Skill)bag[i]).getKind() == kind && ((Skill)bag[i]).getAmount() > 0)
                return i;

        return -1;
    }

    final String getLabel()
    {
        return CGame.formatLabel(getName(), getDescription(), getAmount());
    }

}
