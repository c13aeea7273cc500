/*
 * Plays one animation of an ASprite at a position, advancing a frame counter once per update()
 * call and drawing the current frame in paint(). playAnim, playLoop and playTimes choose the
 * animation and how many passes it makes. update() then steps frames by each frame's time from the
 * sprite, and wraps or stops at the end. paint() and the bounds helpers read the same animId and
 * frameIndex, and flags is handed to the sprite on every paint and measure.
 */
package com.tencent.game.event;

class AnimationPlayer
{
  int posY;
  int posX;
  /**
   * Bit set passed to the sprite; bit 64 or the sign bit stop painting, and bit 536870912 or the
   * sign bit stop updating.
   */
  int flags;
  /**
   * Updates spent on the current frame, compared against that frame's time from the sprite.
   */
  int frameTick;
  /**
   * Repeats left after the current pass: 0 means stop on the last frame, and a negative value
   * repeats forever.
   */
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

  AnimationPlayer(ASprite sprite, int x, int y)
  {
    this.finished = true;
    reset();
    this.posX = x;
    this.posY = y;
    this.sprite = sprite;
  }

  AnimationPlayer(AnimationPlayer source)
  {
    this.finished = true;
    reset();
    this.posX = source.posX;
    this.posY = source.posY;
    this.flags = source.flags;
    this.loopsLeft = source.loopsLeft;
    this.sprite = source.sprite;
    this.animId = source.animId;
    this.frameIndex = source.frameIndex;
    this.frameTick = source.frameTick;
    // Always marks the copy as playing, even if the source had finished.
    this.finished = false;
  }

  final boolean hasFlag( int n )
    {
    return (this.flags & n) != 0;
  }

  final void addFlags( int flags )
  {
    this.flags |= flags;
  }

  final void setFlags( int flags )
  {
    this.flags = flags;
  }

  void setPosition( int x, int y )
  {
    this.posX = x;
    this.posY = y;
  }

  final ASprite getSprite()
  {
    return this.sprite;
  }

  final void setSprite( ASprite sprite )
  {
    this.sprite = sprite;
  }

  void playLoop( int animId )
  {
    playAnim(animId, -1, false);
  }

  void playTimes( int animId, int times )
  {
    playAnim(animId, times, false);
  }

  void playAnim( int animId, int times, boolean restart )
  {
    // Without a sprite the call is ignored, so animId, loopsLeft and finished keep their old
    // values.
    if (this.sprite == null)
    {
      return;
    }

    // Asking for the animation already playing keeps its current frame and tick unless restart is
    // true, but still resets the repeat count below.
    if ((animId != this.animId) || (restart))
    {
      this.animId = animId;
      this.frameIndex = 0;
      this.frameTick = 0;
    }
    // times counts whole passes: times 1 gives 0 (play once), times 3 gives 2 more passes, and
    // times -1 from playLoop gives -2, which update() never counts down.
    this.loopsLeft = (times - 1);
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

  void paint( Graphics g )
  {
    if ((this.sprite == null) || (this.animId == -1) || (hasFlag(64)) || (hasFlag(-2147483648)))
    {
      return;
    }

    if (!this.finished)
    {
      this.sprite.paintPiece(g, this.animId, this.frameIndex, this.posX, this.posY, this.flags);
    }
    else if (this.frameIndex >= 0)
    {
      this.sprite.paintPiece(g, this.animId, this.frameIndex, this.posX, this.posY, this.flags);
    }
  }

  void update()
  {
    if (((this.sprite == null) || (this.animId == -1)) || (CGame.paused) || (hasFlag(536870912)) || (hasFlag(-2147483648)))
    {
      return;
    }

    if (this.finished)
      return;
    // The tick is incremented before the comparison, so a frame with time 3 shows for three
    // updates: ticks 1 and 2 return and tick 3 advances; times of 0 or 1 advance on every update.
    int frameTime = this.sprite.getPieceTime(this.animId, this.frameIndex);
    this.frameTick += 1;

    if (frameTime > this.frameTick)
      return;
    this.frameTick = 0;
    this.frameIndex += 1;

    if (this.frameIndex < this.sprite.getPartPieceCount(this.animId))
    {
      return;
    }
    // Past the last frame with repeats left, or looping forever, the index wraps to 0; a positive
    // count drops by one per wrap and a negative one is left as is.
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
      // Out of repeats, the index is pulled back to the last frame so paint() keeps showing it.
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

  int getFrameBoxHeight()
  {
    return this.sprite == null ? 0 : this.sprite.getBoxHeight(getFrameId());
  }

  void reset()
  {
    this.posX = 0;
    this.posY = 0;
    this.animId = -1;
    this.frameIndex = 0;
    // The sprite is dropped too, so the constructors set position and sprite only after calling
    // this.
    this.sprite = null;
    this.flags = 0;
    this.frameTick = 0;
    this.loopsLeft = 0;
    this.finished = true;
  }

  void addPosition( int[] rect, int segment )
  {
    addOffset(rect, segment, this.posX, this.posY);
  }

  /**
   * Passes rect to the sprite's getPieceBounds when a sprite is set, then shifts rect[0] and
   * rect[1] by the frame offset plus dx and dy; without a sprite the offsets are 0 and only dx, dy
   * are added.
   */
  void addOffset( int[] rect, int segment, int dx, int dy )
  {
    if (this.sprite != null)
    {
      this.sprite.getPieceBounds(this.animId, this.frameIndex, segment, rect, this.flags);
    }

    rect[0] += getFrameOffsetX() + dx;
    rect[1] += getFrameOffsetY() + dy;
  }

  void fillFrame(int[] rect, int x, int y)
  {
    if (this.sprite != null)
    {
      this.sprite.getPieceBoxBounds(rect, this.animId, this.frameIndex, x, y, this.flags);
    }
  }
}
