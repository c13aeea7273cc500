/*
 * Represents an item as a Page whose fixed data come from a shared static record table, which load
 * fills once and which is addressed by the record index kept in subType. The constructors look up
 * the record by id and call applyStats to build flags from it. readState or readItemDef then fill
 * per-instance state from a byte buffer and return the position after the bytes they consumed. The
 * remaining methods read record fields, per-item attributes and the skill table, and computeStatus
 * combines the item, a controller and CGame state into a numeric use status.
 */
package com.tencent.game.event;

class GameItem extends Page
{
  /**
   * Record bytes that follow the offset table; offsets hold each record's start within this array.
   */
  static byte[] data;
  static int[] offsets;
  static int indexCount;
  static int header;
  private int tileX;
  private int tileY;
  int rank;
  int count;
  boolean ready;
  boolean loaded;
  Character itemDef;
  short[][] table;
  int maxValue;
  private boolean cooldown;
  int[] params;

  GameItem()
  {
    this.flags |= 131072;
  }

  GameItem(int level)
  {
    this.level = level;
    applyStats();
  }

  GameItem(int id, int level)
  {
    this.cooldown = false;
    this.params = null;
    this.table = null;

    this.key = id;
    // The id must be in the loaded table: otherwise findIndex gives -1 and the record reads below
    // index offsets with -1 and throw.
    this.subType = findIndex(id);
    this.posX = 3;
    this.posY = getKindAt(this.subType);
    this.name = getNameAt(this.subType);
    this.description = null;
    this.health = 0;
    this.maxHealth = 0;
    this.level = level;
    applyStats();
  }

  GameItem(int key, int level, int value, int maxValue)
  {
    this.cooldown = false;
    this.params = null;
    this.table = null;
    this.key = key;
    this.subType = findIndex(key);
    this.posX = 3;
    this.posY = getKindAt(this.subType);
    this.name = getNameAt(this.subType);
    this.description = null;
    this.health = 0;
    this.maxHealth = 0;
    this.level = level;
    this.maxValue = maxValue;
    // A value of -1 means the item starts at full value.
    if (value == -1)
      this.value = this.maxValue;
    else {
      this.value = value;
    }
    applyStats();
  }

  /**
   * Reads value and maxValue (2 bytes each), a ready byte, count (2 bytes), then rank, x, a state
   * flag byte and y, making 11 fixed bytes. After that come attrCount attributes of a 1-byte id
   * plus a 2-byte value, and then a count of 2-byte skill ids.
   */
  int readState(byte[] buffer, int p)
  {
    this.loaded = false;
    this.value = GLLib.readUShortBE(buffer, p);
    p += 2;
    this.maxValue = GLLib.readUShortBE(buffer, p);
    p += 2;
    int readyFlag = GLLib.readUByteBE(buffer, p++);
    this.count = GLLib.readUShortBE(buffer, p);
    p += 2;
    this.rank = GLLib.readUByteBE(buffer, p++);
    int x = GLLib.readUByteBE(buffer, p++);
    int flag = GLLib.readUByteBE(buffer, p++);
    int y = GLLib.readUByteBE(buffer, p++);
    setReady(readyFlag > 0);
    // Both coordinates are clamped to 0 through getCost(), so the record must already be bound
    // through subType.
    setTileX(x);
    setTileY(y);
    // Flag bytes other than 0 or 1 leave the state flags as they were.
    if (flag == 1)
      applyStateFlag(true);
    else if (flag == 0)
      applyStateFlag(false);

    // The count is read signed, so a byte above 127 is negative and no attribute is read.
    // Attributes go into a fresh 64-slot array that replaces any earlier one.
    int attrCount = GLLib.readByteBE(buffer, p++);
    this.params = new int[64];

    for (int i = 0; i < attrCount; i++) {
      int id = GLLib.readUByteBE(buffer, p++);
      int val = GLLib.readUShortBE(buffer, p);
      p += 2;
      setAttr(id, val);
    }

    // Every skill id is consumed, even though setTableEntry keeps only the first 8.
    int countSkill = GLLib.readUByteBE(buffer, p++);
    for (int i = 0; i < countSkill; i++) {
      int skillId = GLLib.readShortBE(buffer, p);
      p += 2;
      setTableEntry(i, skillId);
    }
    if (this.value == -1) {
      this.value = this.maxValue;
    }
    // Flag 8192 is added only for unloaded items whose slot is not 10; nothing here clears it.
    if ((!isLoaded()) && (!isMaxPower()))
    {
      this.flags |= 8192;
    }
    return p;
  }

  /**
   * Parses a character-style definition and marks the item as loaded. It reads profession, mount
   * quality, head icon, stat 16 and color id, then a skipped byte, tileX, a skipped byte, tileY
   * and count, then a length-prefixed name. tileX and tileY are stored here without the clamping
   * done by setTileX.
   */
  int readItemDef(byte[] buffer, int offset) {
    this.loaded = true;

    this.posX = 3;
    this.posY = 20;

    int pos = offset;
    this.itemDef = new Character();
    this.itemDef.profession = GLLib.readUByteBE(buffer, pos++);
    this.itemDef.setMountQuality(GLLib.readUByteBE(buffer, pos++));
    this.itemDef.headIcon = GLLib.readUShortBE(buffer, pos);
    pos += 2;
    this.itemDef.setStat(16, GLLib.readUShortBE(buffer, pos));
    pos += 2;
    this.itemDef.setColorId(GLLib.readUShortBE(buffer, pos));
    pos += 2;
    GLLib.readUByteBE(buffer, pos++);
    this.tileX = GLLib.readUByteBE(buffer, pos++);
    GLLib.readUByteBE(buffer, pos++);
    this.tileY = GLLib.readUByteBE(buffer, pos++);
    this.count = GLLib.readUByteBE(buffer, pos++);

    // The name spans nameLen bytes after the length byte; only the first nameLen - 1 are decoded,
    // while pos moves past all of them. A zero length consumes just the length byte.
    int nameLen = GLLib.readByteBE(buffer, pos) & 0xFF;
    if (nameLen != 0) {
      this.itemDef.name = GLLib.decodeWithCharset(buffer, pos + 1, nameLen - 1, "UTF-8");
      pos += 1;
      pos += nameLen;
    } else {
      pos++;
    }

    this.name = (this.itemDef.getColoredName() + "(" + this.itemDef.getProfessionName() + ")");

    // A loaded item counts as one full unit, with value and maxValue both 1, and gets the
    // state-flag pattern for false.
    this.maxValue = 1;
    this.value = 1;
    applyStateFlag(false);
    if ((!isLoaded()) && (!isMaxPower()))
    {
      this.flags |= 8192;
    }
    return pos;
  }

  @Override
  String getDescription()
  {
    // The text is rebuilt from itemDef on every call, so it reflects the current count and tile
    // values.
    if (this.loaded) {
      if (this.itemDef != null) {
        this.description = (this.itemDef.getStatusText(false) + "\n" + CGame.getText(1391) + this.count + "\n" + CGame.getText(1364) + this.tileX + "/" + this.tileY);
      }
    }
    return this.description;
  }

  int getPriceFor(Unit unit) {
    return 0;
  }

  @Override
  int apply(Unit unit) {
    return getPriceFor(unit);
  }

  /**
   * Layout: a 2-byte header, a 2-byte record count, one 2-byte offset per record, then the
   * records. With 3 records the offsets take bytes 4 to 9, and the copied data starts at byte 10.
   */
  static void load(byte[] data) {
    header = GLLib.readShortAt(data, 0);
    indexCount = GLLib.readShortAt(data, 2);
    offsets = new int[indexCount];
    int p = 4;
    for (int i = 0; i < indexCount; i++) {
      offsets[i] = GLLib.readUShortAt(data, p);
      p += 2;
    }
    GameItem.data = new byte[data.length - p];
    System.arraycopy(data, p, GameItem.data, 0, GameItem.data.length);
  }

  static void unload() {
    data = null;
    offsets = null;
  }

  static final boolean hasData() {
    return data != null;
  }

  /**
   * Linear search over every record; returns -1 when no record has the id.
   */
  static final int findIndex(int id) {
    for (int i = 0; i < indexCount; i++) {
      if (getIdAt(i) == id) {
        return i;
      }
    }
    return -1;
  }

  static final int getIdAt(int index) {
    return GLLib.readUShortAt(data, offsets[index] + 0);
  }

  static final int getGroupAt(int index) {
    return GLLib.readUShortAt(data, offsets[index] + 2);
  }

  static final int getKindAt(int index) {
    return GLLib.readUByteAt(data, offsets[index] + 4);
  }

  static final int getSizeAt(int index) {
    return GLLib.readUByteAt(data, offsets[index] + 5);
  }

  static final int getPowerAt(int index) {
    return GLLib.readUByteAt(data, offsets[index] + 6);
  }

  static final int getSlotAt(int index) {
    return GLLib.readUByteAt(data, offsets[index] + 7);
  }

  static final int getLevelAt(int index) {
    return GLLib.readUByteAt(data, offsets[index] + 8);
  }

  static final int getProfessionAt(int index) {
    return GLLib.readByteAt(data, offsets[index] + 9);
  }

  static final int getModeAt(int index) {
    return GLLib.readByteAt(data, offsets[index] + 10);
  }

  static final int getCostAt(int index) {
    return GLLib.readUByteAt(data, offsets[index] + 11);
  }

  static final int getDescIdAt(int index) {
    return GLLib.readUShortAt(data, offsets[index] + 24);
  }

  static final String getNameAt(int index) {
    // The name is a 2-byte length at record byte 26, followed by UTF-16LE text from byte 28.
    int p = offsets[index] + 26;
    int len = GLLib.readUShortAt(data, p);
    return GLLib.decodeWithCharset(data, p + 2, len, "UTF-16LE");
  }

  static final String getNameById(int id) {
    return getNameAt(findIndex(id));
  }

  /**
   * getKind reads record byte 5 and getSize reads byte 6, which are not the bytes read by
   * getKindAt and getSizeAt.
   */
  final int getKind() {
    return getSizeAt(this.subType);
  }

  final int getSize() {
    return getPowerAt(this.subType);
  }

  final int getSlot() {
    return getSlotAt(this.subType);
  }

  final int getValue() {
    return this.value;
  }

  final int getRequiredLevel() {
    return getLevelAt(this.subType);
  }

  final int getProfession() {
    return getProfessionAt(this.subType);
  }

  final int getMode() {
    return getModeAt(this.subType);
  }

  final boolean isSellable() {
    return (!isLoaded()) && (getCostAt(this.subType) > 0);
  }

  final int getCost() {
    return getCostAt(this.subType);
  }

  /**
   * Needs a skill table whose first entry is non-negative, and an item that is not loaded.
   */
  final boolean isActive() {
    return (this.table != null) && (this.table[0] != null) && (!isLoaded()) && (this.table[0][0] >= 0);
  }

  final boolean isEnabled()
  {
    return true;
  }

  final int countAll() {
    return countAtLeast(0);
  }

  final int countAtLeast2() {
    return countAtLeast(2);
  }

  final boolean isMaxPower()
  {
    return getSlot() == 10;
  }

  final boolean isLoaded() {
    return this.loaded;
  }

  /**
   * Counts table rows at or above the threshold. Rows that were never written hold 0, so they
   * count for any threshold of 0 or below.
   */
  final int countAtLeast(int threshold) {
    int count = 0;
    if (this.table != null) {
      for (int i = 0; i < this.table.length; i++) {
        if (this.table[i][0] >= threshold) {
          count++;
        }
      }
    }
    return count;
  }

  final int getDurability()
  {
    return getAttr(6);
  }

  final int getAttack() {
    return getAttr(7);
  }

  final int getDefense() {
    return getAttr(8);
  }

  final int getAgility() {
    return getAttr(9);
  }

  final int getLuck() {
    return getAttr(10);
  }

  final int getMana() {
    return getAttr(11);
  }

  final int getLevelReq() {
    return getAttr(2);
  }

  final int getMaxHp() {
    return getAttr(5);
  }

  final void applyStats() {
    // Replaces all earlier flags with the record's description field, then ORs in bit 131072 and
    // the mode bits. Mode 0 adds 67108864, mode 1 adds 134217728, and any other mode adds both.
    this.flags = getDescIdAt(this.subType);
    this.flags |= 131072;
    switch (getMode()) {
    default:
      this.flags |= 67108864;
      this.flags |= 134217728;
      break;
    case 0:
      this.flags |= 67108864;
      break;
    case 1:
      this.flags |= 134217728;
    }
  }

  final int diffAttack(GameItem other) {
    // A null other compares against 0, so the result is this item's own value.
    return getAttack() - (other == null ? 0 : other.getAttack());
  }

  final int diffAgility(GameItem other) {
    return getAgility() - (other == null ? 0 : other.getAgility());
  }

  final int diffLuck(GameItem other) {
    return getLuck() - (other == null ? 0 : other.getLuck());
  }

  final int diffMana(GameItem other) {
    return getMana() - (other == null ? 0 : other.getMana());
  }

  final int diffLevelReq(GameItem other) {
    return getLevelReq() - (other == null ? 0 : other.getLevelReq());
  }

  final int diffMaxHp(GameItem other) {
    return getMaxHp() - (other == null ? 0 : other.getMaxHp());
  }

  final int getMainStat(int mode) {
    return mode == 0 ? getKind() : getSize();
  }

  final void setReady(boolean readyFlag) {
    this.ready = readyFlag;
  }

  final boolean isReady() {
    // Loaded items always report ready, whatever the stored flag is.
    return isLoaded() ? true : this.ready;
  }

  @Override
  int getPriority()
  {
    return getGroupAt(this.subType);
  }

  void setAttr(int attr, int value)
  {
    CGame.setAttribute(this.params, attr, value);
  }

  int getAttr(int attr) {
    return CGame.getAttribute(this.params, attr);
  }

  final void setCount(int count) {
    this.count = count;
  }

  final void setRank(int lv) {
    this.rank = lv;
  }

  final int getRank() {
    return this.rank;
  }

  final int getTileX() {
    return this.tileX;
  }

  final int getTileY() {
    return this.tileY;
  }

  void setTableEntry(int index, int value) {
    // The table is created on the first write with 8 one-value rows; indices outside 0 through 7
    // are ignored.
    if (this.table == null) {
      this.table = new short[8][1];
    }
    if ((index >= 0) && (index < this.table.length))
      this.table[index][0] = (short)value;
  }

  int getTableEntry(int index)
  {
    // Returns -1 when there is no table or the index is out of range.
    return (this.table == null) || (index < 0) || (index >= this.table.length) ? -1 : this.table[index][0];
  }

  int getUseStatus()
  {
    // Codes: 1 in auto mode, 7 with no player, 2 when the player's hp is 0 or less, otherwise 0.
    if (Unit.isAutoMode()) {
      return 1;
    }
    Character controller = CGame.player;
    if (controller == null) {
      return 7;
    }
    if (controller.getHp() <= 0) {
      return 2;
    }
    return 0;
  }

  public void startCooldown()
  {
    // This also raises CGame's shared cooldown flag and sets its time to 300000; clearCooldown
    // resets only this item's own flag.
    this.cooldown = true;
    CGame.cooldownPending = true;
    CGame.cooldownTime = 300000L;
  }

  public boolean isCooldown()
  {
    return this.cooldown;
  }

  public void clearCooldown() {
    this.cooldown = false;
  }

  void setTileX(int x) {
    // Example: with a cost of 5, an x of 9 becomes 5 and an x of -2 becomes 0.
    if (x < 0)
      this.tileX = 0;
    else if (x > getCost())
      this.tileX = getCost();
    else
      this.tileX = x;
  }

  void setTileY(int y) {
    if (y < 0)
      this.tileY = 0;
    else if (y > getCost())
      this.tileY = getCost();
    else
      this.tileY = y;
  }

  void applyStateFlag(boolean removeFlag) {
    // Bits 536870912 and 8 are kept exclusive: true sets the first and clears 8, and false does
    // the reverse.
    if (removeFlag) {
      addFlags(536870912);
      removeFlags(8);
    } else {
      removeFlags(536870912);
      addFlags(8);
    }
  }

  final boolean hasDurability() {
    return this.maxValue > 0;
  }

  final boolean canPickUp() {
    return this.count > 0;
  }

  @Override
  boolean isUsable() {
    // Requires isFlag200, and either a value below maxValue or a maxValue of 0.
    return (isFlag200()) && ((this.value < this.maxValue) || (this.maxValue == 0));
  }

  int getStatusCode(boolean compact) {
    return computeStatus(compact, null);
  }

  int computeStatus(boolean simple, Character controller) {
    // A null controller means the current player; with neither available, the result is 7 even in
    // simple mode.
    Character ctrl = controller != null ? controller : CGame.player;
    if (ctrl == null) {
      return 7;
    }
    // Full checks come first and in this order: 6 for slot 10, 10 for loaded items, 1 in auto
    // mode, and 2 for a controller with no hp. Simple mode skips all of them.
    if (!simple) {
      if (isMaxPower()) {
        return 6;
      }
      if (isLoaded()) {
        return 10;
      }
      if (Unit.isAutoMode()) {
        return 1;
      }
      if (ctrl.getHp() <= 0) {
        return 2;
      }
    }

    // Profession 9 matches every controller, and any other mismatch gives 3. Example: an item of
    // profession 2 needing level 10, checked against a profession 2 player at level 8 whose mode
    // matches, gives 5.
    if ((getProfession() == ctrl.profession) || (getProfession() == 9)) {
      // The mode check applies only to the current player and only to item modes 0 and 1.
      if ((ctrl == CGame.player) && (getMode() < 2) && (ctrl.mode != getMode())) {
        return 4;
      }
      if (ctrl.level < getRequiredLevel()) {
        return 5;
      }
    } else {
      return 3;
    }
    return 0;
  }
}
