package com.tencent.qqxl;

class Unit {
	public static byte[] cachedBytes;

	static Unit[] units;

	static int maxHits;

	static int activeCount;

	static boolean busyFlag;

	static int[] extraIds;

	static int[] actionParams;

	static Unit player;

	static int[] favorites;

	static int stateIndex;

	static Unit hoverTarget;

	static EntityTable[] actionBank;

	public static Character sharedState = new Character();

	static int seedValue = 0;

	public static int primaryFace = 0;

	public static int primaryHair = 0;

	public static int[] primaryEquips = null;

	public static int[] primaryCostumes = null;

	public static int secondaryFace = 0;

	public static int secondaryHair = 0;

	public static int[] secondaryEquips = null;

	public static int[] secondaryCostumes = null;

	public static int[] presetFaces = new int[7];

	public static int[] presetHairs = new int[7];

	public static String[] presetNames = new String[7];

	public static int[][] presetEquips = new int[7][];

	public static int[][] presetCostumes = new int[7][];

	static int targetIndex = -1;

	static int cameraX = -1;

	static int cameraY = -1;

	static Unit currentTarget = null;

	static int spawnCount = 0;

	static long lastTime = 0L;

	static AnimationPlayer sharedSprite = null;

	static int playerLabelCount = 0;

	public int screenX;

	public int screenY;

	public byte[] extraBytes;

	public int frameBase;

	public int record;

	public byte[] packetBytes;

	public int packetType;

	public int[] pathFrames;

	public byte[] rawData;

	public boolean buddyFlag;

	public boolean tolerant;

	public Character state;

	public int[] costs;

	public AnimationPlayer healthBar;

	public AnimationPlayer[] statusEffects;

	Unit buddyActor;

	public AnimationPlayer[] effects;

	public AnimationPlayer buddy;

	public int type;

	public int level;

	public int posX;

	public int posY;

	public int counter;

	public boolean attacking;

	public int flags;

	public int countdown;

	public int[] path;

	public int phase;

	public int facing;

	public int actionId;

	public int actionParam;

	public int labelOffset = 0;

	public MapLayer layer = null;

	public int attackTimer = 0;

	public int spriteType = -1;

	public int spriteId = -1;

	public int animId = -1;

	public int animLoop = 1;

	public int hitCount = 0;

	boolean pendingIcon = false;

	public int releaseFrame = -1;

	public int stateTimer = 0;

	AnimationPlayer sprite = null;

	final void updateTimer() {
		// path[6] counts down in deltaTime steps. The unit is hidden once it reaches zero or
		// below.
		this.path[6] -= GLLib.deltaTime;
		if (this.path[6] <= 0) {
			this.setHidden(true);
		}
	}

	final void stopAndReset(){
		if (this.applySnapshot()) {
			this.setHidden(false);
			this.setState(0);
		}
	}

	/**
	 * The record layout is: id (2 bytes), level (1), hp (4), max hp (4), map x (2), map y (2),
	 * flag byte (1), faction (1), a status block of variable length, then attribute 16 (1).
	 * Everything up to the status block is 17 bytes.
	 */
	final int readPositionAt(byte[] bytes, int offset) {
		offset = readPosition(this, this.state, bytes, offset);
		// map coordinates are kept in 1/256 units
		this.posX = (this.state.mapX < 0 ? -1 : 1) * ((this.state.mapX < 0 ? -this.state.mapX : this.state.mapX) << 8);
		this.posY = (this.state.mapY >= 0 ? 1 : -1) * ((this.state.mapY < 0 ? -this.state.mapY : this.state.mapY) << 8);
		this.reset();
		// Settles into state 5 if the unit is dead, otherwise state 0.
		this.updateIdle();
		return offset;
	}

	final void sendAction(int id, int x, int y, int z, int extra) {
		this.reset();
		cachedBytes = getCommandBytes(15, 7);
		// Command layout: int id at 2, short x at 6, short y at 8, byte z at 10, int extra at 11.
		// The data ends at byte 15.
		GLLib.writeInt(cachedBytes, 2, id);
		GLLib.writeShort(cachedBytes, 6, (short)x);
		GLLib.writeShort(cachedBytes, 8, (short)y);
		GLLib.writeByte(cachedBytes, 10, (byte)z);
		GLLib.writeInt(cachedBytes, 11, extra);
		// The length to send is the first byte read as unsigned.
		this.appendBytes(cachedBytes, 0, GLLib.readByteAt(cachedBytes, 0) & 0xff);
	}

	final void resetToState() {
		this.reset();
		this.setState(4);
	}

	final void playAnimation() {
		// Each value of path[0] owns a block of 6 actions. For example, path[0] = 3 selects action
		// 20.
		this.setActionPair(this.path[0] * 6 + 2, 1);
	}

	final int distanceZone() {
		byte b = 2;
		int diff = this.path[4] - player.state.level;
		// The result is 0 when path[4] is more than 2 below the player's level, 1 within ±2, and 2
		// above that. For example, 10 against 14 gives -4, which is 0.
		if (diff < -2) {
			b = 0;
		}else if (diff >= -2 && diff <= 2) {
			b = 1;
		}
		return b;
	}
	
	void updateIdle() {
		if (this.isDead()) {
			this.setState(5);
		}else {
			this.setState(0);
		}
	}
	
	final void paintVisible(Graphics graphics) {
		if (!this.isDead()) {
			// The current target is drawn at any distance. Other units are drawn only within the
			// distance threshold.
			if (this == currentTarget || CGame.distanceSq(this.posX, this.posY, player.posX, player.posY) <= 49152) {
				int y = this.screenY + this.path[3];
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
		ch.id = GLLib.readShortBE(bytes, offset);
		offset += 2;
		ch.level = GLLib.readUByteBE(bytes, offset);
		offset++;
		ch.setHp(GLLib.readIntBE(bytes, offset));
		offset += 4;
		ch.setMaxHp(GLLib.readIntBE(bytes, offset));
		offset += 4;
		ch.mapX = GLLib.readShortBE(bytes, offset);
		offset += 2;
		ch.mapY = GLLib.readShortBE(bytes, offset);
		offset += 2;
		int flag = GLLib.readUByteBE(bytes, offset);
		offset++;
		unit.setDirection(flag);
		// In the flag byte, the low two bits hold the direction, 0x20 sets riding and 0x40 hides
		// the unit.
		ch.direction = flag & 0x3;
		ch.setRiding((flag & 0x20) != 0);
		if (unit != null) {
			unit.setHidden((flag & 0x40) == 0 ? false : true);
		}
		ch.faction = GLLib.readUByteBE(bytes, offset);
		offset = ch.readStatus(bytes, offset + 1);
		int value = GLLib.readUByteBE(bytes, offset);
		offset++;
		ch.setAttribute(16, value);
		if (hasStaticAction(ch)) {
			initSlotsFor(ch);
			ch.setDirty(false);
		}
		return offset;
	}

	static void initSlotsFor(Character ch) {
		int[] costumeIds = null;
		int i = 0;
		int[] equipIds;
		// pick the equipment and costume lists of the look this character uses
		if (usesPrimaryLook(ch)) {
			ch.faceStyle = primaryFace;
			ch.hairStyle = primaryHair;
			equipIds = primaryEquips;
			costumeIds = primaryCostumes;
		} else if (usesSecondaryLook(ch)) {
			ch.faceStyle = secondaryFace;
			ch.hairStyle = secondaryHair;
			equipIds = secondaryEquips;
			costumeIds = secondaryCostumes;
		} else if (presetIndexOf(ch) >= 0) {
			int index = presetIndexOf(ch);
			ch.faceStyle = presetFaces[index];
			ch.hairStyle = presetHairs[index];
			equipIds = presetEquips[index];
			costumeIds = presetCostumes[index];
		} else {
			equipIds = null;
		}
		// There are 13 equipment slots and 7 costume slots. Ids whose slot is negative are
		// dropped, and a later id overwrites an earlier one in the same slot.
		ch.equipment = new Equipment[13];
		for (int j = 0; j < equipIds.length; j++) {
			int slot = Equipment.slotOf(Equipment.typeOf(equipIds[j]));
			if (slot >= 0) {
				ch.equipment[slot] = new Equipment(equipIds[j], slot, 1, 1);
			}
		}
		ch.costumes = new Costume[7];
		for (; i < costumeIds.length; i++) {
			int slot = Costume.slotOf(Costume.typeOf(costumeIds[i]));
			if (slot >= 0) {
				ch.costumes[slot] = new Costume(costumeIds[i], slot);
			}
		}
		// Costumes are applied only when slot 4 is filled.
		if (ch.costumes[4] != null) {
			ch.applyCostumes();
		}
	}
	
	final void applyOffset() {
		this.setGridPos(this.path[3], this.path[4]);
	}

	void drawMoving(Graphics g) {
		if (this.hasGridPos()) {
			// A grid-attached unit follows its target and is released when that target is gone.
			Unit unit = this.getGridTarget();
			if (unit == null) {
				this.release();
			}else {
				this.posX = unit.posX;
				this.posY = unit.posY + this.path[7];
			}
		}else {
			this.posX = this.path[5];
			this.posY = this.path[6] + this.path[7];
		}
		// The shift is applied to the magnitude and the sign is put back afterwards. This rounds
		// toward zero: posX = -300 gives -1 here, where a plain -300 >> 8 would give -2.
		this.screenX = (this.posX < 0 ? -1 : 1) * ((this.posX < 0 ? -this.posX : this.posX) >> 8) - CGame.viewX;
		this.screenY = (this.posY >= 0 ? 1 : -1) * ((this.posY < 0 ? -this.posY : this.posY) >> 8) - CGame.viewY;
		switch (this.path[0]) {
			case 0:
			case 1:
				this.paintBase(g);
				break;
			case 2:
				CGame.drawValue(g, CGame.effectSprites[this.spriteId], this.path[10], this.path[2], this.screenX, this.screenY, 33, false);
				break;
			case 3:
				CGame.drawFrame(g, CGame.effectSprites[this.spriteId], this.path[10], CGame.frameForValue(this.path[1]), this.screenX, this.screenY, 33, false);
				break;
			case 4:
				CGame.drawFrame(g, CGame.effectSprites[this.spriteId], this.path[10], CGame.frameForValue(this.path[1]) + CGame.frameForSign(this.path[2]), this.screenX, this.screenY, 33, false);
				break;
			case 5:
				CGame.drawFrame(g, CGame.effectSprites[this.spriteId], this.path[10], EntityTable.frameFor(this.path[1]), this.screenX, this.screenY, 33, false);
				break;
			case 6:
				CGame.drawFrame(g, CGame.effectSprites[this.spriteId], this.path[10], StatusIcons.frameFor(this.path[1]), this.screenX, this.screenY, 33, true);
				break;
			default:
				break;
		}

	}

	final void initFromStats(int[] array) {
		this.flags = 0;
		this.countdown = 0;
		this.spriteType = -1;
		this.spriteId = -1;
		this.animId = -1;
		this.animLoop = -1;
		this.path = new int[12];
		int n = 0;
		while (n < 12) {
			// Copies array[5..16] into path. Only the first two entries are then scaled to 1/256
			// units.
			this.path[n] = array[n + 5];
			++n;
		}
		this.path[0] = (this.path[0] < 0 ? -1 : 1) * ((this.path[0] < 0 ? -this.path[0] : this.path[0]) << 8);
		this.path[1] = (this.path[1] >= 0 ? 1 : -1) * ((this.path[1] < 0 ? -this.path[1] : this.path[1]) << 8);
	}

	final void applyTriggerMode() {
		this.phase = this.path[3];
	}

	void checkTrigger() {
		// The trigger only runs when path[2] is 2 and phase bit 1 (listening) is set.
		if (this.path[2] == 2 && (this.phase & 1) != 0) {
			if (CGame.inRange(player.posX, player.posY, this.posX, this.posY, this.path[0], this.path[1])) {
				this.activateTrigger();
			} else {
				// Leaving the range clears the fired bit, so the trigger can fire again on
				// re-entry.
				this.phase &= ~4;
			}
		}
	}

	void activateTrigger() {
		// Fires once per entry. path[4] <= 0 skips the game flag check, and a path[5] of -1
		// accepts any player facing.
		if ((this.phase & 4) == 0 && (this.path[4] <= 0 || CGame.checkFlag(4)) && (this.path[5] == -1 || player.facing == this.path[5])) {
			this.phase |= 4;
			// a one-shot trigger stops listening once fired
			if ((this.phase & 2) != 0) {
				this.phase &= ~1;
			}
			// The map event is raised only when path[6] is -1.
			if (this.path[6] == -1) {
				MapLayer.triggerEvent(this.path[7], this.path[8], this.path[9], this.path[10], this.path[11]);
			}
		}
	}

	void updateState() {
		switch (this.path[0]) {
		case 0:
		case 1: {
			if (this.animId == -1 || this.isSpriteDone()) {
				this.release();
			}
			break;
		}
		case 2: {
			// Eases path[7] halfway toward path[8] on each tick after the first.
			if (this.path[9] != 16) {
				int[] nArray = this.path;
				nArray[7] = nArray[7] + (this.path[8] - this.path[7]) / 2;
			}
			int[] nArray = this.path;
			int n = nArray[9];
			nArray[9] = n - 1;
			// The counter is tested before the decrement, so starting from 16 the effect is
			// released on the 17th update.
			if (n <= 0) {
				this.release();
			}
			break;
		}
		case 3:
		case 4:
		case 5:
		case 6: {
			int[] nArray = this.path;
			// Rises 3 pixels per update. From -7680 to the -17920 floor this takes 14 updates.
			nArray[7] = nArray[7] - 768;
			if (this.path[7] <= this.path[8]) {
				this.release();
			}
			break;
		}
		default:
			break;
		}

	}

	void drawComplete(Graphics g) {
		this.paintAlt(g);
		if (this == currentTarget) {
			this.drawHero(g);
		}
		this.paintBase(g);
		this.paintByType(g);
	}

	final void initFromRecord(int[] recordData) {
		this.flags = recordData[5];
		this.countdown = recordData[6];
		this.state = new Character();
		this.state.ownerLevel = this.level;
		int en = CGame.templateOf(recordData[7]);
		int step = CGame.templateField(en, 2);
		this.state.name = CGame.templateName(en);
		this.state.id = recordData[7];
		this.path = new int[7];
		this.path[4] = recordData[7];
		this.path[1] = 0;
		this.path[5] = CGame.soundIdFor(recordData[7]);
		this.path[0] = CGame.templateField(en, 3);
		this.path[6] = 1;
		this.sprite = new AnimationPlayer(CGame.spriteBank[5], 0, 0);
		if (this.hasAction()) {
			this.spriteType = -1;
			this.spriteId = -1;
		}else {
			this.spriteType = 3;
			this.spriteId = CGame.isNoSprite(step) ? -1 : step % 28672;
		}
		this.animId = this.path[0];
		this.animLoop = -1;
	}

	final void resetIdleAnim() {
		this.facing = 0;
		this.setTimedAction(this.path[0], -1);
		this.phase = 0;
	}
	
	final int readUnitState(byte[] bytes, int offset) {
		int n = readPosition(this, this.state, bytes, offset);
		this.posX = (this.state.mapX < 0 ? -1 : 1) * ((this.state.mapX < 0 ? -this.state.mapX : this.state.mapX) << 8);
		this.posY = (this.state.mapY < 0 ? -1 : 1) * ((this.state.mapY < 0 ? -this.state.mapY : this.state.mapY) << 8);
		if (this.hasFlag80()) {
			this.sprite.playTimes(4, -1);
		}else {
			this.sprite.playTimes(-1, -1);
		}
		if (CGame.gateStateA == 3 && (this.state.id == 28871 || this.state.id == 28872)) {
			this.setTimedAction(CGame.gateAnimA, -1);
		}else if (CGame.gateStateB == 3 && this.state.id == 28873) {
			this.setTimedAction(CGame.gateAnimB, -1);
		}
		return n;
	}

	boolean hasFlag80() {
		return (this.flags & 0x80) != 0;
	}

	void drawAnimated(Graphics g, int x, int y) {
		this.sprite.setPosition(x, y);
		this.sprite.paint(g);
	}

	final void drawAtPosition(Graphics graphics) {
		int y = this.screenY + this.path[3];
		if (this.hasAction()) {
			y = this.screenY - 60;
			if (this.state.checkRiding(true)) {
				y -= this.state.isSmallMount() ? 25 : 30;
			}
		}
		if (!this.isDead()) {
			if (this == currentTarget || CGame.distanceSq(this.posX, this.posY, player.posX, player.posY) < 49152) {
				y = this.paintWithAlpha(graphics, y);
			}
			this.paintLabel(graphics, y);
		}
	}

	final void initFromEvent(int[] array) {
		this.flags = array[5];
		this.countdown = array[6];
		this.spriteType = 2;
		this.spriteId = array[7] + 1;
		this.animId = array[8];
		this.animLoop = -1;
		// Outside edit mode, an event without flag 0x4000 is released at once.
		if (!CGame.editMode && (this.flags & 0x4000) == 0) {
			this.release();
		}
	}

	final void initFromEffect(int[] array) {
		this.flags = array[5];
		this.countdown = array[6];
		this.spriteId = array[7];
		// Only kinds 0 and 1 use an animated sprite. Kind 0 plays once and kind 1 loops.
		if (array[10] == 0 || array[10] == 1) {
			this.spriteType = 1;
			this.animId = array[8];
			this.animLoop = array[10] == 0 ? 1 : -1;
		}
		this.path = new int[11];
		this.path[0] = array[10];
		this.path[1] = array[11];
		this.path[2] = array[12];
		this.path[3] = array[13];
		this.path[4] = array[14];
		this.path[5] = (array[2] < 0 ? -1 : 1) * ((array[2] < 0 ? -array[2] : array[2]) << 8);
		this.path[6] = (array[3] >= 0 ? 1 : -1) * ((array[3] < 0 ? -array[3] : array[3]) << 8);
		if (this.path[0] != 0 && this.path[0] != 1) {
			// This is a fixed-point vertical offset: -7680 is -30 pixels.
			this.path[7] = -7680;
			// The floor is -17920 (-70 pixels), or 110% of that, -19712 (-77 pixels), when
			// spriteId is 4.
			this.path[8] = (this.spriteId == 4 ? 110 : 100) * -17920 / 100;
			// 16 is the starting countdown. updateState skips the easing step while the counter
			// still equals 16.
			this.path[9] = 16;
			this.path[10] = array[9];
		}
	}

	final void onEmpty() {
	}

	final void onInitEmpty(int[] array) {
	}

	final void idleHook() {
	}

	void loadBodyFrame(ASprite sprite) {
		sprite.getFrameOffset(5, -1, CGame.tempPoint);
		this.path[2] = CGame.tempPoint[0];
		this.path[3] = CGame.tempPoint[1];
	}

	void loadAnchorFrame(ASprite sprite) {
		sprite.getFrameOffset(5, -1, CGame.tempPoint);
		this.path[2] = CGame.tempPoint[0];
		this.path[3] = CGame.tempPoint[1];
	}
	
	final void initFromCompact(int[] array) {
		this.flags = array[5];
		this.countdown = array[6];
		this.spriteType = -1;
		this.spriteId = -1;
		this.animId = 2;
		this.animLoop = -1;
		this.state = new Character();
		this.state.ownerLevel = this.level;
		this.path = new int[2];
		this.path[0] = 1;
		this.path[1] = 1;
	}

	boolean hasBuddy() {
		return this.type == 10001 && this.buddyActor != null;
	}

	final void setBuddyFlag(boolean bl) {
		if (this.buddyActor != null) {
			this.buddyActor.bonusActive = bl;
		}
	}

	static void resetCounter() {
		playerLabelCount = 0;
	}

	void updateLogic() {
		this.resetFlags();
		CGame.playLoopSound(this.path[5]);
		switch (this.phase) {
		default: {
			if (this == currentTarget) {
				setCameraPos(this.posX, this.posY);
			}
			this.sprite.update();
		}
		}

	}
	
	final void resetMode() {
		this.reset();
		this.changeState(5);
	}

	void updateAll() {
		this.resetFlags();
		this.processInput();
		this.readPacketCommand();
		this.dispatchState();
		this.tickCooldown();
		if (this == currentTarget) {
			setCameraPos(this.posX, this.posY);
		}
	}

	final void readPacketCommand() {
		// A new packet is only read when no command is pending and no move is running.
		if (this.isHeaderEmpty() && !this.hasMoveState()) {
			this.packetBytes = this.readPacket();
			if (!this.isHeaderEmpty()) {
				this.packetType = GLLib.readByteAt(this.packetBytes, 1);
				switch (this.packetType) {
				case 0: {
					this.facing = this.resolveTarget(GLLib.readShortAt(this.packetBytes, 2), GLLib.readShortAt(this.packetBytes, 4));
					this.changeState(1);
					break;
				}
				case 1: {
					// Packet type 1 layout: param at 2, action id at 4 (both unsigned shorts), map
					// code byte at 6, int at 7.
					this.setGridPos(mapCode(GLLib.readByteAt(this.packetBytes, 6) & 0xFF), GLLib.readIntAt(this.packetBytes, 7));
					this.actionId = EntityTable.indexOf(GLLib.readShortAt(this.packetBytes, 4) & 0xFFFF);
					this.actionParam = GLLib.readShortAt(this.packetBytes, 2) & 0xFFFF;
					this.readState(this.packetBytes);
					this.changeState(2);
					break;
				}
				default:
					break;
				}
				// Marks the packet as consumed whatever its type was.
				this.packetType = -1;
			} else if (this.phase == 1) {
				this.changeState(0);
			}
		}
	}

	void changeState(int nextState) {
		switch (nextState) {
		case 0: {
			this.clearHeader();
			this.setActionPair(0, -1);
			break;
		}
		case 1: {
			this.attacking = false;
			this.attackTimer = 0;
			this.setActionPair(1, -1);
			break;
		}
		case 2: {
			this.setCooldown(EntityTable.cooldownOf(this.actionId));
			this.spawnChildEffect(this.actionId);
			this.sendUseItem(this.actionId);
			if (!this.isCooledDown()) {
				this.attachTarget(this.getGridTarget());
				this.setActionPair(4, -1);
				break;
			}
			break;
		}
		case 3: {
			this.clearMoveState();
			this.resetTrigger();
			this.attachTarget(this.getGridTarget());
			this.setActionPair(2, 1);
			this.spawnHitEffect(this.actionId);
			this.requestSync();
			break;
		}
		case 5: {
			this.setTimedAction(5, 1);
			break;
		}
		case 6: {
			this.setTimedAction(6, -1);
			break;
		}
		default:
			break;
		}

		// Every state except 2 drops the child effect.
		if (nextState != 2) {
			this.clearChildEffect();
		}
		// phase is assigned last, so the cases above still see the previous phase.
		this.phase = nextState;
	}

	final void dispatchState() {
		// A running move takes precedence over the per-phase handlers and the low-health check.
		if (this.runMoveState()) {
			return;
		}
		// Low health sends the unit to state 6 or 0 through resetDefault before any phase handler
		// runs.
		if (this.isHealthLow()) {
			this.resetDefault();
			return;
		}
		switch (this.phase) {
		case 1: {
			this.stateIdle();
			break;
		}
		case 2: {
			this.stateAttack();
			break;
		}
		case 3: {
			this.stateHurt();
			break;
		}
		case 5: {
			this.stateRun();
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
		this.facing = GLLib.randomRange(0, 4);
		this.packetType = -1;
		this.resetCounters();
		this.resetDefault();
	}

	final void stateIdle() {
		if (!this.updateMove()) {
			this.setActionPair(1, -1);
		}
	}

	final void stateAttack() {
		if (this.updateWalk()) {
			this.changeState(3);
		} else {
			this.setActionPair(4, -1);
		}
	}

	final void stateHurt() {
		if (this.tryActivate()) {
			this.applyState(this.actionId);
		}
		if (this.isActionFinished()) {
			this.changeState(0);
		}
	}

	final void stateRun() {
		if (this.isSpriteDone()) {
			this.changeState(6);
		}
	}

	final void stateDead() {
	}

	void resetDefault() {
		if (this.isDead()) {
			this.changeState(6);
		} else {
			this.changeState(0);
		}
	}

	void drawLayered(Graphics g) {
		this.paintLayer(g, 0);
		this.paintAlt(g);
		if (this == currentTarget) {
			this.drawHero(g);
		}
		if (this.isLowLevel() && !this.isDead()) {
			this.drawIcon(g);
		} else {
			this.paintBase(g);
		}
		this.paintLayer(g, 1);
		this.paintByType(g);
	}

	final int readStateAt(byte[] bytes, int offset) {
		int n = readUnitRecord(this, this.state, bytes, offset);
		CGame.registerCharacter(this.state);
		this.reset();
		this.resetDefault();
		// The dirty flag is cleared last, after every setter in the parse and the reset has run.
		this.state.setDirty(false);
		return n;
	}

	static int readUnitRecord(Unit unit, Character ch, byte[] bytes, int offset) {
		byte b = GLLib.readByteBE(bytes, offset);
		offset++;
		// one byte holds both look styles, one per nibble
		ch.faceStyle = (b & 0xf0) >> 4;
		ch.hairStyle = b & 0xf;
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
		ch.mapX = GLLib.readShortBE(bytes, offset);
		offset += 2;
		ch.mapY = GLLib.readShortBE(bytes, offset);
		offset += 2;
		unit.posX = (unit.state.mapX < 0 ? -1 : 1) * ((unit.state.mapX < 0 ? -unit.state.mapX : unit.state.mapX) << 8);
		unit.posY = (unit.state.mapY >= 0 ? 1 : -1) * ((unit.state.mapY < 0 ? -unit.state.mapY : unit.state.mapY) << 8);
		ch.exp = GLLib.readIntBE(bytes, offset);
		offset += 4;
		int localization = GLLib.readUByteBE(bytes, offset);
		offset++;
		ch.setAttribute(18, localization);
		int quarkLength;
		// The length byte L covers the string field. L-1 bytes are decoded as UTF-8, but the
		// offset moves past the length byte plus L bytes, so L = 6 consumes 7 bytes. A zero length
		// consumes only the length byte.
		if ((quarkLength = GLLib.readByteBE(bytes, offset) & 0xFF) != 0) {
			String str = GLLib.decodeWithCharset(bytes, offset + 1, quarkLength - 1, "UTF-8");
			ch.name = str;
			offset += 1;
			offset += quarkLength;
		}else {
			offset += 1;
		}
		offset = ch.readSkills(bytes, offset);
		offset = ch.readItems(bytes, offset);
		ch.faction = GLLib.readUByteBE(bytes, offset);
		offset++;
		ch.guildId = GLLib.readIntBE(bytes, offset);
		offset += 4;
		ch.guildPost = GLLib.readUByteBE(bytes, offset);
		offset++;
		ch.guildLevel = GLLib.readUByteBE(bytes, offset);
		offset++;
		if ((quarkLength = GLLib.readByteBE(bytes, offset) & 0xFF) != 0) {
			String str = GLLib.decodeWithCharset(bytes, offset + 1, quarkLength - 1, "UTF-8");
			ch.guildName = str;
			offset += 1;
			offset += quarkLength;
		}else {
			offset += 1;
		}
		int flag = GLLib.readUByteBE(bytes, offset);
		offset++;
		int flags = flag & 0xFF;
		// Bit 4 is tested after bit 2, so when both are set the mark ends up as 2.
		if ((flags & 2) != 0) {
			ch.setMark(1);
		}else {
			ch.setMark(0);
		}
		if ((flags & 4) != 0) {
			ch.setMark(2);
		}
		// The extra block sits before the status block, so it must be read first or every later
		// field shifts.
		if ((flags & 8) != 0) {
			offset = ch.readExtraBlock(bytes, offset);
		}
		ch.setFlag(11, (flags & 0x20) != 0);
		ch.setFlag(12, (flags & 0x40) == 0 ? false : true);
		offset = ch.readStatus(bytes, offset);
		int meta = GLLib.readByteBE(bytes, offset) & 0xFF;
		offset++;
		// readTag does not move the offset. The tag is skipped using its own leading length byte
		// plus one.
		ch.readTag(meta, bytes, offset);
		offset = offset + (GLLib.readByteBE(bytes, offset) + 1);
		ch.setAttribute(16, GLLib.readUByteBE(bytes, offset));
		offset++;
		ch.setAttribute(17, GLLib.readUByteBE(bytes, offset));
		offset++;
		ch.refresh();
		// When flag 0x80 is set, the parse continues into an extra record and its end offset is
		// returned instead.
		return (flags & 0x80) != 0 ? readExtraRecord(bytes, offset) : offset;
	}

	final void setModeThree() {
		this.setActionPair(3, 1);
	}

	final void drawHealthInfo(Graphics graphics) {
		this.setBuddyFlag(false);
		int pos = this.screenY - 50;
		if (this.hasLabelOffset() && this.labelOffset != 0) {
			pos = this.screenY + this.labelOffset;
		}
		// Riding raises the label by 30 pixels, or by 25 on a small mount.
		if (this.state.isRiding()) {
			pos -= this.state.isSmallMount() ? 25 : 30;
		}
		if (this == currentTarget) {
			if (!this.isDead()) {
				pos = this.paintHealthBar(graphics, pos);
			}
			this.paintSubtitle(graphics, this.paintTitle(graphics, this.paintWithAlpha(graphics, pos)));
			this.setBuddyFlag(true);
		} else if (this.isAutoMode()) {
			if (!this.isDead()) {
				pos = this.paintHealthBar(graphics, pos);
			}
			this.paintText(graphics, pos, 32);
		} else if (this.isNearPlayer() && playerLabelCount < 2) {
			this.paintWithAlpha(graphics, pos);
			playerLabelCount += 1;
			this.setBuddyFlag(true);
		} else {
			this.paintText(graphics, pos, 32);
		}
	}
}
