/*
 * Models every map entity as one class whose int type (10000, 10001, 10003 to 10010, 20000 to
 * 20003, 30000) picks, through switch statements, its init, update, postUpdate and render code, so
 * a new type must be added to each switch. Units are built through create and init; update then
 * allocates the saved-move and path buffers and starts the type's state, postUpdate runs the
 * frame's type logic followed by the Character ticks and death handling, and render turns the 8.8
 * fixed-point position into screen space before drawing. Work reaches a unit as byte commands
 * queued by sendCommand and taken one at a time by readPacket inside the per-type state machines,
 * while the player's own moves are buffered by recordMove, merged by compressSteps and packed by
 * serialize. Static fields hold what all units share: the player, the target list and cursor, the
 * auto-sequence steps and the per-skill hit logs that rollEffectValue and rollAmount sample.
 */
package com.tencent.game.event;

/** A map entity whose behaviour is picked by its type id. */
class Unit {
   /**
    * Type id of the player unit; create hands back the static player for it instead of building a
    * new instance.
    */
   static final int DEFAULT_TYPE = 10000;
   /**
    * Scratch buffer that queueAction, readMoves and readHitList fill before sendCommand copies its
    * bytes into the queue, so the next command may overwrite it.
    */
   public static byte[] cachedBytes;
   /**
    * Up to 10 target candidates, ordered by insertTarget and rebuilt by refreshTargets; cursorPos
    * indexes into it.
    */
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
   /**
    * The type 10000 unit; loadFromArray stores it here and create returns it for every later
    * player record.
    */
   static Unit player;
   static int delayMillis;
   /**
    * Animation drawn at cursorX/cursorY over the current target; selectTarget picks its animation
    * from the target's sideIndex.
    */
   static AnimationPlayer cursor;
   /**
    * Player action parameters, allocated once with four entries by applyPendingSetup: index 1 is
    * the action mode (8 from setTarget), index 2 the reach or target type and index 3 the target
    * id.
    */
   static int[] actionParams;
   static int lastTargetId;
   /**
    * The unit the cursor follows; updateTarget drops it once it fails isValidTarget or activeCount
    * runs out.
    */
   static Unit currentTarget;
   /**
    * Skill the player is casting; setPlayerState(4) reads its cast time, serializeLeader its
    * level, and updateStrike spawns it and sets this back to null.
    */
   static EntityTable castSkill;
   /**
    * Per skill slot, a ring of 10 packed hit records (value in the high 16 bits, event type in the
    * low byte) written by recordEvent and sampled by rollEffectValue.
    */
   static int[][] dropTables;
   /**
    * How many records each dropTables row holds, capped at 10.
    */
   static int[] dropCounts;
   /**
    * Next write position in each dropTables row, wrapping at 10.
    */
   static int[] eventHead;
   /**
    * Ring of the last 10 trailing amounts of stored hit lists, sampled by rollAmount.
    */
   static int[] dropValues;
   static int lastSkillIndex;
   static int lastTarget;
    /**
     * Auto mode switch: isAutoMode is true only while this is 1, as setAutoMode stores it.
     */
    static int holdTicks = 0;
   static Unit leader;
   static int[][] routeTable;
    static int lastKind = -1;
   static Unit lastHit;
   /**
    * Skills the auto sequence may cast, filled by loadPath or startSequence and cycled by
    * findCandidate.
    */
   static EntityTable[] actionBank;
   static int candidateCount;
   static int candidateIndex;
   /**
    * Throwaway Character that the static readTypeData parses into when a record has to be read
    * without a unit.
    */
   public static Character stubCharacter = new Character();
   static int tempCounter = 0;
   /**
    * Sprites indexed by preset slot; loadSprite takes skins[findPreset()] for units with a preset
    * look.
    */
   public static ComposedSprite[] skins = new ComposedSprite[7];
   /**
    * Npc ids that findPresetFor compares with a Character's npcId to choose a preset slot.
    */
   public static int[] statTotals = new int[7];
   static int selectedSlot = -1;
   static int selectedTarget = -1;
   static int activeCount = 0;
   /**
    * Cursor position in 1/256 pixel units; -1 in either field means unset, and moveCursor then
    * jumps straight to the goal.
    */
   static int cursorX = -1;
   static int cursorY = -1;
   static Unit focusUnit = null;
   static int bonusTimer = 0;
   static int bonusElapsed = 0;
   static int buildX = 0;
   static int buildY = 0;
    static int lastAction = -1;
   static int inputFlags = 0;
   static int[] hitXs = new int[5];
   static int[] hitYs = new int[5];
   static int hitIndex = 0;
   static int comboCount = 0;
   static int comboLimit = 2;
   static int[] trailXs = new int[5];
   static int[] trailYs = new int[5];
   static int trailCount = 0;
   /**
    * Move-report timeouts that pickRandomLimit chooses from the number of type 10001 units.
    */
   static final int[] levelThresholds = {1000, 2000, 5000};
    /**
     * Set by moveTowards while the follower is more than 16 pixels (4096) from its goal on that
     * axis; only then is that axis's step recomputed.
     */
    boolean farMoveX;
    boolean farMoveY;
   static boolean callPending = false;
    /**
     * Bit mask of targetTable rows, counting only rows whose column 1 is 20000, chosen for the
     * auto sequence.
     */
    static int selectedSlots = -1;
   static int holdCounter = 0;
   static int tapCounter = 0;
   static long lastTapTime = 0L;
   static int pickedIndex = -1;
   static int[] recentIds = new int[5];
   static EntityTable[] recentTables = new EntityTable[5];
   static boolean firstUpdate = false;
   static int lastActionId = -1;
   /**
    * Animation reused as a marker above the player's name and above the selected map marker.
    */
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
    /**
     * Hit list buffer: a count byte (negative once consumed), 8 bytes per target and a trailing
     * short, as writeTargetSlot and setTargetCount lay it out.
     */
    public byte data[];
   public int packetType;
   /**
    * Last mode and point given to setTarget(mode, x, y), so the path survives while they stay the
    * same.
    */
   public int[] attrs;
   /**
    * The command being carried out; null (isHeaderEmpty) lets the state machine take the next one
    * off the queue.
    */
   public byte[] packetBytes;
   public boolean inRange;
   public boolean active;
   public Character state;
   /**
    * Saved-move state: [0] is 1 while a move is pending, [1] and [2] the animation index and play
    * count to restore; null until update runs applyPendingSetup.
    */
   public int[] costs;
   /**
    * Tile-coordinate x,y pairs from the map's path finder, walked from the last pair down to
    * path[0..1], the destination.
    */
   public int[] path;
   public AnimationPlayer sprite;
   public boolean haloOn;
   public AnimationPlayer[] spriteList;
   /**
    * The type 20003 unit attached to this owner by attachBuddy.
    */
   Unit buddyActor;
   /**
    * For a 20003 unit, the owner it follows, looked up in initFromPacket; updateChase releases the
    * follower once that owner is gone.
    */
   Unit linkedUnit;
   /**
    * Latch that lets tryActivate report the hit frame only once per strike; resetTrigger clears
    * it.
    */
   boolean acted;
   int idleTimer;
   int seedState;
   boolean isBlocked;
   /**
    * True while stepX/stepY already hold the step toward the current path tile or move goal.
    */
   boolean stepCached;
   int savedState;
   public AnimationPlayer[] altFrames;
   public AnimationPlayer animator;
   public AnimationPlayer overlay;
   public int type;
   public int level;
	// positions and steps are kept in 1/256 pixel units
	public int posX;
   public int posY;
   /**
    * Velocity in 1/256 pixel units per 1000 units of GLLib.frameTime; scaleByFrame turns it into
    * this frame's move.
    */
   public int stepX;
   public int stepY;
   public boolean visible;
   /**
    * Bit field: bit 1 is set while facing 3 and handed to the animation, 64 hides the unit from
    * targeting, 0x100000 marks friendly and 0x200000 hostile, and 0x80 and 0x4000 are read at
    * init.
    */
   public int flags;
   public int startY;
   /**
    * Per-type work array whose size and slots the type's init method sets; type 20000, for
    * example, keeps its animation set in [0] and its dead timer in [6].
    */
   public int[] counters;
   /**
    * State of the type's own state machine; each type numbers its states differently (see
    * setPlayerState, setState, changeState and changeAction).
    */
   public int unitState;
   /**
    * 0 up, 1 right, 2 down, 3 left, as computeFacing returns them.
    */
   public int facing;
   public int actionId;
   public Unit partner;
   public int actionParam;
   /**
    * Vertical offset read from tile 5 of the overlay sprite; labels start here instead of 50
    * pixels up while isLowLevel.
    */
   public int overlayOffset = 0;
   /**
    * Overlay state the current overlay was built for; updateSkin rebuilds only when it changes.
    */
   public int lastState = -1;
   public MapLayer listener = null;
    static int packedCount = 0;
   /**
    * Sprite bank and variant that loadSprite and refreshSprite resolve; with spriteBank -1 a plain
    * type draws no body sprite.
    */
   public int spriteBank = -1;
   public int spriteVariant = -1;
   /**
    * Current animation index: applyAnimFrame stores it here and the play count in direction; the
    * attack-window checks return false while direction is -1.
    */
   public int cooldown = -1;
   public int direction = 1;
    static int stepIndex = 0;
   boolean hasPending = false;
   /**
    * Type and id (the target's level field) that getGridTarget passes to CGame.findObject; -1 in
    * either means no target.
    */
   public int gridTargetType = -1;
   public int gridTargetId = -1;
   /**
    * Pair index into path of the tile being walked to; counts down to -1.
    */
   public int pathIndex = -1;
   public int lastMode = -1;
   private int pendingMode = 0;
   public int flagBits = 0;
   /**
    * Three-line text built by refreshLabels for type 10010 and drawn by drawDescription.
    */
   public String label = "";
   /**
    * Set while buff 33586 is on; isValidTarget rejects flipped units.
    */
   private boolean flipped = false;
   AnimationPlayer shadow = null;
	static int cursorPos;
	static int moveSeconds;
	static int moveMillis;
	static int[][] valueTable;
	static int[] workValues;
	static int[] tempValues;
	static int[] cacheValues;
	static int workCount;
	static int workIndex;
	static int skillId;
	static Unit reserveUnit;
	/**
	 * Target the auto sequence is working on; tryNextAction looks for a new one only while this is
	 * null.
	 */
	static Unit hoverTarget;
	static int elapsedTime = 0;
	/**
	 * Last position reported as a move step; recordMove measures each new step from here.
	 */
	static int anchorX = 0;
	static int anchorY = 0;
	/**
	 * Start point of the current move packet, copied from the anchor whenever the buffer is reset.
	 */
	static int originX = 0;
	static int originY = 0;
	/**
	 * Up to five buffered steps in 1/256 pixel units, each a whole number of pixels.
	 */
	static int[] moveDx = new int[5];
	static int[] moveDy = new int[5];
	static int moveCount = 0;
	/**
	 * Frame time spent on a blocked tile; runPlayerState calls CGame.onStuck past 5000.
	 */
	static int stuckTimer = 0;
	/**
	 * State of compressSteps: -1 before the first step, then the classifyMove class of the run
	 * being merged.
	 */
	static int moveState = 2;
	/**
	 * Output of compressSteps before it is copied back into moveDx/moveDy.
	 */
	static int[] packedDx = new int[5];
	static int[] packedDy = new int[5];
	static int targetX = 0;
	static int targetY = 0;
	static boolean busy = false;
	static long baseNanos = 0L;
	/**
	 * -1 while no auto sequence runs, 0 for a single-target sequence from loadPath and 1 for a
	 * multi-step one from startSequence.
	 */
	static int hoverIndex = -1;
	public int attackMode;
	public boolean ready;
	public AnimationPlayer animFx;
	public boolean marked;
	boolean locked = false;
	public int linkId = -1;
    static int hudMode;
    static int hudTimer;
    static int[] hudValues;
    /**
     * Eight ids marked by toggleFavorite, with 0 for a free slot; chooseSide tests a unit's level
     * against it.
     */
    static int[] favorites;
    static int pendingCount;
    static int dropValueCount;
    static int dropValueIndex;
    /**
     * Auto sequence steps, 15 rows of {npc id, packed position}; the position holds x pixels in
     * the high 16 bits and y in the low 16.
     */
    static int[][] actionSteps;
    static int stepCount;
    public static int viewCount = 0;
    /**
     * Targets taken at the current step; tryNextAction moves to the next step after 15.
     */
    static int seedValue = 0;
    static int stepTicks = 0;
    static long lastStepTime = 0L;
    /**
     * The five skill slots of the auto sequence; recentIds holds their keys for saving.
     */
    static EntityTable[] recentSkills = new EntityTable[5];
    /**
     * Whether the five saved slots (recentSkills) feed the auto sequence instead of every skill
     * with flag 0.
     */
    static boolean released = false;
    static boolean pathPaused = false;
    static int bonusRound = 0;
    static int lastBonusId = -1;
    /**
     * Countdown that setCooldown sets and tickCooldown lowers by frame time; isCooledDown is true
     * at zero or below.
     */
    public int attackRange;
    public int[] buffValues;
    boolean labelShown;
    int followOffsetX;
    int followOffsetY;
    /**
     * Calls of tickTimer left before flag 64 is cleared again, set by startTimer.
     */
    private int hidden = 0;
    public int hitCount = 0;
	static int[] extraIds;
	/**
	 * Look used when a Character has npc id 28869 and CGame.isSpecialEnabled; initSlotsFor copies
	 * face, hair, equipment and costume ids from these four fields.
	 */
	public static int primaryFace = 0;
	public static int primaryHair = 0;
	public static int[] primaryEquips = null;
	public static int[] primaryCostumes = null;
	/**
	 * Look used for npc id 28908 while emptyText is non-empty.
	 */
	public static int secondaryFace = 0;
	public static int secondaryHair = 0;
	public static int[] secondaryEquips = null;
	public static int[] secondaryCostumes = null;
	/**
	 * Seven preset looks indexed like skins and statTotals; a slot counts only while its
	 * presetNames entry is non-empty.
	 */
	public static int[] presetFaces = new int[7];
	public static int[] presetHairs = new int[7];
	public static String[] presetNames = new String[7];
	public static int[][] presetEquips = new int[7][];
	public static int[][] presetCostumes = new int[7][];
	static int targetIndex = -1;
	static int cameraX = -1;
	static int cameraY = -1;
	static int spawnCount = 0;
	static long lastTime = 0L;
	static AnimationPlayer sharedSprite = null;
	/**
	 * Full labels drawn this frame for nearby other players; drawHealthInfo allows two, and
	 * resetCounter sets it back to 0.
	 */
	static int playerLabelCount = 0;
	public int frameBase;
	public int record;
	public byte[] rawData;
	public boolean buddyFlag;
	public boolean tolerant;
	public AnimationPlayer[] statusEffects;
	public AnimationPlayer[] effects;
	public AnimationPlayer buddy;
	public int counter;
	/**
	 * Frame time spent heading for the current path tile; stepPath snaps to the tile centre past
	 * 500.
	 */
	public int pathTimer = 0;
	boolean pendingIcon = false;
	public int releaseFrame = -1;
	public int stateTimer = 0;
	public static int sharedCount = 0;
	public static int[] sharedParams = null;
	public static int[] sharedValues = null;
	public static int slotTable[] = new int[7];
	public static int slotTableAlt[] = new int[7];
	public static String sharedText = "";
	/**
	 * Looping cast effect spawned by spawnChildEffect; clearChildEffect releases it when the unit
	 * leaves its prepare state.
	 */
	public Unit child;
	/**
	 * Follower's in-motion flag for moveTowards; false means the step is recomputed on the next
	 * call.
	 */
	public boolean activeEx;
	public static byte absX[];
    public static String emptyText = "";
    public int auxValue;
    public byte payload[];
    public boolean flagged;
    public int attributes[];
    public int step;
    public int xOffset;
    /**
     * Cast id of the player's current cast (actionParam at cast start); storeHitList keeps a list
     * only when its cast id matches.
     */
    public int ownerId;
    static int[] dataA;

   Unit(MapLayer layer) {
      setListener(layer);
   }

   /** The player unit is reused; every other type gets a fresh instance. */
   public static Unit create(int[] params, MapLayer layer) {
      if(params[0] == DEFAULT_TYPE && player != null) {
         player.setListener(layer);
         // The reused player still adds itself to the new layer's count, matching the decrement
         // release makes when a unit leaves.
         if(layer != null) layer.adjustCount(DEFAULT_TYPE, true);
         // on a new map the player stands where its record puts him, with its id
         player.level = params[1];
         // Record positions are whole pixels; the shift stores them in 1/256 units, so x = 10
         // becomes 2560.
         player.posX = params[2] << 8;
         player.posY = params[3] << 8;
         return player;
      } else {
         // Any other type, and the first player record while player is still null, builds a new
         // unit whose init fills every field.
         final Unit unit = new Unit(layer);
         unit.init(params);
         return unit;
      }
   }

   /**
    * params holds [type, level, x, y, ...] with type-specific entries from index 5; level doubles
    * as the id that findObject and hit lists use.
    */
   public void init(int[] params) {
      this.type = params[0];
      this.level = params[1];
      // positions are kept in 8.8 fixed point
      this.posX = (params[2] < 0 ? -1 : 1) * ((params[2] < 0 ? -params[2] : params[2]) << 8);
      this.posY = (params[3] < 0 ? -1 : 1) * ((params[3] < 0 ? -params[3] : params[3]) << 8);
      // Counted before the type-specific init, which for some types (10003 without flag 0x4000)
      // releases the unit again and takes the count back.
      if(this.listener != null) this.listener.adjustCount(this.type, true);
      // Each case fills counters, sprite bank and variant for its type; an unknown type keeps only
      // type, level and position.
      switch(this.type) {
         case 10000: loadFromArray(params); break;
         case 10001: initFromCompact(params); break;
         case 10003: initFromEvent(params); break;
         case 10005: initFromEffect(params); break;
         case 10006: initFromStats(params); break;
         case 10007: onInitEmpty(params); break;
         case 10008: loadMapMarker(params); break;
         case 10009: initTimed(params); break;
         case 10010: initFromSlots(params); break;
         case 20001: initFromRecord(params); break;
         case 20000: loadFromData(params); break;
         case 20002: initFromTable(params); break;
         case 20003: initFromPacket(params); break;
         case 30000: initFromArray(params); break;
         default: break;
      }
      // Both bank and variant must be known before the sprite is requested; refreshSprite swaps it
      // in once it arrives.
      if(spriteBank != -1 && spriteVariant != -1) {
         CGame.requestSprite(spriteBank, spriteVariant);
      }
   }

   public void update() {
      // costs is null on a new or released unit, so the first update allocates the saved-move and
      // path buffers; hasMoveState below reads costs and needs them first.
      if(hasPendingSetup()) {
         applyPendingSetup();
      }
      // A pending saved move puts its animation back into cooldown/direction before loadSprite
      // replays them.
      if(hasMoveState()) {
         applyQueuedState();
      }
      // Builds a fresh AnimationPlayer from the current bank, preset or chain sprite on every
      // update call.
      loadSprite();
      // Per-type start: sets the first state and animation now that the sprite exists.
      switch(this.type) {
         case 10000: startPlayer(); break;
         case 10001: resetAll(); break;
         case 10003: idleHook(); break;
         case 10005: applyOffset(); break;
         case 10006: applyTriggerMode(); break;
         case 10007: onEmpty(); break;
         case 10008: startDrop(); break;
         case 10009: startTimed(); break;
         case 10010: startSlot(); break;
         case 20000: randomizeTimer(); break;
         case 20001: resetIdleAnim(); break;
         case 20002: startNpc(); break;
         case 20003: finishUpdate(); break;
         case 30000: startSwitch(); break;
         default: break;
      }
   }

   /** Drops this unit's references. */
   public void unload() {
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
      // Per-type frame logic runs first; the Character ticks and the death check below see its
      // result.
      switch(this.type) {
         case 10000: updatePlayer(); break;
         case 10001: updateAll(); break;
         case 10005: updateFloatingEffect(); break;
         case 10006: checkTrigger(); break;
         case 10009: refreshCost(); break;
         case 10010: refreshLabels(); break;
         case 20000: updateTick(); break;
         case 20001: updateLogic(); break;
         case 20002: updateNpc(); break;
         case 20003: updateChase(); break;
         case 30000: checkProximity(); break;
         default: break;
      }
      // Units without a Character (effects, markers, triggers) skip this block entirely.
      if(this.state != null) {
         this.state.tickAll();
         // Only units drawn from equipment re-apply it, and a refresh request from the Character
         // lets the player run its next auto step.
         if(this.type == DEFAULT_TYPE || this.type == 10001 || hasComposedLook()) {
            this.state.applyEquipment();
            if(this.state.consumeRefresh()) {
               tryAction();
            }
         }
         if(this.type == 20003) {
            this.state.tickLinked();
         }
         // isAttacking is true in the death states of these three types, so handleDeath is entered
         // once per death rather than every frame.
         if((this.type == DEFAULT_TYPE || this.type == 10001 || this.type == 20000)
            && isDead() && !isAttacking()) {
            handleDeath();
         }
      }
      // Runs for every type, so a hide started by startTimer always ends.
      tickTimer();
   }

   public void render(Graphics g, int viewX, int viewY) {
      // Rounds toward zero rather than down: posX -384 gives -1 pixel where a plain shift would
      // give -2.
      this.screenX = (this.posX < 0 ? -1 : 1) * ((this.posX < 0 ? -this.posX : this.posX) >> 8) - viewX;
      this.screenY = (this.posY < 0 ? -1 : 1) * ((this.posY < 0 ? -this.posY : this.posY) >> 8) - viewY;
      switch(this.type) {
         case 10000: paint(g); break;
         case 10001: drawLayered(g); break;
         case 10005: drawFloatingEffect(g); break;
         case 10008: drawMapMarker(g); break;
         case 10010: drawBase(g); break;
         case 20000: paintUnit(g); break;
         case 20001: drawComplete(g); break;
         case 20002: drawNpc(g); break;
         case 20003: drawLayers(g); break;
         case 30000: drawSwitchName(g); break;
         default: paintSelf(g); break;
      }
   }

   void setListener(MapLayer layer) {
      this.listener = layer;
   }

   static void ensurePlayer() {
      // The first call builds the player from a bare record at (0,0); init reaches loadFromArray,
      // which stores it in player.
      if(player == null) {
         player = new Unit(null);
         player.init(new int[]{10000, 0, 0, 0, 2, 0, 0});
      }
      // Every call clears the auto-sequence buffers and saved slots, also for an existing player.
      player.resetState();
   }

   /**
    * Scales a per-1000-frame-time rate to one frame: 25600 at a frameTime of 50 gives 1280, five
    * pixels.
    */
   static final int scaleByFrame(int value) {
      return GLLib.frameTime * value / 1000;
   }

   /** Moves the cursor towards the given fixed-point position, jumping when close enough. */
   static final void moveCursor(int x, int y) {
      // At least 4096 (16 pixels) per call.
      int step = 4096;
      if(cursorX != -1 && cursorY != -1) {
         int angle = GLLib.atan2Full(x - cursorX, y - cursorY);
         // Far from the goal the step grows to 2/5 of the distance: 20480 away gives 8192, so the
         // cursor closes in quickly and slows near the end.
         int dist = CGame.distance(x, y, cursorX, cursorY) * 2 / 5;
         if(dist >= 4096) {
            step = dist;
         }
         int dx = CGame.cosScale(angle, step);
         int dy = CGame.sinScale(angle, step);
         // An axis snaps onto the goal once the remaining gap is no larger than this frame's step,
         // so it never overshoots.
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
         // With no previous position the cursor appears on the goal at once.
         cursorX = x;
         cursorY = y;
      }
   }

   static final void drawCursor(Graphics g) {
      // Paints and then advances the cursor animation, so it plays only while a target is drawn.
      AnimationPlayer anim = cursor;
      int x = (cursorX < 0 ? -1 : 1) * ((cursorX < 0 ? -cursorX : cursorX) >> 8) - CGame.cameraX;
      int sign = cursorY >= 0 ? 1 : -1;
      anim.setPosition(x, ((cursorY < 0 ? -cursorY : cursorY) >> 8) * sign - CGame.cameraY);
      cursor.paint(g);
      cursor.update();
   }

   static final int distanceBetween(Unit first, Unit second) {
      return CGame.distance(first.posX, first.posY, second.posX, second.posY);
   }

   /**
    * Also clears the shared action parameters; applyPendingSetup allocates them again for the next
    * player.
    */
   static void releaseAll() {
      releaseUnits();
      actionParams = null;
      activeCount = 0;
   }

   /**
    * Wire kind for a unit type; 0 for types without one. kindToType undoes it, except that kind 2
    * always comes back as 10001.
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
    * An unknown kind gives -1, so findObject with it finds nothing.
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
      // Only 10001, 20000, 20001 and 20002 records have a known layout; any other type returns
      // offset unchanged.
      switch(type) {
         case 10001:
            offset = readUnitRecord(null, stubCharacter, bytes, offset);
            break;
         case 20000:
         case 20001:
            offset = readPosition(null, stubCharacter, bytes, offset);
            break;
         case 20002:
            offset = readPosition(stubCharacter, bytes, offset);
            break;
         default:
            break;
      }
      return offset;
   }

   /**
    * Turns 0 and 2 into each other and 1 and 3 into each other; other values pass through
    * unchanged.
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

   /**
    * Chooses the base sprite in order: preset or default for player-like looks, the chain sprite
    * for followers, then the bank variant with the bank sprite as fallback.
    */
   void loadSprite() {
      ASprite base;
      if(this.type == DEFAULT_TYPE || this.type == 10001 || hasComposedLook()) {
         // Preset units draw with skins[slot]; the rest use CGame.defaultSprite until cancelTarget
         // swaps in their own sprite.
         base = (findPreset() >= 0) ? skins[findPreset()] : CGame.defaultSprite;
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
      // Built even when base is null, so sprite is never left unset here; the frame loaders below
      // need a real sprite.
      this.sprite = new AnimationPlayer(base, 0, 0);
      // Replays the stored animation and play count on the new sprite.
      this.sprite.playTimes(this.cooldown, this.direction);
      // These loaders read anchor offsets (label height, icon position) from tile data into
      // counters.
      if(base != null) {
         switch(this.type) {
            case 10010: loadIconFrame(base); break;
            case 20000: loadBodyFrame(base); break;
            case 20001: loadAnchorFrame(base); break;
            case 20002: loadSpriteFrame(base); break;
            case 20003: loadFollowerAnchor(base); break;
            default: break;
         }
      }
   }

   /** Rebuilds the overlay animation when the character's overlay state changes. */
   void updateSkin() {
      if(this.state == null) return;
      // Overlay states 10, 11 and 12 each build their own animation from bank 1, variants 5, 4 and
      // 3.
      int overlayState = this.state.getLastBuffIndex();
      if(this.lastState != overlayState) {
         // Callers reach this only through hasStatusOverlay, which limits the state to 10..12, so
         // a case always matches.
         switch(overlayState) {
            case 12: this.overlay = new AnimationPlayer(CGame.getSpriteVariant(1, 5), 0, 0); break;
            case 11: this.overlay = new AnimationPlayer(CGame.getSpriteVariant(1, 4), 0, 0); break;
            case 10: this.overlay = new AnimationPlayer(CGame.getSpriteVariant(1, 3), 0, 0); break;
            default: break;
         }
         ASprite overlaySprite = this.overlay.getSprite();
         if(overlaySprite != null) {
            // Tile 5 of the overlay gives the y offset that drawLabel and drawHealthInfo start
            // labels from.
            overlaySprite.getTileInfo(5, -1, CGame.tempRect);
            this.overlayOffset = CGame.tempRect[1];
         }
         this.overlay.playTimes(this.cooldown, this.direction);
         this.lastState = overlayState;
      }
   }

   final void refreshSprite() {
      AnimationPlayer anim;
      // An active overlay replaces the body sprite, so only it is updated.
      if(hasStatusOverlay()) {
         this.updateSkin();
         anim = this.overlay;
      } else {
         anim = this.sprite;
      }
      if(anim == null) return;
      anim.setFlags(this.flags);
      // Composed looks advance elsewhere; everything else steps its animation once per call.
      if(!hasComposedLook()) anim.update();
      // Once an asynchronously requested variant is loaded and differs from the one shown, the
      // animation switches to it and the frame offsets are read again.
      if(spriteBank != -1 && spriteVariant != -1) {
         ASprite variant = CGame.getSpriteVariant(spriteBank, spriteVariant);
         if(variant != null && this.type == 10010) this.loadIconFrame(variant);
         if(variant != null && anim.sprite != variant) {
            anim.setSprite(variant);
            anim.playAnim(this.cooldown, this.direction, true);
            switch(this.type) {
               case 10010: this.loadIconFrame(variant); break;
               case 20000: this.loadBodyFrame(variant); break;
               case 20001: this.loadAnchorFrame(variant); break;
               case 20002: this.loadSpriteFrame(variant); break;
               case 20003: this.loadFollowerAnchor(variant); break;
               default: break;
            }
         }
      }
   }

   /**
    * Picks the overlay during overlay states 10..12, otherwise the body sprite, then draws it at
    * the screen position render computed.
    */
   void paintSelf(Graphics g) {
      AnimationPlayer anim;
      if(hasStatusOverlay()) {
         updateSkin();
         anim = this.overlay;
      } else {
         anim = this.sprite;
         if(anim != null) {
            // Player-like units get their character sprite set through cancelTarget; followers get
            // the palette chosen for their Character.
            if(this.type != DEFAULT_TYPE && this.type != 10001 && !hasComposedLook()) {
               if(this.type == 20003) {
                  this.sprite.getSprite().setPaletteIndex(CGame.getPaletteFor(this.state));
               }
            } else {
               cancelTarget();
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

   /**
    * The sprite and the overlay always get the same animation, so switching the overlay on or off
    * keeps the pose.
    */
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
      // Reads as (player-like with a Character) or composed look; those units translate the
      // generic action through mapAction.
      if((this.type == DEFAULT_TYPE || this.type == 10001) && this.state != null || hasComposedLook()) {
         anim = this.state.mapAction(anim);
      }
      // flag bit 1 is set while facing 3 and cleared while facing 1
      if(this.facing == 1) {
         this.removeFlags(1);
      } else if(this.facing == 3) {
         this.addFlagBits(1);
      }
      // Stores the final action in cooldown and the play count in direction before playing it.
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

   /**
    * Zeroes the velocity; runPlayerState does this every frame outside the walking states so stale
    * steps are never reported.
    */
   void resetCounters() {
      this.stepX = 0;
      this.stepY = 0;
   }

   /** Sets one of the two side flags from {@link #chooseSide()}. */
   void resetSideFlags() {
      // 3145728 is both side bits, 0x100000 and 0x200000, cleared before one of them is set again.
      this.removeFlags(3145728);
      // 0 marks hostile (2097152, isHostile) and 1 friendly (1048576, isFriendly); 2 leaves both
      // clear.
      switch(this.chooseSide()) {
      case 0: this.addFlagBits(2097152); break;
      case 1: this.addFlagBits(1048576); break;
      default: break;
      }
   }

   /** Side of this unit towards the player: 0 and 1 select a side flag, 2 selects none. */
   int chooseSide() {
      // Friendly (1) is the default answer; 0 means hostile and 2 neither.
      int side = 1;
      switch(this.type) {
      case DEFAULT_TYPE:
         return side;
      case 10001:
         // Forced enemies and forced allies from CGame win over every rule below.
         if(CGame.isForcedEnemy(this)) {
            return 0;
         }
         if(!CGame.isForcedAlly(this)) {
            // The player's own kind selects the rule set for other players.
            switch(player.getKind()) {
            case 0:
               return side;
            case 1:
               // Below level 30 on either side, or inside the same guild, the other player stays
               // friendly.
               if(this.state.level >= 30 && !this.state.isSameGuild()) {
                  if(isFavorite(this.level)) {
                     return 0;
                  }
                  // A level gap of 10 or more keeps the unit friendly when the player has stat 18
                  // of at least 1, or the other has stat 18 below 4 without status 12; levels 40
                  // and 45 (gap 5) fall through to the faction test.
                  if((this.state.level - player.state.level < 0
                        ? -(this.state.level - player.state.level)
                        : this.state.level - player.state.level) >= 10
                     && (player.state.getStat(18) >= 1
                        || this.state.getStat(18) < 4 && !this.state.hasStatus(12))
                     || player.state.level < 30 || this.state.level < 30) {
                     return side;
                  }
                  // Another faction is hostile at once; same faction defers to the player's mode.
                  if(!this.state.isSameFaction()) {
                     return 0;
                  }
                  // Mode 0 keeps peace, mode 1 is hostile only toward units with stat 18 of 4 or
                  // more or status 12, mode 2 is hostile to all, others neither.
                  switch(player.state.mode) {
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
            // Kinds 2 and 3 fight every unit of another kind.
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
      // A type 20000 unit is hostile unless it shares the player's kind.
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

   final boolean isFriendly() {
      return (this.flags & 1048576) != 0;
   }

   final boolean isHostile() {
      return (this.flags & 2097152) != 0;
   }

   /**
    * 0 for hostile, 1 otherwise; used as the cursor's animation index.
    */
   int sideIndex() {
      return this.isHostile() ? 0 : 1;
   }

   /** Tests the unit against the given screen rectangle, widened by a margin except for type 10006. */
   boolean checkInRange(int x, int y, int w, int h) {
      final int pw = (w<<8);
      final int ph = (h<<8);
      if(this.type == 10006) {
         // A type 10006 area is tested as a box of size counters[0] by counters[1], already in
         // 1/256 units.
         this.inRange = CGame.intersects(this.posX, this.posY, this.counters[0], this.counters[1],
                                (x<<8), (y<<8), pw, ph);
      } else {
         // Other units count as in range up to 120 pixels left and right and 100 above and below
         // the view; x = 0, w = 480 accepts 600 pixels to the right.
         this.inRange = CGame.contains(this.posX, this.posY,
                                    (x - 120) << 8, (y - 100) << 8,
                                    (x + w + 120) << 8, (y + h + 100) << 8);
      }
      return this.inRange;
   }

   boolean canAct() {
      // True for player, other players, 20000, 20003 and 10005; false for -1, 10003, 10007 and
      // 10008; any other type depends on inRange.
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

   boolean isVisibleFor(boolean exceptSelf) {
      // Released units, triggers, empty markers and hidden units (flag 64) are never visible; the
      // rest follow the last range test.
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
      // Direction from the angle between this unit and the point, quantised by
      // CGame.angleToDirection.
      this.facing = CGame.angleToDirection(GLLib.atan2Full(x - this.posX, y - this.posY), 2);
   }

   int getAnimKind() {
      // Sort key for insertTarget, lower first: hostile 20000 units 0, other hostiles 1, neutral
      // 10, friendly 11, friendly players 12 or 20.
      if(this.isHostile()) {
         switch(this.type) {
            case 20000: return 0;
            default: return 1;
         }
      }
      if(this.isFriendly()) {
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
      // Any movement with a negative x ends here at 3 (left).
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
      frame = this.type == 20000 ? this.counters[1]
         : (this.type == 20001 ? this.counters[1]
         : (this.type == 20003 ? this.counters[0] : 0));
      CGame.getSpriteVariant(1, 0).paintFrame(g, frame + 0, this.screenX, this.screenY, 0);
   }

   /** Resets this unit so it can be reused. */
   void release() {
      // The buddy goes first, and a follower unlinks itself from its owner so the owner no longer
      // points at a reused unit.
      if(hasBuddy()) buddyActor.release();
      if(type == 20003 && linkedUnit != null) linkedUnit.buddyActor = null;
      // The count is lowered before type is cleared, since adjustCount needs the old type.
      if(listener != null) listener.adjustCount(type, false);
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
      unitState = 0;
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
      gridTargetType = -1;
      gridTargetId = -1;
      state = null;
      // With costs null, hasPendingSetup is true again and the next update allocates fresh buffers
      // for a reused unit.
      costs = null;
      pathIndex = -1;
      lastMode = -1;
      path = null;
      linkedUnit = null;
      buddyActor = null;
      active = false;
      // Drops the command queue and the current command.
      reset();
      hasHeader = false;
      clearChildEffect();
      clearHitList();
   }

   boolean isNone() {
      return type == -1;
   }

	final void runPlayerState() {
		// A saved move that is still playing blocks the state machine, except in state 8, where
		// entering a map must run.
		if (!runMoveState() || unitState == 8) {
			MapLayer bgLayer = CGame.map;
			// fixed-point position (8 fractional bits) to pixels, rounded towards zero
			int collideGridX = (posX < 0 ? -1 : 1) * ((posX < 0 ? -posX : posX) >> 8);
			int collideGridY = (posY < 0 ? -1 : 1) * ((posY < 0 ? -posY : posY) >> 8);
			// Counts frame time spent on a blocked tile; after 5000, CGame.onStuck runs and the
			// timer restarts at -10000, so the next call needs 15000 more.
			if (bgLayer.isBlocked(collideGridX, collideGridY)) {
				if (stuckTimer >= 5000) {

					CGame.onStuck();
					stuckTimer = -10000;

				}
				stuckTimer += GLLib.frameTime;

			} else {
				// Any free tile resets the count.
				stuckTimer = 0;
			}
			// 0 idle, 1 walk by input, 2 approach an attack target, 3 walk to a point, 4 cast, 5
			// strike, 6 dying, 7 dead, 8 and 10 enter a map, 9 pick, 11 idle, 12 end skill.
			switch (unitState) {
			case 0:
				tryNextAction(true);
				break;
			case 1:
				chaseByInput();
				break;
			case 2:
				attackTarget();
				break;
			case 3:
				interact();
				break;
			case 4:
				updateCast();
				break;
			case 5:
				updateStrike();
				resetCounters();
				break;
			case 6:
				updateDying();
				resetCounters();
				break;
			case 7:
				updateDead();
				resetCounters();
				break;
			case 8:
				enterMap();
				break;
			case 9:
				pickItem();
				break;
			case 10:
				enterMapAt();
				break;
			case 11:
				idle();
				break;
			case 12:
				endSkill();
				break;
			default:
				break;

			}

			// Only the walking states keep their step for move reporting; every other state leaves
			// the unit with no velocity.
			if (unitState == 1 || unitState == 2 || unitState == 3) {

			} else {
				resetCounters();
			}
		} else {
			resetCounters();
		}
	}

	final void chaseByInput() {
		// While flag mask 1 is set, the player stands idle instead of walking.
		if (Character.hasFlagMask(1)) {

			resetCounters();
			setAnimFrameDir(0, -1);

		} else {
			setAnimFrameDir(1, -1);
			int offsetX = 0, offsetY = 0;

			// Walking by input moves along the facing only, one axis at a time.
			switch (facing) {
			case 0:
				offsetY = -1;
				break;
			case 1:
				offsetX = 1;
				break;
			case 2:
				offsetY = 1;
				break;
			case 3:
				offsetX = -1;
				break;
			default:
				break;
			}
			if (offsetX == 0 && offsetY == 0) {
				resetCounters();
			} else {
				// Speed to 1/256 units: a speed of 3 gives 768.
				int speed = (state.getSpeed() < 0 ? -1 : 1)
						* ((state.getSpeed() < 0 ? -state.getSpeed() : state.getSpeed()) << 8);

				stepX = speed * offsetX;
				stepY = speed * offsetY;

				// Goal of this frame's step, tested against the map before the unit moves.
				int goalX = posX + scaleByFrame(stepX);
				int goalY = scaleByFrame(stepY) + posY;

				int goalPixX = (goalX < 0 ? -1 : 1) * ((goalX < 0 ? -goalX : goalX) >> 8);
				int goalPixY = (goalY < 0 ? -1 : 1) * ((goalY < 0 ? -goalY : goalY) >> 8);

				// A blocked goal starts a slide around the obstacle, unless ghost mode lets the
				// unit walk through.
				if (CGame.map.isBlocked(goalPixX, goalPixY)
						&& !CGame.ghostMode) {

					// free distance (in 16-pixel steps, at most 3) towards -1 (temp) and +1 (result)
					int temp = 0x00ffffff;
					int result = 0x00ffffff;

					// For a horizontal move the slide goes up or down, toward the side with the
					// nearer free tile at the goal column.
					if (offsetX != 0) {
						for (int normal = 0; normal < 2; normal++) {
							int n = normal == 0 ? -1 : 1;
							for (int i = 0; i <= 3; i++) {
								if (!CGame.map.isBlocked(goalPixX,
										goalPixY + n * i * 16)) {
									if (normal == 0) {
										temp = i;
									} else {
										result = i;
									}
									break;
								}
							}
						}

						// Equal distances mean both sides are free at the same distance or neither
						// within 3 tiles; the former slides down, the latter stops.
						if (result == temp) {

							if (result == 0x00ffffff) {
								offsetX = offsetY = 0;
							} else {
								offsetX = 0;
								offsetY = 1;
							}
						} else if (temp < result) {
							// Up is nearer, so the slide goes up; with up free at 2 and down at 1
							// the else branch slides down instead.
							offsetY = -1;
							offsetX = 0;
						} else {
							offsetX = 0;
							offsetY = 1;
						}

					} else if (offsetY != 0) {
						// A vertical move slides left or right instead, by the same rule.
						for (int normal = 0; normal < 2; normal++) {
							int n = normal == 0 ? -1 : 1;

							for (int i = 0; i <= 3; i++) {
								if (!CGame.map.isBlocked(
										goalPixX + n * i * 16,
										goalPixY)) {
									if (normal == 0) {
										temp = i;
									} else {
										result = i;
									}
									break;
								}
							}
						}

						if (result == temp) {
							if (temp == 0x00ffffff) {
								offsetX = offsetY = 0;

							} else {
								offsetX = 1;
								offsetY = 0;

							}

						} else {
							// Left when its free tile is nearer, otherwise right.
							offsetX = temp < result ? -1 : 1;
							offsetY = 0;
						}
					}

					// No way around: the unit stays put with no velocity.
					if (offsetX == 0 && offsetY == 0) {
						resetCounters();
					} else {

						stepX = speed * offsetX;
						stepY = offsetY * speed;

						goalX = posX + scaleByFrame(stepX);
						goalY = scaleByFrame(stepY) + posY;

						// A sideways slide turns the player left or right so the walk animation
						// matches.
						if (offsetX == 1) {
							facing = 1;
							setAnimFrameDir(1, -1);
						}

						if (offsetX == -1) {
							facing = 3;
							setAnimFrameDir(1, -1);
						}

						// The slide step itself is tested once more; a blocked slide leaves the
						// position unchanged.
						if (!CGame.map.isBlocked(
								(goalX < 0 ? -1 : 1) * ((goalX < 0 ? -goalX : goalX) >> 8),
								(goalY < 0 ? -1 : 1) * ((goalY < 0 ? -goalY : goalY) >> 8))) {
							posX = goalX;
							posY = goalY;

						}

					}

				} else {

					// Free goal: the step is taken as computed.
					posX = goalX;
					posY = goalY;
				}
			}
		}

	}

	final void attackTarget() {
		if (Character.hasFlagMask(1)) {

			resetCounters();
			setAnimFrameDir(0, -1);

		} else {
			// The target comes from gridTargetType/gridTargetId; dead or missing targets send the
			// player back to idle.
			Unit target = getGridTarget();
			int atkDist = 0;
			boolean canAtk = false;
			if (target != null && !target.isDead()) {
				// Modes 1, 2 and 4 take their reach from actionParams[2]; any other mode has reach
				// 0 and can never act.
				attackMode = actionParams[1];
				switch (attackMode) {
				case 1:
					atkDist = actionParams[2];
					break;
				case 2:
					atkDist = actionParams[2];
					break;
				case 4:
					atkDist = actionParams[2];
					break;
				default:
					atkDist = 0;
				}

				// Strictly closer than the reach; the check uses fixed-point distance.
				canAtk = distanceBetween(this, target) < atkDist;

				if (canAtk) {

					// Mode 1 starts a cast (4), mode 2 goes to state 11, mode 4 picks up the
					// target (9).
					switch (attackMode) {
					case 1:
						setPlayerState(4);
						break;
					case 2:
						setPlayerState(11);
						break;
					case 4:
						setPlayerState(9);
						break;
					default:
						break;
					}
				} else if (path != null
						&& CGame.distance(target.posX, target.posY,
								(path[0] * 16 < 0 ? -1 : 1) * ((path[0] * 16 < 0 ? -(path[0] * 16) : path[0] * 16) << 8),
								(path[1] * 16 < 0 ? -1 : 1) * ((path[1] * 16 < 0 ? -(path[1] * 16) : path[1] * 16) << 8)) <= atkDist
						|| findPathTo(target)) {
					// Walks toward the target when the current path ends within reach of it
					// (path[0..1] is the end tile, 16 pixels each) or a new path could be found.
					stepPath();
					facing = computeFacing(stepX, stepY);
					setAnimFrameDir(1, -1);
				} else {
					// No path: the approach is given up.
					setPlayerState(0);
				}
			} else {
				setPlayerState(0);
			}
		}
	}

	final void interact() {
		if (Character.hasFlagMask(1)) {

			resetCounters();
			setAnimFrameDir(0, -1);

		} else {
			// A point outside the map ends the walk at once.
			if (targetX < 0 || targetX >= CGame.map.mapWidth || targetY < 0
					|| targetY >= CGame.map.mapHeight) {
				setPlayerState(0);
			} else if (((posX < 0 ? -1 : 1) * ((posX < 0 ? -posX : posX) >> 8) >> 4) == (targetX >> 4)
					&& ((posY < 0 ? -1 : 1) * ((posY < 0 ? -posY : posY) >> 8) >> 4) == (targetY >> 4)) {
				// Arrived in the target's 16-pixel tile: mode 8 with a target type and id turns
				// the arrival into an interaction.
				if ((actionParams[1] == 8) && (actionParams[2] != -1)
						&& (actionParams[3] != -1)) {
					// Type 20001 is selected in place; other types are picked up through state 9.
					if (actionParams[2] == 20001) {
						int leaderEntry = CGame.findEntry(actionParams[3]);
						if (leaderEntry != -1) {
							setGridTarget(20001, leaderEntry);
							CGame.selectedId = leaderEntry;
							CGame.applySelection(CGame.selectedId);
						}
					} else {
						// Looked up by type and id; a missing unit ends the walk with no
						// interaction.
						Unit target = CGame.findObject(actionParams[2], actionParams[3]);
						if (target != null) {
							setGridTarget(target.type, target.level);
							setPlayerState(9);
							// Return here so the setPlayerState(0) below does not override state 9.
							return;
						}
					}
				}
				// Arrival without a usable target simply goes idle.
				setPlayerState(0);
			} else if ((path == null) && (!findPath(targetX, targetY, facing))) {
				setPlayerState(0);
			} else {
				// Still walking: one path step, then facing and animation follow the step.
				stepPath();
				facing = computeFacing(stepX, stepY);
				setAnimFrameDir(1, -1);
				// With resetStep false the auto sequence may break off the walk once it finds a
				// target.
				if (tryNextAction(false)) {
					setPlayerState(0);
				}
			}
		}

	}

	final void updateCast() {
		// The cast animation plays until the cast timer set in state 4 runs out, then the strike
		// starts.
		if (isCooledDown()) {
			setPlayerState(5);
		} else {
			setAnimFrameDir(4, -1);
		}
	}

	final void idle() {
	}

	final void endSkill() {
		// Only skill id 0 finishes here; any other id waits in this state until something else
		// changes it.
		if (isCooledDown()) {
			switch (skillId) {
			case 0:
				CGame.finishSkill();
				setPlayerState(0);
				break;
			default:
				break;
			}
		} else {
			setAnimFrameDir(0, -1);
			if (isAutoMode())
				setPlayerState(0);
		}
	}

	final void updateStrike() {
		// tryActivate is true once, on the hit frame, and the hit list is applied then.
		if (tryActivate()) {
			applyHitList(castSkill.getSubType());
		}
		// When the strike animation ends the skill spawns its effect and the player returns to
		// idle.
		if (isSpriteDone()) {
			castSkill.spawn();
			castSkill = null;
			setPlayerState(0);
		}
	}

	final void enterMap() {
		// Waits until the map named by the Character is the loaded map.
		if (state.mapId == CGame.currentMapId) {
			// With no screen transition running the player is placed at the Character's scene
			// position, given a fresh move anchor and reported as arrived; once a transition is
			// done the player goes idle.
			if (CGame.transitionX == 0 && CGame.transitionY == 0) {
				posX = (state.sceneX < 0 ? -1 : 1) * ((state.sceneX < 0 ? -state.sceneX : state.sceneX) << 8);
				posY = (state.sceneY < 0 ? -1 : 1) * ((state.sceneY < 0 ? -state.sceneY : state.sceneY) << 8);
				setAnimFrameDir(0, -1);
				setPosition(posX, posY);
				CGame.onArrive();
			} else if (CGame.isTransitionDone())
				setPlayerState(0);
		}
	}

	final boolean isFree() {
		// Free means no auto sequence and no walk to a target or point, the condition
		// checkProximity asks of the player.
		return hoverIndex == -1 && unitState != 2 && unitState != 3;
	}

	final void pickItem() {
		// One-shot state: acts on the grid target by its type and always ends in state 0.
		Unit drop = getGridTarget();
		if (drop != null) {
			switch (drop.type) {
			case 10001:
				CGame.showPanel(10, 0, 320);
				CGame.selectedItem = drop.state;
				break;

			case 20001:
				currentTarget = drop;
				CGame.selectedId = drop.level;
				CGame.applySelection(CGame.selectedId);
				break;
			case 20002:
				setPlayerState(11);
				break;
			default:
				break;
			}
		}

		// Missing targets fall through to idle as well.
		setPlayerState(0);
	}

	final void updateDying() {
		// The dying pose lasts while the 2000 timer from state 6 runs and the animation plays;
		// either ending moves on to dead (7).
		if (isCoolingDown() && !isSpriteDone()) {
			checkRevived();
		} else {
			setPlayerState(7);
		}
	}

	final void updateDead() {
		checkRevived();
	}

	final void enterMapAt() {
		if (state.mapId == CGame.currentMapId) {
			if (CGame.transitionX == 0 && CGame.transitionY == 0) {
				posX = (state.sceneX < 0 ? -1 : 1) * ((state.sceneX < 0 ? -state.sceneX : state.sceneX) << 8);
				posY = (state.sceneY < 0 ? -1 : 1) * ((state.sceneY < 0 ? -state.sceneY : state.sceneY) << 8);
				setAnimFrameDir(0, -1);
				setPosition(posX, posY);
				CGame.onArrive();
			} else if (CGame.isTransitionDone()) {
				startLayerEffect(0);
				setPlayerState(0);
			}
		}
	}

	boolean hasDrawFocus() {
		if (state == null || state.equipment == null || state.equipment[0] == null)
			return false;
		return true;
	}

	void moveTo(int map, int x, int y, int index) {
		// Entering a map of kind 20 sets CGame.specialMap, any other map clears it.
		if (MapLayer.getKind(MapLayer.findIndex(map)) == 20) {
			CGame.specialMap = true;
		} else {
			CGame.specialMap = false;
		}
		// A dead player ignores the move entirely.
		if (!isDead()) {
			state.mapId = map;
			state.sceneX = x;
			state.sceneY = y;
			state.mapArg = index;

			// A different map loads first; the same map only fades. State 8 then places the player
			// once the transition allows it.
			if (state.mapId != CGame.currentMapId) {
				CGame.startLoading(3);

				state.loadMap(MapLayer.findIndex(map));
			} else {
				CGame.startFade(0, 3);
			}

			setPlayerState(8);
		}
	}

	void startSkill(int skillId) {
		if (!isDead()) {
			Unit.skillId = skillId;
			setPlayerState(12);
		}
	}

	void tryRetreat(boolean force) {
		if (!isDead()) {
			// currentTarget may be null while lastHit is still set (updateTarget clears it), so it
			// is tested before its level is read.
			if (!force && lastHit != null && !lastHit.isNone() && currentTarget != null
					&& lastTargetId == currentTarget.level) {
				setPlayerState(11);
			} else {
				setPlayerState(0);
			}
		}
	}

	/**
	 * Stores the two battle values and the destination in the Character, loads or fades like
	 * moveTo, then enters state 10 and starts the battle.
	 */
	void placeAt(int battle1, int battle2, int map, int x, int y) {
		state.dataA = battle1;
		state.dataB = battle2;
		state.mapId = map;
		state.sceneX = x;
		state.sceneY = y;
		// A different map starts loading; the same map only fades.
		if (state.mapId != CGame.currentMapId) {
			CGame.startLoading(3);

			state.loadMap(MapLayer.findIndex(map));
		} else {
			CGame.startFade(0, 3);
		}

		setPlayerState(10);

		CGame.startBattle();
	}

	void teleport(int angle, int map, int x, int y) {
		if (state != null) {
			state.mapId = map;
			state.sceneX = x;
			state.sceneY = y;
		}
		// Only a teleport within the loaded map moves the unit; otherwise the Character alone
		// carries the destination until the map loads.
		if (map == CGame.currentMapId) {
			posX = (x < 0 ? -1 : 1) * ((x < 0 ? -x : x) << 8);
			posY = (y >= 0 ? 1 : -1) * ((y < 0 ? -y : y) << 8);
			// lastPos and the anchor are moved too, so tick does not report the jump as a walked
			// step.
			lastPosX = posX;
			lastPosY = posY;
			setPosition(posX, posY);
		}
		CGame.setViewAngle(angle);
	}

	void startPlayerDeath() {
		// Dying ends any pending call and the auto sequence before the death state starts.
		busyFlag = false;
		abortSequence();
		setPlayerState(6);
	}

	void startAttack() {
		setAnimFrameDir(3, 1);
	}

	void setTarget(int x, int y, int targetType, int targetId) {
		if (!isDead()) {
			// Remembers the point and marks action mode 8 with the target to act on on arrival;
			// type -1 only walks there, as skipStep uses it.
			targetX = x;
			targetY = y;
			actionParams[1] = 8;
			actionParams[2] = targetType;
			actionParams[3] = targetId;
			setPlayerState(3);
		}
	}

	static void refreshTargets() {
		// Ten slots, cleared and refilled from the currently visible objects on every call.
		if (units == null)
			units = new Unit[10];
		for (int i = 0; i < 10; i++) {
			units[i] = null;
		}
		MapLayer board = CGame.map;
		// The player itself is never a candidate.
		for (int mapID = 0; mapID < board.visibleCount; mapID++) {
			Unit obj = board.getObject(board.visibleObjects[mapID]);
			if (obj != player && isValidTarget(obj)) {
				insertTarget(obj);
			}
		}

		// The cursor stays on the current target if it is still listed; otherwise the first
		// candidate, possibly null, becomes the target.
		boolean flag = true;
		if (currentTarget != null) {
			for (int i = 0; i < 10; i++) {
				if (currentTarget == units[i]) {
					cursorPos = i;
					flag = false;
					break;
				}
			}
		}
		if (flag) {
			cursorPos = 0;
			currentTarget = units[cursorPos];
		}
		// Budget that updateTarget drains by frame time while the player walks; at a frameTime of
		// 50 it lasts 6 frames.
		activeCount = 300;
	}

	// keeps the target list ordered: by distance when far apart, otherwise by kind, then distance
	static void insertTarget(Unit obj) {
		// The first empty slot takes the unit; a full list with no better place drops it.
		for (int n = 0; n < 10; n++) {
			if (units[n] == null) {
				units[n] = obj;
				return;
			}

			boolean isNear;
			int objDist = distanceBetween(player, obj), objValue = obj
					.getAnimKind();
			int unitDist = distanceBetween(player, units[n]), unitValue = units[n]
					.getAnimKind();
			int dis = (objDist - unitDist) < 0 ? -(objDist - unitDist)
					: (objDist - unitDist);
			// Within this distance difference the kind from getAnimKind decides before distance;
			// the limit grows from 4096 to 16384 when either unit is important.
			int limit = 64 * 64 * 1;
			if ((obj.type == 10001 && CGame.isImportant(obj.state))
					|| (units[n].type == 10001 && CGame
							.isImportant(units[n].state))) {
				limit = 2 * 64 * 64 * 2;
			}
			// Far apart, the nearer unit simply comes first.
			if (dis > limit) {
				isNear = objDist < unitDist;
			} else {
				isNear = (objValue < unitValue)
						|| (objValue == unitValue && objDist < unitDist);
			}
			if (isNear) {
				// Shifts the rest down one slot, dropping the last entry when the list is full.
				if (n < 9) {
					System.arraycopy(units, n, units, n + 1,
							10 - n - 1);
				}
				units[n] = obj;
				return;
			}
		}
	}

	static final boolean alwaysTrue(Unit obj) {
		return true;
	}

	static boolean isValidTarget(Unit obj) {
		// Flipped units (buff 33586) are never targets.
		if (obj.flipped)
			return false;
		// While an auto sequence runs, a released unit is rejected.
		if (hoverIndex == -1 || !obj.isNone()) {
			boolean ret;
			ret = (obj.type == 20001 || obj.type == 20000
					|| obj.type == 10001 || obj.type == 10000 || obj.type == 20002)
					&& !obj.isDead() && !obj.hasFlag(64);
			if (!ret) {
				return false;
			}
			// A unit on a tile its layer reports blocked (isInView) is rejected.
			ret = obj.isInView();
			if (ret) {
				return false;
			}
			return alwaysTrue(obj);
		} else {
			return false;
		}
	}

	static void updateTarget() {
		// The auto sequence's target is dropped once it is released, dead, hidden or on a blocked
		// tile.
		if (hoverTarget != null
				&& (hoverTarget.isNone() || hoverTarget.isDead()
						|| hoverTarget.isInView() || hoverTarget
						.hasFlag(64)))
			hoverTarget = null;

		// The budget drains only while walking and while no target was chosen on purpose
		// (busyFlag).
		if (!busyFlag && (player.unitState == 1 || player.unitState == 3))
			activeCount -= GLLib.frameTime;

		// An invalid target or a spent budget clears the target and the deliberate choice.
		if (currentTarget != null
				&& (!isValidTarget(currentTarget) || activeCount <= 0)) {
			currentTarget = null;
			busyFlag = false;
		}

		// With no target the list is rebuilt, which may pick the nearest candidate.
		if (currentTarget == null)
			refreshTargets();

		selectTarget(currentTarget);
	}

	static void nextTarget() {
		if (currentTarget != null) {
			refreshTargets();

			// Steps to the next slot, wrapping at 10.
			cursorPos++;
			if (cursorPos >= 10)
				cursorPos = 0;
			// Skips empty slots; the bound of 11 ends the loop when the list is empty.
			for (int i = 0; units[cursorPos] == null
					&& i <= 10; i++) {
				cursorPos++;
				if (cursorPos >= 10)
					cursorPos = 0;
			}
			// A new choice marks the target as picked on purpose, which stops updateTarget from
			// draining the budget.
			if (currentTarget != units[cursorPos])
				busyFlag = true;

			currentTarget = units[cursorPos];
		}

		selectTarget(currentTarget);
	}

	final void tick() {
		// Frame time since the last move packet, compared with the limit from pickRandomLimit.
		advanceTimer();

		// Reports the previous frame's position (saveStats stored it), so steps lag one frame
		// behind the unit.
		recordMove(lastPosX, lastPosY, false);
		// A full buffer of five steps is sent at once.
		if (isMoveBufferFull()) {
			sendMoves();
		} else {
			// A cast, a pending dialog, a pending call or a timeout forces the current position
			// into the buffer and sends it, so the server sees where the action starts.
			if (busy || CGame.pendingDialog != -1 || callPending || isTimedOut()) {
				recordMove(posX, posY, true);

				sendMoves();
			}

			if (busy) {
				finishTurn();

				busy = false;
				updateFacing();
			}

			// The pending call goes to the current target and remembers it for tryRetreat.
			if (callPending) {
				lastHit = currentTarget;
				lastTargetId = currentTarget.level;
				CGame.selectUnit(currentTarget);
				callPending = false;
			}

			if (CGame.pendingDialog != -1) {
				CGame.showDialog(CGame.pendingDialog);
			}
		}
	}

	static final void sendMoves() {
		// An empty buffer sends nothing, but the buffer is always reset so the origin and clock
		// restart.
		if (moveCount > 0) {
			CGame.flushMoves();
		}
		resetMoveBuffer();
	}

	static final void finishTurn() {
		if (!isBattleMode())
			CGame.endTurn();
	}

	// true when the current step no longer points the way of the last recorded move
	final boolean hasTurned() {
		if (moveDirX != 0 || moveDirY != 0) {
			if (((moveDirX > 0 ? 1 : (moveDirX == 0 ? 0 : -1)) == (stepX > 0 ? 1
					: (stepX == 0 ? 0 : -1)))
					&& (moveDirY > 0 ? 1 : (moveDirY == 0 ? 0 : -1)) == (stepY > 0 ? 1
							: (stepY == 0 ? 0 : -1))) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Five is the size of moveDx/moveDy.
	 */
	static final boolean isMoveBufferFull() {
		return moveCount >= 5;
	}

	static final void advanceTimer() {
		elapsedTime += GLLib.frameTime;
	}

	static final boolean isTimedOut() {
		// A timeout of 1000, 2000 or 5000 frame time, depending on how many 10001 units exist.
		return elapsedTime > pickRandomLimit();
	}

	void recordMove(int targetX, int targetY, boolean force) {
		// Distance from the last reported point; no movement records nothing even when forced.
		int distance = CGame.distance(anchorX, anchorY, targetX, targetY);
		if (distance == 0)
			return;
		// Unforced steps are recorded only beyond 0x2000 (32 pixels) or when the direction turned.
		if (!force && distance <= 0x2000 && !hasTurned()) {
		} else {
			// step from the last anchor in whole pixels, stored back in fixed point
			int dx = (targetX < 0 ? -1 : 1) * ((targetX < 0 ? -targetX : targetX) >> 8)
					- (anchorX < 0 ? -1 : 1) * ((anchorX < 0 ? -anchorX : anchorX) >> 8);
			moveDx[moveCount] = (dx < 0 ? -1 : 1) * ((dx < 0 ? -dx : dx) << 8);
			int dy = (targetY < 0 ? -1 : 1) * ((targetY < 0 ? -targetY : targetY) >> 8)
					- (anchorY < 0 ? -1 : 1) * ((anchorY < 0 ? -anchorY : anchorY) >> 8);
			moveDy[moveCount] = (dy < 0 ? -1 : 1) * ((dy < 0 ? -dy : dy) << 8);
			// The anchor keeps full precision while the step is whole pixels: from 2560 to 3900,
			// the step is 5 pixels (1280) and the new anchor is 3900.
			anchorX = targetX;
			anchorY = targetY;
			moveCount++;
		}
	}

	static final void setPosition(int targetX, int targetY) {
		// Moving the anchor and clearing the buffer keeps a jump from being reported as a step.
		anchorX = targetX;
		anchorY = targetY;
		resetMoveBuffer();
	}

	/**
	 * The origin becomes the current anchor. moveSeconds and moveMillis take the clock's seconds and
	 * millisecond parts, each offset by the game base.
	 */
	static final void resetMoveBuffer() {
		elapsedTime = 0;
		moveCount = 0;
		originX = anchorX;
		originY = anchorY;
		long now = GLLib.currentTimeMillis();
		moveSeconds = (int) ((now / 1000L) + CGame.baseSeconds);
		moveMillis = (int) ((now % 1000L) + CGame.baseMillis);
	}

    // Builds the movement packet (code 12010) from the buffered steps.
    static final byte[] serialize() {
        // Merges steps first, so moveCount here is the packed count.
        byte[] data;
        compressSteps();
        // Two bytes per step after an 18-byte base; for two steps the packet is 22 bytes.
        data = CGame.createPacket(CGame.packetContext, moveCount * 2 + 18, 12010);
        // Offsets 6 and 8 hold the origin in whole pixels, rounded toward zero.
        GLLib.writeShortBE(data, 6, (short) (((originX < 0 ? -originX : originX) >> 8) * (originX >= 0 ? 1 : -1)));
        GLLib.writeShortBE(data, 8, (short) (((originY < 0 ? -originY : originY) >> 8) * (originY >= 0 ? 1 : -1)));
        // The clock values from resetMoveBuffer follow at 10 (seconds, int) and 14 (milliseconds,
        // short).
        GLLib.writeIntBE(data, 10, moveSeconds);
        GLLib.writeShortBE(data, 14, (short) moveMillis);
        // Step count at 16, then one x byte and one y byte per step in whole pixels.
        GLLib.writeByteBE(data, 16, (byte) (moveCount & 0xFF));
        int index = 17;
        for (int i = 0; i < moveCount; ++i) {
            // compressSteps caps a merged run at 30720 (120 pixels), so each step fits in a signed
            // byte.
            GLLib.writeByteBE(data, index++, (byte) (((moveDx[i] < 0 ? -moveDx[i] : moveDx[i]) >> 8) * (moveDx[i] >= 0 ? 1 : -1)));
            GLLib.writeByteBE(data, index++, (byte) (((moveDy[i] < 0 ? -moveDy[i] : moveDy[i]) >> 8) * (moveDy[i] >= 0 ? 1 : -1)));
        }
        return data;
    }

    // Merges consecutive steps along the same axis while they stay in range.
    static void compressSteps() {
        if (moveCount > 1) {
            // packedCount is the write index into packedDx/packedDy. The output never
            // has more entries than the input, so it stays within 5.
            packedCount = 0;
            // -1 means no run is open yet; the first step opens one.
            moveState = -1;
            int accX = 0;
            int accY = 0;
            for (int i = 0; i < moveCount; ++i) {
                switch (moveState) {
                    case -1: {
                        // The first step opens a run of its class.
                        moveState = classifyMove(moveDx[i], moveDy[i]);
                        accX = moveDx[i];
                        accY = moveDy[i];
                        break;
                    }
                    case 2:
                    case 0:
                    case 1: {
                        int nx = accX + moveDx[i];
                        int ny = accY + moveDy[i];
                        int next = classifyMove(moveDx[i], moveDy[i]);
                        switch (moveState) {
                            case 0: {
                                // A horizontal run grows while steps stay horizontal and the total
                                // stays within 120 pixels; (+5, 0), (+5, 0), (0, +3) become (+10,
                                // 0), (0, +3).
                                if (next != 0 || nx < -30720 || nx > 30720) {
                                    appendMove(accX, accY);
                                    moveState = next;
                                    accX = moveDx[i];
                                    accY = moveDy[i];
                                    break;
                                }
                                accX = nx;
                                accY = ny;
                                break;
                            }
                            case 1: {
                                if (next != 1 || ny < -30720 || ny > 30720) {
                                    appendMove(accX, accY);
                                    moveState = next;
                                    accX = moveDx[i];
                                    accY = moveDy[i];
                                    break;
                                }
                                accX = nx;
                                accY = ny;
                                break;
                            }
                            // Diagonal steps never merge; each is emitted as it is.
                            case 2: {
                                appendMove(accX, accY);
                                moveState = next;
                                accX = moveDx[i];
                                accY = moveDy[i];
                                break;
                            }
                        }
                        break;
                    }
                }
            }
            // Emits the open run; a run that sums to zero is dropped.
            if (accX != 0 || accY != 0) {
                appendMove(accX, accY);
            }
            // The packed list replaces the buffer; five entries are copied back whatever the
            // count.
            moveCount = packedCount;
            System.arraycopy(packedDx, 0, moveDx, 0, 5);
            System.arraycopy(packedDy, 0, moveDy, 0, 5);
        }
    }

    // 0: horizontal only, 1: vertical only, 2: diagonal or none.
    static int classifyMove(int deltaX, int deltaY) {
        return (deltaX == 0 || deltaY != 0) ? ((deltaX == 0 && deltaY != 0) ? 1 : 2) : 0;
    }

    static void appendMove(int deltaX, int deltaY) {
        packedDx[packedCount] = deltaX;
        packedDy[packedCount] = deltaY;
        ++packedCount;
    }

    static int pickRandomLimit() {
        // Not random: the number of 10001 units picks the threshold, 6 or fewer giving 1000, up to
        // 11 giving 2000, more giving 5000.
        int roll = CGame.world.getCount(10001);
        return roll <= 6 ? levelThresholds[0] : (roll <= 11 ? levelThresholds[1] : levelThresholds[2]);
    }

    static final byte[] serializeLeader() {
        // 14-byte packet 12023: action parameter at 6, skill level at 8, target id at 9, target
        // kind at 13.
        byte[] data = CGame.createPacket(CGame.packetContext, 14, 12023);
        GLLib.writeShortBE(data, 6, (short) player.actionParam);
        GLLib.writeByteBE(data, 8, (byte) castSkill.getLevel());
        GLLib.writeIntBE(data, 9, player.gridTargetId);
        GLLib.writeByteBE(data, 13, (byte) typeToKind(player.gridTargetType));
        return data;
    }

    static final void selectTarget(Unit target) {
        // The target's side picks the cursor animation: 0 hostile, 1 otherwise; no target gives -1
        // and clears the last action.
        int index = (target != null) ? target.sideIndex() : -1;
        if (cursor != null) {
            cursor.playTimes(index, -1);
        }
        if (index == -1) {
            clearTarget();
        }
    }

    static EntityTable findIdleSlot() {
        // First skill whose state is 0, or null.
        for (int i = 0; i < Character.skillList.length; i++) {
            if (Character.skillList[i] != null && Character.skillList[i].getState() == 0) {
                return Character.skillList[i];
            }
        }
        return null;
    }

    void useItem(int skillId) {
        // A known item slot shows its floating text (kind 3).
        int slot = CGame.findItemSlot(skillId);
        if (slot != -1) {
            spawnFloatingEffect(3, slot, -1, 0, 6);
        }
    }

    static final void setAutoMode(int mode) {
        // The floating notice appears only on an actual change and only in game state 7.
        if (holdTicks != mode && CGame.gameState == 7) {
            player.spawnFloatingEffect(3, mode == 1 ? 2059 : 2060, -1, 0, mode == 1 ? 8 : 22);
        }
        holdTicks = mode;
    }

    static final boolean isAutoMode() {
        return holdTicks == 1;
    }

    static final void initCooldownPool() {
        Page.initPool();
    }

    static final void tickCooldownPool() {
        Page.updatePool();
    }

    static final void clearTarget() {
        lastAction = -1;
        lastKind = -1;
    }

    static int findSlotIndex(int skillId) {
        if (Character.skillList != null) {
            for (int i = 0; i < Character.skillList.length; i++) {
                if (Character.skillList[i] != null && skillId == Character.skillList[i].getKey()) {
                    return i;
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    static final void initEventLog() {
        // 20 skill slots of 10 entries each; findSlotIndex maps a skill to its row.
        dropTables = new int[20][10];
        dropCounts = new int[20];
        eventHead = new int[20];
        dropValues = new int[10];
        dropValueCount = 0;
        dropValueIndex = 0;
    }

    // Stores the damage and event type in a ring buffer of 10 entries per skill slot.
    static void recordEvent(int skillId, int damage, int eventType) {
        // Bit 0x10 events and zero damage are not logged.
        if ((eventType & 0x10) != 0 || damage == 0) {
            return;
        }
        // Skills missing from the skill list are not logged.
        int slot = findSlotIndex(skillId);
        if (slot == -1) {
            return;
        }
        // Damage is cut to 16 bits: 250 with type 3 is stored as 16384003.
        dropTables[slot][eventHead[slot]] = (eventType & 0xFF) | ((0xFFFF & damage) << 16);

        eventHead[slot]++;
        if (eventHead[slot] >= 10) {
            eventHead[slot] = 0;
        }
        dropCounts[slot]++;
        if (dropCounts[slot] >= 10) {
            dropCounts[slot] = 10;
        }
    }

    static void pushLog(int value) {
        // dropValueIndex wraps from 0 to 9, and dropValueCount counts stored values up to a maximum
        // of 10.
        dropValues[dropValueIndex] = value;
        dropValueIndex++;
        dropValueIndex %= 10;
        dropValueCount++;
        if (dropValueCount >= 10) {
            dropValueCount = 10;
        }
    }

    final void drawLabel(Graphics g) {
        // Labels stack upward from 50 pixels above the position; each painter returns the y for
        // the next one.
        int y;
        y = this.screenY - 50;
        // A low-level buff form starts from the overlay's own offset.
        if (isLowLevel() && this.overlayOffset != 0) {
            y = this.screenY + this.overlayOffset;
        }
        // Riding raises the label by 25 in the primary form and 30 otherwise.
        if (this.state.checkRiding(true)) {
            y -= this.state.isPrimaryForm() ? 25 : 30;
        }
        // The name is drawn only outside auto mode.
        if (!isAutoMode()) {
            y = paintWithAlpha(g, y);
        }
        y = drawBadge(g, y);
        paintTitle(g, y);
    }

    final int drawBadge(Graphics g, int y) {
        if (this.state != null && this.state.name != null) {
            // A named unit shows the marker animation 12 pixels above the next label.
            healthBar.setPosition(this.screenX, y);
            healthBar.paint(g);
            healthBar.update();
            y -= 12;
        }
        return y;
    }

    final void refreshState() {
        if (isDead()) {
            setPlayerState(7);
        } else {
            setPlayerState(0);
        }
    }

    static void toggleFavorite(int mode, int skillId) {
        // Mode 0 adds a favorite, mode 1 removes one; each shows and logs its message.
        String text = CGame.getString(734);
        if (mode == 0) {
            CGame.showMessage(1, text);
            CGame.logMessage(text);
            // Created on the first add, eight slots of 0.
            if (favorites == null) {
                favorites = new int[8];
            }
            int freeSlot = -1;
            int i = 0;
            // Scans for the id while remembering the first free slot; i reaching 8 means the id
            // was not there yet.
            while (i < 8 && favorites[i] != skillId) {
                if (favorites[i] == 0 && freeSlot == -1) {
                    freeSlot = i;
                }
                i++;
            }
            // A new id goes into the first free slot; a full list leaves it out.
            if (freeSlot != -1 && i >= 8) {
                favorites[freeSlot] = skillId;
            }
        } else if (mode == 1 && favorites != null) {
            // Removes only the first slot holding the id.
            text = CGame.getString(735);
            CGame.showMessage(1, text);
            CGame.logMessage(text);
            int i = 0;
            while (i < 8) {
                if (favorites[i] == skillId) {
                    favorites[i] = 0;
                    break;
                }
                i++;
            }
        }
    }

    static boolean isFavorite(int skillId) {
        // chooseSide passes a unit's level here, so favorites hold unit ids.
        if (favorites != null) {
            for (int i = 0; i < 8; i++) {
                if (favorites != null && favorites[i] == skillId) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    final void saveStats() {
        // Snapshot read next frame: hasTurned compares with moveDirX/Y and tick reports
        // lastPosX/Y.
        moveDirX = stepX;
        moveDirY = stepY;
        lastPosX = posX;
        lastPosY = posY;
    }

    void initSteps() {
        // Fifteen step rows and 20 candidate skills, reset for a new sequence.
        actionSteps = new int[15][2];
        stepCount = 0;
        stepIndex = 0;
        actionBank = new EntityTable[20];
        candidateCount = 0;
        candidateIndex = 0;
        selectedSlots = -1;
        hoverTarget = null;
    }

    static void clearSteps() {
        actionSteps = null;
        actionBank = null;
        candidateCount = 0;
        candidateIndex = 0;
        selectedSlots = 0;
        hoverTarget = null;
    }

    void loadPath(int skillId) {
        int itemIndex;
        int count;
        // Starts a single-target sequence (hoverIndex 0) with no current target.
        hoverIndex = 0;
        hoverTarget = null;
        seedValue = 0;

        // Only items of kind 6 give a step: their target npc id and its packed position.
        if (skillId <= 0 || CGame.getItemKind(skillId) != 6) {
            stepCount = 0;
            stepIndex = 0;
        } else {
            actionSteps[0][0] = skillId;
            itemIndex = CGame.findTargetIndex(skillId);
            count = CGame.getTargetPosition(itemIndex);
            // A zero position means the target has no place, and the sequence has no steps.
            if (count != 0) {
                actionSteps[0][1] = count;
                stepCount = 1;
                stepIndex = 0;
            } else {
                stepCount = 0;
            }
        }
        candidateCount = 0;
        candidateIndex = 0;
        // Saved slots, when active, give the candidates.
        if (released) {
            for (itemIndex = 0; itemIndex < 5; itemIndex++) {
                EntityTable slot = recentSkills[itemIndex];
                if (slot != null) {
                    actionBank[candidateCount] = slot;
                    candidateCount++;
                }
            }
        }
        // With no saved candidates every skill with flag 0 is used, and the saved slots are
        // switched off.
        if (candidateCount <= 0) {
            released = false;
            candidateCount = 0;
            candidateIndex = 0;

            for (itemIndex = 0; itemIndex < Character.skillList.length; itemIndex++) {
                EntityTable slot = Character.skillList[itemIndex];
                if (slot != null && slot.hasFlag(0)) {
                    actionBank[candidateCount] = slot;
                    candidateCount++;
                }
            }
        }
        CGame.refreshHud();
    }

    void assignPending(Unit target) {
        if (target != null) {
            int itemType = -1;
            // Other players never give a target npc id; any unit type other than 10001 does when
            // the world allows attacks.
            if (target.type != 10001 && CGame.world.canAttack()) {
                itemType = target.state.getNpcId();
            }
            // loadPath with -1 gets no step, so only the candidates are set up.
            loadPath(itemType);
            hoverTarget = target;
        }
    }

    boolean startSequence(int mask, EntityTable[] slots) {
        int i;
        // An empty mask or a slot list with nothing in it is refused with a message.
        if (mask == 0) {
            CGame.showMessageId(3, 700);
            return false;
        }
        for (i = 0; i < slots.length; i++) {
            if (slots[i] != null) {
                break;
            }
        }
        if (i == slots.length) {
            CGame.showMessageId(3, 701);
            return false;
        }
        // The start message is shown only when no multi-step sequence ran before and option 7 is
        // on.
        if (hoverIndex != 1 && CGame.isOptionEnabled(7)) {
            CGame.showMessage(3, CGame.getString(2309));
        }
        hoverIndex = 1;
        hoverTarget = null;
        seedValue = 0;
        selectedSlots = mask;

        // Mask bit n selects the nth row whose column 1 is 20000: mask 0b101 takes the first and
        // third such rows.
        int count = 0;
        int mapIndex = 0;
        for (i = 0; i < CGame.targetTable.length; i++) {
            if (CGame.targetTable[i] != null && CGame.targetTable[i][1] == 20000) {
                if ((selectedSlots & (1 << mapIndex)) != 0) {
                    actionSteps[count][0] = CGame.getTargetTemplate(i);
                    actionSteps[count][1] = CGame.getTargetPosition(i);
                    count++;
                }
                mapIndex++;
            }
        }
        stepCount = count;
        stepIndex = 0;
        count = 0;
        // The first five slots become the saved slots and the candidate list.
        for (i = 0; i < 5; i++) {
            recentSkills[i] = slots[i];
            recentIds[i] = recentSkills[i] == null ? 0 : recentSkills[i].getKey();
            if (recentSkills[i] != null) {
                actionBank[count] = recentSkills[i];
                count++;
            }
        }
        candidateCount = count;
        candidateIndex = 0;
        // The saved ids and the auto flag are stored through CGame.
        sendSlots(recentIds, released);
        return true;
    }

    static void sendSlots(int[] batchIds, boolean autoFill) {
        CGame.saveAutoSlots(batchIds, autoFill);
    }

    static void loadSlots(int[] targetIds, boolean autoFill) {
        // Missing ids become 0, and 0 or less leaves the slot empty.
        for (int i = 0; i < 5; i++) {
            recentIds[i] = i < targetIds.length ? targetIds[i] : 0;
            recentSkills[i] = recentIds[i] <= 0 ? null : Character.findSkillListEntry(recentIds[i]);
        }
        released = autoFill;
    }

    static void clearSlots() {
        for (int i = 0; i < 5; i++) {
            recentIds[i] = 0;
            recentSkills[i] = null;
        }
        released = false;
    }

    static final void resetStepCount() {
        stepCount = 0;
    }

    /**
     * stepCount must be positive, or the modulo divides by zero. Callers reach this only after
     * checking stepCount > 0.
     */
    static void advanceStep() {
        stepIndex++;
        stepIndex %= stepCount;
        seedValue = 0;
    }

    boolean tryNextAction(boolean resetStep) {
        if (hoverIndex != -1 && !isDead() && !hasMoveState() && hoverTarget == null) {
            // Runs only with a sequence on, a live unit, no saved move and no target in hand.
            if (stepCount <= 0) {
                abortSequence();
                return false;
            } else if (seedValue >= 15) {
                // After 15 targets at one step the next step begins.
                advanceStep();
                return false;
            } else {
                // The nearest live unit with the step's npc id is chosen.
                Unit target = findNearestTarget();
                if (target == null) {
                    // No target nearby: walks to the step's position, or moves on when already
                    // there.
                    if (resetStep) {
                        skipStep();
                    }
                    return false;
                } else {
                    // A target found restarts move reporting and the path buffers and makes it the
                    // cursor target.
                    resetMoveBuffer();
                    initPathBuffer();
                    setActive(target);
                    return true;
                }
            }
        }
        return false;
    }

    void abortSequence() {
        // The stop message shows only for multi-step sequences with option 7 on.
        if (hoverIndex == 1 && CGame.isOptionEnabled(7)) {
            CGame.showMessage(3, CGame.getString(2310));
        }
        stepCount = 0;
        stepIndex = 0;
        candidateCount = 0;
        candidateIndex = 0;
        hoverIndex = -1;
        hoverTarget = null;
        seedValue = 0;
    }

    // Moves to the current step's position, or skips the step when already there.
    void skipStep() {
        // The packed position holds x in the high 16 bits and y in the low 16, both in pixels.
        int targetX = (actionSteps[stepIndex][1] >> 16) & 0xFFFF;
        int targetY = actionSteps[stepIndex][1] & 0xFFFF;

        // Same 16-pixel tile as the player means the step is reached.
        if ((targetX >> 4) == (player.posX < 0 ? -1 : 1) * ((player.posX < 0 ? -player.posX : player.posX) >> 8) >> 4
                && (targetY >> 4) == (player.posY < 0 ? -1 : 1) * ((player.posY < 0 ? -player.posY : player.posY) >> 8) >> 4) {
            advanceStep();
        } else {
            // Type -1 makes the walk a plain move with no interaction at the end.
            setTarget(targetX, targetY, -1, -1);
        }
    }

    Unit findNearestTarget() {
        // Starts above any distance so the first match wins.
        int bestDist = 268435455;
        Unit best = null;
        // Only layer group 2 is searched.
        for (int i = 0; i < MapLayer.MAX_COUNTS[2]; i++) {
            Unit unit = CGame.world.objects[2][i];
            if (isStepTarget(unit)) {
                int dist = CGame.distance(posX, posY, unit.posX, unit.posY);
                if (dist < bestDist) {
                    bestDist = dist;
                    best = unit;
                }
            }
        }
        return best;
    }

    static boolean isStepTarget(Unit unit) {
        // A 20000 unit with the current step's npc id that also passes isValidTarget.
        return unit != null && unit.type == 20000 && unit.state != null && unit.state.npcId == actionSteps[stepIndex][0] && isValidTarget(unit);
    }

    static EntityTable findCandidate(Unit unit) {
        // Round robin from candidateIndex: a slot is usable when computeAction(unit) is 0, and the
        // index moves past the chosen slot for the next call.
        int count = 0;
        int index = candidateIndex;
        EntityTable slot;
        do {
            slot = actionBank[index];
            // With three candidates, index 1 unusable and index 2 usable, slot 2 is returned and
            // candidateIndex becomes 0.
            if (slot == null || slot.computeAction(unit) != 0) {
                ++index;
                index %= candidateCount;
                ++count;
                // After a full lap the first idle skill is tried once; null means nothing can be
                // cast. candidateCount must be positive once a slot is skipped, since the index
                // wraps by it.
                if (count >= candidateCount) {
                    slot = findIdleSlot();
                    if (slot != null && slot.computeAction(unit) != 0) {
                        slot = null;
                    }
                    return slot;
                }
                continue;
            }
            ++index;
            candidateIndex = index;
            candidateIndex %= candidateCount;
            return slot;
        } while (true);
    }

    static void setActive(Unit target) {
        // Counts one more target for the current step and makes it the cursor target.
        hoverTarget = target;
        seedValue++;
        currentTarget = target;
        selectTarget(currentTarget);
        // Marks the target as chosen, so updateTarget does not drain its budget.
        busyFlag = true;
    }

    static EntityTable[] collectReadySkills() {
        // Two passes: the first sizes the array, the second fills it with flag-1 skills in list
        // order.
        int count = 0;
        for (int i = 0; i < Character.skillList.length; i++) {
            EntityTable slot = Character.skillList[i];
            if (slot != null && slot.hasFlag(1)) {
                count++;
            }
        }
        EntityTable[] result = new EntityTable[count];
        int index = 0;
        for (int i = 0; i < Character.skillList.length; i++) {
            EntityTable slot = Character.skillList[i];
            if (slot != null && slot.hasFlag(1)) {
                result[index] = slot;
                index++;
            }
        }
        return result;
    }

    static final void setSlotUnit(int slot, EntityTable table) {
        recentSkills[slot] = table;
    }

    static final void setSlotId(int slot, EntityTable table) {
        recentIds[slot] = table == null ? 0 : table.getKey();
    }

    static final boolean areSlotsActive() {
        return released;
    }

    static final void setSlotsActive(boolean active) {
        // Switching on with all five slots empty is refused with a message and stays off.
        if (active) {
            boolean ok = true;
            for (int i = 0; i < 5; i++) {
                if (recentSkills[i] != null) {
                    ok = false;
                }
            }
            if (ok) {
                CGame.showMessageId(3, 701);
                active = false;
            }
        }
        released = active;
    }

    static boolean isHealthLow() {
        // Below 30 percent with integer division: 29 of 100 is low, 30 is not.
        if (player != null && player.state != null && (player.state.getHp() * 100) / player.state.getMaxHp() < 30) {
            return true;
        }
        return false;
    }

    static void decayCooldown() {
        // Counts down by frame time; an overshoot below zero is set to 0 on the next call.
        if (delayMillis > 0) {
            delayMillis -= GLLib.frameTime;
        } else if (delayMillis < 0) {
            delayMillis = 0;
        }
    }

    void findClosestEnemy() {
        // Nearest live, shown, unblocked unit of group 2 within 49152.
        int dist = 268435455;
        int value;
        Unit target = null;
        for (int i = 0; i < CGame.world.objects[2].length; i++) {
            Unit unit = CGame.world.objects[2][i];
            if (unit != null && !unit.isNone() && !unit.isDead() && !unit.isInView() && !unit.hasFlag(64) && (value = CGame.distance(this.posX, this.posY, unit.posX, unit.posY)) <= 49152 && value < dist) {
                dist = value;
                target = unit;
            }
        }
        // A find becomes the cursor target, marked as chosen.
        if (target != null) {
            currentTarget = target;
            selectTarget(currentTarget);
            busyFlag = true;
        }
    }

    static boolean isBattleMode() {
        // World kind 7 is battle mode.
        return CGame.world.getKind() == 7;
    }

    void tickBonus() {
        // Only during a cast or strike of a single-target skill in battle mode.
        if (isBattleMode() && (this.unitState == 4 || this.unitState == 5) && castSkill != null && castSkill.isSingle()) {
            // Time keeps adding up while gridTargetType is not 20000. It is reset only after a
            // request is made.
            bonusElapsed += GLLib.frameTime;
            if (bonusElapsed > bonusTimer && this.gridTargetType == 20000) {
                CGame.requestBonus(this.gridTargetId);
                bonusElapsed = 0;
            }
        }
    }

    public void resetState() {
        initSteps();
        clearSlots();
    }

    final void loadFromData(int[] data) {
        int typeCode;

        this.flags = data[5];
        this.startY = data[6];
        this.state = new Character();
        this.state.level = this.level;
        // The template from data[7] supplies the sprite variant, name, animation set and level.
        typeCode = CGame.findTemplate(data[7]);
        int value = CGame.getTemplateValue(typeCode, 2);
        this.spriteBank = 4;
        // Empty template values leave the variant at -1; others are reduced modulo 24576.
        this.spriteVariant = CGame.isEmptyValue(value) ? -1 : value % 24576;
        this.cooldown = -1;
        this.direction = -1;
        this.state.name = CGame.getTemplateTitle(typeCode);
        this.state.npcId = data[7];
        // [0] animation set (six actions each), [1] icon frame, [4] level for distanceZone, [5]
        // charges, [6] dead timer.
        this.counters = new int[7];
        this.counters[0] = CGame.getTemplateValue(typeCode, 3);
        this.counters[1] = 0;
        this.counters[4] = CGame.getTemplateValue(typeCode, 1);
        this.counters[5] = 1;
        this.counters[6] = 0;
    }

    final void randomizeTimer() {
        // Random facing 0 to 3, then idle or dead depending on hp.
        this.facing = GLLib.randomRange(0, 4);
        resetCounters();
        updateIdle();
    }

    void updateTick() {
        // Side flags first, then commands, state, cast timer and cursor, once per frame.
        resetSideFlags();
        handlePacket();
        runState();
        tickCooldown();
        // The cursor follows this unit while it is the target.
        if (this == currentTarget) {
            moveCursor(this.posX, this.posY);
        }
    }

    void paintUnit(Graphics g) {
        // A unit in its dead state 5 casts no shadow.
        if (this.unitState != 5) {
            paintShadow(g);
        }
        if (this == currentTarget) {
            drawCursor(g);
        }
        // Low-level buff forms draw the icon instead of the body.
        if (isLowLevel() && !isDead()) {
            drawIcon(g);
        } else {
            paintSelf(g);
        }
        paintByType(g);
    }

    final void handlePacket() {
        int first;
        int second;
        // A new command is taken only when none is current and no saved move plays.
        if (isHeaderEmpty() && !hasMoveState()) {
            this.packetBytes = readPacket();
            // An empty queue ends a walk.
            if (isHeaderEmpty()) {
                if (this.unitState == 1) {
                    setState(0);
                }
            } else {
                // Byte 0 of a command is its length and byte 1 its type.
                this.packetType = GLLib.readByteAt(this.packetBytes, 1);
                switch (this.packetType) {
                    // Type 0: a move of dx, dy in 1/256 units from bytes 2 and 4.
                    case 0:
                        first = GLLib.readShortAt(this.packetBytes, 2);
                        second = GLLib.readShortAt(this.packetBytes, 4);
                        this.facing = computeAnchor(first, second);
                        setState(1);
                        break;
                    // Type 1: a cast with parameter at 2, skill key at 4, target kind at 6, target
                    // id at 7 and the hit list from 11.
                    case 1:
                        first = kindToType(GLLib.readByteAt(this.packetBytes, 6) & 0xFF);
                        second = GLLib.readIntAt(this.packetBytes, 7);
                        setGridTarget(first, second);
                        this.actionId = EntityTable.findIndex(GLLib.readShortAt(this.packetBytes, 4) & 0xFFFF);
                        this.actionParam = GLLib.readShortAt(this.packetBytes, 2) & 0xFFFF;
                        copyHitList(this.packetBytes);
                        setState(2);
                        break;
                    // Type 7 (queueAction) removes the unit through state 6.
                    case 7:
                        setState(6);
                        break;
                }
                // Any other type is dropped but stays current until a state returns to idle.
                this.packetType = -1;
            }
        }
    }

    // Each state uses a block of 6 actions per animation set.
    void setState(int newState) {
        int action = this.counters[0] * 6;
        // With counters[0] = 2, idle plays 12, walk 13, prepare 12, strike 16, dying 15, dead 17.
        switch (newState) {
            case 0:
                clearHeader();
                this.startY = 0;
                setAnimFrameDir(action, -1);
                break;
            case 1:
                this.stepCached = false;
                action++;
                setAnimFrameDir(action, -1);
                break;
            // The cast time starts; the prepare animation plays only while time remains.
            case 2:
                setCooldown(EntityTable.readCastTime(this.actionId));
                spawnChildEffect(this.actionId);
                spawnSkillIcon(this.actionId);
                if (!isCooledDown()) {
                    faceTowards(getGridTarget());
                    setAnimFrameDir(action, -1);
                }
                break;
            // The strike ends any saved move, re-arms the hit latch and turns to the target.
            case 3:
                clearMoveState();
                resetTrigger();
                faceTowards(getGridTarget());
                action += 4;
                setAnimFrameDir(action, 1);
                spawnHitEffect(this.actionId);
                break;
            case 4:
                action += 3;
                setAnimFrameDir(action, 1);
                break;
            // 2000 of frame time pass in the dead state before the unit is hidden.
            case 5:
                this.counters[6] = 2000;
                this.startY = -1;
                action += 5;
                setAnimFrameDir(action, -1);
                break;
            default:
                break;
        }
        // Leaving the prepare state ends its looping cast effect.
        if (newState != 2) {
            clearChildEffect();
        }
        // The state is assigned after the calls above, so anything they run still sees the
        // previous unitState.
        this.unitState = newState;
    }

    void runState() {
        // A saved move blocks the state machine for this frame.
        if (!runMoveState()) {
            // A cast whose target vanished returns to idle or dead.
            if (isTargetLost()) {
                updateIdle();
            } else {
                switch (this.unitState) {
                    case 0:
                        updateIdleState();
                        break;
                    case 1:
                        updateMoveState();
                        break;
                    case 2:
                        updatePrepareState();
                        break;
                    case 3:
                        updateCastState();
                        break;
                    case 4:
                        updateDyingState();
                        break;
                    case 5:
                        updateDeadState();
                        break;
                    case 6:
                        updateRemovedState();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Nothing to do while idle.
    final void updateIdleState() {}

    final void updateMoveState() {
        // stepMove returns true on arrival; the walk continues while it returns false.
        if (!stepMove()) {
            setAnimFrameDir(this.counters[0] * 6 + 1, -1);
        }
    }

    final void updatePrepareState() {
        // Waits out the cast time, then strikes.
        if (isCooledDown()) {
            setState(3);
        } else {
            setAnimFrameDir(this.counters[0] * 6 + 0, -1);
        }
    }

    final void updateCastState() {
        // Applies the hit list once on the hit frame; the state ends with the animation.
        if (tryActivate()) {
            applyHitList(this.actionId);
        }
        if (isSpriteDone()) {
            setState(0);
        }
    }

    final void updateDyingState() {
        if (isSpriteDone()) {
            setState(5);
        }
    }

	final void updateDeadState() {
		// counters[6] counts down in frame-time steps. The unit is hidden once it reaches zero or
		// below.
		this.counters[6] -= GLLib.frameTime;
		if (this.counters[6] <= 0) {
			this.setFlagMode(true);
		}
	}

	final void updateRemovedState(){
		// A removed unit returns visible and idle once a newer command arrives.
		if (this.hasCommand()) {
			this.setFlagMode(false);
			this.setState(0);
		}
	}

	final int readPositionAt(byte[] bytes, int offset) {
		// Reads the record and places the unit at its scene position.
		offset = readPosition(this, this.state, bytes, offset);
		// map coordinates are kept in 1/256 units
		this.posX = (this.state.sceneX < 0 ? -1 : 1) * ((this.state.sceneX < 0 ? -this.state.sceneX : this.state.sceneX) << 8);
		this.posY = (this.state.sceneY >= 0 ? 1 : -1) * ((this.state.sceneY < 0 ? -this.state.sceneY : this.state.sceneY) << 8);
		// A fresh record discards older commands and picks idle or dead.
		this.reset();
		this.updateIdle();
		return offset;
	}

	final void queueAction(int id, int x, int y, int z, int extra) {
		// Clears the queue so the removal command is the only one.
		this.reset();
		// 15-byte command of type 7: int id at 2, shorts at 6 and 8, byte at 10, int at 11.
		cachedBytes = getCommandBytes(15, 7);
		GLLib.writeInt(cachedBytes, 2, id);
		GLLib.writeShort(cachedBytes, 6, (short)x);
		GLLib.writeShort(cachedBytes, 8, (short)y);
		GLLib.writeByte(cachedBytes, 10, (byte)z);
		GLLib.writeInt(cachedBytes, 11, extra);
		// The length comes back from byte 0.
		this.sendCommand(cachedBytes, 0, GLLib.readByteAt(cachedBytes, 0) & 0xff);
	}

	final void startMonsterDeath() {
		// Old commands are dropped before the dying state starts.
		this.reset();
		this.setState(4);
	}

	final void playAnimation() {
		// Each value of counters[0] owns a block of 6 actions. For example, counters[0] = 3 selects
		// action 20.
		this.setAnimFrameDir(this.counters[0] * 6 + 2, 1);
	}

	final int distanceZone() {
		byte zone = 2;
		// zone starts at 2 and stays there when counters[4] is more than 2 above the player's
		// level.
		int diff = this.counters[4] - player.state.level;
		// The result is 0 when counters[4] is more than 2 below the player's level, 1 within ±2, and
		// 2 above that. For example, 10 against 14 gives -4, which is 0.
		if (diff < -2) {
			zone = 0;
		}else if (diff >= -2 && diff <= 2) {
			zone = 1;
		}
		return zone;
	}

	void updateIdle() {
		if (this.isDead()) {
			this.setState(5);
		}else {
			this.setState(0);
		}
	}

	final void paintVisible(Graphics graphics) {
		// Dead units draw no label.
		if (!this.isDead()) {
			// Labels only for the target or units within distanceSq 49152 of the player.
			if (this == currentTarget || CGame.distanceSq(this.posX, this.posY, player.posX, player.posY) <= 49152) {
				int y = this.screenY + this.counters[3];
				if (this == currentTarget) {
					y = paintHealthBar(graphics, y);
					this.paintWithAlpha(graphics, y);
				}else if (this.isAutoMode()) {
					y = paintHealthBar(graphics, y);
				}else if (this.isNearPlayer()) {
					y = this.paintWithAlpha(graphics, y);
				}
			}
		}

	}

	static int readPosition(Unit unit, Character ch, byte[] bytes, int offset) {
		// Fixed part: npc id 2, level 1, hp 4, max hp 4, x 2, y 2, flag 1, so the faction byte
		// sits at offset + 16.
		ch.npcId = GLLib.readShortBE(bytes, offset);
		offset += 2;
		ch.level = GLLib.readUByteBE(bytes, offset);
		offset++;
		ch.setHp(GLLib.readIntBE(bytes, offset));
		offset += 4;
		ch.setMaxHp(GLLib.readIntBE(bytes, offset));
		offset += 4;
		ch.sceneX = GLLib.readShortBE(bytes, offset);
		offset += 2;
		ch.sceneY = GLLib.readShortBE(bytes, offset);
		offset += 2;
		// Flag byte: bits 0 and 1 direction, 0x20 Character flag 11, 0x40 hidden (flag 64).
		int flag = GLLib.readUByteBE(bytes, offset);
		offset++;
		ch.dirCode = flag & 0x3;
		ch.setFlagBit(11, (flag & 0x20) != 0);
		if (unit != null) {
			unit.setDirection(flag);
			// Only a real unit takes facing and hidden mode from it.
			unit.setFlagMode((flag & 0x40) == 0 ? false : true);
		}
		ch.factionId = GLLib.readUByteBE(bytes, offset);
		// The buff id list varies in length; its reader returns the next offset.
		offset = ch.readBuffIds(bytes, offset + 1);
		int value = GLLib.readUByteBE(bytes, offset);
		offset++;
		ch.setStat(16, value);
		// Composed-look characters get their preset equipment at once.
		if (hasComposedLookFor(ch)) {
			initSlotsFor(ch);
			ch.requestEquipmentUpdate(false);
		}
		return offset;
	}

	static void initSlotsFor(Character ch) {
		int[] costumeIds = null;
		int i = 0;
		int[] equipIds;
		// pick the equipment and costume lists of the look this character uses
		if (usesPrimaryLookFor(ch)) {
			ch.headIcon = primaryFace;
			ch.subKind = primaryHair;
			equipIds = primaryEquips;
			costumeIds = primaryCostumes;
		} else if (usesSecondaryLookFor(ch)) {
			ch.headIcon = secondaryFace;
			ch.subKind = secondaryHair;
			equipIds = secondaryEquips;
			costumeIds = secondaryCostumes;
		} else if (findPresetFor(ch) >= 0) {
			int index = findPresetFor(ch);
			ch.headIcon = presetFaces[index];
			ch.subKind = presetHairs[index];
			equipIds = presetEquips[index];
			costumeIds = presetCostumes[index];
		} else {
			equipIds = null;
		}
		// Thirteen equipment slots and seven ability slots, each filled by the slot its item or
		// skill names.
		ch.equipment = new GameItem[13];
		for (int j = 0; j < equipIds.length; j++) {
			int slot = GameItem.getSlotAt(GameItem.findIndex(equipIds[j]));
			if (slot >= 0) {
				ch.equipment[slot] = new GameItem(equipIds[j], slot, 1, 1);
			}
		}
		ch.abilities = new SkillEntry[7];
		for (; i < costumeIds.length; i++) {
			int slot = SkillEntry.getSlotAt(SkillEntry.findIndex(costumeIds[i]));
			if (slot >= 0) {
				ch.abilities[slot] = new SkillEntry(costumeIds[i], slot);
			}
		}
		// Ability slot 4 being set requests a mount update.
		if (ch.abilities[4] != null) {
			ch.requestMountUpdate(false);
		}
	}

	final void applyOffset() {
		// The effect follows the unit in counters[3] and [4], taken from the spawn record.
		this.setGridTarget(this.counters[3], this.counters[4]);
	}

	void drawFloatingEffect(Graphics g) {
		// Following a target: the effect moves with it, counters[7] above; a vanished target
		// releases the effect.
		if (this.hasGridTarget()) {
			Unit unit = this.getGridTarget();
			if (unit == null) {
				this.release();
			}else {
				this.posX = unit.posX;
				this.posY = unit.posY + this.counters[7];
			}
		}else {
			// Without a target it stays at its spawn position in counters[5] and [6].
			this.posX = this.counters[5];
			this.posY = this.counters[6] + this.counters[7];
		}
		this.screenX = (this.posX < 0 ? -1 : 1) * ((this.posX < 0 ? -this.posX : this.posX) >> 8) - CGame.cameraX;
		this.screenY = (this.posY >= 0 ? 1 : -1) * ((this.posY < 0 ? -this.posY : this.posY) >> 8) - CGame.cameraY;
		// counters[0] picks what to draw: 0 and 1 a sprite, 2 a number, 3 to 6 a frame from text,
		// sign, skill name or icon.
		switch (this.counters[0]) {
			case 0:
			case 1:
				this.paintSelf(g);
				break;
			case 2:
				CGame.drawValue(g, CGame.effectSprites[this.spriteVariant], this.counters[10], this.counters[2], this.screenX, this.screenY, 33, false);
				break;
			case 3:
				CGame.drawFrame(g, CGame.effectSprites[this.spriteVariant], this.counters[10], CGame.frameForValue(this.counters[1]), this.screenX, this.screenY, 33, false);
				break;
			case 4:
				CGame.drawFrame(g, CGame.effectSprites[this.spriteVariant], this.counters[10], CGame.frameForValue(this.counters[1]) + CGame.frameForSign(this.counters[2]), this.screenX, this.screenY, 33, false);
				break;
			case 5:
				CGame.drawFrame(g, CGame.effectSprites[this.spriteVariant], this.counters[10], EntityTable.readNameFrame(this.counters[1]), this.screenX, this.screenY, 33, false);
				break;
			case 6:
				CGame.drawFrame(g, CGame.effectSprites[this.spriteVariant], this.counters[10], Codes.readIconIndex(Codes.findIndex(this.counters[1])), this.screenX, this.screenY, 33, true);
				break;
			default:
				break;
		}

	}

	final void initFromStats(int[] array) {
		// A trigger area with no sprite.
		this.flags = 0;
		this.startY = 0;
		this.spriteBank = -1;
		this.spriteVariant = -1;
		this.cooldown = -1;
		this.direction = -1;
		// counters copy array[5] to array[16]: [0] and [1] size, [2] mode, [3] start phase, [4]
		// flag test, [5] facing, [6] gate, [7] to [11] event arguments.
		this.counters = new int[12];
		int n = 0;
		while (n < 12) {
			this.counters[n] = array[n + 5];
			++n;
		}
		// The size goes to 1/256 units, as checkInRange and checkTrigger need.
		this.counters[0] = (this.counters[0] < 0 ? -1 : 1) * ((this.counters[0] < 0 ? -this.counters[0] : this.counters[0]) << 8);
		this.counters[1] = (this.counters[1] >= 0 ? 1 : -1) * ((this.counters[1] < 0 ? -this.counters[1] : this.counters[1]) << 8);
	}

	final void applyTriggerMode() {
		// The start phase bits become the state: 1 listening, 2 one-shot, 4 fired.
		this.unitState = this.counters[3];
	}

	void checkTrigger() {
		// The trigger only runs when counters[2] is 2 and phase bit 1 (listening) is set.
		if (this.counters[2] == 2 && (this.unitState & 1) != 0) {
			// The player's position must lie in the box of counters[0] by counters[1] at this
			// unit.
			if (CGame.contains(player.posX, player.posY, this.posX, this.posY, this.counters[0], this.counters[1])) {
				this.activateTrigger();
			} else {
				this.unitState &= ~4;
			}
		}
	}

	void activateTrigger() {
		// Fires once per entry. counters[4] <= 0 skips the game flag check, and a counters[5] of -1
		// accepts any player facing.
		if ((this.unitState & 4) == 0 && (this.counters[4] <= 0 || CGame.testFlag(4)) && (this.counters[5] == -1 || player.facing == this.counters[5])) {
			this.unitState |= 4;
			// a one-shot trigger stops listening once fired
			if ((this.unitState & 2) != 0) {
				this.unitState &= ~1;
			}
			// The map event is raised only when counters[6] is -1.
			if (this.counters[6] == -1) {
				MapLayer.dispatchEvent(this.counters[7], this.counters[8], this.counters[9], this.counters[10], this.counters[11]);
			}
		}
	}

	void updateFloatingEffect() {
		// counters[0] is the effect kind set by the spawning record.
		switch (this.counters[0]) {
		case 0:
		case 1: {
			// A sprite effect ends with its animation, or at once without one.
			if (this.cooldown == -1 || this.isSpriteDone()) {
				this.release();
			}
			break;
		}
		case 2: {
			// Eases counters[7] halfway toward counters[8] on each tick after the first.
			if (this.counters[9] != 16) {
				this.counters[7] = this.counters[7] + (this.counters[8] - this.counters[7]) / 2;
			}
			int n = this.counters[9];
			this.counters[9] = n - 1;
			if (n <= 0) {
				this.release();
			}
			break;
		}
		case 3:
		case 4:
		case 5:
		case 6: {
			// Text rises 768 (3 pixels) per update until it passes counters[8]: from -7680 to
			// -17920 takes 14 updates.
			this.counters[7] = this.counters[7] - 768;
			if (this.counters[7] <= this.counters[8]) {
				this.release();
			}
			break;
		}
		default:
			break;
		}

	}

	void drawComplete(Graphics g) {
		this.paintShadow(g);
		if (this == currentTarget) {
			this.drawCursor(g);
		}
		this.paintSelf(g);
		this.paintByType(g);
	}

	final void initFromRecord(int[] recordData) {
		// An npc record: template from recordData[7] gives name, animation and sprite.
		this.flags = recordData[5];
		this.startY = recordData[6];
		this.state = new Character();
		this.state.level = this.level;
		// counters: [0] idle action, [4] npc id, [5] loop sound, [6] charges.
		int en = CGame.findTemplate(recordData[7]);
		int step = CGame.getTemplateValue(en, 2);
		this.state.name = CGame.getTemplateTitle(en);
		this.state.npcId = recordData[7];
		// Seven slots; counters[2] and [3] get the anchor offsets from loadAnchorFrame.
		this.counters = new int[7];
		this.counters[4] = recordData[7];
		this.counters[1] = 0;
		this.counters[5] = CGame.soundIdFor(recordData[7]);
		this.counters[0] = CGame.getTemplateValue(en, 3);
		this.counters[6] = 1;
		// Second animation for states marked by flag 0x80.
		this.animator = new AnimationPlayer(CGame.spriteBank[5], 0, 0);
		// Composed looks draw from equipment, so no sprite bank is set.
		if (this.hasComposedLook()) {
			this.spriteBank = -1;
			this.spriteVariant = -1;
		}else {
			this.spriteBank = 3;
			// Empty template values leave the variant at -1; others are reduced modulo 28672.
			this.spriteVariant = CGame.isEmptyValue(step) ? -1 : step % 28672;
		}
		this.cooldown = this.counters[0];
		this.direction = -1;
	}

	final void resetIdleAnim() {
		// Faces up and plays the idle action.
		this.facing = 0;
		this.setAnimFrameDir(this.counters[0], -1);
		this.unitState = 0;
	}

	final int readUnitState(byte[] bytes, int offset) {
		// Places the npc at its record's scene position.
		int n = readPosition(this, this.state, bytes, offset);
		this.posX = (this.state.sceneX < 0 ? -1 : 1) * ((this.state.sceneX < 0 ? -this.state.sceneX : this.state.sceneX) << 8);
		this.posY = (this.state.sceneY < 0 ? -1 : 1) * ((this.state.sceneY < 0 ? -this.state.sceneY : this.state.sceneY) << 8);
		// Flag 0x80 plays animation 4 on the second animator; otherwise it plays none.
		if (this.hasFlag80()) {
			this.animator.playTimes(4, -1);
		}else {
			this.animator.playTimes(-1, -1);
		}
		// For the listed npc ids, a gate state of 3 replaces the idle with the gate animation from
		// CGame.
		if (CGame.gateStateA == 3 && (this.state.npcId == 28871 || this.state.npcId == 28872)) {
			this.setAnimFrameDir(CGame.gateAnimA, -1);
		}else if (CGame.gateStateB == 3 && this.state.npcId == 28873) {
			this.setAnimFrameDir(CGame.gateAnimB, -1);
		}
		return n;
	}

	boolean hasFlag80() {
		return (this.flags & 0x80) != 0;
	}

	void drawAnimated(Graphics g, int x, int y) {
		this.animator.setPosition(x, y);
		this.animator.paint(g);
	}

	final void drawAtPosition(Graphics graphics) {
		// Labels start at the anchor offset, or 60 pixels up for composed looks.
		int y = this.screenY + this.counters[3];
		if (this.hasComposedLook()) {
			y = this.screenY - 60;
			if (this.state.checkRiding(true)) {
				y -= this.state.isPrimaryForm() ? 25 : 30;
			}
		}
		if (!this.isDead()) {
			// Name only for the target or units within distanceSq 49152; the badge label always.
			if (this == currentTarget || CGame.distanceSq(this.posX, this.posY, player.posX, player.posY) < 49152) {
				y = this.paintWithAlpha(graphics, y);
			}
			this.paintLabel(graphics, y);
		}
	}

	final void initFromEvent(int[] array) {
		this.flags = array[5];
		this.startY = array[6];
		// Bank 2 with the variant one past array[7].
		this.spriteBank = 2;
		this.spriteVariant = array[7] + 1;
		this.cooldown = array[8];
		this.direction = -1;
		// Outside edit mode, a unit without flag 0x4000 is released at once.
		if (!CGame.editMode && (this.flags & 0x4000) == 0) {
			this.release();
		}
	}

	final void initFromEffect(int[] array) {
		this.flags = array[5];
		this.startY = array[6];
		this.spriteVariant = array[7];
		// Kinds 0 and 1 draw a sprite from bank 1: kind 0 plays once, kind 1 loops.
		if (array[10] == 0 || array[10] == 1) {
			this.spriteBank = 1;
			this.cooldown = array[8];
			// Play count 1 or -1 for the animation.
			this.direction = array[10] == 0 ? 1 : -1;
		}
		this.counters = new int[11];
		this.counters[0] = array[10];
		this.counters[1] = array[11];
		this.counters[2] = array[12];
		this.counters[3] = array[13];
		this.counters[4] = array[14];
		this.counters[5] = (array[2] < 0 ? -1 : 1) * ((array[2] < 0 ? -array[2] : array[2]) << 8);
		this.counters[6] = (array[3] >= 0 ? 1 : -1) * ((array[3] < 0 ? -array[3] : array[3]) << 8);
		if (this.counters[0] != 0 && this.counters[0] != 1) {
			this.counters[7] = -7680;
			// Rise limit of -17920 (70 pixels), or 110 percent for variant 4: 110 * -17920 / 100 =
			// -19712.
			this.counters[8] = (this.spriteVariant == 4 ? 110 : 100) * -17920 / 100;
			// 16 is the starting countdown. updateFloatingEffect skips the easing step while the counter
			// still equals 16.
			this.counters[9] = 16;
			this.counters[10] = array[9];
		}
	}

	final void onEmpty() {
	}

	final void onInitEmpty(int[] array) {
	}

	final void idleHook() {
	}

	void loadBodyFrame(ASprite sprite) {
		// Tile 5 gives the offset that counters[2] and [3] keep; [3] is the label's height offset.
		sprite.getTileInfo(5, -1, CGame.tempPoint);
		this.counters[2] = CGame.tempPoint[0];
		this.counters[3] = CGame.tempPoint[1];
	}

	void loadAnchorFrame(ASprite sprite) {
		sprite.getTileInfo(5, -1, CGame.tempPoint);
		this.counters[2] = CGame.tempPoint[0];
		this.counters[3] = CGame.tempPoint[1];
	}

	final void initFromCompact(int[] array) {
		this.flags = array[5];
		this.startY = array[6];
		this.spriteBank = -1;
		this.spriteVariant = -1;
		// Another player: action 2, with equipment deciding the look.
		this.cooldown = 2;
		this.direction = -1;
		this.state = new Character();
		this.state.level = this.level;
		// Two slots of 1; counters[1] holds the charges hasCharges tests.
		this.counters = new int[2];
		this.counters[0] = 1;
		this.counters[1] = 1;
	}

	boolean hasBuddy() {
		// Only players (10001) keep a buddy this way.
		return this.type == 10001 && this.buddyActor != null;
	}

	final void setBuddyLabelShown(boolean shown) {
		if (this.buddyActor != null) {
			this.buddyActor.labelShown = shown;
		}
	}

	static void resetCounter() {
		// Called once per frame before labels, so two full labels are drawn at most.
		playerLabelCount = 0;
	}

	void updateLogic() {
		this.resetSideFlags();
		// The npc's loop sound plays every frame.
		CGame.playLoopSound(this.counters[5]);
		switch (this.unitState) {
		default: {
			if (this == currentTarget) {
				moveCursor(this.posX, this.posY);
			}
			this.animator.update();
		}
		}

	}

	final void startOtherPlayerDeath() {
		// Drops old commands before the dying state.
		this.reset();
		this.changeState(5);
	}

	void updateAll() {
		// Side flags, effects, next command, state and cast timer, once per frame.
		this.resetSideFlags();
		this.processInput();
		this.readPacketCommand();
		this.dispatchState();
		this.tickCooldown();
		if (this == currentTarget) {
			moveCursor(this.posX, this.posY);
		}
	}

	final void readPacketCommand() {
		// A new command only when none is current and no saved move plays.
		if (this.isHeaderEmpty() && !this.hasMoveState()) {
			this.packetBytes = this.readPacket();
			// Type 0 walks, type 1 casts, others are dropped.
			if (!this.isHeaderEmpty()) {
				this.packetType = GLLib.readByteAt(this.packetBytes, 1);
				switch (this.packetType) {
				case 0: {
					// Bytes 2 and 4 are the move in 1/256 units.
					this.facing = this.computeAnchor(GLLib.readShortAt(this.packetBytes, 2), GLLib.readShortAt(this.packetBytes, 4));
					this.changeState(1);
					break;
				}
				// Bytes as in handlePacket: parameter, skill key, kind, id, hit list at 11.
				case 1: {
					this.setGridTarget(kindToType(GLLib.readByteAt(this.packetBytes, 6) & 0xFF), GLLib.readIntAt(this.packetBytes, 7));
					this.actionId = EntityTable.findIndex(GLLib.readShortAt(this.packetBytes, 4) & 0xFFFF);
					this.actionParam = GLLib.readShortAt(this.packetBytes, 2) & 0xFFFF;
					this.copyHitList(this.packetBytes);
					this.changeState(2);
					break;
				}
				default:
					break;
				}
				this.packetType = -1;
			} else if (this.unitState == 1) {
				this.changeState(0);
			}
		}
	}

	void changeState(int nextState) {
		// States: 0 idle, 1 walk, 2 prepare, 3 strike, 5 dying, 6 dead; actions are generic and
		// mapAction translates them.
		switch (nextState) {
		case 0: {
			this.clearHeader();
			this.setAnimFrameDir(0, -1);
			break;
		}
		// A new walk recomputes its step and path timing.
		case 1: {
			this.stepCached = false;
			this.pathTimer = 0;
			this.setAnimFrameDir(1, -1);
			break;
		}
		// Cast time starts; the prepare pose plays only while time remains.
		case 2: {
			this.setCooldown(EntityTable.readCastTime(this.actionId));
			this.spawnChildEffect(this.actionId);
			this.spawnSkillIcon(this.actionId);
			if (!this.isCooledDown()) {
				this.faceTowards(this.getGridTarget());
				this.setAnimFrameDir(4, -1);
				break;
			}
			break;
		}
		// Strike: saved move ends, hit latch re-arms, unit turns to the target.
		case 3: {
			this.clearMoveState();
			this.resetTrigger();
			this.faceTowards(this.getGridTarget());
			this.setAnimFrameDir(2, 1);
			this.spawnHitEffect(this.actionId);
			// The buddy turns to the same target.
			this.requestSync();
			break;
		}
		case 5: {
			this.setAnimFrameDir(5, 1);
			break;
		}
		case 6: {
			this.setAnimFrameDir(6, -1);
			break;
		}
		default:
			break;
		}

		// Leaving prepare ends the looping cast effect.
		if (nextState != 2) {
			this.clearChildEffect();
		}
		this.unitState = nextState;
	}

	final void dispatchState() {
		// A running move takes precedence over the per-phase handlers and the lost-target check.
		if (this.runMoveState()) {
			return;
		}
		// A lost target sends the unit to state 6 or 0 through resetDefault before any phase
		// handler runs.
		if (this.isTargetLost()) {
			this.resetDefault();
			return;
		}
		switch (this.unitState) {
		case 1: {
			this.stateWalk();
			break;
		}
		case 2: {
			this.stateCast();
			break;
		}
		case 3: {
			this.stateStrike();
			break;
		}
		case 5: {
			this.stateDying();
			break;
		}
		case 6: {
			this.stateDead();
			break;
		}
		default:
			break;
		}

	}

	final void resetAll() {
		// Random start facing, no command, then idle or dead.
		this.facing = GLLib.randomRange(0, 4);
		this.packetType = -1;
		this.resetCounters();
		this.resetDefault();
	}

	final void stateWalk() {
		if (!this.stepMove()) {
			this.setAnimFrameDir(1, -1);
		}
	}

	final void stateCast() {
		if (this.isCooledDown()) {
			this.changeState(3);
		} else {
			this.setAnimFrameDir(4, -1);
		}
	}

	final void stateStrike() {
		if (this.tryActivate()) {
			this.applyHitList(this.actionId);
		}
		if (this.isSpriteDone()) {
			this.changeState(0);
		}
	}

	final void stateDying() {
		if (this.isSpriteDone()) {
			this.changeState(6);
		}
	}

	final void stateDead() {
	}

	/**
	 * Dead units go to state 6, live ones to idle.
	 */
	void resetDefault() {
		if (this.isDead()) {
			this.changeState(6);
		} else {
			this.changeState(0);
		}
	}

	void drawLayered(Graphics g) {
		// Layer 0 draws behind the body and layer 1 in front of it.
		this.drawLayerEffect(g, 0);
		this.paintShadow(g);
		if (this == currentTarget) {
			this.drawCursor(g);
		}
		// Low-level buff forms draw the icon instead of the body.
		if (this.isLowLevel() && !this.isDead()) {
			this.drawIcon(g);
		} else {
			this.paintSelf(g);
		}
		this.drawLayerEffect(g, 1);
		this.paintByType(g);
	}

	final int readStateAt(byte[] bytes, int offset) {
		// Reads the record and registers the Character with CGame.
		int n = readUnitRecord(this, this.state, bytes, offset);
		CGame.registerCharacter(this.state);
		this.reset();
		this.resetDefault();
		// Equipment is refreshed after the queue is cleared and the state chosen.
		this.state.requestEquipmentUpdate(false);
		return n;
	}

	static int readUnitRecord(Unit unit, Character ch, byte[] bytes, int offset) {
		// One byte: the face in the high nibble, the hair in the low.
		byte b = GLLib.readByteBE(bytes, offset);
		offset++;
		// one byte holds both look styles, one per nibble
		ch.headIcon = (b & 0xf0) >> 4;
		ch.subKind = b & 0xf;
		// Then level 1, hp 4, max hp 4, mp 2, max mp 2, x 2, y 2.
		ch.level = GLLib.readUByteBE(bytes, offset);
		offset++;
		ch.setHp(GLLib.readIntBE(bytes, offset));
		offset += 4;
		ch.setMaxHp(GLLib.readIntBE(bytes, offset));
		offset += 4;
		ch.setMp(GLLib.readShortBE(bytes, offset));
		offset += 2;
		ch.setMaxMp(GLLib.readShortBE(bytes, offset));
		offset += 2;
		ch.sceneX = GLLib.readShortBE(bytes, offset);
		offset += 2;
		ch.sceneY = GLLib.readShortBE(bytes, offset);
		offset += 2;
		// Only a real unit is moved to the record's scene position.
		if (unit != null) {
			unit.posX = (ch.sceneX < 0 ? -1 : 1) * ((ch.sceneX < 0 ? -ch.sceneX : ch.sceneX) << 8);
			unit.posY = (ch.sceneY >= 0 ? 1 : -1) * ((ch.sceneY < 0 ? -ch.sceneY : ch.sceneY) << 8);
		}
		// Experience takes 4 bytes, then stat 18 one byte.
		ch.exp = GLLib.readIntBE(bytes, offset);
		offset += 4;
		int localization = GLLib.readUByteBE(bytes, offset);
		offset++;
		ch.setStat(18, localization);
		int quarkLength;
		// Name: a length byte L; L - 1 bytes after it are decoded as UTF-8 and the offset moves
		// past 1 + L bytes, so L = 6 gives 5 characters and 7 bytes. L = 0 means no name.
		if ((quarkLength = GLLib.readByteBE(bytes, offset) & 0xFF) != 0) {
			String str = GLLib.decodeWithCharset(bytes, offset + 1, quarkLength - 1, "UTF-8");
			ch.name = str;
			offset += 1;
			offset += quarkLength;
		}else {
			offset += 1;
		}
		offset = ch.readAbilityIds(bytes, offset);
		offset = ch.readWornItems(bytes, offset);
		ch.factionId = GLLib.readUByteBE(bytes, offset);
		offset++;
		// Guild id 4 bytes, role and rank one byte each, then the guild name coded like the player
		// name.
		ch.guildId = GLLib.readIntBE(bytes, offset);
		offset += 4;
		ch.guildRole = GLLib.readUByteBE(bytes, offset);
		offset++;
		ch.guildRank = GLLib.readUByteBE(bytes, offset);
		offset++;
		if ((quarkLength = GLLib.readByteBE(bytes, offset) & 0xFF) != 0) {
			String str = GLLib.decodeWithCharset(bytes, offset + 1, quarkLength - 1, "UTF-8");
			ch.guildName = str;
			offset += 1;
			offset += quarkLength;
		}else {
			offset += 1;
		}
		// Flag byte: 2 sets mark 1 (else 0), 4 sets mark 2, 8 means a marker list follows, 0x20
		// and 0x40 set Character flags 11 and 12, 0x80 means a buddy record ends the record.
		int flag = GLLib.readUByteBE(bytes, offset);
		offset++;
		int flags = flag & 0xFF;
		if ((flags & 2) != 0) {
			ch.setMarkValue(1);
		}else {
			ch.setMarkValue(0);
		}
		if ((flags & 4) != 0) {
			ch.setMarkValue(2);
		}
		// The marker list comes before the buff list.
		if ((flags & 8) != 0) {
			offset = ch.readMarkers(bytes, offset);
		}
		ch.setFlagBit(11, (flags & 0x20) != 0);
		ch.setFlagBit(12, (flags & 0x40) == 0 ? false : true);
		// Variable-length buff list, then a note block.
		offset = ch.readBuffIds(bytes, offset);
		// readNote parses the block; the offset skips its length byte plus the length in the next
		// byte.
		int meta = GLLib.readByteBE(bytes, offset) & 0xFF;
		offset++;
		ch.readNote(meta, bytes, offset);
		// Moves past the note's length byte and its content.
		offset = offset + (GLLib.readByteBE(bytes, offset) + 1);
		ch.setStat(16, GLLib.readUByteBE(bytes, offset));
		offset++;
		ch.setStat(17, GLLib.readUByteBE(bytes, offset));
		offset++;
		ch.requestRefresh();
		// A buddy record is read and attached before the final offset is returned.
		return (flags & 0x80) != 0 ? readBuddy(bytes, offset) : offset;
	}

	final void setModeThree() {
		// Action 3 played once.
		this.setAnimFrameDir(3, 1);
	}

	final void drawHealthInfo(Graphics graphics) {
		// The buddy's label shows only when this unit's full label shows.
		this.setBuddyLabelShown(false);
		// Starts 50 pixels up, at the overlay offset for low-level forms, raised 25 or 30 when
		// riding.
		int pos = this.screenY - 50;
		if (this.isLowLevel() && this.overlayOffset != 0) {
			pos = this.screenY + this.overlayOffset;
		}
		if (this.state.checkRiding(true)) {
			pos -= this.state.isPrimaryForm() ? 25 : 30;
		}
		// Target: health bar, name, title and subtitle in full.
		if (this == currentTarget) {
			if (!this.isDead()) {
				pos = this.paintHealthBar(graphics, pos);
			}
			this.paintSubtitle(graphics, this.paintTitle(graphics, this.paintWithAlpha(graphics, pos)));
			this.setBuddyLabelShown(true);
		} else if (this.isAutoMode()) {
			if (!this.isDead()) {
				pos = this.paintHealthBar(graphics, pos);
			}
			this.paintText(graphics, pos, 32);
		} else if (this.isNearPlayer() && playerLabelCount < 2) {
			// Up to two nearby players per frame get a full name; playerLabelCount counts them.
			this.paintWithAlpha(graphics, pos);
			playerLabelCount += 1;
			this.setBuddyLabelShown(true);
		} else {
			this.paintText(graphics, pos, 32);
		}
	}

	void spawnFloatingEffect(int kind, int id, int value, int variant, int anim) {
		// Floating effects are only spawned while the game is in state 7; in any other state this
		// does nothing.
		if (CGame.gameState != 7) {
			return;
		}
		// Effects spawn at the unit's pixel position, followers 20 pixels lower.
		int x = (posX < 0 ? -1 : 1) * ((posX < 0 ? -posX : posX) >> 8);
		int y = (posY < 0 ? -1 : 1) * ((posY < 0 ? -posY : posY) >> 8);
		if (type == 20003) {
			y += 20;
		}
		MapLayer layer = CGame.currentMap;
		// The record becomes initFromEffect's input: [7] variant, [9] animation, [10] kind, [11]
		// id, [12] value, [13] and [14] -1 for no target to follow.
		Unit spawned = layer.addObject(new int[] { 10005,
				0,
				x,
				y,
				11,
				0, 101,
				variant,
				-1, anim, kind,
				id,
				value,
				-1, -1, -30 });
		if (spawned != null) {
			spawned.update();
		}
	}

	void cancelTarget() {

		// Player-like looks get the sprite CGame builds from the Character.
		if (type == 10000 || type == 10001 || hasComposedLook()) {
			sprite.setSprite(CGame.spriteForCharacter(state, true));
		}

	}

	int directionTo(Unit target, int accuracy) {
		// Angle from this unit to the target, quantised to the given accuracy.
		int direction = GLLib.atan2Full(
				target.posX - posX, target.posY - posY);

		return CGame.quantizeDirection(direction, accuracy);
	}

	int paintHealthBar(Graphics g, int startY) {

		// A zero max hp would divide by zero, so no bar is drawn.
		if (state == null || state.getMaxHp() == 0) {
			return startY;
		}
		// Frame 25 is the empty bar and frame 26 the fill.
		ASprite barSprite = CGame.sprites[5];
		int barHeight = barSprite.getBoxHeight(25);
		// The bar sits right above startY.
		int y = startY - barHeight;
		barSprite.paintFrame(g, 25, screenX, y, 0);

		// Segment 0 of frame 25 gives the fill box.
		barSprite.getSegmentBounds(25, 0, CGame.tempRect, 0);
		int barX = CGame.tempRect[0] + screenX;
		int barY = CGame.tempRect[1] + y;
		// values are read as unsigned 32-bit numbers
		long hp = state.getHp() < 0 ? 2147483648L + (state.getHp()
				& 0x7fffffff) : state.getHp();
		long total = state.getMaxHp() < 0 ? 2147483648L + (state
				.getMaxHp() & 0x7fffffff) : state.getMaxHp();
		// Clip width scales with hp: hp 50 of 200 on a 40-pixel box leaves 10 pixels of fill.
		g.pushClip(
				barX,
				barY,
				(int) (((hp * CGame.tempRect[2]) / total)),
				CGame.tempRect[3]);
		barSprite.paintFrame(g, 26, screenX, y, 0);
		CGame.resetClip(g);

		// Buff icons only for a targeted 20000 unit: up to six, three per row, 9 pixels apart, to
		// the right of the bar.
		if (this == currentTarget && type == 20000 && state != null && state.buffs != null) {

			int barWidth = barSprite.getBoxWidth(25);
			int iconX = 2;
			int iconY = -8;

			int iconCount = 0;
			for (int i = 0; i < 18; i++) {
				if (state.buffs[i] != null) {
					state.buffs[i].draw(g, CGame.tempRect[0] + screenX
							+ barWidth + iconX, CGame.tempRect[1] + y
							+ iconY);
				} else {
					continue;
				}
				iconX += 9;
				iconCount++;
				if (iconCount == 3) {
					iconY += 9;
					iconX = 2;
				} else if (iconCount >= 6) {
					break;
				}
			}
		}
		// The next label starts 2 pixels above the bar.
		return startY - barHeight - 2;
	}

	int paintLabel(Graphics g, int startY) {

		if (state == null) {
			return startY;
		}
		// No badges shows the plain name; otherwise the badge from counters[5].
		if (CGame.badgeCount(counters[4]) < 1) {
			paintPlainLabel(g, screenX, startY);
		} else {
			CGame.paintBadge(g, counters[5], screenX, startY);
		}

		// The label block is 26 pixels high.
		int aGap = 22 + 4;
		startY -= aGap;

		return startY;
	}

	final int paintTitle(Graphics g, int startY) {
		// Shown only with Character flag 17 or 18.
		if (state == null || !state.isFlag17Set()
				&& !state.hasFlag(18)) {
			return startY;
		}

		String s;
		// Flag 18 with a title parameter fills it into text 1887.
		if (state.hasFlag(18) && CGame.titleParam != null) {
			s = CGame.replace(CGame.getText(1887), "%0",
					CGame.titleParam);
		} else {
			s = CGame.getText(989);
		}

		CGame.drawText(g, CGame.fonts[0], 2, s, screenX,
				startY, 33, true);
		startY -= CFont.getTextHeight();
		return startY;
	}

	final int paintSubtitle(Graphics g, int startY) {
		// Shown only with Character flag 11.
		if (state == null || !state.isFlag11Set()) {
			return startY;
		}
		CGame.drawText(g, CGame.fonts[0], 2, CGame.getText(989), screenX,
				startY, 33, false);
		startY -= CFont.getTextHeight();
		return startY;
	}

	void paintByType(Graphics g) {
		// Each type draws its own label set; other types draw none.
		switch (type) {
		case 10000:
			drawLabel(g);
			break;

		case 20000:
			paintVisible(g);
			break;

		case 10001:
			drawHealthInfo(g);
			break;

		case 20003:
			drawFollowerHint(g);
			break;

		case 20002:
			drawFocused(g);
			break;

		case 10010:
			drawDescription(g);
			break;

		case 20001:
			drawAtPosition(g);
			break;

		default:
			break;
		}
	}

	int paintWithAlpha(Graphics g, int startY) {

		// Full alpha.
		return paintText(g, startY, 255);
	}

	int paintText(Graphics g, int startY, int alpha) {
		// flag is the mask passed to getInfoText; 0 draws nothing.
		int flag = 1;
		// Alpha 0 or a hidden HUD draws nothing.
		if (alpha == 0 || CGame.isHudHidden()) {
			return startY;
		}
		switch (type) {
		case 10000:
			flag = alpha & 0x000000ff;
			break;

		case 10001:
			// Other players show alpha 32 unless they are the target or all names are shown: alpha
			// 255 on a non-target gives 32.
			flag = (this != currentTarget && !CGame.showAllNames() ? 32 : 255) & alpha;
			break;

		case 20001:
			flag = 1;
			// Npcs combine bits 256, 512 and 1024 for composed look, extra info and display text.
			if (hasComposedLook()) {
				flag = 1 | 256;
			}
			if (showsExtraInfo()) {
				flag |= 512;
			}
			if (showsDisplayText()) {
				flag |= 1024;
			}
			break;

		default:
			break;
		}

		if (flag == 0) {
			return startY;
		}
		String s = null;
		int space = 0;
		// Text and line height come from the Character.
		if (state != null) {
			s = state.getInfoText(flag);
			space = state.textHeight;
		}

		if (!CGame.isEmpty(s)) {

			// Targeted or composed npcs get a decorated name.
			if (type == 20001) {
				if (this == currentTarget || hasComposedLook()) {
					s = CGame.decorateName(s, -1, true);
				}
			}

			CGame.drawText(g, CGame.fonts[0], getTextOffset(), s, screenX,
					startY, 33, false);
			startY -= space;

		}
		return startY;
	}

	int getTextOffset() {
		// Returns the colour index drawText takes.
		if (type != 10000 && type != 10001) {
			// Npcs of type 20000 colour by distanceZone: 24 well below the player's level, 5
			// within 2 levels, 8 above.
			if (type == 20000) {
				switch (distanceZone()) {
				case 0:
					return 24;
				case 1:
					return 5;
				case 2:
					return 8;
				default:
					return 0;
				}
			} else if (type == 20001) {
				// One npc id draws in colour 8, the rest in 22.
				return state.npcId == 28902 ? 8 : 22;
			} else if (type == 20002) {
				return 0;
			} else if (type == 20003) {
				return state.getQualityScale();
			} else if (type == 10010) {
				return 8;
			} else {
				return 0;
			}
		} else if (type == 10000 || !CGame.isTeammate(this)) {

			// Players and non-teammates by stat 18: 60 and up 8, 30 to 59 2, 4 to 29 7, 1 to 3 5;
			// at 0 other players use status, guild and flag 11 before falling back to 0.
			if (state.getStat(18) < 60) {
				if (state.getStat(18) < 30) {
					if (state.getStat(18) >= 4) {
						return 7;
					} else if (state.getStat(18) >= 1) {
						return 5;
					}

					if (type != 10000) {
						if (state.isStatusBit12()) {
							return 3;
						} else if (state.isSameGuild()) {

							return 4;
						} else if (state.isFlag11Set()) {
							return 3;
						}
					}
					return 0;
				} else {
					return 2;
				}
			} else {
				return 8;
			}
		} else {
			return 4;
		}
	}

	int mapDirection(int dir, int dirMode) {
		int direction = 0;
		// Mode 8 and mode 4 tables; unlisted values give 0.
		if (dirMode == 8) {
			switch (dir) {
			case 1:
				direction = 5;
				break;
			case 2:
				direction = 3;
				break;
			case 3:
				direction = 7;
				break;
			case 4:
				direction = 1;
				break;
			case 5:
				direction = 6;
				break;
			case 6:
				direction = 2;
				break;
			case 7:
				direction = 4;
				break;
			default:
				break;
			}
		} else if (dirMode == 4) {
			// Only 1, 2 and 3 are translated in mode 4.
			switch (dir) {
			case 1:
				direction = 3;
				break;
			case 2:
				direction = 1;
				break;
			case 3:
				direction = 2;
				break;
			default:
				break;
			}
		}
		return direction;
	}

	final void clearPath() {
		// Clears path, index and step cache so the next stepPath starts over.
		path = null;
		pathIndex = -1;
		stepCached = false;
		pathTimer = 0;
	}

	final void initPathBuffer() {
		lastMode = -1;
		// Allocated once; keeps its content between calls.
		if (attrs == null) {
			attrs = new int[2];
		}
	}

	final void setTarget(int mode, int xCurrent, int yCurrent) {
		// A new mode or point invalidates the path; repeated calls with the same values keep it.
		if (lastMode != mode || attrs[0] != xCurrent
				|| attrs[1] != yCurrent) {
			clearPath();
			initPathBuffer();
			lastMode = mode;
			attrs[0] = xCurrent;
			attrs[1] = yCurrent;
		}
	}

	boolean findPathTo(Unit target) {
		if (target == null) {
			return false;
		}
		// Maps the quantised direction through the mode-8 table.
		int direction = mapDirection(
				directionTo(target, 2), 8);
		return findPath(
				(target.posX < 0 ? -1 : 1) *
				((target.posX
				< 0 ? -target.posX : target.posX) >> 8),
				(target.posY < 0 ? -1 : 1) *
						((target.posY
				< 0 ? -target.posY : target.posY) >> 8),
				direction);

	}

	boolean findPath(int xTarget, int yTarget, int dir) {

		// Any old path is dropped, so a failed search leaves none.
		clearPath();
		// Searches from the unit's pixel position to the target pixel position.
		path = CGame.currentMap.findPath(
				(posX < 0 ? -1 : 1) *
				((posX < 0 ? -posX : posX) >> 8),
				(posY < 0 ? -1 : 1) *
						((posY < 0 ? -posY :
				posY) >> 8), xTarget,
				yTarget, dir);

		if (path != null) {
			// The path holds x,y tile pairs and is walked from the last pair down to the first.
			// For example, a length of 10 starts pathIndex at 4.
			pathIndex = path.length / 2 - 1;
			return true;
		}
		return false;

	}

	// tiles are 16 pixels wide; the path holds tile coordinates
	void stepPath() {
		// No tile left: the path is finished.
		if (pathIndex < 0) {
			clearPath();
			return;
		}
		// The tile of the current pair.
		int x = path[
				(pathIndex << 1) + 0];
		int y = path[
				(pathIndex << 1) + 1];
		// Pixel position divided into 16-pixel tiles.
		int tileX =
				(posX < 0 ? -1 : 1) *
				((posX < 0 ? -posX : posX) >> 8);
		tileX /= 16;
		int tileY = (posY < 0 ? -1 : 1) *
				((posY
				< 0 ? -posY : posY) >> 8);
		tileY /= 16;

		// stuck for too long: snap to the centre of the target tile
		if (pathTimer > 500) {
			posX = (x * 16 + 8 < 0 ? -1
					: 1) *
					((x * 16 + 8 < 0 ? -(x * 16 + 8)
							: x * 16 + 8) << 8);
			posY =
					(y * 16 + 8 < 0 ? -1
							: 1) *
							((y * 16 + 8 <
							0 ? -(y * 16 + 8) : y * 16 + 8) << 8);

			tileY = y;
			tileX = x;
		}
		// Reaching the tile moves on to the next pair; running out clears the path.
		if (x == tileX && y == tileY) {
			pathIndex--;
			stepCached = false;
			pathTimer = 0;
			if (pathIndex < 0) {
				clearPath();
				return;
			}
			x = path[
					(pathIndex << 1) + 0];
			y = path[
					(pathIndex << 1) + 1];

		}
		// The step vector is worked out once per tile, and stepCached marks it as cached until the
		// next tile. Direction comes only from the sign of the tile difference, so movement is in
		// 8 directions.
		if (!stepCached) {
			int signX =
					(x - tileX > 0 ? 1 : x -
							tileX == 0 ? 0 : -1);
			int signY =
					(y - tileY > 0 ? 1 : y -
					tileY == 0 ? 0 : -1);
			int distance =
					(state.getSpeed() < 0 ? -1 : 1) *
					((state.getSpeed() < 0 ? -state.getSpeed() : state.getSpeed()) << 8);
			int angle =
					GLLib.atan2Full(signX, signY);
			stepX = CGame.cosScale(angle, distance);
			stepY = CGame.sinScale(angle, distance);
			stepCached = true;
		}

		// The step moves the unit every frame, including the frame it reaches a new tile.
		posX += scaleByFrame(stepX);
		posY += scaleByFrame(stepY);

		// keep the position inside the tile being walked to
		if (stepX > 0 && posX >= (
				(x + 1) * 16 < 0 ? -1 : 1) *
				(((x + 1) * 16
				< 0 ?
				-((x + 1) * 16)
				:
				(x + 1) * 16) << 8)) {
			posX =
					((x + 1) * 16 < 0 ? -1 : 1) *
					(((x + 1) * 16 < 0 ?
									-((x + 1) * 16)
									: (x + 1) * 16) << 8);
			posX -= 1;
		}
		if (stepX < 0 && posX <
				((x * 16 < 0 ? -1 : 1)
						* ((x * 16 < 0 ? -(x * 16) : x
								* 16) << 8))) {
			posX =
					(x * 16 < 0 ? -1 : 1) *
					((x * 16 < 0 ?
							-(x * 16)
							: x * 16) << 8);
		}

		if (stepY > 0 && posY >= (
				(y + 1) * 16 < 0 ? -1 : 1) *
				(((y + 1) * 16
				< 0 ?
				-((y + 1) * 16)
				:
				(y + 1) * 16) << 8)) {
			posY =
					((y + 1) * 16 < 0 ? -1 : 1) *
					(((y + 1) * 16 <
							0 ? -((y + 1) * 16)
							: (y + 1) * 16) << 8);
			posY -= 1;
		}
		if (stepY < 0 && posY <
				((y * 16 < 0 ? -1 : 1) *
						((y * 16 < 0 ? -(y * 16) : y
								* 16) << 8))) {
			posY =
					(y * 16 < 0 ? -1 : 1) *
					((y * 16 < 0 ?
							-(y * 16)
							: y * 16) << 8);
		}

		// Time toward the current tile; a new tile resets it.
		pathTimer += GLLib.frameTime;

	}

	boolean isDead() {
		// Units without a Character never count as dead.
		return state != null && state.getHp() <= 0;
	}

	boolean isAttacking() {

		boolean bool = false;
		// The death states per type: 6 or 7 for the player, 4 or 5 for 20000, 5 or 6 for other
		// players.
		switch (type) {
		case 10000:
			bool = (unitState == 6 ||
					unitState == 7);
			break;
		case 20000:
			bool =
					(unitState == 4 ||
							unitState == 5);
			break;
		case 10001:
			bool =
					(unitState == 5 ||
					unitState == 6);
			break;
		}
		return bool;
	}

	final void setGridTarget(int targetType, int targetId) {
		// getGridTarget looks the unit up by these each call.
		gridTargetType = targetType;
		gridTargetId = targetId;
	}

	final boolean hasGridTarget() {
		// Both must be set for a target.
		return gridTargetType != -1 &&
		gridTargetId != -1;
	}

	final Unit getGridTarget() {
		// Null when the unit is gone.
		return CGame.findObject(gridTargetType, gridTargetId);
	}

	final void setCooldown(int value) {
		// Starts the countdown that isCooledDown tests.
		attackRange = value;
	}

	final boolean isCooledDown() {
		return attackRange <= 0;
	}

	void tickCooldown() {
		// Stops once at zero or below.
		if (attackRange > 0) {
			attackRange -= GLLib.frameTime;
		}

	}

	boolean isCombatant() {
		// The three types that react to hits.
		return type == 10000 || type == 20000 || type == 10001;
	}

	/**
	 * A pending saved move, with costs[0] of 1, is ready regardless of type or unitState.
	 */
	boolean isActionReady() {
		if (costs[0] != 1) {
			return type == 10000 &&
					(unitState == 5 || unitState == 10)
					|| type == 20000 && unitState == 3
					|| type == 10001 && unitState == 3;
		} else {
			return true;
		}
	}

	void initMoveState() {
		// Three slots: pending flag, saved animation and saved play count.
		costs = new int[3];
		clearMoveState();
	}

	void clearMoveState() {
		// No move pending, and the step is recomputed next time.
		costs[0] = 0;
		costs[1] = -1;
		costs[2] = -1;
		stepCached = false;
	}

	void saveMoveState() {
		// Saves the current animation so runMoveState can return to it.
		costs[0] = 1;
		costs[1] = getFrameX();
		costs[2] = getFrameY();
	}

	boolean runMoveState() {

		// A dead unit or one outside its attack window drops the saved move.
		if (isDead() || !inAttackWindow()) {
			clearMoveState();
			return false;
		}
		// The saved move holds until the current animation ends.
		if (hasMoveState()) {
			if (isSpriteDone()) {
				// Players go back to idle or walk depending on which action was saved; others get
				// their saved animation back exactly.
				int frame = costs[1];
				if (type == 10000 || type == 10001) {
					if (frame == 0 ||
							frame == 7 ||
							frame == 9) {
						setAnimFrameDir(0, -1);
					} else if (frame == 1
							|| frame == 8 ||
							frame == 10) {
						setAnimFrameDir(1,
								-1);
					}
				} else {
					// Plays the saved index with its saved play count.
					setAnimFrame(frame, costs[2]);
				}
				clearMoveState();
			}
		}
		// Still pending only if the animation has not ended.
		return hasMoveState();
	}

	final boolean hasMoveState() {
		// costs must exist; update allocates it before any caller runs.
		return costs[0] == 1;
	}

	boolean inAttackWindow() {
		// A looping animation is never an attack window.
		if (direction == -1) {
			return false;
		}

		boolean bool = false;

		// Players: action 3; 20000 units: the third action of their set.
		switch (type) {

		case 10000:
		case 10001:
			bool =
					cooldown >= 3 && cooldown < 4;
			break;
		case 20000:
			bool = cooldown >=
					counters[0] * 6 + 2 &&
					cooldown < counters[0] * 6 + 3;
			break;
		}
		return bool;
	}

	boolean isReadyToStrike() {
		// Players: action 2; 20000 units: the fifth of their set; followers: action 4.
		if (direction == -1) {
			return false;
		}

		boolean bool = false;

		// No other type has a strike window.
		switch (type) {

		case 10000:
		case 10001:
			bool =
					cooldown >= 2 && cooldown < 3;
			break;
		case 20000:
			bool = cooldown >=
					counters[0] * 6 + 4 &&
					cooldown < counters[0] * 6 + 5;
			break;
		case 20003:
			bool =
					cooldown == 4;
			break;
		}

		return bool;
	}

	boolean isStrikeFrame() {
		// Players: action 5; 20000 units: the fourth of their set.
		if (direction == -1) {
			return false;
		}
		boolean bool = false;

		switch (type) {

		case 10000:
		case 10001:
			bool =
					cooldown == 5;
			break;
		case 20000:
			bool = cooldown ==
					counters[0] * 6 + 3;
			break;

		}

		return bool;
	}

	void showHitNumber(int amount, int hitFlags, Unit source) {
		// Bits 0x30 suppress any number. Bit 2 takes priority over bit 4, and both take priority
		// over the amount.
		if ((hitFlags & 0x30) != 0) {
			return;
		}
		// A critical mark for bit 2, another mark for bit 4, a miss text for zero.
		if ((hitFlags & 2) != 0) {
			spawnFloatingEffect(3, 2400, -1, 3, 2);
		} else if ((hitFlags & 4) != 0) {
			spawnFloatingEffect(3, 1980, -1, 3, 2);
		} else if (amount == 0) {
			spawnFloatingEffect(3, 1978, -1, 3, 2);
		} else if (amount > 0) {
			// Positive amounts show as kind-2 numbers in style 3 with animation 1.
			spawnFloatingEffect(2, -1, amount, 3, 1);
		} else {

			// Bit 8 uses style 4, follower hits animation 4, the rest animation 0.
			if ((hitFlags & 8) != 0) {
				spawnFloatingEffect(2, -1, amount, 4, 0);
			} else {
				if (source != null
						&& source.type == 20003) {
					spawnFloatingEffect(2, -1, amount, 3, 4);
				} else {
					spawnFloatingEffect(2, -1, amount, 3, 0);

				}
			}
		}
	}

	void spawnSkillIcon(int skillId) {
		// Only with effects enabled.
		if (CGame.effectsEnabled()) {
			spawnFloatingEffect(5, skillId, -1, 0, 5);
		}
	}

	void spawnHitEffect(int skillId) {

		// Nothing without effects or without a hit effect for the skill.
		if (!CGame.effectsEnabled()) {
			return;
		}
		// A negative effect id means none.
		int effectId = EntityTable.readHitEffect(skillId);
		if (effectId < 0) {
			return;
		}
		// Spawned one pixel below the unit.
		int x =
				(posX < 0 ? -1 : 1) *
				((posX < 0 ? -posX : posX) >> 8);
		int y = (posY < 0 ? -1 : 1) *
				((posY
				< 0 ? -posY : posY) >> 8);
		MapLayer layer =
				CGame.currentMap;
		// Variant 6, animation effectId, kind 0 so it plays once and releases itself.
		Unit spawned =
				layer.addObject(new int[] { 10005, 0, x, y + 1,
						11,
						0,
						0,
						6, effectId, 0, 0, -1, 0, -1, -1, 0 });
		if (spawned != null) {
			spawned.update();
			// Takes the unit's flags so it faces the same way.
			spawned.setFlags(this.flags);
		}
	}

	void spawnStatusEffect(int skillId) {
		if (!CGame.effectsEnabled()) {
			return;
		}
		int effectId =
				EntityTable.readStatusEffect(skillId);
		if (effectId < 0) {
			return;
		}
		int x =
				(posX < 0 ? -1 : 1) *
				((posX < 0 ? -posX : posX) >> 8);
		int y = (posY < 0 ? -1 : 1) *
				((posY
				< 0 ? -posY : posY) >> 8);
		MapLayer layer =
				CGame.currentMap;
		// Variant 7, kind 0: plays once.
		Unit spawned =
				layer.addObject(new int[] { 10005,
						0, x, y + 1, 11, 0, 0, 7,
						effectId,
						0, 0, -1, 0, -1, -1, 0 });
		if (spawned != null) {
			spawned.update();
		}
	}

	void spawnChildEffect(int skillId) {
		if (!CGame.effectsEnabled()) {
			return;
		}
		int effectId =
				EntityTable.readCastEffect(skillId);
		if (effectId < 0) {
			return;
		}
		int x =
				(posX < 0 ? -1 : 1) *
				((posX < 0 ? -posX : posX) >> 8);
		int y = (posY < 0 ? -1 : 1) *
				((posY
				< 0 ? -posY : posY) >> 8);
		MapLayer layer =
				CGame.currentMap;
		// Kind 1 loops, so it stays until clearChildEffect releases it.
		Unit spawned =
				layer.addObject(new int[] { 10005,
						0, x, y + 1, 11, 0, 0, 7,
						effectId,
						0, 1, -1, 0, -1, -1, 0 });
		if (spawned != null) {
			spawned.update();
			// Kept as child so leaving the prepare state ends it.
			child = spawned;
		}

	}

	void clearChildEffect() {
		// Releases the looping effect once.
		if (child != null) {
			child.release();
			child = null;
		}
	}

	boolean tryActivate() {
		// Without an animation there is no hit frame.
		if (sprite == null || cooldown == -1) {
			return false;
		}
		// Only combat types and followers have hit frames.
		if (type == 10000 || type == 10001
				|| type == 20000 || type == 20003) {
			// Already struck this time.
			if (acted) {
				return false;
			}
			boolean bool = false;

			// Players strike on frame 2 of the body, or of the overlay in high-level forms.
			if (type == 10000 || type == 10001) {
				bool = sprite.getFrameIndex() == 2
						|| (overlay != null && isHighLevel() && overlay
								.getFrameIndex() == 2);
				if (bool) {
					acted = true;
					return true;
				}
			} else if (type == 20000 || type == 20003) {

				// Npcs strike when their sprite reports a non-empty box.
				sprite.addPosition(CGame.tempRect, 0);
				if (CGame.tempRect[2] != 0 && CGame.tempRect[3] != 0) {
					acted = true;
					return true;
				}
			}
		}
		return false;
	}

	void resetTrigger() {
		// Re-arms the one-shot hit latch.
		acted = false;
	}

	boolean canTargetOther(int skillId, Unit target) {
		// Only live players, npcs and followers can be hit.
		if (target == null) {
			return false;
		}
		if ((target.type == 10000 || target.type == 20000
				|| target.type == 20003 || target.type == 10001) &&
				!target.isDead()) {
		} else {
			return false;
		}

		// Only the player filters targets by side.
		if (type == 10000) {
			// A group skill targets friendly units with a Character, other players at level 30 or
			// more.
			if (!EntityTable.isSingleAt(skillId)) {
				if (!target.isFriendly()
						|| target.state == null) {
					return false;
				}

				if (target.type == 10001 &&
						(target.state != null &&
								target.state.level < 30)) {
					return false;
				}
			} else {
				// A single-target skill targets hostile units.
				if (!target.isHostile()) {
					return false;
				}

			}
		} else if (type == 10001) {

		} else if (type == 20000) {

		}

		return true;
	}

    int rollEffectValue(int skillId, Unit other) {
        // The player rolls from its logged hits for the skill.
        if (type == 10000) {
            for (int n = 0; n < Character.skillList.length; n++) {
                if (Character.skillList[n] != null && Character.skillList[n].getKey() == skillId && dropCounts[n] > 0) {
                    int pick = GLLib.randomRange(0, dropCounts[n]);
                    // The high 16 bits of the table entry are the base value and the low byte
                    // holds the flags. The base is scaled by (100 + offset) / 100, with the offset
                    // from GLLib.randomRange(-10, 11), so a base of 200 becomes 180 at -10 and 220 at +10.
                    int baseValue = (dropTables[n][pick] >> 16) & 0xffff;
                    int scaledValue = (100 + GLLib.randomRange(-10, 10 + 1)) * baseValue / 100;
                    return (0xff & dropTables[n][pick]) | ((scaledValue & 0xffff) << 16);
                }
            }

        }
        // Others roll 0 to 20, flagged 1 for single-target skills and 32 otherwise.
        int fallbackValue = GLLib.randomRange(0, 20 + 1);
        return (((EntityTable.isSingleAt(skillId)) ? 1 : 32) & 0xff) | ((fallbackValue & 0xffff) << 16);
    }

    int rollAmount() {
        int amount;
        // The player rolls from the logged amounts, scaled by 90 to 110 percent.
        if (type == 10000 && dropValueCount > 0) {
            amount = dropValues[GLLib.randomRange(0, dropValueCount)];
            amount = (amount * (100 + GLLib.randomRange(-10, 10 + 1))) / 100;
        } else {
            // Without a log: 10 to 30.
            amount = GLLib.randomRange(10, 30 + 1);
        }
        return amount;
    }

    // Target list layout: count byte, then 8 bytes per target (code, id, flags, value), then a trailing short
    void writeTargetSlot(int index, int unitType, int unitId, int effectValue) {
        // Slot index ends at (index + 1) * 8 + 1, and the two-byte trailing short follows it. For
        // index = 2 the buffer needs 27 bytes and the slot starts at offset 17. The count byte is set
        // to index + 1, so slots must be written in ascending order for the final count to cover them
        // all.
        int size = (index + 1) * 8 + 1 + 2;
        if (data == null || data.length < size) {
            data = new byte[size];
        }
        GLLib.writeByteBE(data, 0, (byte) (index + 1));
        int start = index * 8 + 1;
        GLLib.writeByteBE(data, start + 0, (byte) typeToKind(unitType));
        GLLib.writeIntBE(data, start + 1, unitId);
        GLLib.writeByteBE(data, start + 5, (byte) (effectValue & 255));
        GLLib.writeShortBE(data, start + 6, (short) ((effectValue >> 16) & 0xffff));
    }

    void setTargetCount(int i, int amount) {
        // Buffer for i slots plus the count byte and trailing short; for 3 slots 27 bytes, the
        // short at 25.
        i = i * 8 + 1 + 2;
        if (data == null || data.length < i) {
            data = new byte[i];
        }
        // The trailing short follows the last slot.
        GLLib.writeShortBE(data, i - 2, (short) amount);
    }

    void collectTargets(int skillId) {
        // The old list is marked consumed before a new one is built.
        clearHitList();
        Unit target = getGridTarget();
        if (target == null) {
            return;
        }
        // Several targets need a player, a skill with more than one target and a positive area.
        int maxTargets = EntityTable.readMaxTargets(skillId);
        // Range is half the area, in 16-pixel cells.
        int range = EntityTable.readAreaSize(skillId) >> 1;
        if (type == 10000 && maxTargets > 1 && range > 0) {
            Unit targets[] = new Unit[maxTargets];
            // Cell of the main target, rounded toward zero.
            int cellX = 0;
            int targetPosX = target.posX;
            int cellY = target.posY;
            if (targetPosX < 0) {
                cellX = (-((-targetPosX) >> 8)) >> 4;
            } else {
                cellX = (targetPosX >> 8) >> 4;
            }
            if (cellY < 0) {
                cellY = (-((-cellY) >> 8)) >> 4;
            } else {
                cellY = (cellY >> 8) >> 4;
            }
            int found = 0;
            // Every visible object is a candidate, the main target included.
            for (int n = 0; n < CGame.world.visibleCount; n++) {
                Unit candidate = CGame.world.getObject(CGame.world.visibleObjects[n]);
                // canTargetOther applies the side rules for this skill.
                if (canTargetOther(skillId, candidate)) {
                    int candidateX = 0, candidateY = 0;
                    if (candidate.posX < 0) {
                        candidateX = (-((-candidate.posX) >> 8)) >> 4;
                    } else {
                        candidateX = (candidate.posX >> 8) >> 4;
                    }
                    if (candidate.posY < 0) {
                        candidateY = (-((-candidate.posY) >> 8)) >> 4;
                    } else {
                        candidateY = (candidate.posY >> 8) >> 4;
                    }
                    // Skips candidates outside the cells cellX - range to cellX + range and
                    // cellY - range to cellY + range.
                    if (candidateX < cellX - range || candidateX > cellX + range || candidateY < cellY - range || candidateY > cellY + range) {
                        continue;
                    }
                    // keep the list sorted by distance to the main target
                    for (int position = 0; position < maxTargets; position++) {
                        // Sorted by distance to the main target; a far candidate on a full list is
                        // dropped.
                        if (targets[position] == null) {
                            targets[position] = candidate;
                            break;
                        }

                        // Nearer candidates shift the rest down one slot, dropping the last.
                        if (distanceBetween(target, candidate) < distanceBetween(target, targets[position])) {
                            if (position < maxTargets - 1) {
                                System.arraycopy(targets, position, targets, position + 1, maxTargets - position - 1);
                            }

                            targets[position] = candidate;
                            break;
                        }
                    }

                    // Counts accepted candidates but never beyond the capacity maxTargets.
                    found = (found + 1 < maxTargets ? found + 1 : maxTargets);
                }
            }

            // The buffer is sized for found slots before any slot is written, so writeTargetSlot
            // never has to grow it here.
            setTargetCount(found, rollAmount());
            for (int slotIndex = 0; slotIndex < found; slotIndex++) {
                if (targets[slotIndex] != null) {
                    // Slots are written in index order, so the last one written leaves the count
                    // byte at found.
                    writeTargetSlot(slotIndex, targets[slotIndex].type, targets[slotIndex].level, rollEffectValue(skillId, targets[slotIndex]));
                }
            }

        } else if (canTargetOther(skillId, target)) {
            // One target: count 1 and a single slot.
            setTargetCount(1, rollAmount());
            writeTargetSlot(0, target.type, target.level, rollEffectValue(skillId, target));
        }
    }

    /**
     * Skips count entries of 8 bytes and the 2-byte trailing short, then returns the byte after
     * the list. For a count of 2 starting at offset, that byte is at offset + 19.
     */
    private int readListMode(byte buf[], int offset) {
        // The count is read as a signed byte.
        byte count = GLLib.readByteBE(buf, offset++);
        for (int j = 0; j < count; j++) {
            int kind = GLLib.readUByteBE(buf, offset++);
            int id = GLLib.readIntBE(buf, offset);
            offset += 4;
            int hitFlags = GLLib.readUByteBE(buf, offset++);
            int value = GLLib.readUShortBE(buf, offset);
            offset += 2;
        }

        offset += 2;
        return GLLib.readUByteBE(buf, offset++);
    }

    void showHits(byte buf[], int offset) {
        // Negative when bit 1 is set in the hit flags.
        byte count = GLLib.readByteBE(buf, offset++);
        for (int j = 0; j < count; j++) {
            int kind = GLLib.readUByteBE(buf, offset++);
            int id = GLLib.readIntBE(buf, offset);
            offset += 4;
            int hitFlags = GLLib.readUByteBE(buf, offset++);
            int value = GLLib.readUShortBE(buf, offset);
            offset += 2;
            // Each target shows its number; missing units are skipped.
            Unit target = CGame.findObject(kindToType(kind), id);
            if (target != null) {
                target.showHitNumber(value * ((hitFlags & 1) != 0 ? -1 : 1), hitFlags, this);
            }
        }

    }

    int storeHitList(int castId, int skillId, byte buf[], int offset) {
        // Only the owning side keeps a copy of the list in data, so a later applyHitList can replay
        // it.
        boolean isOwner = ownerId == castId;
        // count * 8 + 3 bytes: 2 targets take 19.
        int count = GLLib.readByteBE(buf, offset) & 0xff;
        int size = count * 8 + 1 + 2;
        if (isOwner) {
            clearHitList();
            if (data == null || data.length < size) {
                data = null;
                data = new byte[size];
            }
            System.arraycopy(buf, offset, data, 0, size);
        }
        // Every hit feeds the event log for rollEffectValue.
        for (offset++; count-- > 0;) {
            GLLib.readUByteBE(buf, offset++);
            int id = GLLib.readIntBE(buf, offset);
            offset += 4;
            int hitFlags = GLLib.readUByteBE(buf, offset++);
            int value = GLLib.readUShortBE(buf, offset);
            offset += 2;
            recordEvent(skillId, value, hitFlags & 255);
        }

        // A positive trailing amount feeds the value log for rollAmount.
        int amount = GLLib.readUShortBE(buf, offset);
        offset += 2;
        if (amount > 0) {
            pushLog(amount);
        }
        return offset;
    }

    void copyHitList(byte buf[]) {
        clearHitList();
        // The list starts at byte 11 of a cast command.
        int size = (GLLib.readByteBE(buf, 11) & 0xff) * 8 + 1 + 2;
        if (data == null || data.length < size) {
            data = null;
            data = new byte[size];
        }
        // Copied whole, including the trailing short.
        System.arraycopy(buf, 11, data, 0, size);
    }

    final void clearHitList() {
        if (data != null) {
            // A count byte of -1 marks the list as consumed; isHitListEmpty tests for a negative
            // count.
            GLLib.writeByteBE(data, 0, (byte) -1);
        }
    }

    final boolean isHitListEmpty() {
        // Null or a negative count means nothing to apply.
        return data == null || GLLib.readByteBE(data, 0) < 0;
    }

    void applyHitList(int skillId) {
        // No list from a command: the unit builds its own.
        if (isHitListEmpty()) {
            collectTargets(skillId);
        }
        // Still none means no valid target.
        if (isHitListEmpty()) {
            return;
        }
        byte targetCode = -1;
        int targetId = -1;
        // Entries are 8 bytes from offset 1.
        byte count = GLLib.readByteBE(data, 0);
        int k = 0;
        for (int offset = 1; k < count; ++k) {
            byte kind = GLLib.readByteBE(data, offset + 0);
            int id = GLLib.readIntBE(data, offset + 1);
            int hitFlags = GLLib.readByteBE(data, offset + 5);
            int value = GLLib.readUShortBE(data, offset + 6);
            // A player's first entry with flag 64 is remembered for the buddy.
            if ((type == 10000 || type == 10001) && (hitFlags & 64) != 0 && k == 0) {
                targetId = id;
                targetCode = kind;
            }
            Unit target = CGame.findObject(kindToType(kind), id);
            if (target != null) {
                // Every hit reacts and shows; only the first shows the status effect.
                target.applyHit(this, skillId, hitFlags, value, true, k == 0, true, true);
            }
            offset += 8;
        }

        clearHitList();
        // Reading the trailing short after clearHitList still works, because that call only
        // overwrites byte 0.
        int amount = GLLib.readUShortBE(data, count * 8 + 1);
        // The buddy learns the first target through reportTarget.
        if (targetCode != -1 && targetId != -1 && buddyActor != null) {
            reportTarget(buddyActor.state.entityId, targetCode, targetId, amount);
        }

    }

    boolean isLowLevel() {
        // Buff forms 0 to 7 count as low.
        boolean flag = false;
        if (state != null) {
            int l = state.getLastBuffIndex();
            if (l < 8 && l >= 0) {
                flag = true;
            }
        }
        return flag;
    }

    boolean isHighLevel() {
        // Buff forms 8 and up count as high.
        boolean flag = false;
        if (state != null) {
            int l = state.getLastBuffIndex();
            if (l >= 8) {
                flag = true;
            }
        }
        return flag;
    }

    void drawIcon(Graphics graphics) {
        int i = state.getLastBuffIndex();
        // Built once, then reused.
        if (animFx == null) {
            animFx = new AnimationPlayer(CGame.getSpriteVariant(1, 2), 0, 0);
        }
        // The buff form picks the icon's animation.
        animFx.playTimes(i, -1);
        animFx.setPosition(screenX, screenY);
        animFx.paint(graphics);
        animFx.update();
    }

    boolean isNearPlayer() {
        // Within 16384 of the player.
        return distanceBetween(this, player) <= 16384;
    }

    void addEffect(int variant, int anim, int x, int y, int times) {
        // Ten slots; a full list drops the new effect.
        if (altFrames == null) {
            altFrames = new AnimationPlayer[10];
        }
        AnimationPlayer effect = new AnimationPlayer(CGame.getSpriteVariant(1, variant), x, y);
        if (effect != null) {
            effect.playTimes(anim, times);
            // First free slot takes it.
            for (int slot = 0; slot < 10; slot++) {
                if (altFrames[slot] == null) {
                    altFrames[slot] = effect;
                    break;
                }
            }

        }
    }

    void updateEffects() {
        if (altFrames != null) {
            // Finished effects free their slot; others advance.
            for (int i = 0; i < 10; i++) {
                if (altFrames[i] != null) {
                    if (altFrames[i].isFinished()) {
                        altFrames[i] = null;
                    } else {
                        altFrames[i].update();
                    }
                }
            }

        }
    }

    void drawEffects(Graphics graphics) {
        if (altFrames != null) {
            for (int i = 0; i < 10; i++) {
                // Skips slots and effects without an animation.
                if (altFrames[i] != null && altFrames[i].getAnimId() != -1) {
                    altFrames[i].paint(graphics);
                }
            }

        }
    }

    void startLayerEffect(int kind) {
        // Built once with two animations from bank 1, variant 1.
        if (spriteList == null) {
            spriteList = new AnimationPlayer[2];
            for (int j = 0; j < 2; j++) {
                spriteList[j] = new AnimationPlayer(CGame.getSpriteVariant(1, 1), 0, 0);
            }

        }
        // Kind 0 plays animations 0 and 1 six times; kind 1 plays 2 and 3 three times with text.
        switch (kind) {
            case 0:
                spriteList[0].playTimes(0, 6);
                spriteList[1].playTimes(1, 6);
                break;

            case 1:
                spriteList[0].playTimes(2, 3);
                spriteList[1].playTimes(3, 3);
                spawnFloatingEffect(3, 1988, -1, 0, 5);
                break;
        }
    }

    void updateLayerEffect() {
        if (spriteList != null) {
            // Both layers end together, freeing the list.
            if (spriteList[0].isFinished() && spriteList[1].isFinished()) {
                spriteList[0] = null;
                spriteList[1] = null;
                spriteList = null;
            } else {
                spriteList[0].update();
                spriteList[1].update();
            }
        }
    }

    void drawLayerEffect(Graphics graphics, int layer) {
        if (spriteList != null) {
            // Only while the layer plays.
            if (spriteList[layer].getAnimId() != -1) {
                spriteList[layer].setPosition(screenX, screenY);
                spriteList[layer].paint(graphics);
            }
        }
    }

    final int getKind() {
        // The Character's kind; chooseSide and target rules compare it.
        return state.kind;
    }

    void setFlagMode(boolean flag) {
        // Bit 64 hides the unit from targets and labels.
        if (flag) {
            addFlagBits(64);
        } else {
            removeFlags(64);
        }
    }

    boolean isUnlocked() {
        // Neither bit 2 nor bit 4 set.
        return (flags & 6) == 0;
    }

    boolean isInView() {
        // Asks the layer whether the unit's pixel position is blocked.
        return listener.isBlocked(posX < 0 ? ((-posX) >> 8) * -1 : (posX >> 8) * 1,
                posY >= 0 ? ((posY >> 8) * 1) : (((-posY) >> 8) * -1));
    }

    static void attachBuddy(Unit owner, Character character) {
        // The follower goes into the world layer.
        MapLayer layer = CGame.world;
        // Record: [1] the pet's entity id as its id, [2] and [3] the owner's pixels, [5] the
        // owner's flags, [6] and [7] the owner's type and id for initFromPacket.
        Unit buddy = layer.addObject(new int[]{20003, character.entityId,
                    owner.posX < 0 ? ((-owner.posX) >> 8) * -1 : ((owner.posX >> 8) * 1),
                    owner.posY >= 0 ? (((owner.posY >> 8) * 1)) : (((-owner.posY) >> 8) * -1),
                    3, owner.flags, owner.type, owner.level});
        if (buddy != null) {
            buddy.state = character;
            buddy.update();
            // The owner keeps a reference for release and hit reports.
            owner.buddyActor = buddy;
        }
    }

    static int readBuddy(byte buf[], int offset) {
        // Buddy id, owner id, then the Character header.
        int buddyId = GLLib.readIntBE(buf, offset);
        offset += 4;
        int ownerEntityId = GLLib.readIntBE(buf, offset);
        offset += 4;
        Character character = new Character();
        // The header is read whatever the owner, so the offset always advances.
        offset = character.loadHeader(buf, offset);
        character.entityId = buddyId;
        Unit owner = CGame.findObject(10001, ownerEntityId);
        if (owner != null) {
            // The player's own buddy uses the pet from CGame instead of the received copy.
            if (owner == player && CGame.getPetInfo() != null) {
                attachBuddy(owner, CGame.getPetInfo());
            } else {
                // An existing buddy is released before the new one attaches.
                if (owner.buddyActor != null) {
                    owner.buddyActor.release();
                    owner.buddyActor = null;
                }
                attachBuddy(owner, character);
            }
        }
        return offset;
    }

    Unit getParent() {
        return buddyActor;
    }

    boolean hasComposedLook() {
        // Any of the three looks means equipment draws the unit.
        return usesPrimaryLook() || usesSecondaryLook() || findPreset() >= 0;
    }

    static boolean hasComposedLookFor(Character character) {
        return usesPrimaryLookFor(character) || usesSecondaryLookFor(character) || findPresetFor(character) >= 0;
    }

    int findPreset() {
        return findPresetFor(state);
    }

    static int findPresetFor(Character character) {
        // Caches the preset slot in listSelection; -1 means not matched yet.
        int slot = -1;
        if (character != null) {
            // The first npc id match decides; a match with an empty name is not cached.
            if (character.listSelection < 0) {
                for (int i = 0; i < 7; i++) {
                    if (statTotals[i] == character.npcId) {
                        if (presetNames[i] != null && presetNames[i].length() != 0) {
                            character.listSelection = i;
                            slot = i;
                        }
                        return slot;
                    }
                }
                return slot;
            }
            // A cached slot whose name was emptied is dropped.
            if (presetNames[character.listSelection] == null || presetNames[character.listSelection].length() == 0) {
                character.listSelection = -1;
            }
            slot = character.listSelection;
        }
        return slot;
    }

    boolean usesPrimaryLook() {
        boolean flag = false;
        if (state != null) {
            // A fixed npc id while the special look is enabled.
            flag = state.npcId == 28869 && CGame.isSpecialEnabled();
        }
        return flag;
    }

    static boolean usesPrimaryLookFor(Character character) {
        boolean flag = false;
        if (character != null) {
            flag = character.npcId == 28869 && CGame.isSpecialEnabled();
        }
        return flag;
    }

    boolean usesSecondaryLook() {
        boolean flag = false;
        if (state != null) {
            // A fixed npc id while emptyText is set.
            flag = state.npcId == 28908 && emptyText != null && emptyText.length() != 0;
        }
        return flag;
    }

    static boolean usesSecondaryLookFor(Character character) {
        boolean flag = false;
        if (character != null) {
            flag = character.npcId == 28908 && emptyText != null && emptyText.length() != 0;
        }
        return flag;
    }

    boolean showsExtraInfo() {
        boolean flag = false;
        if (state != null) {
            // One npc id shows extra info.
            flag = state.npcId == 28995;
        }
        return flag;
    }

    boolean showsDisplayText() {
        boolean flag = false;
        if (state != null) {
            // The listed npc ids show their display text.
            flag = state.npcId == 28967 || state.npcId == 28969 || state.npcId == 28971 || state.npcId == 28968 || state.npcId == 28970 || state.npcId == 28972 || state.npcId == 28965 || state.npcId == 28966 || state.npcId == 28871 || state.npcId == 28872 || state.npcId == 28873
                    || state.npcId == 29193;
        }
        return flag;
    }

    void startTimer(int ticks) {
        // An already hidden unit keeps its current timer.
        if (hasFlag(64)) {
            return;
        }
        // Zero or less does nothing.
        if (ticks > 0) {
            addFlagBits(64);
            hidden = ticks;
        }
    }

    void tickTimer() {
        // Counts calls, not frame time.
        if (hidden > 0) {
            if (--hidden <= 0) {
                removeFlags(64);
            }
        }
    }

    boolean hasCharges() {
        boolean flag = false;
        // Each type keeps charges in its own counters slot.
        switch (type) {
            case 10001: {
                flag = counters[1] > 0;
                break;
            }

            case 20000: {
                flag = counters[5] > 0;
                break;
            }

            case 20001: {
                flag = counters[6] > 0;
                break;
            }

            case 20002: {
                flag = counters[0] > 0;
                break;
            }
        }
        return flag;
    }

    void clearCharges() {
        // Clears the same slot hasCharges reads.
        switch (type) {
            case 10001: {
                counters[1] = 0;
                break;
            }

            case 20000: {
                counters[5] = 0;
                break;
            }

            case 20001: {
                counters[6] = 0;
                break;
            }

            case 20002: {
                counters[0] = 0;
                break;
            }
        }
    }

    final int readTypeData(byte buf[], int offset) {
        // Each type reads its own record layout.
        switch (type) {
            case 10001:
                offset = readStateAt(buf, offset);
                break;

            case 20000:
                offset = readPositionAt(buf, offset);
                break;

            case 20001:
                offset = readUnitState(buf, offset);
                break;

            case 20002:
                offset = readFromBytes(buf, offset);
                break;
        }
        // A fresh read clears the dirty mark.
        active = false;
        return offset;
    }

    final void markStateDirty() {
        // The player is never marked.
        if (type != 10000) {
            active = true;
        }
    }

    final void readMoves(byte buf[]) {
        // Dead units ignore moves.
        if (isDead()) {
            return;
        }
        // Start pixels at 11 and 13, count at 15, then x and y bytes per step.
        int x = GLLib.readUShortBE(buf, 11);
        int y = GLLib.readUShortBE(buf, 13);
        int offset = 16;
        // One move command per step.
        int steps = GLLib.readUByteBE(buf, 15);
        for (int n = 0; n < steps; n++) {
            // 10-byte command of type 0.
            cachedBytes = getCommandBytes(10, 0);
            byte dx = GLLib.readByteBE(buf, offset++);
            byte dy = GLLib.readByteBE(buf, offset++);
            // Pixel step to 1/256 units: -3 becomes -768.
            int deltaX = dx >= 0 ? dx : -dx;
            deltaX <<= 8;
            deltaX *= (dx >= 0 ? 1 : -1);
            int deltaY = dy >= 0 ? dy : -dy;
            deltaY <<= 8;
            deltaY *= dy >= 0 ? 1 : -1;
            // Bytes 2 and 4 take the step for handlePacket.
            GLLib.writeShort(cachedBytes, 2, (short) deltaX);
            GLLib.writeShort(cachedBytes, 4, (short) deltaY);
            // Bytes 6 and 8 take the running pixel position after the step.
            x += dx;
            GLLib.writeShort(cachedBytes, 6, (short) x);
            y += dy;
            GLLib.writeShort(cachedBytes, 8, (short) y);
            // Queued; the unit walks the steps one by one.
            sendCommand(cachedBytes, 0, GLLib.readByteAt(cachedBytes, 0) & 0xff);
        }

    }

    final void readHitList(int castId, int skillId, byte buf[], int offset) {
        if (isDead()) {
            return;
        }
        // For type 10000 the byte after the list selects the path: 1 shows the hits directly, and
        // any other value stores and records the list.
        if (type == 10000 && 1 == readListMode(buf, offset)) {
            showHits(buf, offset);
        } else if (type == 10000) {
            storeHitList(castId, skillId, buf, offset);
        } else {
            // List size: count * 8 + 3.
            int size = (GLLib.readByteBE(buf, offset) & 0xff) * 8 + 1 + 2;
            // A cast command with the list at byte 11.
            cachedBytes = getCommandBytes(11 + size, 1);
            GLLib.writeShort(cachedBytes, 2, (short) castId);
            GLLib.writeShort(cachedBytes, 4, (short) skillId);
            GLLib.writeByte(cachedBytes, 6, (byte) -1);
            GLLib.writeInt(cachedBytes, 7, -1);
            // The list follows the 11-byte command head.
            System.arraycopy(buf, offset, cachedBytes, 11, size);
            // The first entry's kind and id become the command's target.
            GLLib.writeByte(cachedBytes, 6, GLLib.readByteBE(cachedBytes, 12));
            GLLib.writeInt(cachedBytes, 7, GLLib.readIntBE(cachedBytes, 13));
            sendCommand(cachedBytes, 0, GLLib.readByteAt(cachedBytes, 0) & 0xff);
        }
    }

    void applyHit(Unit source, int skillId, int hitFlags, int value, boolean react, boolean showStatus, boolean showNumber, boolean notify) {
        // Flag 16 discards the hit entirely: no display, no number and no reaction.
        if ((hitFlags & 16) != 0) {
            return;
        }
        // Bit 1 makes the amount negative.
        int amount = ((hitFlags & 1) == 0) ? 1 : -1;
        amount *= value;
        // Only hits involving the player or the player's buddy are reported.
        if (notify) {
            if (this == player || source == player || player != null && player.buddyActor == source) {
                CGame.showHit(source, this, skillId, amount, hitFlags);
            }
        }
        if (showNumber) {
            showHitNumber(amount, hitFlags, source);
        }
        if (showStatus && skillId != -1) {
            spawnStatusEffect(skillId);
        }
        // A live combatant reacts to damage.
        if (amount < 0 && react && !isDead() && isCombatant()) {
            onDamaged();
            afterDamaged();
        }
        // A hurt player notifies CGame.
        if (type == 10000 && source != null) {
            if (amount < 0 && !isDead()) {
                CGame.onPlayerHurt();
            }
        }
    }

    void addBuff(int buffId, int seconds) {
        // Units without a Character get no buffs.
        if (state == null) {
            return;
        }
        state.addBuff(buffId, seconds);
        // Player and others get different messages.
        if (this == player) {
            CGame.showMessage(CGame.colorText(654, 4, false) + CGame.getText(1203) + CGame.colorize(Codes.readTitle(Codes.findIndex(buffId)), 2, false));
        } else {
            CGame.showMessage(CGame.colorize(state.getName(), 4, false) + CGame.getText(1203) + CGame.colorize(Codes.readTitle(Codes.findIndex(buffId)), 2, false));
        }
        // Buff 33586 also sets flipped, which removeBuff undoes.
        if (33586 == buffId) {
            flipped = true;
        }
    }

    void updateBuff(int buffId, int value, int seconds) {
        if (state != null) {
            state.updateBuff(buffId, value, seconds);
        }
    }

    void removeBuff(int buffId) {
        if (state == null) {
            return;
        }
        state.removeBuff(buffId);
        if (this == player) {
            CGame.showMessage(CGame.colorize(Codes.readTitle(Codes.findIndex(buffId)), 2, false) + CGame.getText(1204));
        } else {
            CGame.showMessage(CGame.colorize(state.getName(), 4, false) + CGame.getText(1205) + CGame.colorize(Codes.readTitle(Codes.findIndex(buffId)), 2, false) + CGame.getText(1204));
        }
        if (33586 == buffId) {
            flipped = false;
        }
    }

    void setExp(int gain, long totalExp, int reason) {
        // Non-zero gains show a floating number.
        if (gain != 0) {
            spawnFloatingEffect(4, 1979, gain, 3, 3);
        }
        if (state != null) {
            state.exp = totalExp;
            // The player also shows the gain in the HUD.
            if (type == 10000) {
                CGame.showGain(gain, CGame.getText(654));
                // Only when reason is 69 is a message with the amount also posted.
                if (reason == 69) {
                    CGame.postMessage(2, CGame.formatString(2024, "{105}", Integer.toString(gain)));
                }
            }
            // Followers show gains under their own name.
            if (type == 20003 && gain != 0) {
                CGame.showGain(gain, state.getName());
            }
        }
    }

    void levelUp(int newLevel, int hp, int mp, long totalExp) {
        if (state != null) {
            // Hp and mp are refilled to the new maximum.
            state.level = newLevel;
            state.exp = totalExp;
            state.setHp(hp);
            state.setMaxHp(hp);
            state.setMp(mp);
            state.setMaxMp(mp);
        }
        // A player boosting restarts the boost timer at 300000.
        if (this == player && CGame.isBoosting()) {
            CGame.boostTimer = 300000L;
        }
        // Plays the level-up layers with text.
        startLayerEffect(1);
    }

    static void setFlagMask(int mask) {
        Character.setFlagMask(mask);
    }

    static void applyStatEvent(int code, int packed) {
        // Codes 131 and 132 set the low and high stats; other codes are ignored.
        switch (code) {
            case 131: {
                Character.setLowStats(packed);
                break;
            }

            case 132: {
                Character.setHighStats(packed);
                break;
            }
        }
    }

    void readPlacing(byte buf[], int offset) {
        int battle = GLLib.readIntBE(buf, 11);
        int x = GLLib.readUShortBE(buf, 15);
        int y = GLLib.readUShortBE(buf, 17);
        // The int and two shorts read at offsets 11, 15 and 17 span 8 bytes, so this skip matches
        // them when offset starts at 11.
        offset += 4 + 2 + 2;
        // The player reads battle and map and moves; npcs read their target and relocate.
        switch (type) {
            case 10000: {
                // Two more ushorts: second battle value and map id.
                int battle2 = GLLib.readUShortBE(buf, offset);
                offset += 2;
                int map = GLLib.readUShortBE(buf, offset);
                offset += 2;
                placeAt(battle, battle2, map, x, y);
                break;
            }

            case 20000: {
                int kind = GLLib.readUByteBE(buf, offset++);
                int id = GLLib.readIntBE(buf, offset);
                offset += 4;
                relocate(battle, x, y, kind, id);
                break;
            }
        }
    }

    final void initFromArray(int[] array) {
        // A switch with no sprite.
        flags = 0;
        startY = 101;
        spriteBank = -1;
        spriteVariant = -1;
        cooldown = -1;
        direction = -1;
        // counters: [0] trigger id, [1] map id, [2] map index, [3] mode, [4] and [5] lamp ids.
        counters = new int[6];
        counters[0] = array[5];
        counters[1] = array[6];
        counters[2] = MapLayer.findIndex(counters[1]);
        counters[3] = array[11];
        counters[4] = array[12];
        counters[5] = array[13];
        // A marker row is added for the switch.
        int[] row = new int[8];
        row[0] = array[6];
        row[1] = type;
        // Plain shift, so negative positions floor.
        row[2] = (posX >> 8);
        row[3] = (posY >> 8);
        row[4] = -1;
        // Random 0 to 999.
        row[6] = GLLib.randomRange(0, 1000);
        if (CGame.markerTable == null) {
            CGame.markerTable = new int[0][8];
        }
        // Appended at the end.
        CGame.markerTable = CGame.insertRow(CGame.markerTable, row, CGame.markerTable.length);
    }

    final void startSwitch() {
        // Idle, with lamps matching the mode.
        this.unitState = 0;
        updateSwitchLamps();
    }

    final void checkProximity() {
        // State 0 waits outside, state 1 inside.
        switch (this.unitState) {
            case 0:
                // Within 5120 with a live, free player: the trigger id is announced once.
                if (CGame.distance(player.posX, player.posY, this.posX, this.posY) <= 5120 && !player.isDead() && player.isFree()) {
                    CGame.nearbyTrigger = this.counters[0];
                    this.unitState = 1;
                    return;
                }
                return;
            case 1:
                // Leaving the 5120 radius re-arms it.
                if (CGame.distance(player.posX, player.posY, this.posX, this.posY) > 5120) {
                    this.unitState = 0;
                    return;
                }
                return;
        }
    }

    final void drawSwitchName(Graphics g) {
        // Map name at the switch's position.
        CGame.drawText(g, CGame.fonts[0], 5, MapLayer.getName(this.counters[2]), this.screenX, this.screenY, 3, false);
    }

    void updateSwitchLamps() {
        int action = 4;
        // Lamps are 10003 units found by id.
        Unit firstLamp = CGame.findObject(10003, this.counters[4]);
        Unit secondLamp = CGame.findObject(10003, this.counters[5]);
        // Mode 0 keeps action 4, mode 2 gives 2, and any other mode gives 0. The second lamp always
        // gets the next action, action + 1. Either lamp may be absent.
        switch (this.counters[3]) {
            case 0:
                break;
            case 1:
                action = 0;
                break;
            case 2:
                action = 2;
                break;
            default:
                action = 0;
                break;
        }
        if (firstLamp != null) {
            firstLamp.setAnimFrameDir(action, -1);
        }
        if (secondLamp != null) {
            secondLamp.setAnimFrameDir(action + 1, -1);
        }
    }

    void setMode(int mode) {
        // Remembers the old mode.
        int script = this.counters[3];
        this.counters[3] = mode;
        // Only switching from 0 to 1 logs and announces.
        if ((script == 0) && (mode == 1)) {
            CGame.recordEvent(1, 1116);
            player.spawnFloatingEffect(3, 1116, -1, 0, 5);
        }
        updateSwitchLamps();
    }

    final void loadMapMarker(int[] array) {
        // A marker: bank 2, variant 0.
        this.flags = array[5];
        this.startY = array[6];
        this.spriteBank = 2;
        this.spriteVariant = 0;
        this.cooldown = array[7];
        this.direction = -1;
        // counters: [0] place id, [1] level, [2] to [5] record values, [6] flag.
        this.counters = new int[7];
        this.counters[0] = array[8];
        this.counters[1] = array[9];
        this.counters[2] = array[10];
        this.counters[3] = array[11];
        this.counters[4] = array[12];
        this.counters[5] = array[13];
        this.counters[6] = 0;
    }

    final void startDrop() {
    }

    void drawMapMarker(Graphics g) {
        paintSelf(g);
        int color = 20;
        // A negative id means no place, and then nothing is drawn.
        if (0 <= this.counters[0]) {
            // Name from the map index.
            int index = MapLayer.findIndex(this.counters[0]);
            String name = MapLayer.getName(index);
            // A place whose bit the player's Character has set draws in colour 9.
            if ((player != null) && (player.state.isBitSet(index))) {
                color = 9;
            }
            CGame.drawText(g, CGame.fonts[0], color, name, this.screenX, this.screenY - 10, 33, false);
            // The selected place gets the marker.
            if ((CGame.selectedId == this.counters[0]) && (healthBar != null)) {
                healthBar.setPosition(this.screenX, this.screenY - 10 - CGame.fonts[0].getLineHeight());
                healthBar.paint(g);
                healthBar.update();
            }
        }
    }

    final void setFlag(boolean value) {
        this.counters[6] = (value ? 1 : 0);
    }

    final int getId() {
        return this.counters[0];
    }

    final int getLevel() {
        // One place id always reports level 1.
        if (this.counters[0] == 21285) {
            return 1;
        }
        return this.counters[1];
    }

    final void drawTooltip(Graphics g) {
        // Name and coordinates.
        int index = MapLayer.findIndex(this.counters[0]);
        String text = MapLayer.getName(index) + "(" + MapLayer.getCoordString(index) + ")";
        TileDrawer.selectTile(-1627389952);
        int height = CFont.textHeight;
        // Bar along the bottom, 480 wide.
        TileDrawer.fillTiled(g, 0, 290 - height, 480, height);
        CGame.drawText(g, CGame.fonts[0], 0, text, 240, 290 - height, 17, false);
    }

    final void initFromTable(int[] array) {
        // A table npc with bank 2, variant 36.
        flags = array[5];
        startY = array[6];
        cooldown = -1;
        direction = -1;
        spriteBank = 2;
        spriteVariant = 36;
        state = new Character();
        state.level = level;
        // counters[0] holds the charges.
        counters = new int[3];
        counters[0] = 1;
    }

    final void startNpc() {
    }

    void updateNpc() {
        // Hooks, state and cast timer, once per frame.
        updateNpcExtra();
        updateNpcState();
        tickCooldown();
        if (this == currentTarget) {
            moveCursor(posX, posY);
        }
    }

    void drawNpc(Graphics g) {
        paintShadow(g);
        if (this == currentTarget) {
            drawCursor(g);
        }
        paintSelf(g);
        paintByType(g);
    }

    final void updateNpcExtra() {
    }

    void setNpcState(int unitState) {
        // Only state 0 has a handler.
        this.unitState = unitState;
    }

    void updateNpcState() {
        switch (this.unitState) {
            case 0:
                updateNpcIdle();
                break;
            default:
                break;
        }
    }

    final void updateNpcIdle() {
    }

    final int readFromBytes(byte[] data, int offset) {
        // Reads the 11-byte npc record.
        int n = readPosition(state, data, offset);
        int species = CGame.speciesOf(state.npcId);
        state.profession = CGame.profileOf(species);
        // Hp 1 keeps isDead false.
        state.setHp(1);
        // Plain shift from pixels.
        posX = (state.sceneX << 8);
        posY = (state.sceneY << 8);
        // Direction code to frame offset.
        int dir = mapKindToIndex(state.dirCode);
        // Base frame of the species plus direction.
        setAnimFrameDir(CGame.baseFrame(species, 3) + dir, -1);
        resetNpcState();
        return n;
    }

    static int mapKindToIndex(int kind) {
        // 0 to 0, 3 to 1, 2 to 2, anything else 0.
        int result = 0;
        if (kind == 0) {
            result = 0;
        } else if (kind == 3) {
            result = 1;
        } else if (kind == 2) {
            result = 2;
        }
        return result;
    }

    // Record layout: template id (2), tile x (2), tile y (2), direction (1), serial (4).
    static int readPosition(Character c, byte[] data, int offset) {
        int n = offset;
        c.npcId = GLLib.readUShortBE(data, n);
        n += 2;
        c.sceneX = GLLib.readUShortBE(data, n);
        n += 2;
        c.sceneY = GLLib.readUShortBE(data, n);
        n += 2;
        c.dirCode = GLLib.readUByteBE(data, n);
        n++;
        c.entityId = GLLib.readIntBE(data, n);
        n += 4;
        return n;
    }

    final void drawFocused(Graphics g) {
        // Label from the anchor offset.
        int targetY = screenY + counters[2];
        if (this == currentTarget) {
            paintWithAlpha(g, targetY);
        }
    }

    final void resetNpcState() {
        setNpcState(0);
    }

    void loadSpriteFrame(ASprite sprite) {
        // Alt layout reads tile 11 instead of 5.
        if (CGame.isAltLayout()) {
            sprite.getTileInfo(11, -1, CGame.tempRect);
        } else {
            sprite.getTileInfo(5, -1, CGame.tempRect);
        }
        this.counters[1] = CGame.tempRect[0];
        this.counters[2] = CGame.tempRect[1];
    }

    final void initTimed(int[] array) {
        this.flags = array[5];
        this.startY = array[6];
        // counters: [0] id, [1] level, [2] record value.
        this.counters = new int[5];
        this.counters[0] = array[9];
        this.counters[1] = CGame.levelOf(this.counters[0]);
        this.counters[2] = array[8];
        this.spriteBank = 2;
        this.spriteVariant = (1 + array[7]);
        // Frame from CGame.frameFor.
        this.cooldown = computeCost();
        this.direction = -1;
    }

    final void startTimed() {
    }

    void refreshCost() {
        // Frame refreshes only when the level changes.
        if (this.counters[1] != CGame.levelOf(this.counters[0])) {
            this.counters[1] = CGame.levelOf(this.counters[0]);
            setAnimFrameDir(computeCost(), -1);
        }
    }

    int computeCost() {
        // Frame from record value and id.
        return CGame.frameFor(this.counters[2], this.counters[0]);
    }

    final void initFromSlots(int[] array) {
        // A slot display; counters[6] chooses the alt tables.
        flags = array[5];
        startY = array[6];
        state = new Character();
        state.level = level;
        counters = new int[9];
        counters[0] = array[9];
        int kind = counters[0];
        // Refreshes slot tables before reading them.
        CGame.refreshSlots(0);
        // Slot mode 2 also refreshes the alt tables.
        if (CGame.slotMode == 2) {
            CGame.refreshSlots(1);
        }
        counters[6] = array[10];
        // counters [1] to [4]: level, value, state, flag.
        if (counters[6] == 1) {
            counters[1] = CGame.altSlotLevel[kind];
            counters[2] = CGame.altSlotValue[kind];
            counters[3] = CGame.altSlotState[kind];
            counters[4] = CGame.altSlotFlag[kind];
        } else {
            counters[1] = CGame.slotLevel[kind];
            counters[2] = CGame.slotValue[kind];
            counters[3] = CGame.slotState[kind];
            counters[4] = CGame.slotFlag[kind];
        }
        counters[5] = array[8];
        spriteBank = 2;
        spriteVariant = (1 + array[7]);
        // Frame from kind and level.
        cooldown = mapLevelToFrame(kind, counters[1]);
        direction = -1;
    }

    final void startSlot() {
    }

    final void refreshLabels() {
        // Refreshes frame and label each frame.
        int kind = counters[0];
        int level = counters[1];
        int[] statusArray = CGame.slotLevel;
        int[] costArray = CGame.slotValue;
        int[] reqArray = CGame.slotState;
        int[] speedArray = CGame.slotFlag;
        int[] descArray = CGame.slotExtra;
        // counters[6] of 1 switches to alt tables.
        if (counters[6] == 1) {
            statusArray = CGame.altSlotLevel;
            costArray = CGame.altSlotValue;
            reqArray = CGame.altSlotState;
            speedArray = CGame.altSlotFlag;
            descArray = CGame.altSlotExtra;
        }
        // A new level picks a new frame.
        if (counters[1] != statusArray[kind]) {
            counters[1] = statusArray[kind];
            level = counters[1];
            setAnimFrameDir(mapLevelToFrame(kind, level), -1);
        }
        // Value, state and flag follow the tables.
        if ((counters[2] != costArray[kind]) || (counters[3] != reqArray[kind]) || (counters[4] != speedArray[kind])) {
            counters[2] = costArray[kind];
            counters[3] = reqArray[kind];
            counters[4] = speedArray[kind];
        }
        // State 2 uses text 2387; state 1 uses 2393 or 2394 by kind.
        int unlockText = -1;
        if (counters[3] == 2) {
            unlockText = 2387;
        } else if ((counters[3] == 1) && (kind == 0)) {
            unlockText = 2393;
        } else if ((counters[3] == 1) && (kind == 1)) {
            unlockText = 2394;
        }
        // Icon item from the table chosen.
        int iconId = counters[6] == 0 ? CGame.slotItem[kind] : CGame.altSlotItem[kind];
        // State 1 fills in the item name; state 2 shows the plain text.
        String costStr = counters[3] == 1 ? CGame.replace(CGame.getText(unlockText), "%i", Skill.getName(iconId)) : counters[3] == 2 ? CGame.getText(unlockText) : "";
        String countStr = "";
        String specialStr;
        // State 1 adds a duration and a menu text.
        if (counters[3] == 1) {
            if ((descArray[0] > 0) && (kind == 0)) {
                countStr = CGame.formatDuration(descArray[0]);
            }
            if ((descArray[1] > 0) && (kind == 1)) {
                countStr = CGame.formatDuration(descArray[1]);
            }
            // Two channels get no menu text.
            if ((!CGame.exemptChannel.equals(CGame.platform.getChannel())) && (!CGame.exemptChannelAlt.equals(CGame.platform.getChannel()))) {
                specialStr = CGame.menuText(4, counters[4] > 0 ? 11 : 13, 0);
            } else {
                specialStr = "";
            }
        } else {
            specialStr = "";
        }
        // Three lines: special, duration, cost.
        label = (specialStr + "\n" + countStr + "\n" + costStr);
        // Progress text by kind and level.
        int progressId = CGame.slotTextId(kind, level);
        // Level 0 shows the text plain; others fill in the value.
        if (level != 0) {
            if (counters[6] == 0) {
                CGame.slotLabels[kind] = CGame.replace(CGame.getText(progressId), "%l", Integer.toString(counters[2]));
            } else {
                CGame.altSlotLabels[kind] = CGame.replace(CGame.getText(progressId), "%l", Integer.toString(counters[2]));
            }
        } else if (counters[6] == 0) {
            CGame.slotLabels[kind] = CGame.getText(progressId);
        } else {
            CGame.altSlotLabels[kind] = CGame.getText(progressId);
        }
    }

    /**
     * Kind 0 maps levels 0..3 to frames 0..3, and kind 1 maps them to 4..7. Any other kind or
     * level gives -1.
     */
    final int mapLevelToFrame(int kind, int level) {
        int result = -1;
        if (kind == 0) {
            switch (level) {
                case 0:
                    result = 0;
                    break;
                case 1:
                    result = 1;
                    break;
                case 2:
                    result = 2;
                    break;
                case 3:
                    result = 3;
                    break;
                default:
                    result = -1;
                    break;
            }
        } else if (kind == 1) {
            switch (level) {
                case 0:
                    result = 4;
                    break;
                case 1:
                    result = 5;
                    break;
                case 2:
                    result = 6;
                    break;
                case 3:
                    result = 7;
            }
        }
        return result;
    }

    final void drawBase(Graphics g) {
        paintSelf(g);
        paintByType(g);
    }

    final void drawDescription(Graphics g) {
        // Below the icon's anchor.
        int i = this.screenY + this.counters[8];
        CGame.drawWrappedText(g, CGame.fonts[0], getTextOffset(), this.label, this.screenX, i, 33, false);
    }

    final void loadIconFrame(ASprite sprite) {
        // Tile frame from kind and level.
        sprite.getTileInfo(mapKindToFrame(this.counters[0], this.counters[1]), -1, CGame.tempRect);
        this.counters[7] = CGame.tempRect[0];
        this.counters[8] = CGame.tempRect[1];
    }

    final int mapKindToFrame(int kind, int level) {
        // Kind 0: level 2 gives 2 and 3 gives 6; kind 1: 1, 2, 3 give 8, 10, 12; all else 0.
        int frameIndex = 0;
        if (kind == 0) {
            switch (level) {
                case 2:
                    frameIndex = 2;
                    break;
                case 3:
                    frameIndex = 6;
            }
        } else if (kind == 1) {
            switch (level) {
                case 1:
                    frameIndex = 8;
                    break;
                case 2:
                    frameIndex = 10;
                    break;
                case 3:
                    frameIndex = 12;
            }
        }
        return frameIndex;
    }

    final void initFromPacket(int[] array) {
        flags = array[5];
        // The owner found by the type and id attachBuddy passed.
        linkedUnit = CGame.unitManager.find(array[6], array[7]);
        cooldown = -1;
        direction = -1;
        counters = new int[3];
        counters[0] = 1;
    }

    final void finishUpdate() {
        // Clears commands and revives to hp 1.
        reset();
        if (state != null) {
            state.setHighlighted(false);
            if (state.getHp() <= 0) {
                state.setHp(1);
            }
        }
        // Starts on the owner's left by the reach.
        followOffsetX = (-getReachDistance());
        startApproach();
    }

    void updateChase() {
        // Runs only while the owner lives on.
        if ((linkedUnit != null) && (!linkedUnit.isNone()) && (linkedUnit.state != null)) {
            updateFacing();
            processPacket();
            updateByAction();
            tickCooldown();
            return;
        }
        // The owner is gone, so the follower goes too.
        release();
    }

    void drawLayers(Graphics g) {
        drawLayerEffect(g, 0);
        paintShadow(g);
        paintSelf(g);
        paintByType(g);
        drawLayerEffect(g, 1);
    }

    final void processPacket() {
        // One command at a time.
        if (isHeaderEmpty()) {
            packetBytes = readPacket();
            if (!isHeaderEmpty()) {
                packetType = GLLib.readByteAt(packetBytes, 1);
                // Only casts matter.
                switch (packetType) {
                    case 1:
                        setGridTarget(kindToType(GLLib.readByteAt(packetBytes, 6) & 0xFF), GLLib.readIntAt(packetBytes, 7));
                        Unit target = getGridTarget();
                        // A missing or dead target drops the packet without changing unitState.
                        if ((target == null) || (target.isDead())) {
                            clearHeader();
                            packetType = -1;
                            return;
                        }
                        actionId = EntityTable.findIndex(GLLib.readShortAt(packetBytes, 4) & 0xFFFF);
                        actionParam = (GLLib.readShortAt(packetBytes, 2) & 0xFFFF);
                        // Hit list from byte 11.
                        copyHitList(packetBytes);
                        changeAction(2);
                        packetType = -1;
                        return;
                    default:
                        packetType = -1;
                        return;
                }
            }
        }
    }

    void changeAction(int action) {
        // Follower states: 0 wait, 1 approach, 2 prepare, 3 strike.
        switch (action) {
            // Waiting copies the owner's facing and flags and restarts the idle timer.
            case 0:
                clearHeader();
                facing = linkedUnit.facing;
                flags = linkedUnit.flags;
                setAnimFrameDir(0, -1);
                idleTimer = 5000;
                break;
            // Approach with random action 2 or 3.
            case 1:
                activeEx = false;
                setAnimFrameDir(GLLib.randomRange(0, 2) + 2, -1);
                break;
            // Cast time starts.
            case 2:
                setCooldown(EntityTable.readCastTime(actionId));
                spawnChildEffect(actionId);
                spawnSkillIcon(actionId);
                if (!isCooledDown()) {
                    faceTowards(getGridTarget());
                    setAnimFrameDir(0, -1);
                }
                break;
            // Strike turns to the target.
            case 3:
                resetTrigger();
                faceTowards(getGridTarget());
                setAnimFrameDir(4, 1);
                spawnHitEffect(actionId);
                break;
            default:
                break;
        }
        if (action != 2) {
            clearChildEffect();
        }
        // unitState is written after the switch, so code inside the switch still sees the previous
        // state.
        unitState = action;
    }

    void updateByAction() {
        // Owner too far: approach again.
        if (isTargetOutOfRange()) {
            startApproach();
        } else {
            switch (unitState) {
                case 0:
                    updateWaiting();
                    break;
                case 1:
                    updateApproach();
                    break;
                case 2:
                    updateFollowerCast();
                    break;
                case 3:
                    updateFollowerStrike();
            }
        }
    }

    final void updateWaiting() {
        // Off position starts an approach.
        if (isOffPosition()) {
            changeAction(1);
        }
        // Idle plays again when an animation ends.
        if (isSpriteDone()) {
            setAnimFrameDir(0, -1);
        }
        // idleTimer counts down by the frame time GLLib.frameTime; after it passes zero, an idle action
        // plays and the countdown restarts at 5000.
        idleTimer -= GLLib.frameTime;
        if (idleTimer < 0) {
            setAnimFrameDir(GLLib.randomRange(0, 3) + 1, 1);
            idleTimer = 5000;
        }
    }

    final void updateApproach() {
        // Picks a side near the owner.
        faceTarget();
        // Goal: owner plus offset in pixels.
        int x = linkedUnit.posX + (followOffsetX << 8);
        int y = linkedUnit.posY + (followOffsetY << 8);
        // Arrival ends the approach once the owner stops walking.
        if (!moveTowards(x, y)) {
            if (linkedUnit.unitState != 1) {
                changeAction(0);
            }
        }
    }

    final void updateFollowerCast() {
        // Waits out the cast time.
        if (isCooledDown()) {
            changeAction(3);
            return;
        }
        // While the attack is not ready, action 0 is restarted every tick and unitState stays 2.
        setAnimFrameDir(0, -1);
    }

    final void updateFollowerStrike() {
        // Battle mode shows the status effect each frame.
        if (isBattleMode()) {
            spawnStatusEffect(actionId);
        }
        // Waiting follows the strike's end.
        if (isSpriteDone()) {
            changeAction(0);
        }
    }

    final void drawFollowerHint(Graphics g) {
        int targetY = screenY + counters[2];
        // Shown with the owner's label or for the player's buddy.
        if (labelShown || linkedUnit == player) {
            paintWithAlpha(g, targetY);
        }
    }

    void startApproach() {
        // Approach action.
        changeAction(1);
    }

    void loadFollowerAnchor(ASprite sprite) {
        sprite.getTileInfo(5, -1, CGame.tempRect);
        this.counters[1] = CGame.tempRect[0];
        this.counters[2] = CGame.tempRect[1];
    }

    // Steps toward the target point; returns true while still on the way.
    boolean moveTowards(int targetX, int targetY) {
        // true while still moving.
        boolean moved = false;
        int dx = targetX - this.posX;
        int dy = targetY - this.posY;
        // Already there does nothing.
        if (dx != 0 || dy != 0) {
            farMoveX = Math.abs(this.posX - targetX) > 4096;
            farMoveY = Math.abs(this.posY - targetY) > 4096;
            // the follower's move flag is activeEx: active marks a unit MapLayer releases
            if (!activeEx || farMoveX || farMoveY) {
                // Owner's speed in 1/256 units.
                int speed = linkedUnit.state.getSpeed() << 8;
                int angle = GLLib.atan2Full(dx, dy);
                // Only far axes get new steps.
                if (farMoveX) {
                    stepX = CGame.cosScale(angle, speed);
                }
                if (farMoveY) {
                    stepY = CGame.sinScale(angle, speed);
                }
                activeEx = true;
            }
            // Moves while a step exists.
            if (stepX != 0 || stepY != 0) {
                updateFacing();
                setAnimFrameDir(cooldown, -1);
                int moveX = scaleByFrame(stepX);
                int moveY = scaleByFrame(stepY);
                this.posX += moveX;
                this.posY += moveY;
                // Overshooting snaps to the goal: 300 left with a 400 step ends at the goal.
                if (moveX != 0) {
                    if (Math.abs(dx) >= Math.abs(moveX)) {
                        dx -= moveX;
                    } else {
                        stepX = 0;
                        farMoveX = false;
                        this.posX = targetX;
                        dx = 0;
                    }
                }
                if (moveY != 0) {
                    if (Math.abs(dy) >= Math.abs(moveY)) {
                        dy -= moveY;
                    } else {
                        stepY = 0;
                        farMoveY = false;
                        this.posY = targetY;
                        dy = 0;
                    }
                }
                // Arrival clears motion.
                if (dx == 0 && dy == 0) {
                    activeEx = false;
                } else {
                    moved = true;
                }
            }
        }
        return moved;
    }

    void faceTarget() {
        // Within 160 pixels (40960) of the owner the side follows the owner's facing.
        if (Math.abs(posX - linkedUnit.posX) <= 40960 && Math.abs(posY - linkedUnit.posY) <= 40960) {
            // Facing 3 puts the follower right, facing 1 left.
            if (linkedUnit.facing == 3) {
                followOffsetX = getReachDistance();
                followOffsetY = 0;
            } else if (linkedUnit.facing == 1) {
                followOffsetX = -getReachDistance();
                followOffsetY = 0;
            }
        } else {
            // Farther away it jumps next to the owner and waits.
            posX = linkedUnit.posX + (followOffsetX << 8);
            posY = linkedUnit.posY + (followOffsetY << 8);
            changeAction(0);
        }
    }

    boolean isOffPosition() {
        // Off position: farther than reach + 16 pixels or 16 pixels vertically, or nearer than 16
        // horizontally; riding makes 64 pixels.
        return Math.abs(posX - linkedUnit.posX) > ((getReachDistance() + 16) << 8)
                || Math.abs(posY - linkedUnit.posY) > 4096
                || Math.abs(posX - linkedUnit.posX) < 4096;
    }

    final int getReachDistance() {
        // 48 pixels when riding, 32 otherwise.
        if (linkedUnit.state.checkRiding(true)) {
            return 48;
        }
        return 32;
    }

    // Members that the parts call and no part holds, written from their callers and the parts
    // beside them.

    /** Remembered cargo slot, -1 for none (CGrid and CMenu test it). */
    static int cargoSlot = -1;

    /** Whether this unit has a command queue; MapLayer releases a finished unit once it is empty. */
    boolean hasHeader = false;

    // The command queue: commands built by getCommandBytes (byte 0 the length, byte 1 the type)
    // wait here until the unit's state machine reads them one at a time.
    byte[][] commands;
    /**
     * Ring indices: commandHead is the oldest command, commandSize the number waiting.
     */
    int commandHead = 0;
    int commandSize = 0;

    // Where the current move command (type 0) ends, in 1/256 pixel units.
    int destX;
    /**
     * Goal of the current move in 1/256 units.
     */
    int destY;

    final byte[] getCommandBytes(int length, int commandType) {
        byte[] bytes = new byte[length];
        // Length in byte 0, type in byte 1.
        GLLib.writeByte(bytes, 0, (byte) length);
        GLLib.writeByte(bytes, 1, (byte) commandType);
        return bytes;
    }

    final void sendCommand(byte[] bytes, int offset, int length) {
        // Sixteen slots at first.
        if (commands == null) {
            commands = new byte[16][];
        }
        // Full queue doubles, unwrapping from the head: 16 full with head 5 becomes 32 with
        // command 5 first.
        if (commandSize == commands.length) {
            byte[][] grown = new byte[commands.length * 2][];
            for (int i = 0; i < commandSize; i++) {
                grown[i] = commands[(commandHead + i) % commands.length];
            }
            commands = grown;
            commandHead = 0;
        }
        // The bytes are copied, so the caller may reuse its buffer.
        byte[] command = new byte[length];
        System.arraycopy(bytes, offset, command, 0, length);
        commands[(commandHead + commandSize) % commands.length] = command;
        commandSize++;
        // Marks the unit as having a queue.
        hasHeader = true;
    }

    /** Takes the next command off the queue, or null when none waits. */
    final byte[] readPacket() {
        // Empty queue gives null.
        if (commandSize == 0) {
            return null;
        }
        // Oldest first.
        byte[] command = commands[commandHead];
        // Frees the slot.
        commands[commandHead] = null;
        commandHead = (commandHead + 1) % commands.length;
        commandSize--;
        return command;
    }

    /** True while no command is current; the state machines clear it on returning to idle. */
    final boolean isHeaderEmpty() {
        return packetBytes == null;
    }

    final void clearHeader() {
        packetBytes = null;
    }

    /** Drops the current command and every queued one. */
    final void reset() {
        // Clears every slot.
        if (commands != null) {
            for (int i = 0; i < commands.length; i++) {
                commands[i] = null;
            }
        }
        commandHead = 0;
        commandSize = 0;
        packetBytes = null;
    }

    /** A state 6 unit comes back once a newer command waits for it. */
    final boolean hasCommand() {
        return commandSize > 0;
    }

    /** Starts a move command: the step is in 1/256 pixel units; returns the facing of the move. */
    final int computeAnchor(int dx, int dy) {
        // Goal is position plus step.
        destX = posX + dx;
        destY = posY + dy;
        return computeFacing(dx, dy);
    }

    /** One frame of the current move; true once the unit stands at its end, which ends the command. */
    final boolean stepMove() {
        // Remaining distance to the goal.
        int dx = destX - posX;
        int dy = destY - posY;
        // At the goal: velocity zeroed and command ended.
        if (dx == 0 && dy == 0) {
            resetCounters();
            clearHeader();
            return true;
        }
        // Speed in 1/256 units, direction recomputed each frame.
        int speed = state.getSpeed() << 8;
        int angle = GLLib.atan2Full(dx, dy);
        stepX = CGame.cosScale(angle, speed);
        stepY = CGame.sinScale(angle, speed);
        int moveX = scaleByFrame(stepX);
        int moveY = scaleByFrame(stepY);
        // Each axis snaps to the goal within one frame's step.
        posX = Math.abs(dx) <= Math.abs(moveX) ? destX : posX + moveX;
        posY = Math.abs(dy) <= Math.abs(moveY) ? destY : posY + moveY;
        return false;
    }

    /** The record flag byte: its low two bits are the facing. */
    final void setDirection(int flag) {
        // Low two bits of the flag byte.
        this.facing = flag & 0x3;
    }

    /** A prepare or strike whose target is gone ends: the state machine goes back to idle. */
    final boolean isTargetLost() {
        return (this.unitState == 2 || this.unitState == 3) && getGridTarget() == null;
    }

    /** Enters the death state of the unit's own state machine. */
    void handleDeath() {
        switch (this.type) {
        case 10000:
            startPlayerDeath();
            break;
        case 10001:
            startOtherPlayerDeath();
            break;
        case 20000:
            startMonsterDeath();
            break;
        default:
            break;
        }
    }

    /** The overlay animation (see updateSkin) replaces the body for overlay states 10 to 12. */
    boolean hasStatusOverlay() {
        if (this.state == null) {
            return false;
        }
        int overlayState = this.state.getLastBuffIndex();
        return overlayState >= 10 && overlayState <= 12;
    }

    /** A new or released unit gets its saved-move and path buffers in setup. */
    boolean hasPendingSetup() {
        return this.costs == null;
    }

    void applyPendingSetup() {
        initMoveState();
        initPathBuffer();
        // actionParams is shared, allocated once for the player.
        if (this.type == DEFAULT_TYPE && actionParams == null) {
            actionParams = new int[4];
        }
    }

    void applyQueuedState() {
        // Restores the saved animation.
        this.cooldown = this.costs[1];
        this.direction = this.costs[2];
        clearMoveState();
    }

    /** The local player's pending action runs the next step of its auto sequence. */
    void tryAction() {
        if (this == player) {
            tryNextAction(false);
        }
    }

    /** Drops the static unit references. */
    static void releaseUnits() {
        units = null;
        currentTarget = null;
        hoverTarget = null;
        lastHit = null;
        focusUnit = null;
        leader = null;
        reserveUnit = null;
    }

    /** A shadow under the body. */
    void paintShadow(Graphics g) {
        // Ellipse 24 by 8 pixels centred on the position.
        g.setColor(0x60000000);
        g.fillArc(this.screenX - 12, this.screenY - 4, 24, 8, 0, 360);
    }

    /** The name, when no badge is drawn. */
    void paintPlainLabel(Graphics g, int x, int y) {
        // Name in the colour from getTextOffset.
        if (this.state != null && !CGame.isEmpty(this.state.name)) {
            CGame.drawText(g, CGame.fonts[0], getTextOffset(), this.state.name, x, y, 33, false);
        }
    }

    /** Hit reaction: in auto mode the player answers a hit on the nearest enemy. */
    void onDamaged() {
        // Auto mode with no target answers the hit.
        if (this == player && isAutoMode() && currentTarget == null) {
            findClosestEnemy();
        }
    }

    /** The auto sequence stops when the player's health runs low. */
    void afterDamaged() {
        // Low health ends the sequence.
        if (this == player && hoverIndex != -1 && isHealthLow()) {
            abortSequence();
        }
    }

    /** The buddy takes the first hit target as its own. */
    void reportTarget(int buddyId, byte code, int targetId, int value) {
        // Follower found by type and id.
        Unit buddy = CGame.findObject(20003, buddyId);
        if (buddy != null) {
            buddy.setGridTarget(kindToType(code), targetId);
        }
    }

    /** The buddy turns to the owner's target as the owner strikes. */
    void requestSync() {
        // Only players with a buddy.
        if (hasBuddy()) {
            buddyActor.faceTowards(getGridTarget());
        }
    }

    /** Another player's effects and two-layer animation advance each frame. */
    void processInput() {
        // Effects and layer animations advance.
        updateEffects();
        updateLayerEffect();
    }

    /** A 20000 unit placed by the server: battle, position in pixels and the unit it faces. */
    void relocate(int battle, int x, int y, int code, int id) {
        // Battle, position and target; commands dropped.
        this.state.dataA = battle;
        this.posX = (x < 0 ? -1 : 1) * ((x < 0 ? -x : x) << 8);
        this.posY = (y < 0 ? -1 : 1) * ((y < 0 ? -y : y) << 8);
        setGridTarget(kindToType(code), id);
        reset();
        updateIdle();
    }

    /** The follower breaks off a fight once its leader is farther than 160 pixels. */
    boolean isTargetOutOfRange() {
        // Not while approaching.
        return this.unitState != 1 && (Math.abs(posX - linkedUnit.posX) > 40960 || Math.abs(posY - linkedUnit.posY) > 40960);
    }

    /** Whether the unit wears any equipment (EntityTable asks the player). */
    boolean hasEquipment() {
        // False without a Character.
        return this.state != null && this.state.hasEquipment();
    }

    // The player (10000): init, setup, update, render and state entry.

    final void loadFromArray(int[] array) {
        // the unit the map's player record makes is the player, which Unit.create reuses
        player = this;
        // Player record: flags and start y.
        this.flags = array[5];
        this.startY = array[6];
        this.spriteBank = -1;
        this.spriteVariant = -1;
        // Action 0, no loop count yet.
        this.cooldown = 0;
        this.direction = -1;
        this.state = new Character();
        this.state.level = this.level;
    }

    final void startPlayer() {
        // No command and no velocity.
        this.packetType = -1;
        resetCounters();
        // Move reporting starts from here.
        setPosition(this.posX, this.posY);
        // Idle or dead by hp.
        refreshState();
    }

    final void updatePlayer() {
        // State first.
        runPlayerState();
        tickCooldown();
        // tick reports the previous frame's snapshot before saveStats stores this frame's.
        tick();
        // Snapshot for next frame.
        saveStats();
        tickBonus();
        updateEffects();
        updateLayerEffect();
    }

    void paint(Graphics g) {
        // Layer 0 behind, layer 1 in front.
        drawLayerEffect(g, 0);
        paintShadow(g);
        // Low-level forms show the icon.
        if (isLowLevel() && !isDead()) {
            drawIcon(g);
        } else {
            paintSelf(g);
        }
        // Front layer and effects above the body.
        drawLayerEffect(g, 1);
        drawEffects(g);
        paintByType(g);
    }

    /** States: 0 idle, 3 walk to a point, 4 cast, 5 strike, 6 dying, 7 dead; runPlayerState runs them. */
    void setPlayerState(int newState) {
        // Each case sets what the state needs before unitState changes.
        switch (newState) {
        // Idle drops the path.
        case 0:
            clearPath();
            setAnimFrameDir(0, -1);
            break;
        // A walk to a point.
        case 3:
            // a new walk target is found a new path
            clearPath();
            break;
        case 4:
            // the cast begins: the server hears of it (12023), from where the player stands, and
            // answers with the hit list
            setCooldown(EntityTable.readCastTime(castSkill.getSubType()));
            ownerId = actionParam;
            recordMove(posX, posY, true);
            sendMoves();
            CGame.sendPacket(serializeLeader());
            break;
        // Strike re-arms the hit latch.
        case 5:
            resetTrigger();
            faceTowards(getGridTarget());
            setAnimFrameDir(2, 1);
            break;
        // Dying lasts 2000 of frame time.
        case 6:
            setCooldown(2000);
            setAnimFrameDir(5, 1);
            break;
        // Dead state loops its action.
        case 7:
            setAnimFrameDir(6, -1);
            break;
        default:
            break;
        }
        this.unitState = newState;
    }

    /** The dying pose lasts while its timer runs. */
    final boolean isCoolingDown() {
        // True while the timer runs.
        return !isCooledDown();
    }

    /** A revived player leaves the death states. */
    final void checkRevived() {
        // Revived players go idle.
        if (!isDead()) {
            setPlayerState(0);
        }
    }
}
