package com.tencent.qqxl;

import javax.microedition.lcdui.Graphics;

/** A map entity whose behaviour is picked by its type id. */
class Unit {
   static final int DEFAULT_TYPE = 10000;

   public static byte[] cachedBytes;
   static Unit[] units;
   static int maxHits;
   static int unitCount;
   static boolean busyFlag;
   static int[] queuedIds;
   static int[] queuedParams;
   static int dragStartX;
   static int dragStartY;
   static int moveDirX;
   static int moveDirY;
   static int lastPosX;
   static int lastPosY;
   static Unit player;
   static int delayMillis;
   static AnimationPlayer cursor;
   static int[] actionParams;
   static int lastTargetId;
   static Unit currentTarget;
   static EntityTable cameraState;
   static int[][] dropTables;
   static int[] dropCounts;
   static int[] eventHead;
   static int[] dropValues;
   static int lastSkillIndex;
   static int lastTarget;
   static int holdTicks;
   static Unit leader;
   static int[][] routeTable;
   static int lastKind;
   static Unit lastHit;
   static EntityTable[] actionBank;
   static int candidateCount;
   static int candidateIndex;
   public static Character stubCharacter = new Character();
   static int tempCounter = 0;
   public static int pendingX = 0;
   public static int pendingY = 0;
   public static int[] slotDefA = null;
   public static int[] slotDefB = null;
   public static int mode = 0;
   public static int commandCount = 0;
   public static int[] commandArgs = null;
   public static int[] idTable = null;
   public static String emptyText = "";
   public static int[] levelTable = new int[7];
   public static int[] rankTable = new int[7];
   public static String[] nameTable = new String[7];
   public static int[][] frameTableA = new int[7][];
   public static int[][] frameTableB = new int[7][];
   public static ComposedSprite[] skins = new ComposedSprite[7];
   public static int[] statTotals = new int[7];
   static int selectedSlot = -1;
   static int selectedTarget = -1;
   static int activeCount = 0;
   static int cursorX = -1;
   static int cursorY = -1;
   static Unit focusUnit = null;
   static int bonusTimer = 0;
   static int bonusElapsed = 0;
   static int buildX = 0;
   static int buildY = 0;
   static int lastAction = 0;
   static int inputFlags = 0;
   static int[] hitXs = new int[5];
   static int[] hitYs = new int[5];
   static int hitIndex = 0;
   static int comboCount = 0;
   static int comboLimit = 2;
   static int[] trailXs = new int[5];
   static int[] trailYs = new int[5];
   static int trailCount = 0;
   static final int[] levelThresholds = {1000, 2000, 5000};
   static int farMoveX = 0;
   static int farMoveY = 0;
   static boolean callPending = false;
   static int selectedSlots = 0;
   static int holdCounter = 0;
   static int tapCounter = 0;
   static long lastTapTime = 0L;
   static int pickedIndex = -1;
   static int[] recentIds = new int[5];
   static EntityTable[] recentTables = new EntityTable[5];
   static boolean firstUpdate = false;
   static int lastActionId = -1;
   static AnimationPlayer healthBar = null;
   static boolean inputLocked = false;
   static int idleTicks = 0;
   static int seedCounter = 0;
   static int frameCounter = 0;
   static int lastEffectId = -1;

   public int attackCount;
   public int screenX;
   public int screenY;
   public byte[] extraBytes;
   public int dataOffset;
   public int dataLength;
   public byte[] data;
   public int packetType;
   public int[] attrs;
   public byte[] packetBytes;
   public boolean inRange;
   public boolean active;
   public Character state;
   public int[] costs;
   public int[] path;
   public AnimationPlayer sprite;
   public boolean haloOn;
   public AnimationPlayer[] spriteList;
   Unit buddyActor;
   Unit linkedUnit;
   boolean acted;
   int idleTimer;
   int seedState;
   boolean isBlocked;
   boolean drawHud;
   int savedState;
   public AnimationPlayer[] altFrames;
   public AnimationPlayer animator;
   public AnimationPlayer overlay;
   public int type;
   public int level;
   public int posX;
   public int posY;
   public int stepX;
   public int stepY;
   public boolean visible;
   public int flags;
   public int startY;
   public int[] counters;
   public int subState;
   public int facing;
   public int actionId;
   public Unit partner;
   public int actionParam;
   public int overlayOffset = 0;
   public int lastState = -1;
   public MapLayer listener = null;
   public int idleCounter = 0;
   public int spriteBank = -1;
   public int spriteVariant = -1;
   public int cooldown = -1;
   public int direction = 1;
   public int restTime = 0;
   boolean hasPending = false;
   public int gridX = -1;
   public int gridY = -1;
   public int costIndex = -1;
   public int lastMode = -1;
   private int pendingMode = 0;
   public int flagBits = 0;
   public String label = "";
   private boolean flipped = false;
   AnimationPlayer shadow = null;

   Unit(MapLayer layer) {
      setListener(layer);
   }

   /** The player unit is reused; every other type gets a fresh instance. */
   public static Unit create(int[] params, MapLayer layer) {
      // The reused player skips init, so the count adjustment that init would do is made here. A
      // new unit gets its listener in the constructor before init, so init counts it instead.
      if(params[0] == DEFAULT_TYPE && player != null) {
         player.setListener(layer);
         if(layer != null) layer.adjustCount(DEFAULT_TYPE, true);
         return player;
      } else {
         final Unit unit = new Unit(layer);
         unit.init(params);
         return unit;
      }
   }

   public void init(int[] params) {
      this.type = params[0];
      this.level = params[1];
      // positions are kept in 8.8 fixed point
      this.posX = (params[2] < 0 ? -1 : 1) * ((params[2] < 0 ? -params[2] : params[2]) << 8);
      this.posY = (params[3] < 0 ? -1 : 1) * ((params[3] < 0 ? -params[3] : params[3]) << 8);
      // The count is adjusted under the new type, so type has to be assigned first. A unit built
      // with a null listener is never counted.
      if(this.listener != null) this.listener.adjustCount(this.type, true);
      switch(this.type) {
         case 10000: loadFromArray(params); break;
         case 10001: loadCounts(params); break;
         case 10003: loadEntries(params); break;
         case 10005: loadRecords(params); break;
         case 10006: loadSteps(params); break;
         case 10007: loadStates(params); break;
         case 10008: loadSkillData(params); break;
         case 10009: initTimed(params); break;
         case 10010: initFromSlots(params); break;
         case 20001: loadPlacement(params); break;
         case 20000: loadFromData(params); break;
         case 20002: initFromTable(params); break;
         case 20003: initFromPacket(params); break;
         case 30000: initFromArray(params); break;
         default: break;
      }
      // This check runs after the type loaders because they are what may set spriteBank and
      // spriteVariant. A sprite is requested only when both are set.
      if(spriteBank != -1 && spriteVariant != -1) {
         CGame.requestSprite(spriteBank, spriteVariant);
      }
   }

   public void setup() {
      if(hasPendingSetup()) {
         applyPendingSetup();
      }
      // Pending setup and queued state are applied before the sprite is loaded and before the type
      // hook runs.
      if(hasQueuedState()) {
         applyQueuedState();
      }
      loadSprite();
      switch(this.type) {
         case 10000: init(); break;
         case 10001: resetAll(); break;
         case 10003: applyMovement(); break;
         case 10005: applyOffset(); break;
         case 10006: setVariant(); break;
         case 10007: onEmpty(); break;
         case 10008: onInitHook(); break;
         case 10009: onEndHook(); break;
         case 10010: onTickHook(); break;
         case 20000: onStart(); break;
         case 20001: finishUpdate(); break;
         case 20002: onStartHook(); break;
         case 20003: resetFrame(); break;
         case 30000: resetTrigger(); break;
         default: break;
      }
   }

   /** Drops this unit's references. */
   public void clear() {
      listener = null;
      sprite = null;
      animator = null;
      spriteList = null;
      counters = null;
      attrs = null;
      packetBytes = null;
      state = null;
      costs = null;
      path = null;
      data = null;
      extraBytes = null;
   }

   /** Per-frame update, dispatched by type. */
   public void postUpdate() {
      switch(this.type) {
         case 10000: loadAll(); break;
         case 10001: updateAll(); break;
         case 10005: updateState(); break;
         case 10006: checkHit(); break;
         case 10009: refreshCost(); break;
         case 10010: refreshLabels(); break;
         case 20000: updateTick(); break;
         case 20001: updateLogic(); break;
         case 20002: updateTable(); break;
         case 20003: updateChase(); break;
         case 30000: checkProximity(); break;
         default: break;
      }
      if(this.state != null) {
         this.state.tick();
         if(this.type == DEFAULT_TYPE || this.type == 10001 || hasAction()) {
            this.state.tickEffects();
            if(this.state.hasPendingAction()) {
               tryAction();
            }
         }
         if(this.type == 20003) {
            this.state.tickLinked();
         }
         // Death is handled only after the state has ticked, and never while an attack is still
         // running.
         if((this.type == DEFAULT_TYPE || this.type == 10001 || this.type == 20000)
            && isDead() && !isAttacking()) {
            handleDeath();
         }
      }
      tickTimer();
   }

   public void render(Graphics g, int viewX, int viewY) {
      // Shifting the magnitude and then restoring the sign rounds toward zero instead of down, so
      // a posX of -384 (-1.5 px) gives -1 rather than -2. Positive and negative positions
      // therefore truncate the same way before viewX is subtracted.
      this.screenX = (this.posX < 0 ? -1 : 1) * ((this.posX < 0 ? -this.posX : this.posX) >> 8) - viewX;
      this.screenY = (this.posY < 0 ? -1 : 1) * ((this.posY < 0 ? -this.posY : this.posY) >> 8) - viewY;
      switch(this.type) {
         case 10000: paint(g); break;
         case 10001: drawMain(g); break;
         case 10005: drawOverlay(g); break;
         case 10008: drawSkill(g); break;
         case 10010: drawBase(g); break;
         case 20000: drawUnit(g); break;
         case 20001: drawIcon(g); break;
         case 20002: drawAll(g); break;
         case 20003: drawLayers(g); break;
         case 30000: drawTrigger(g); break;
         default: paintSelf(g); break;
      }
   }

   void setListener(MapLayer layer) {
      this.listener = layer;
   }

   /**
    * The player is created with a null listener, so no count is adjusted. Its state is reset on
    * every call, not just on creation.
    */
   static void ensurePlayer() {
      if(player == null) {
         player = new Unit(null);
         player.init(new int[]{10000, 0, 0, 0, 2, 0, 0});
      }
      player.resetPlayerState();
   }

   /**
    * Multiplying before dividing keeps small values from truncating to zero.
    */
   static final int scaleByFrame(int value) {
      return GLLib.tf * value / 1000;
   }

   /** Moves the cursor towards the given fixed-point position, jumping when close enough. */
   static final void moveCursor(int x, int y) {
      // The step is at least 4096 (16 px in 8.8) or 2/5 of the distance, whichever is larger. For
      // example, a distance of 20480 gives a step of 8192.
      int step = 4096;
      // -1 in either coordinate means no cursor position yet, so the first call jumps straight to
      // the target.
      if(cursorX != -1 && cursorY != -1) {
         int angle = GLLib.fm(x - cursorX, y - cursorY);
         int dist = CGame.distance(x, y, cursorX, cursorY) * 2 / 5;
         if(dist >= 4096) {
            step = dist;
         }
         int dx = CGame.projectX(angle, step);
         int dy = CGame.projectY(angle, step);
         // When the remaining gap on an axis is no larger than the projected step, the cursor
         // snaps onto the target, so it never overshoots or oscillates.
         if((x - cursorX < 0 ? -(x - cursorX) : x - cursorX) > (dx < 0 ? -dx : dx)) {
            cursorX += dx;
         } else {
            cursorX = x;
         }
         if((y - cursorY < 0 ? -(y - cursorY) : y - cursorY) > (dy < 0 ? -dy : dy)) {
            cursorY += dy;
         } else {
            cursorY = y;
         }
      } else {
         cursorX = x;
         cursorY = y;
      }
   }

   static final void drawCursor(Graphics g) {
      AnimationPlayer anim = cursor;
      // Same toward-zero conversion from 8.8 to pixels as in render, so the cursor and units line
      // up.
      int x = (cursorX < 0 ? -1 : 1) * ((cursorX < 0 ? -cursorX : cursorX) >> 8) - CGame.cameraX;
      int sign = cursorY >= 0 ? 1 : -1;
      anim.setPosition(x, ((cursorY < 0 ? -cursorY : cursorY) >> 8) * sign - CGame.cameraY);
      cursor.paint(g);
      cursor.update();
   }

   static final int distanceBetween(Unit first, Unit second) {
      return CGame.distance(first.posX, first.posY, second.posX, second.posY);
   }

   static void releaseAll() {
      releaseUnits();
      actionParams = null;
      activeCount = 0;
   }

   /**
    * This is not an exact inverse of kindToType. Both 10000 and 10001 map to kind 2, and kind 2
    * maps back only to 10001. Unlisted types give 0.
    */
   static int typeToKind(int type) {
      int kind;
      switch(type) {
         case 10000:
         case 10001:
            kind = 2;
            break;
         case 20000:
            kind = 3;
            break;
         case 20001:
            kind = 4;
            break;
         case 20002:
            kind = 13;
            break;
         case 20003:
            kind = 15;
            break;
         default:
            kind = 0;
            break;
      }
      return kind;
   }

   /**
    * Unlisted kinds give -1, the no-unit type.
    */
   static int kindToType(int kind) {
      int type;
      switch(kind) {
         case 2:
            type = 10001;
            break;
         case 3:
            type = 20000;
            break;
         case 4:
            type = 20001;
            break;
         case 13:
            type = 20002;
            break;
         case 15:
            type = 20003;
            break;
         default:
            type = -1;
            break;
      }
      return type;
   }

   /** Reads the data of the given type into the shared stub character; returns the new offset. */
   static int readTypeData(int type, byte[] bytes, int offset) {
      switch(type) {
         case 10001:
            offset = readNpcData(null, stubCharacter, bytes, offset);
            break;
         case 20000:
         case 20001:
            offset = readUnitData(null, stubCharacter, bytes, offset);
            break;
         case 20002:
            offset = readTableData(stubCharacter, bytes, offset);
            break;
         default:
            break;
      }
      return offset;
   }

   /**
    * Swaps 0 with 2 and 1 with 3. Any other value is returned as is.
    */
   static int oppositeDirection(int dir) {
      switch(dir) {
         case 0:
            dir = 2;
            break;
         case 1:
            dir = 3;
            break;
         case 2:
            dir = 0;
            break;
         case 3:
            dir = 1;
            break;
         default:
            break;
      }
      return dir;
   }

   final Character getState() {
      return this.state;
   }

   void loadSprite() {
      ASprite base;
      if(this.type == DEFAULT_TYPE || this.type == 10001 || hasAction()) {
         // Units with no matching slot fall back to the default sprite.
         base = (findSlot() >= 0) ? skins[findSlot()] : CGame.defaultSprite;
      } else if(this.type == 20003) {
         base = CGame.chainSprite;
      } else if(spriteBank == -1) {
         return;
      } else {
         if(spriteVariant == -1) {
            base = CGame.getSprite(spriteBank);
         } else {
            // fall back to the bank's base sprite when the variant is missing
            base = CGame.getSpriteVariant(spriteBank, spriteVariant);
            if(base == null) {
               base = CGame.getSprite(spriteBank);
            }
         }
      }
      this.sprite = new AnimationPlayer(base, 0, 0);
      this.sprite.playTimes(this.cooldown, this.direction);
      // An AnimationPlayer is built even when base is null. Only the type-specific frame setup
      // needs a real sprite.
      if(base != null) {
         switch(this.type) {
            case 10010: loadIconFrame(base); break;
            case 20000: loadStatusFrame(base); break;
            case 20001: loadEffectFrame(base); break;
            case 20002: loadSpriteFrame(base); break;
            case 20003: loadDefaultFrame(base); break;
            default: break;
         }
      }
   }

   /** Rebuilds the overlay animation when the character's overlay state changes. */
   void updateSkin() {
      if(this.state == null) return;
      int overlayState = this.state.getOverlayState();
      // lastState starts at -1, so the first call always builds an overlay. After that, each state
      // change rebuilds it only once.
      if(this.lastState != overlayState) {
         switch(overlayState) {
            case 12: this.overlay = new AnimationPlayer(CGame.getSpriteVariant(1, 5), 0, 0); break;
            case 11: this.overlay = new AnimationPlayer(CGame.getSpriteVariant(1, 4), 0, 0); break;
            case 10: this.overlay = new AnimationPlayer(CGame.getSpriteVariant(1, 3), 0, 0); break;
            default: break;
         }
         ASprite overlaySprite = this.overlay.getSprite();
         if(overlaySprite != null) {
            overlaySprite.a(5, -1, CGame.tempRect);
            // The vertical offset of the overlay is taken from the second entry of the rectangle
            // filled in above.
            this.overlayOffset = CGame.tempRect[1];
         }
         this.overlay.playTimes(this.cooldown, this.direction);
         this.lastState = overlayState;
      }
   }

   final void refreshSprite() {
      AnimationPlayer anim;
      if(hasStatusOverlay()) {
         this.updateSkin();
         anim = this.overlay;
      } else {
         anim = this.sprite;
      }
      if(anim == null) return;
      anim.setFlags(this.flags);
      // The animation is not advanced here for units that have an action.
      if(!hasAction()) anim.update();
      if(spriteBank != -1 && spriteVariant != -1) {
         ASprite variant = CGame.getSpriteVariant(spriteBank, spriteVariant);
         if(variant != null && this.type == 10010) this.loadIconFrame(variant);
         // The sprite is swapped only when it actually differs. The animation is then restarted
         // and the type's frame data reloaded for the new sprite.
         if(variant != null && anim.sprite != variant) {
            anim.setSprite(variant);
            anim.playAnim(this.cooldown, this.direction, true);
            switch(this.type) {
               case 10010: this.loadIconFrame(variant); break;
               case 20000: this.loadStatusFrame(variant); break;
               case 20001: this.loadEffectFrame(variant); break;
               case 20002: this.loadSpriteFrame(variant); break;
               case 20003: this.loadDefaultFrame(variant); break;
               default: break;
            }
         }
      }
   }

   void paintSelf(Graphics g) {
      AnimationPlayer anim;
      if(hasStatusOverlay()) {
         updateSkin();
         anim = this.overlay;
      } else {
         anim = this.sprite;
         if(anim != null) {
            if(this.type != DEFAULT_TYPE && this.type != 10001 && !hasAction()) {
               if(this.type == 20003) {
                  this.sprite.getSprite().a(CGame.getPalette(this.state));
               }
            } else {
               updatePlayerLook();
            }
         }
      }
      if(anim != null) {
         anim.setPosition(this.screenX, this.screenY);
         anim.paint(g);
      }
   }

   void setAnimFrame(int anim, int loop) {
      this.applyAnimFrame(anim, loop, false);
   }

   void applyAnimFrame(int anim, int loop, boolean restart) {
      this.cooldown = anim;
      this.direction = loop;
      if(this.sprite != null) this.sprite.playAnim(this.cooldown, this.direction, restart);
      if(this.overlay != null) this.overlay.playAnim(this.cooldown, this.direction, restart);
   }

   void setAnimFrameDir(int anim, int loop) {
      this.setAnimFrameDirFlag(anim, loop, false);
   }

   void setAnimFrameDirFlag(int anim, int loop, boolean restart) {
      // Because && binds tighter than ||, the mapping applies to types 10000 and 10001 when they
      // have a state, and to any unit that has an action.
      if((this.type == DEFAULT_TYPE || this.type == 10001) && this.state != null || hasAction()) {
         anim = this.state.mapAnim(anim);
      }
      // flag bit 1 is set while facing 3 and cleared while facing 1
      if(this.facing == 1) {
         this.removeFlags(1);
      } else if(this.facing == 3) {
         this.addFlagBits(1);
      }
      this.applyAnimFrame(anim, loop, restart);
   }

   int getFrameX() {
      return this.cooldown;
   }

   int getFrameY() {
      return this.direction;
   }

   /** Whether the current animation has finished. */
   boolean isSpriteDone() {
      // A unit with no animation counts as finished, so code waiting on it does not stall.
      AnimationPlayer anim = this.hasStatusOverlay() ? this.overlay : this.sprite;
      return anim == null || anim.isFinished();
   }

   void setFlags(int value) {
      this.flags = value;
   }

   void addFlagBits(int bits) {
      this.flags |= bits;
   }

   void removeFlags(int bits) {
      this.flags &= ~bits;
   }

   boolean hasFlag(int bits) {
      return (this.flags & bits) != 0;
   }

   void resetCounters() {
      this.stepX = 0;
      this.stepY = 0;
   }

   /** Sets one of the two side flags from {@link #chooseDirection()}. */
   void resetFlags() {
      // 3145728 is 0x300000, both side bits together. Clearing them first guarantees at most one
      // is set, and side 2 leaves neither set.
      this.removeFlags(3145728);
      switch(this.chooseDirection()) {
      case 0: this.addFlagBits(2097152); break;
      case 1: this.addFlagBits(1048576); break;
      default: break;
      }
   }

   /** Side of this unit towards the player: 0 and 1 select a side flag, 2 selects none. */
   int chooseDirection() {
      // 1 is the default side. 0 is returned for hostile cases and 2 for modes this code does not
      // handle.
      int side = 1;
      switch(this.type) {
      case DEFAULT_TYPE:
         return side;
      case 10001:
         if(CGame.isForcedEnemy(this)) {
            return 0;
         }
         if(!CGame.isForcedAlly(this)) {
            switch(player.getKind()) {
            case 0:
               return side;
            case 1:
               if(this.state.level >= 30 && !this.state.isProtected()) {
                  if(isFavorite(this.level)) {
                     return 0;
                  }
                  // The default side is kept when both units are level 30 or higher but differ by
                  // 10 or more levels and the stat-18 and status-12 conditions hold, or when
                  // either unit is below level 30.
                  if((this.state.level - player.state.level < 0
                        ? -(this.state.level - player.state.level)
                        : this.state.level - player.state.level) >= 10
                     && (player.state.getStat(18) >= 1
                        || this.state.getStat(18) < 4 && !this.state.hasStatus(12))
                     || player.state.level < 30 || this.state.level < 30) {
                     return side;
                  }
                  if(player.state.isEnemyOf(this.state)) {
                     return 0;
                  }
                  switch(player.state.getPkMode()) {
                  case 0:
                     return side;
                  case 1:
                     if(this.state.getStat(18) < 4 && !this.state.hasStatus(12)) {
                        return side;
                     }
                     return 0;
                  case 2:
                     return 0;
                  default:
                     return 2;
                  }
               }
               return side;
            case 2:
            case 3:
               if(player.getKind() != this.getKind()) {
                  side = 0;
               }
               return side;
            case 6:
               return 0;
            default:
               return 2;
            }
         }
         return side;
      case 20000:
         if(player.getKind() != this.getKind()) {
            side = 0;
         }
         return side;
      default:
         break;
      }
      return 2;
   }

   final boolean hasFlagX100000() {
      return (this.flags & 1048576) != 0;
   }

   final boolean hasFlagX200000() {
      return (this.flags & 2097152) != 0;
   }

   /**
    * Units with neither side flag set count as side 1.
    */
   int sideIndex() {
      return this.hasFlagX200000() ? 0 : 1;
   }

   /** Tests the unit against the given screen rectangle, widened by a margin except for type 10006. */
   boolean checkInRange(int x, int y, int w, int h) {
      // Arguments are in pixels and are shifted into 8.8 to compare with posX and posY.
      final int pw = (w<<8);
      final int ph = (h<<8);
      if(this.type == 10006) {
         // Type 10006 is tested as a rectangle sized by counters[0] and counters[1], so counters
         // must be set for it.
         this.inRange = CGame.intersects(this.posX, this.posY, this.counters[0], this.counters[1],
                                (x<<8), (y<<8), pw, ph);
      } else {
         // Other types count as in range within a margin of 120 px horizontally and 100 px
         // vertically. For x=0 and w=240, that covers -120 to 360 px.
         this.inRange = CGame.contains(this.posX, this.posY,
                                    (x - 120) << 8, (y - 100) << 8,
                                    (x + w + 120) << 8, (y + h + 100) << 8);
      }
      // The result is cached in inRange, which canAct and canBeTargeted read later.
      return this.inRange;
   }

   boolean canAct() {
      // Types 10000, 10001, 10005, 20000 and 20003 can always act. Types -1, 10003, 10007 and
      // 10008 never can. Every other type acts only while inRange.
      return this.type != 10001
         && this.type != DEFAULT_TYPE
         && this.type != 20000
         && this.type != 20003
         && this.type != 10005
         ? (this.type != -1
            && this.type != 10003
            && this.type != 10007
            && this.type != 10008 ? this.inRange : false)
         : true;
   }

   boolean canBeTargeted(boolean exceptSelf) {
      // Flag 0x40 excludes a unit from targeting whatever its type.
      if (type == -1 || type == 10006 || type == 10007 || hasFlag(0x40)) {
         return false;
      }
      return inRange;
   }

   void faceTowards(Unit target) {
      if (target != null) {
         updateFacingTo(target.posX, target.posY);
      }
   }

   void updateFacingTo(int x, int y) {
      this.facing = CGame.angleToDirection(GLLib.fm(x - this.posX, y - this.posY), 2);
   }

   int getAnimKind() {
      // When both side flags are set, the side-0 flag is checked first and wins.
      if(this.hasFlagX200000()) {
         switch(this.type) {
            case 20000: return 0;
            default: return 1;
         }
      }
      if(this.hasFlagX100000()) {
         switch(this.type) {
            case 10001: return CGame.isSpecial(this.state) ? 20 : 12;
            case 20000: return 11;
            case 20001: return 11;
            default: break;
         }
      }
      return 10;
   }

   void updateFacing() {
      this.facing = this.computeFacing(this.stepX, this.stepY);
   }

   /** Facing from a step vector: 0 up, 1 right, 2 down, 3 left; no movement keeps the current one. */
   int computeFacing(int dx, int dy) {
      int result = 3;
      if(dx == 0 && dy < 0) {
         result = 0;
      } else if(dx == 0 && dy > 0) {
         result = 2;
      } else if(dx >= 0 || dy != 0) {
         if(dx > 0 && dy == 0) {
            result = 1;
         } else if(dx > 0) {
            result = 1;
         } else if(dx >= 0) {
            result = this.facing;
         }
      }
      return result;
   }

   void drawFrameIcon(Graphics g) {
      int frame = 0;
      // counters must be non-null for types 20000, 20001 and 20003.
      frame = this.type == 20000 ? this.counters[1]
         : (this.type == 20001 ? this.counters[1]
         : (this.type == 20003 ? this.counters[0] : 0));
      CGame.getSpriteVariant(1, 0).a(g, frame + 0, this.screenX, this.screenY, 0);
   }

   /** Resets this unit so it can be reused. */
   void release() {
      // The buddy is released while buddyActor is still set. The linked unit's back reference is
      // cleared before linkedUnit is nulled below.
      if(hasBuddy()) buddyActor.release();
      if(type == 20003 && linkedUnit != null) linkedUnit.buddyActor = null;
      // This has to run before type is reset to -1, so that the count of the old type goes down.
      if(listener != null) listener.adjustCount(type, false);
      // -1 is the "no unit" marker tested by isNone, canAct and canBeTargeted.
      type = -1;
      level = -1;
      posX = 0;
      posY = 0;
      stepX = 0;
      stepY = 0;
      flags = 0;
      startY = 0;
      spriteBank = -1;
      spriteVariant = -1;
      cooldown = -1;
      direction = 1;
      subState = 0;
      facing = 0;
      packetType = -1;
      actionId = -1;
      attackCount = 0;
      actionParam = 0;
      counters = null;
      sprite = null;
      spriteList = null;
      altFrames = null;
      animator = null;
      data = null;
      extraBytes = null;
      dataOffset = 0;
      dataLength = 0;
      attrs = null;
      gridX = -1;
      gridY = -1;
      state = null;
      costs = null;
      costIndex = -1;
      lastMode = -1;
      path = null;
      linkedUnit = null;
      buddyActor = null;
      active = false;
      clearChildEffect();
      clearStateMark();
   }

   boolean isNone() {
      return type == -1;
   }
}
