/*
 * Draws sprite frames in which some modules are bound to numbered slots, so each such module can
 * be painted from an attached part sprite with a per-slot selected image instead of from this
 * sprite. initSlots derives slot numbers from module types and counts each slot's modules.
 * setSlotSprites and setState supply the parts, images and current state, and paintTile then
 * chooses slot or ordinary drawing for every tile. initSlots and setSlotSprites must run before
 * painting a frame that uses slots.
 */
package com.tencent.game.event;

class ComposedSprite extends ASprite
{
  /**
   * Part sprites indexed by slot; slotImages is indexed by slot and then by state.
   */
  private ASprite[] sprites;
  private Image[][] slotImages;
  /**
   * Current state per slot; a new array holds 0 for every slot, and -1 disables a slot.
   */
  private byte[] states;
  /**
   * Per module, its position among the modules of the same slot, or -1 when the module belongs to
   * no slot.
   */
  private byte[] slotIndices;
  private byte[] slotCounts;
  private int slotCount = -1;

  @Override
  void releaseData()
  {
    super.releaseData();
    this.sprites = null;
    this.slotImages = null;
    this.slotIndices = null;
    this.states = null;
  }

  @Override
  void paintTile(Graphics g, int frame, int tile, int x, int y, int flip)
  {
    int index = this.tileStart[frame] + tile;
    int tileFlags = this.tileFlags[index] & 0xFF;
    int moduleId = this.tileIdLow[index] & 0xFF;
    // Bits 0xC0 of the flags extend the 8-bit id to 10 bits: a low byte 0x05 with flags 0x40 gives
    // 0x105, module 261.
    moduleId |= (tileFlags & 0xC0) << 2;

    int state = -1;
    int slotModule = -1;
    ASprite part = null;
    Image img = null;
    boolean useSlot = false;

    // a module bound to a slot is drawn from the attached part sprite with the slot's selected image
    if (hasSlots()) {
      int slot = findSlot(frame, tile);
      if (slot != -1)
        state = this.states[slot];
      if (state != -1) {
        slotModule = getSlotIndex(moduleId);
        part = getSlotSprite(slot);
        img = getImage(slot, state);
      }
      // The part must contain the module's in-slot position; otherwise the tile falls back to this
      // sprite's own module.
      if ((part != null) && (img != null) && (part.getModuleCount() > slotModule)) {
        useSlot = true;
      }
      else {
        useSlot = false;
      }
    }

    int mappedId = moduleId;
    if (((tileFlags & 0x10) == 0) && (this.paletteIndex >= 0)) {
      mappedId = this.paletteMaps[this.paletteIndex][moduleId];
    }
    int fw = 0;
    int fh = 0;
    // Widths are needed only to mirror the position, so frame references (flag 0x10) keep 0 and
    // are placed at minus their offset when flipped.
    if ((tileFlags & 0x10) == 0) {
      if (useSlot) {
        fw = part.getModuleWidth(slotModule);
        fh = part.getModuleHeight(slotModule);
      } else {
        fw = getModuleWidth(mappedId);
        fh = getModuleHeight(mappedId);
      }
    }

    int offX = getTileOffsetX(index);
    int offY = getTileOffsetY(index);
    int effectiveFlags = tileFlags ^ flip;
    // Mirroring puts the far edge at the anchor: with fw 16, offX 4 and a horizontal flip, the
    // tile is drawn at x - 20.
    int drawX = x + ((flip & 0x1) != 0 ? -(fw + offX) : offX);
    int drawY = y + ((flip & 0x2) != 0 ? -(fh + offY) : offY);
    if ((effectiveFlags & 0x10) != 0) {
      paintFrame(g, mappedId, drawX, drawY, effectiveFlags & 0xF);
    } else if (useSlot) {
      part.paintSprite(g, img, slotModule, drawX, drawY, effectiveFlags & 0xF);
    } else
      paintWithImage(g, moduleId, drawX, drawY, effectiveFlags & 0xF);
  }

  public void initSlots()
  {
    this.slotIndices = new byte[getModuleCount()];
    this.slotCount = -1;
    // slotCount ends as the highest slot number plus one, so it is 0 when no module type reaches
    // 100. Types [100, 5, 100, 101] give 2 slots, slotIndices [0, -1, 1, 0] and slotCounts [2, 1].
    for (int i = 0; i < this.moduleTypes.length; i++) {
      this.slotCount = GLLib.maxInt(this.slotCount, toSlotIndex(this.moduleTypes[i]));
    }
    this.slotCount += 1;
    if (this.slotCount > 0) {
      this.states = new byte[this.slotCount];
      this.slotCounts = new byte[this.slotCount];
      for (int i = 0; i < this.moduleTypes.length; i++) {
        int slot = toSlotIndex(this.moduleTypes[i]);
        if (slot != -1) {
          this.slotIndices[i] = this.slotCounts[slot];
          byte[] counts = this.slotCounts;
          counts[slot] = (byte)(counts[slot] + 1);
        } else {
          this.slotIndices[i] = -1;
        }
      }
    }
  }

  public void setSlotSprites(ASprite[] sprites, Image[][] images) {
    this.sprites = sprites;
    this.slotImages = images;
  }

  public void setState(int slot, int state) {
    // Out-of-range slots, including any call made before initSlots, are ignored; storing -1 makes
    // paintTile use the ordinary module.
    if ((slot >= 0) && (slot < this.slotCount))
      this.states[slot] = (byte)state; 
  }

  final boolean hasSlots()
  {
    return this.slotCount > 0;
  }

  ASprite getSlotSprite(int slot)
  {
    return this.sprites[slot];
  }

  Image getImage(int slot, int state) {
    return this.slotImages[slot][state];
  }

  int getSlotIndex(int moduleId) {
    return this.slotIndices[moduleId];
  }

  // module types from 100 upward refer to slots
  int toSlotIndex(int moduleType) {
    // Example: type 100 gives slot 0, type 103 gives slot 3, and type 99 gives -1.
    return moduleType < 100 ? -1 : moduleType - 100;
  }

  int findSlot(int frame, int tile) {
    return toSlotIndex(getModuleType(getTileId(frame, tile)));
  }
}
