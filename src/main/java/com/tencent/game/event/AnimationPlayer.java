package com.tencent.game.event;

/**
 * Plays one animation of an ASprite at a fixed position. update() advances the frames and paint()
 * draws the current frame.
 */
class AnimationPlayer
{
  int posY;
  int posX;
  int flags;
  int frameTick;
  int loopsLeft;
  boolean finished;
  ASprite sprite;
  int animId;
  int frameIndex;

  AnimationPlayer()
  {
    this.finished = true;
    reset();
  }

  AnimationPlayer(ASprite paramASprite, int paramInt1, int paramInt2)
  {
    this.finished = true;
    reset();
    this.posX = paramInt1;
    this.posY = paramInt2;
    this.sprite = paramASprite;
  }

  /**
   * The copy takes all playback state from the source but is always marked not finished, even if
   * the source had finished.
   */
  AnimationPlayer(AnimationPlayer paramMyAnim)
  {
    this.finished = true;
    reset();
    this.posX = paramMyAnim.posX;
    this.posY = paramMyAnim.posY;
    this.flags = paramMyAnim.flags;
    this.loopsLeft = paramMyAnim.loopsLeft;
    this.sprite = paramMyAnim.sprite;
    this.animId = paramMyAnim.animId;
    this.frameIndex = paramMyAnim.frameIndex;
    this.frameTick = paramMyAnim.frameTick;
    this.finished = false;
  }

  final boolean hasFlag( int n )
    {
    return (this.flags & n) != 0;
  }

  final void addFlags( int paramInt )
  {
    this.flags |= paramInt;
  }

  final void setFlags( int paramInt )
  {
    this.flags = paramInt;
  }

  void setPosition( int paramInt1, int paramInt2 )
  {
    this.posX = paramInt1;
    this.posY = paramInt2;
  }

  final ASprite getSprite()
  {
    return this.sprite;
  }

  final void setSprite( ASprite paramASprite )
  {
    this.sprite = paramASprite;
  }

  void playLoop( int paramInt )
  {
    playAnim(paramInt, -1, false);
  }

  void playTimes( int paramInt1, int paramInt2 )
  {
    playAnim(paramInt1, paramInt2, false);
  }

  /**
   * Without a sprite nothing changes. The animation restarts at frame 0 only when the id differs
   * or the last argument is true; otherwise it keeps its current frame. The times argument is
   * stored minus one, so 1 plays once (loopsLeft 0) and -1 gives -2, which loops forever.
   */
  void playAnim( int paramInt1, int paramInt2, boolean paramBoolean )
  {
    if (this.sprite == null)
    {
      return;
    }

    if ((paramInt1 != this.animId) || (paramBoolean))
    {
      this.animId = paramInt1;
      this.frameIndex = 0;
      this.frameTick = 0;
    }
    this.loopsLeft = (paramInt2 - 1);
    this.finished = false;
  }

  final int getAnimId()
  {
    return this.animId;
  }

  final int getFrameIndex()
  {
    return this.frameIndex;
  }

  /**
   * A negative loopsLeft means endless looping, so such an animation never reports finished.
   */
  boolean isFinished()
  {
    if ((this.sprite == null) || (this.animId < 0))
    {
      return true;
    }

    if (this.loopsLeft < 0)
    {
      return false;
    }

    return this.finished;
  }

  void paint( Graphics paramGraphics )
  {
    // Bit 64 or the sign bit in flags suppresses drawing.
    if ((this.sprite == null) || (this.animId == -1) || (hasFlag(64)) || (hasFlag(-2147483648)))
    {
      return;
    }

    if (!this.finished)
    {
      this.sprite.paintPiece(paramGraphics, this.animId, this.frameIndex, this.posX, this.posY, this.flags);
    }
    else if (this.frameIndex >= 0)
    {
      this.sprite.paintPiece(paramGraphics, this.animId, this.frameIndex, this.posX, this.posY, this.flags);
    }
  }

  void update()
  {
    // Bit 536870912 or the sign bit in flags freezes the frame, as does the global pause.
    if (((this.sprite == null) || (this.animId == -1)) || (CGame.paused) || (hasFlag(536870912)) || (hasFlag(-2147483648)))
    {
      return;
    }

    if (this.finished)
      return;
    // The frame advances once frameTick reaches this per-frame value. For example, a value of 3
    // moves on at the third update.
    int i = this.sprite.getPieceTime(this.animId, this.frameIndex);
    this.frameTick += 1;

    if (i > this.frameTick)
      return;
    this.frameTick = 0;
    this.frameIndex += 1;

    if (this.frameIndex < this.sprite.getPartPieceCount(this.animId))
    {
      return;
    }
    // A nonzero loopsLeft wraps to frame 0, and a negative one never counts down. Zero holds the
    // last frame and marks the animation finished.
    if (this.loopsLeft != 0)
    {
      this.frameIndex = 0;
      this.frameTick = 0;
      if (this.loopsLeft <= 0)
        return;
      this.loopsLeft -= 1;
    }
    else
    {
      this.frameIndex = (this.sprite.getPartPieceCount(this.animId) - 1);
      this.finished = true;
    }
  }

  int getFrameId()
  {
    return this.sprite == null ? 0 : this.sprite.getPieceFrameId(this.animId, this.frameIndex);
  }

  int getFrameOffsetX()
  {
    return this.sprite == null ? 0 : this.sprite.getPartOffsetX(this.animId, this.frameIndex);
  }

  int getFrameOffsetY()
  {
    return this.sprite == null ? 0 : this.sprite.getPartOffsetY(this.animId, this.frameIndex);
  }

  int getFrameRef()
  {
    return this.sprite == null ? 0 : this.sprite.getBoxHeight(getFrameId());
  }

  void reset()
  {
    this.posX = 0;
    this.posY = 0;
    this.animId = -1;
    this.frameIndex = 0;
    this.sprite = null;
    this.flags = 0;
    this.frameTick = 0;
    this.loopsLeft = 0;
    this.finished = true;
  }

  void addPosition( int[] rect, int offset )
  {
    addOffset(rect, offset, this.posX, this.posY);
  }

  /**
   * The sprite fills rect, then the first two entries are shifted by the frame offset plus dx and
   * dy. Without a sprite the offsets are 0, so only dx and dy are added.
   */
  void addOffset( int[] rect, int offset, int dx, int dy )
  {
    if (this.sprite != null)
    {
      this.sprite.getPieceBounds(this.animId, this.frameIndex, offset, rect, this.flags);
    }

    rect[0] += getFrameOffsetX() + dx;
    rect[1] += getFrameOffsetY() + dy;
  }

  void fillFrame(int[] rect, int min, int max)
  {
    if (this.sprite != null)
    {
      this.sprite.getPieceBoxBounds(rect, this.animId, this.frameIndex, min, max, this.flags);
    }
  }
}
