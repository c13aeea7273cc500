package com.tencent.qqxl;

class GameCore {

	public static int sharedCount = 0;

	public static int[] sharedParams = null;
	public static int[] sharedValues = null;

	public int type;

	public int level;

	public boolean active;

	// positions and steps are kept in 1/256 pixel units
	public int posX;

	public int posY;

	public int stepX;

	public int stepY;

	public int screenX;
	public int screenY;

	public AnimationPlayer sprite;

	public AnimationPlayer spriteList[];
	public AnimationPlayer altFrames[];
	public AnimationPlayer animFx;

	public int flags;
	public int counters[];
	public boolean drawHud;
	public AnimationPlayer overlay;
	public Character state;
	public int state2;

	public int attackRange;

	public static int slotTable[] = new int[7];

	public static int slotTableAlt[] = new int[7];

	public int cooldown2 = 0;

	public static String sharedText = "";

	public int attrs[];
	public int path[];

	public MapLayer mapLayer = null;
	public int pathTimer = 0;

	public int lastMode = -1;

	boolean acted = false;
	public int gridX = -1;
	public int gridY = -1;

	public int hitCount = 0;

	public int cooldown = -1;
	public int actionId;
	public int actionParam;
	public int packetType;
	public int direction = 1;
	public GameCore child;
	public int costs[];
	public boolean activeEx;

	public int flagBits = 0;

	public int costIndex = -1;

	public byte data[];

	public int dataLength;

	public byte packetBytes[];

	public int dataOffset;

	public byte extraBytes[];

	public static byte absX[];

	static GameCore focusActor = null;

	void sendAction(int i, int id, int enemy, int smart, int cmd) {
		// Actions are only sent while the game is in state 7; in any other state this does
		// nothing.
		if (CGame.gameState != 7) {
			return;
		}
		// Converts 1/256-pixel units to whole pixels, rounding toward zero. For example, posX -300
		// gives -1, where a plain -300 >> 8 would give -2. The same pattern appears wherever a
		// position is turned into pixels below.
		int x = (posX < 0 ? -1 : 1) * ((posX < 0 ? -posX : posX) >> 8);
		int y = (posY < 0 ? -1 : 1) * ((posY < 0 ? -posY : posY) >> 8);
		if (type == 20003) {
			int raisedY = y + 20;
		}
		MapLayer layer = CGame.currentMap;
		GameCore spawned = layer.addObject(new int[] { 10005,
				0,
				x,
				y,
				11,
				0, 101,
				smart,
				-1, cmd, i,
				id,
				enemy,
				-1, -1, -30 });
		if (spawned != null) {
			spawned.update();
		}
	}

	void cancelTarget() {

		if (type == 10000 || type == 10001 || hasAction()) {
			sprite.setSprite(CGame.spriteForCharacter(state, true));
		}

	}

	int directionTo(GameCore aNpc, int accuracy) {
		int direction = GLLib.atan2Full(
				aNpc.posX - posX, aNpc.posY - posY);

		return CGame.quantizeDirection(direction, accuracy);
	}

	int paintHealthBar(Graphics g, int startY) {

		// A max of zero returns early. This keeps the division used for the bar width from
		// dividing by zero.
		if (state == null || state.getMaxHp() == 0) {
			return startY;
		}
		ASprite mana = CGame.sprites[5];
		int barHeight = mana.getBoxHeight(25);
		int y = startY - barHeight;
		mana.paintFrame(g, 25, screenX, y, 0);

		mana.getSegmentBounds(25, 0, CGame.rectBuffer, 0);
		int manaX = CGame.rectBuffer[0] + screenX;
		int manaY = CGame.rectBuffer[1] + y;
		// values are read as unsigned 32-bit numbers
		long hp = state.getHp() < 0 ? 2147483648L + (state.getHp()
				& 0x7fffffff) : state.getHp();
		long total = state.getMaxHp() < 0 ? 2147483648L + (state
				.getMaxHp() & 0x7fffffff) : state.getMaxHp();
		// The clip width is the filled share of the bar. For example, hp 50 of 200 on a 40-pixel
		// box gives a clip 10 pixels wide.
		g.pushClip(
				manaX,
				manaY,
				(int) (((hp * CGame.rectBuffer[2]) / total)),
				CGame.rectBuffer[3]);
		mana.paintFrame(g, 26, screenX, y, 0);
		CGame.restoreClip(g);

		if (this == focusActor && type == 20000 && state != null && state.buffIcons != null) {

			int awidth = mana.getBoxWidth(25);
			int codeX = 2;
			int codeY = -8;

			int ccount = 0;
			// Only non-null buff slots advance the layout, so empty slots leave no gap. Icons step
			// 9 pixels apart.
			for (int i = 0; i < 18; i++) {
				if (state.buffIcons[i] != null) {
					state.buffIcons[i].paint(g, CGame.rectBuffer[0] + screenX
							+ awidth + codeX, CGame.rectBuffer[1] + y
							+ codeY);
				} else {
					continue;
				}
				codeX += 9;
				ccount++;
				if (ccount >= 3) {
					codeY += 9;
					codeX = 2;
				} else if (ccount >= 6) {
					break;
				}
			}
		}
		// Returns the baseline for the next element stacked above, leaving a 2-pixel gap.
		return startY - barHeight - 2;
	}

	int paintLabel(Graphics g, int startY) {

		if (state == null) {
			return startY;
		}
		if (CGame.badgeCount(counters[4]) < 1) {
			paintPlainLabel(g, screenX, startY);
		} else {
			CGame.paintBadge(g, counters[5], screenX, startY);
		}

		// A label always takes 26 pixels, whether a badge or plain text was drawn.
		int aGap = 22 + 4;
		startY -= aGap;

		return startY;
	}

	final int paintTitle(Graphics g, int startY) {
		if (state == null || !state.hasTitle()
				&& !state.hasFlag(18)) {
			return startY;
		}

		String s;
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
		if (state == null || !state.hasSubtitle()) {
			return startY;
		}
		CGame.drawText(g, CGame.fonts[0], 2, CGame.getText(989), screenX,
				startY, 33, false);
		startY -= CFont.getTextHeight();
		return startY;
	}

	void paintByType(Graphics g) {
		switch (type) {
		case 10000:
			drawLabel(g);
			break;

		case 20000:
			drawMonster(g);
			break;

		case 10001:
			drawOtherPlayer(g);
			break;

		case 20003:
			drawTargeted(g);
			break;

		case 20002:
			drawFocused(g);
			break;

		case 10010:
			drawDescription(g);
			break;

		case 20001:
			drawNpc(g);
			break;

		default:
			break;
		}
	}

	int paintWithAlpha(Graphics g, int startY) {

		return paintText(g, startY, 255);
	}

	int paintText(Graphics g, int startY, int alpha) {
		int flag = 1;
		if (alpha == 0 || CGame.isHudHidden()) {
			return startY;
		}
		switch (type) {
		case 10000:
			flag = (int) (alpha & 0x000000ff);
			break;

		case 10001:
			// Other players' names are masked down to 32 unless this is the focused actor or all
			// names are shown.
			flag = (this != focusActor && !CGame.showAllNames() ? 32 : 255) & alpha;
			break;

		case 20001:
			flag = 1;
			if (hasAction()) {
				flag = 1 | 256;
			}
			if (isTypeX()) {
				flag |= 512;
			}
			if (isTypeGroup()) {
				flag |= 1024;
			}
			break;

		default:
			break;
		}

		// A zero flag, such as alpha with no bits in common with the mask, draws nothing and keeps
		// startY.
		if (flag == 0) {
			return startY;
		}
		String s = null;
		int space = 0;
		if (state != null) {
			s = state.getDisplayText(flag);
			space = state.getLineSpacing();
		}

		if (!CGame.isEmpty(s)) {

			if (type == 20001) {
				if (this == focusActor || hasAction()) {
					s = CGame.decorateName(s, -1, true);
				}
			}

			CGame.drawColoredText(g, CGame.fonts[0], getTextOffset(), s, screenX,
					startY, 33, false);
			startY -= space;

		}
		return startY;
	}

	/**
	 * Returns a colour index for name text. For players, stat 18 picks it: 60 or more gives 8, 30
	 * to 59 gives 2, 4 to 29 gives 7, and 1 to 3 gives 5. Below 1, only type 10001 falls through
	 * to the aggressive, protected and flagged checks.
	 */
	int getTextOffset() {
		if (type != 10000 && type != 10001) {
			if (type == 20000) {
				switch (getColorGroup()) {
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
				// Reads state without a null check, so type 20001 needs a state here.
				return state.modelId == 28902 ? 8 : 22;
			} else if (type == 20002) {
				return 0;
			} else if (type == 20003) {
				return state.getNameColor();
			} else if (type == 10010) {
				return 8;
			} else {
				return 0;
			}
		} else if (type == 10000 || !CGame.isTeammate(this)) {

			if (state.getStat(18) < 60) {
				if (state.getStat(18) < 30) {
					if (state.getStat(18) >= 4) {
						return 7;
					} else if (state.getStat(18) >= 1) {
						return 5;
					}

					if (type != 10000) {
						if (state.isAggressive()) {
							return 3;
						} else if (state.isProtected()) {

							return 4;
						} else if (state.isFlagged()) {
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

	/**
	 * Remaps a direction code for an 8-way or 4-way mode. Code 0, unlisted codes and other modes
	 * give 0.
	 */
	int mapDirection(int dir, int dirMode) {
		int direction = 0;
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

	final void resetPath2() {
		path = null;
		costIndex = -1;
		drawHud = false;
		pathTimer = 0;
	}

	final void initPathBuffer() {
		lastMode = -1;
		if (attrs == null) {
			attrs = new int[2];
		}
	}

	/**
	 * attrs must already be allocated by initPathBuffer. The path is dropped only when the mode or
	 * target changes, so repeated calls with the same target keep the current path.
	 */
	final void setTarget(int mode, int xCurrent, int yCurrent) {
		if (lastMode != mode || attrs[0] != xCurrent
				|| attrs[1] != yCurrent) {
			resetPath2();
			initPathBuffer();
			lastMode = mode;
			attrs[0] = xCurrent;
			attrs[1] = yCurrent;
		}
	}

	boolean findPathTo(GameCore target) {
		if (target == null) {
			return false;
		}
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

		resetPath2();
		path = CGame.currentMap.findPath(
				(posX < 0 ? -1 : 1) *
				((posX < 0 ? -posX : posX) >> 8),
				(posY < 0 ? -1 : 1) *
						((posY < 0 ? -posY :
				posY) >> 8), xTarget,
				yTarget, dir);

		if (path != null) {
			// The path holds x,y tile pairs and is walked from the last pair down to the first.
			// For example, a length of 10 starts costIndex at 4.
			costIndex = path.length / 2 - 1;
			return true;
		}
		return false;

	}

	// tiles are 16 pixels wide; the path holds tile coordinates
	void stepPath() {
		if (costIndex < 0) {
			resetPath2();
			return;
		}
		int x = path[
				(costIndex << 1) + 0];
		int y = path[
				(costIndex << 1) + 1];
		int src_x =
				(posX < 0 ? -1 : 1) *
				((posX < 0 ? -posX : posX) >> 8);
		src_x /= 16;
		int src_y = (posY < 0 ? -1 : 1) *
				((posY
				< 0 ? -posY : posY) >> 8);
		src_y /= 16;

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

			src_y = y;
			src_x = x;
		}
		// On reaching the current tile, moves on to the previous pair. Past index 0 the path is
		// cleared.
		if (x == src_x && y == src_y) {
			costIndex--;
			drawHud = false;
			pathTimer = 0;
			if (costIndex < 0) {
				resetPath2();
				return;
			}
			x = path[
					(costIndex << 1) + 0];
			y = path[
					(costIndex << 1) + 1];

		}
		// The step vector is worked out once per tile, and drawHud marks it as cached until the
		// next tile. Direction comes only from the sign of the tile difference, so movement is in
		// 8 directions.
		if (!drawHud) {
			int step =
					(x - src_x > 0 ? 1 : x -
							src_x == 0 ? 0 : -1);
			int step2 =
					(y - src_y > 0 ? 1 : y -
					src_y == 0 ? 0 : -1);
			// Move speed is in pixels and is scaled to 1/256 units to match posX and posY.
			int distance =
					(state.getMoveSpeed() < 0 ? -1 : 1) *
					((state.getMoveSpeed() < 0 ? -state.getMoveSpeed() : state.getMoveSpeed()) << 8);
			int dri =
					GLLib.atan2Full(step, step2);
			stepX = CGame.cosScale(dri, distance);
			stepY = CGame.sinScale(dri, distance);
			drawHud = true;
		}

		posX += scaleByTime(stepX);
		posY += scaleByTime(stepY);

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
			// Stops one sub-unit short of the next tile, so the pixel position still falls in tile
			// x. For example, x = 3 caps posX at 16383.
			posX -= 1;
		}
		if (stepX < 0 && posX <
				((x * 16 < 0 ? -1 : 1)
						* ((x * 16 < 0 ? -(x * 16) : x
								* 16) << 8))) {
			// Moving left or up clamps to the tile's first sub-unit, with no -1, because that edge
			// already belongs to the tile.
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

		pathTimer += GLLib.screenScaleX;

	}

	boolean isDead() {
		return state != null && state.getHp() <= 0;
	}

	boolean isAttacking() {

		boolean bool = false;
		switch (type) {
		case 10000:
			bool = (state2 == 6 ||
					state2 == 7);
			break;
		case 20000:
			bool =
					(state2 == 4 ||
							state2 == 5);
			break;
		case 10001:
			bool =
					(state2 == 5 ||
					state2 == 6);
			break;
		}
		return bool;
	}

	final void setGridPos(int enemy0, int enemy1) {
		gridX = enemy0;
		gridY = enemy1;
	}

	final boolean hasGridPos() {
		return gridX != -1 &&
		gridY != -1;
	}

	final GameCore getGridTarget() {
		return CGame.findObjectAt(gridX, gridY);
	}

	/**
	 * attackRange is used as the cooldown counter. tickCooldown lowers it by screenScaleX and may
	 * take it below zero, which still counts as cooled down.
	 */
	final void setCooldown(int value) {
		attackRange = value;
	}

	final boolean isCooledDown() {
		return attackRange <= 0;
	}

	void tickCooldown() {
		if (attackRange > 0) {
			attackRange -= GLLib.screenScaleX;
		}

	}

	boolean isCombatant() {
		return type == 10000 || type == 20000 || type == 10001;
	}

	/**
	 * A pending saved move, with costs[0] of 1, is ready regardless of type or state2.
	 */
	boolean isActionReady() {
		if (costs[0] != 1) {
			return type == 10000 &&
					(state2 == 5 || state2 == 10)
					|| type == 20000 && state2 == 3
					|| type == 10001 && state2 == 3;
		} else {
			return true;
		}
	}

	void initMoveState() {
		// costs layout: [0] is 1 while a move is pending, [1] is the frame x and [2] is the frame
		// y, with -1 when cleared.
		costs = new int[3];
		clearMoveState();
	}

	void clearMoveState() {
		costs[0] = 0;
		costs[1] = -1;
		costs[2] = -1;
		drawHud = false;
	}

	void saveMoveState() {
		costs[0] = 1;
		costs[1] = getFrameX();
		costs[2] = getFrameY();
	}

	/**
	 * Resolves the saved attack only once the sprite finishes. Death or leaving the attack window
	 * discards it. Returns whether a move is still pending.
	 */
	boolean runMoveState() {

		if (isDead() || !inAttackWindow()) {
			clearMoveState();
			return false;
		}
		if (hasMoveState()) {
			if (isSpriteDone()) {
				int frame = costs[1];
				if (type == 10000 || type == 10001) {
					if (frame == 0 ||
							frame == 7 ||
							frame == 9) {
						resolvePlayerAttack(0, -1);
					} else if (frame == 1
							|| frame == 8 ||
							frame == 10) {
						resolvePlayerAttack(1,
								-1);
					}
				} else {
					resolveAttack(frame, costs[2]);
				}
				clearMoveState();
			}
		}
		return hasMoveState();
	}

	final boolean hasMoveState() {
		return costs[0] == 1;
	}

	boolean inAttackWindow() {
		if (direction == -1) {
			return false;
		}

		boolean bool = false;

		switch (type) {

		case 10000:
		case 10001:
			bool =
					cooldown >= 3 && cooldown < 4;
			break;
		// For monsters, the windows shift by counters[0] * 6. For example, counters[0] 2 gives the
		// attack window at 14, the strike at 15 and the ready point at 16.
		case 20000:
			bool = cooldown >=
					counters[0] * 6 + 2 &&
					cooldown < counters[0] * 6 + 3;
			break;
		}
		return bool;
	}

	boolean isReadyToStrike() {
		if (direction == -1) {
			return false;
		}

		boolean bool = false;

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

	void sendOrder(int direction, int actionid, GameCore aNpc) {
		// Bits 0x30 suppress any order. Bit 2 takes priority over bit 4, and both take priority
		// over the direction.
		if ((actionid & 0x30) != 0) {
			return;
		}
		if ((actionid & 2) != 0) {
			sendAction(3, 2400, -1, 3, 2);
		} else if ((actionid & 4) != 0) {
			sendAction(3, 1980, -1, 3, 2);
		} else if (direction == 0) {
			sendAction(3, 1978, -1, 3, 2);
		} else if (direction > 0) {
			sendAction(2, -1, direction, 3, 1);
		} else {

			if ((actionid & 8) != 0) {
				sendAction(2, -1, direction, 4, 0);
			} else {
				if (aNpc != null
						&& aNpc.type == 20003) {
					sendAction(2, -1, direction, 3, 4);
				} else {
					sendAction(2, -1, direction, 3, 0);

				}
			}
		}
	}

	void sendUseItem(int item) {
		if (CGame.effectsEnabled()) {
			sendAction(5, item, -1, 0, 5);
		}
	}

	void spawnHitEffect(int skillid) {

		if (!CGame.effectsEnabled()) {
			return;
		}
		int effectId = SkillData.hitEffectOf(skillid);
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
		GameCore spawned =
				layer.addObject(new int[] { 10005, 0, x, y + 1,
						11,
						0,
						0,
						6, effectId, 0, 0, -1, 0, -1, -1, 0 });
		if (spawned != null) {
			spawned.update();
			spawned.setFlags(this.flags);
		}
	}

	void spawnStatusEffect(int aborabolEffectId) {
		if (!CGame.effectsEnabled()) {
			return;
		}
		int effectId =
				SkillData.statusEffectOf(aborabolEffectId);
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
		GameCore spawned =
				layer.addObject(new int[] { 10005,
						0, x, y + 1, 11, 0, 0, 7,
						effectId,
						0, 0, -1, 0, -1, -1, 0 });
		if (spawned != null) {
			spawned.update();
		}
	}

	void spawnChildEffect(int aborabolEffectId) {
		if (!CGame.effectsEnabled()) {
			return;
		}
		int effectId =
				SkillData.childEffectOf(aborabolEffectId);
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
		GameCore spawned =
				layer.addObject(new int[] { 10005,
						0, x, y + 1, 11, 0, 0, 7,
						effectId,
						0, 1, -1, 0, -1, -1, 0 });
		if (spawned != null) {
			spawned.update();
			// Only the child effect is kept, so clearChildEffect can release it later. A newer
			// spawn replaces the reference without releasing the old one.
			child = spawned;
		}

	}

	void clearChildEffect() {
		if (child != null) {
			child.release();
			child = null;
		}
	}

	boolean tryActivate() {
		if (sprite == null || cooldown == -1) {
			return false;
		}
		if (type == 10000 || type == 10001
				|| type == 20000 || type == 20003) {
			// Latches after the first trigger until resetTrigger, so one animation triggers at
			// most once.
			if (acted) {
				return false;
			}
			boolean bool = false;

			if (type == 10000 || type == 10001) {
				// Players trigger on frame 2 of the sprite, or of the overlay for high-level
				// actors.
				bool = sprite.getFrameIndex() == 2
						|| (overlay != null && isHighLevel() && overlay
								.getFrameIndex() == 2);
				if (bool) {
					acted = true;
					return true;
				}
			} else if (type == 20000 || type == 20003) {

				sprite.addPosition(CGame.rectBuffer, 0);
				// Monsters trigger once the sprite reports a non-empty box.
				if (CGame.rectBuffer[2] != 0 && CGame.rectBuffer[3] != 0) {
					acted = true;
					return true;
				}
			}
		}
		return false;
	}

	void resetTrigger() {
		acted = false;
	}

	boolean canTargetOther(int aborabolType, GameCore aNpc) {
		if (aNpc == null) {
			return false;
		}
		// Only living combat types, including 20003, can be targeted at all.
		if ((aNpc.type == 10000 || aNpc.type == 20000
				|| aNpc.type == 20003 || aNpc.type == 10001) &&
				!aNpc.isDead()) {
		} else {
			return false;
		}

		if (type == 10000) {
			if (SkillData.usesAltTargetRule(aborabolType)) {
				if (!aNpc.canBeAssisted()
						|| aNpc.state == null) {
					return false;
				}

				// Under the alternate rule, other players below level 30 are excluded.
				if (aNpc.type == 10001 &&
						(aNpc.state != null &&
								aNpc.state.level < 30)) {
					return false;
				}
			} else {
				if (!aNpc.canBeAttacked()) {
					return false;
				}

			}
		} else if (type == 10001) {

		} else if (type == 20000) {

		}

		return true;
	}

}
