/*
 * Represents a skill as a Page backed by a static record table that uses the same header and
 * offset layout as the item table, with each instance bound to its record through subType.
 * initStats builds flags from the record, and readEntries fills a small key-to-value map from a
 * byte buffer. The status methods combine entryState, the companion and the player into a numeric
 * code.
 */
package com.tencent.game.event;

class SkillEntry extends Page
{
  static byte[] data;
  static int[] offsets;
  static int indexCount;
  static int header;
  /**
   * 0 by default; -1 marks the entry as unset and makes getStatusCode return 8.
   */
  int entryState;
  /**
   * Parallel arrays of up to 8 keys and values, with keyCount saying how many are in use.
   */
  byte[] keys;
  short[] values;
  byte keyCount;

  SkillEntry()
  {
    this.entryState = 0;
    this.keys = null;
    this.values = null;
    this.keyCount = 0;

    this.flags |= 524288;
  }

  SkillEntry(int id, int level) {
    this.entryState = 0;
    this.keys = null;
    this.values = null;
    this.keyCount = 0;

    this.key = id;
    this.subType = findIndex(id);
    this.posX = 3;
    this.posY = getIconAt(this.subType);
    this.name = getNameAt(this.subType);
    this.description = null;
    this.health = 0;
    this.maxHealth = 0;
    this.level = level;
    initStats();
  }

  /**
   * Reads a signed count byte, then for each entry a 1-byte id and a 2-byte amount, and returns
   * the offset after the last entry.
   */
  int readEntries(byte[] p, int offset)
  {
    int count = GLLib.readByteBE(p, offset);
    offset++;
    for (int i = 0; i < count; i++) {
      int id = GLLib.readUByteBE(p, offset);
      offset++;
      int amount = GLLib.readUShortBE(p, offset);
      offset += 2;
      setEntry(id, amount);
    }
    return offset;
  }

  int getPriceFor(Unit unit)
  {
    return 3;
  }

  @Override
  int apply(Unit unit) {
    return getPriceFor(unit);
  }

  /**
   * Offsets are masked to unsigned 16 bits and point into the data copied from after the offset
   * table.
   */
  static void load(byte[] buffer) {
    header = GLLib.readShortAt(buffer, 0);
    indexCount = GLLib.readShortAt(buffer, 2);
    offsets = new int[indexCount];
    int p = 4;
    for (int i = 0; i < indexCount; i++) {
      offsets[i] = (GLLib.readShortAt(buffer, p) & 0xFFFF);
      p += 2;
    }
    data = new byte[buffer.length - p];
    System.arraycopy(buffer, p, data, 0, data.length);
  }

  static void unload() {
    data = null;
    offsets = null;
  }

  static final boolean hasData() {
    return data != null;
  }

  static final int findIndex(int id) {
    for (int i = 0; i < indexCount; i++) {
      if (getIdAt(i) == id) {
        return i;
      }
    }
    return -1;
  }

  static final int getIdAt(int index) {
    return GLLib.readShortAt(data, offsets[index] + 0) & 0xFFFF;
  }

  static final int getGroupAt(int index) {
    return GLLib.readShortAt(data, offsets[index] + 2) & 0xFFFF;
  }

  static final int getKindAt(int index) {
    return GLLib.readByteAt(data, offsets[index] + 4) & 0xFF;
  }

  /**
   * Priority is a 2-byte field at record byte 5, which is why the icon sits at byte 7.
   */
  static final int getPriorityAt(int index) {
    return GLLib.readShortAt(data, offsets[index] + 5) & 0xFFFF;
  }

  static final int getIconAt(int index) {
    return GLLib.readByteAt(data, offsets[index] + 7) & 0xFF;
  }

  static final int getRangeAt(int index) {
    return GLLib.readByteAt(data, offsets[index] + 8);
  }

  static final int getWidthAt(int index) {
    return GLLib.readByteAt(data, offsets[index] + 9);
  }

  static final int getSlotAt(int index) {
    // The stored byte is biased by 21: a byte of 25 gives slot 4, the value isFormSlot tests for.
    return (GLLib.readByteAt(data, offsets[index] + 10) & 0xFF) - 21;
  }

  static final String getNameAt(int index) {
    // The name length sits at record byte 14, followed by the UTF-16LE text.
    int p = offsets[index] + 14;
    int len = GLLib.readShortAt(data, p) & 0xFFFF;
    return GLLib.decodeWithCharset(data, p + 2, len, "UTF-16LE");
  }

  final boolean isFormSlot()
  {
    return getSlot() == 4;
  }

  final boolean isFlagged() {
    // True for keys whose high byte is 150, that is 38400 through 38655.
    return this.key >> 8 == 150;
  }

  final boolean isSlotFive() {
    return getSlot() == 5;
  }

  final boolean hasFlag100() {
    // Needs a non-zero entryState and bit 0x100 in the record's group field.
    return (getEntryState() != 0) && ((getGroupAt(this.subType) & 0x100) != 0);
  }

  final void initStats() {
    // Replaces existing flags with the record's group field, adds bits 524288, 536870912 and 8192,
    // and clears bit 8.
    this.flags = getGroupAt(this.subType);
    this.flags |= 524288;
    this.flags |= 536870912;
    this.flags |= 8192;
    removeFlags(8);
  }

  final int getKindValue() {
    return getKindAt(this.subType);
  }

  @Override
  int getPriority()
  {
    return getPriorityAt(this.subType);
  }

  final int getPowerValue() {
    return getRangeAt(this.subType);
  }

  final int getRangeValue() {
    return getWidthAt(this.subType);
  }

  final int getSlot() {
    return getSlotAt(this.subType);
  }

  final int getRangeOrPower(int mode) {
    return mode == 0 ? getPowerValue() : getRangeValue();
  }

  void setEntry(int key, int value) {
    // Updates the value of an existing key; a new key is appended only while fewer than 8 are
    // stored, so a ninth distinct key is dropped.
    int found = 0;
    if ((this.keys == null) || (this.values == null)) {
      this.keys = new byte[8];
      this.values = new short[8];
    }
    for (int e = 0; e < this.keyCount; e++) {
      if (this.keys[e] == key) {
        this.values[e] = (short)value;
        found = 1;
        break;
      }
    }
    if ((found == 0) && (this.keyCount < 8)) {
      this.keys[this.keyCount] = (byte)key;
      this.values[this.keyCount] = (short)value;
      this.keyCount = ((byte)(this.keyCount + 1));
    }
  }

  final void setEntryState(int state) {
    this.entryState = state;
  }

  final int getEntryState() {
    return this.entryState;
  }

  final boolean isUnset() {
    return this.entryState == -1;
  }

  int getStatusCode()
  {
    int code;
    // Order matters: an unset entry gives 8 first, then 9 for a slot 4 skill while a companion
    // exists and is not ready, and only then the shared use checks.
    if (isUnset())
      code = 8;
    else if ((CGame.companion != null) && (!CGame.companion.isReady()) && (getSlot() == 4))
      code = 9;
    else {
      code = computeUseStatus();
    }
    return code;
  }

  int getUseStatus() {
    return computeUseStatus();
  }

  private int computeUseStatus()
  {
    // Codes: 1 in auto mode, 7 with no player, 2 for a player with hp 0 or less, otherwise 0.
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
}
