package com.tencent.game.event;

class ComposedSprite extends ASprite
{
  private ASprite[] sprites;
  private Image[][] frameImages;
  private byte[] states;
  private byte[] slotIndices;
  private byte[] slotCounts;
  private int slotCount = -1;

  @Override
  void releaseData()
  {
    super.releaseData();
    this.sprites = null;
    this.frameImages = null;
    this.slotIndices = null;
    this.states = null;
  }

  @Override
  void paintTile(Graphics g, int component, int tile, int flipX, int flipY, int originFlags)
  {
    int index = this.tileStart[component] + tile;
    int tileFlags = this.tileFlags[index] & 0xFF;
    int frame = this.tileIdLow[index] & 0xFF;
    frame |= (tileFlags & 0xC0) << 2;

    int state = -1;
    int slotFrame = -1;
    ASprite part = null;
    Image img = null;
    boolean useSlot = false;

    // a frame bound to a slot is drawn from the attached part sprite with the slot's selected image
    if (hasSlots()) {
      int slot = findSlot(component, tile);
      if (slot != -1)
        state = this.states[slot];
      if (state != -1) {
        slotFrame = getSlotIndex(frame);
        part = findPartIndex(slot);
        img = getImage(slot, state);
      }
      if ((part != null) && (img != null) && (part.getFrameCount() > slotFrame)) {
        useSlot = true;
      }
      else {
        useSlot = false;
      }
    }

    int drawFrame = frame;
    if (((tileFlags & 0x10) == 0) && (this.paletteIndex >= 0)) {
      drawFrame = this.paletteMaps[this.paletteIndex][frame];
    }
    int fw = 0;
    int fh = 0;
    if ((tileFlags & 0x10) == 0) {
      if (useSlot) {
        fw = part.getFrameWidth(slotFrame);
        fh = part.getFrameHeight(slotFrame);
      } else {
        fw = getFrameWidth(drawFrame);
        fh = getFrameHeight(drawFrame);
      }
    }

    int offX = getTileOffsetX(index);
    int offY = getTileOffsetY(index);
    int effectiveFlags = tileFlags ^ originFlags;
    int drawX = flipX + ((originFlags & 0x1) != 0 ? -(fw + offX) : offX);
    int drawY = flipY + ((originFlags & 0x2) != 0 ? -(fh + offY) : offY);
    if ((effectiveFlags & 0x10) != 0) {
      paintFrame(g, drawFrame, drawX, drawY, effectiveFlags & 0xF);
    } else if (useSlot) {
      part.paintSprite(g, img, slotFrame, drawX, drawY, effectiveFlags & 0xF);
    } else
      paintWithImage(g, frame, drawX, drawY, effectiveFlags & 0xF);
  }

  public void initSlots()
  {
    this.slotIndices = new byte[getFrameCount()];
    this.slotCount = -1;
    for (int i = 0; i < this.frameTypes.length; i++) {
      this.slotCount = GLLib.maxInt(this.slotCount, toSlotIndex(this.frameTypes[i]));
    }
    this.slotCount += 1;
    if (this.slotCount > 0) {
      this.states = new byte[this.slotCount];
      this.slotCounts = new byte[this.slotCount];
      for (int i = 0; i < this.frameTypes.length; i++) {
        int slot = toSlotIndex(this.frameTypes[i]);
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

  public void setFrames(ASprite[] sprites, Image[][] images) {
    this.sprites = sprites;
    this.frameImages = images;
  }

  public void setState(int slot, int state) {
    if ((slot >= 0) && (slot < this.slotCount))
      this.states[slot] = (byte)state; 
  }

  final boolean hasSlots()
  {
    return this.slotCount > 0;
  }

  ASprite findPartIndex(int partIndex)
  {
    return this.sprites[partIndex];
  }

  Image getImage(int slot, int state) {
    return this.frameImages[slot][state];
  }

  int getSlotIndex(int frameId) {
    return this.slotIndices[frameId];
  }

  // frame types from 100 upward refer to slots
  int toSlotIndex(int frameType) {
    return frameType < 100 ? -1 : frameType - 100;
  }

  int findSlot(int component, int tile) {
    return toSlotIndex(getFrameType(getTileId(component, tile)));
  }
}
