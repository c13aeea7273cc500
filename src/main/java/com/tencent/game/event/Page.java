/*
 * Base type for pooled game objects such as skills, items, entity tables and skill entries, whose
 * kind is read from bits in flags. create builds the right subtype from a category id that CGame
 * resolves. A static ten-slot pool holds live pages, one per key; spawn refills health and pools a
 * page, and updatePool runs once per tick to decay health, free dead pages and advance the Skill
 * and EntityTable cooldowns. initPool must run before any pool access, or pool is still null.
 */
package com.tencent.game.event;

abstract class Page {
    int maxHealth;
    int health;
    int posX;
    int posY;
    int level;
    int subType;
    int key;
    int extra;
    String description;
    String label;
    String name;
    int layer;
    int frame;
    int flags;
    int state;
    int kind;
    boolean dirty = false;
    boolean visible = true;
    /**
     * Fixed at ten slots by initPool; an empty slot is null.
     */
    static Page[] pool;
    int priority = 100;
    int slot = -1;
    int amount;
    int value;
    // Item fields that the server's item records fill and the grid's tips show.
    int bonus;
    int valueType;
    int timeLimit;
    boolean bound;
    boolean tradable = true;

    /**
     * Id 0 gives a default Skill; other ids go through classify, and category 10 falls to default,
     * so text entries and unknown ids return null.
     */
    static Page create(int id) {
        Page page;
        if (id == 0) {
            page = new Skill();
        } else {
            switch (classify(id)) {
            case 2:
                page = new Skill(id, -1, -1, -1);
                break;
            case 3:
                page = new GameItem(id, -1, -1, -1);
                break;
            case 4:
                page = new EntityTable(id);
                break;
            case 9:
                page = new SkillEntry(id, -1);
                break;
            default:
                page = null;
            }
        }
        return page;
    }

    /**
     * Must run before addToPool or updatePool, which index pool directly.
     */
    static void initPool() {
        pool = new Page[10];
        for (int i = 0; i < 10; i++) {
            pool[i] = null;
        }
    }

    // Puts the page into the first free slot unless one with the same key is already pooled.
    static void addToPool(Page page) {
        if (page == null) {
            return;
        }
        int freeSlot = -1;
        for (int i = 0; i < 10; i++) {
            if (pool[i] == null && freeSlot == -1) {
                freeSlot = i;
            }
            // The scan goes on after a free slot is found, so a matching key in a later slot still
            // stops the add; with no free slot the page is dropped.
            if (pool[i] != null && pool[i].getKey() == page.getKey()) {
                return;
            }
        }
        if (freeSlot != -1) {
            pool[freeSlot] = page;
        }
    }

    /**
     * A dead page's slot is set to null here, so later addToPool calls can reuse it.
     */
    static void updatePool() {
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] != null) {
                pool[i].decay();
                if (pool[i].isDead()) {
                    pool[i] = null;
                }
            }
        }
        Skill.tickGlobalCooldown();
        EntityTable.tickCooldown();
    }

    /**
     * Passes categories 2, 3, 4, 9 and 10 through unchanged and maps any other value to -1.
     */
    static int classify(int id) {
        int category;
        switch (CGame.getCategory(id)) {
        case 2:
            category = 2;
            break;
        case 3:
            category = 3;
            break;
        case 4:
            category = 4;
            break;
        case 9:
            category = 9;
            break;
        case 10:
            category = 10;
            break;
        default:
            category = -1;
        }
        return category;
    }

    final String getName() {
        return this.name;
    }

    String getDescription() {
        return this.description;
    }

    final int getKey() {
        return this.key;
    }

    final int getSubType() {
        return this.subType;
    }

    final int getLevel() {
        return this.level;
    }

    final int getPosX() {
        return this.posX;
    }

    final int getPosY() {
        return this.posY;
    }

    void drawSprite(Graphics graphics, int x, int y) {
        CGame.drawSprite(graphics, this.posX, this.posY, x, y);
    }

    void draw(Graphics graphics, int x, int y) {
        this.drawSprite(graphics, x, y);
    }

    void drawHealthBar(Graphics graphics, int x, int y) {
        // A dead page draws no bar.
        if (!this.isDead()) {
            CGame.drawBar(graphics, this.maxHealth, this.health, x, y);
        }
    }

    void drawIcon(Graphics graphics, int x, int y) {
        // Always draws a full bar, one of one.
        CGame.drawBar(graphics, 1, 1, x, y);
    }

    /**
     * If a page with the same key is already pooled, this page gets full health but stays out of
     * the pool.
     */
    void spawn() {
        this.health = this.maxHealth;
        addToPool(this);
    }

    void decay() {
        // Health can go below zero: 5 minus a frame time of 16 gives -11, which isDead treats as
        // dead.
        if (this.health > 0) {
            this.health -= GLLib.frameTime;
        }
    }

    boolean isDead() {
        return this.health <= 0;
    }

    boolean isUsable() {
        return true;
    }

    int getValue() {
        return this.value;
    }

    final int getValueType() {
        return this.valueType;
    }

    final int getType() {
        // Reads the kind from flag bits, not from the class, checking the entity-table bit first,
        // then skill, item, skill entry and text entry. If several bits are set, the first match
        // wins; if none is set, the result is -1. The codes match those from classify.
        return this.isEntityTable() ? 4 : (this.isSkill() ? 2 : (this.isGameItem() ? 3 : (this.isSkillEntry() ? 9 : (this.isTextEntry() ? 10 : -1))));
    }

    abstract int apply(Unit unit);

    int getPriority() {
        return 0;
    }

    final boolean isFlag1() {
        return (this.flags & 1) != 0;
    }

    final boolean isFlag40() {
        return (this.flags & 64) != 0;
    }

    final boolean isFlag4() {
        return (this.flags & 4) != 0;
    }

    final boolean isFlag8() {
        return (this.flags & 8) != 0;
    }

    final boolean isFlag20000000() {
        return (this.flags & 536870912) != 0;
    }

    final boolean isFlag10() {
        return (this.flags & 16) != 0;
    }

    final boolean isFlag80() {
        return (this.flags & 128) != 0;
    }

    /**
     * Unlike the other flag tests, this one also requires the item bit.
     */
    final boolean isFlag200() {
        return this.isGameItem() && (this.flags & 512) != 0;
    }

    final boolean isFlag8000() {
        return (this.flags & 32768) != 0;
    }

    final boolean isFlag20() {
        return (this.flags & 32) != 0;
    }

    final boolean isFlag4000() {
        return (this.flags & 16384) != 0;
    }

    final boolean isSkill() {
        return (this.flags & 65536) != 0;
    }

    final boolean isGameItem() {
        return (this.flags & 131072) != 0;
    }

    final boolean isEntityTable() {
        return (this.flags & 262144) != 0;
    }

    boolean isFlag2000() {
        return (this.flags & 8192) != 0;
    }

    final boolean isSkillEntry() {
        return (this.flags & 524288) != 0;
    }

    final boolean isTextEntry() {
        return (this.flags & 1048576) != 0;
    }

    final int getFlags() {
        return this.flags;
    }

    final void addFlags(int mask) {
        this.flags |= mask;
    }

    final void removeFlags(int mask) {
        this.flags &= ~mask;
    }

    /**
     * Tests bit 67108864 when the player's mode is 0 and bit 134217728 for any other mode.
     */
    final boolean isFlagForMode() {
        boolean result;
        if (Unit.player.state.mode == 0) {
            result = (this.flags & 67108864) != 0;
        } else {
            result = (this.flags & 134217728) != 0;
        }
        return result;
    }

    final int getState() {
        return this.state;
    }

    final int getExtra() {
        return this.extra;
    }

    /**
     * In states 8, 9 and 10 these tests return false unless gameMode is 4. State 9 (binary 1001)
     * has bit 8 set, yet hasStateFlag8 gives false outside mode 4.
     */
    final boolean hasStateFlag20() {
        return (!this.isSpecialState() || CGame.gameMode == 4) && (this.getState() & 32) != 0;
    }

    final boolean hasStateFlag8() {
        return (!this.isSpecialState() || CGame.gameMode == 4) && (this.getState() & 8) != 0;
    }

    final boolean hasStateFlag80() {
        return (!this.isSpecialState() || CGame.gameMode == 4) && (this.getState() & 128) != 0;
    }

    final boolean hasStateFlag10() {
        return (!this.isSpecialState() || CGame.gameMode == 4) && (this.getState() & 16) != 0;
    }

    final boolean isSpecialState() {
        return this.getState() == 8 || this.getState() == 9 || this.getState() == 10;
    }

    final void setState(int state) {
        this.state = state;
    }

    final void setExtra(int extra) {
        this.extra = extra;
    }

    /**
     * The key comes from the position alone, so two pages at the same position get equal keys.
     */
    final String getCoordKey() {
        return CGame.makeKey(this.getPosX(), this.getPosY());
    }
}
