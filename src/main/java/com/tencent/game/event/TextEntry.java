/*
 * Holds text entries as Pages built from a static record table in which each record is a type byte
 * followed by a length-prefixed UTF-16LE string. The constructor stores that text as the
 * description and leaves the name empty.
 */
package com.tencent.game.event;

class TextEntry extends Page
{
  static byte[] data;
  static int[] offsets;
  static int indexCount;

  TextEntry()
  {
    this.flags |= 1048576;
  }

  TextEntry(int index) {
    // The key sets 40960 over the index: index 5 gives key 40965.
    this.key = (40960 | index);
    this.level = index;
    this.name = "";
    this.description = getName(index);
    this.posY = getTypeId(index);
    this.posX = 7;
    this.flags |= 1048576;
  }

  @Override
  int apply(Unit unit)
  {
    return 0;
  }

  static void load(byte[] data) {
    // The header short is read but not kept; only the count and the offsets are used.
    GLLib.readShortAt(data, 0);
    indexCount = GLLib.readShortAt(data, 2);
    offsets = new int[indexCount];
    int p = 4;
    for (int i = 0; i < indexCount; i++) {
      offsets[i] = GLLib.readUShortAt(data, p);
      p += 2;
    }
    TextEntry.data = new byte[data.length - p];
    System.arraycopy(data, p, TextEntry.data, 0, TextEntry.data.length);
  }

  static void unload() {
    TextEntry.data = null;
    offsets = null;
  }

  static int getTypeId(int index) {
    return GLLib.readUByteAt(data, offsets[index] + 0);
  }

  static String getName(int index) {
    int p = offsets[index] + 1;
    int len = GLLib.readUShortAt(data, p);
    return GLLib.decodeWithCharset(data, p + 2, len, "UTF-16LE");
  }
}
