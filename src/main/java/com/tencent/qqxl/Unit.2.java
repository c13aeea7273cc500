package com.tencent.qqxl;

class Unit {

	static Unit[] units;
	static int cursorPos;
	static int activeCount;
	static boolean busyFlag;
	static int[] actionParams;
	static int cursorX;
	static int cursorY;
	static int moveDirX;
	static int moveDirY;
	static int lastPosX;
	static int lastPosY;
	static Unit player;
	static int lastTargetId;
	static Unit lastHit;
	static CameraState cameraState;
	static int[][] valueTable;
	static int[] workValues;
	static int[] tempValues;
	static int[] cacheValues;
	static int workCount;
	static int workIndex;
	static int skillId;
	static Unit reserveUnit;
	static Unit hoverTarget;
	public static int mode = 0;
	public static String emptyText = "";
	static Unit currentTarget = null;
	static int elapsedTime = 0;
	static int anchorX = 0;
	static int anchorY = 0;
	static int originX = 0;
	static int originY = 0;
	static int[] moveDx = new int[5];
	static int[] moveDy = new int[5];
	static int moveCount = 0;
	static int hitTimer = 0;
	static int moveState = 2;
	static int[] packedDx = new int[5];
	static int[] packedDy = new int[5];
	static int idleCounter = 0;
	static final int[] levelThresholds = { 1000, 2000, 5000 };
	static int targetX = 0;
	static int targetY = 0;
	static boolean busy = false;
	static int restTime = 0;
	static long baseNanos = 0L;
	static int hoverIndex = -1;
	static boolean callPending = false;
	static int attackCount = 0;
	public byte[] data;
	public int dataOffset;
	public int attackMode;
	public boolean ready;
	public Character state;
	public int[] path;
	public AnimationPlayer sprite;
	public AnimationPlayer[] spriteList;
	Unit linkedUnit;
	public AnimationPlayer[] altFrames;
	public AnimationPlayer animFx;
	public int type;
	public int level;
	public int posX;
	public int posY;
	public int stepX;
	public int stepY;
	public boolean marked;
	public int action;
	public int facing;

	public int cooldown2 = 0;
	public MapLayer effectRef = null;

	public int gridX = -1;

	public int direction = 1;

	boolean locked = false;

	public int lastMode = -1;

	public int linkId = -1;
	private boolean flipped = false;

	final void update2() {
		if (!runMoveState() || action == 8) {
			MapLayer bgLayer = CGame.map;
			// fixed-point position (8 fractional bits) to pixels, rounded towards zero
			int collideGridX = (posX < 0 ? -1 : 1) * ((posX < 0 ? -posX : posX) >> 8);
			int collideGridY = (posY < 0 ? -1 : 1) * ((posY < 0 ? -posY : posY) >> 8);
			if (bgLayer.isBlocked(collideGridX, collideGridY)) {
				// Blocked ground accumulates frame time. At 5000 onStuck fires once, and the reset
				// to -10000 means the next call needs another 15000 while still blocked. Any free
				// frame clears the count to 0.
				if (hitTimer >= 5000) {

					CGame.onStuck();
					hitTimer = -10000;

				}
				hitTimer += GLLib.tf;

			} else {
				hitTimer = 0;
			}
			switch (action) {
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
				waitForInput();
				break;
			case 5:
				updateScript();
				resetCounters();
				break;
			case 6:
				followPath();
				resetCounters();
				break;
			case 7:
				finishMove();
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

			// Actions 1, 2 and 3 keep their move counters across frames. All other actions reset
			// them.
			if (action == 1 || action == 2 || action == 3) {

			} else {
				resetCounters();
			}
		} else {
			resetCounters();
		}
	}

	final void chaseByInput() {
		if (Character.isPaused(1)) {

			resetCounters();
			setAction(0, -1);

		} else {
			setAction(1, -1);
			int offsetX = 0, offsetY = 0;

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
			// A facing outside 0..3 gives no direction, so the unit does not move.
			if (offsetX == 0 && offsetY == 0) {
				resetCounters();
			} else {
				// Speed in pixels becomes fixed point with the sign kept. For example, a speed of
				// 3 becomes 768 per time unit before scaling.
				int speed = (state.getSpeed() < 0 ? -1 : 1)
						* ((state.getSpeed() < 0 ? -state.getSpeed() : state.getSpeed()) << 8);

				stepX = speed * offsetX;
				stepY = speed * offsetY;

				int goalX = posX + scaleByTime(stepX);
				int goalY = scaleByTime(stepY) + posY;

				int goalPixX = (goalX < 0 ? -1 : 1) * ((goalX < 0 ? -goalX : goalX) >> 8);
				int goalPixY = (goalY < 0 ? -1 : 1) * ((goalY < 0 ? -goalY : goalY) >> 8);

				// ghostMode ignores blocking entirely.
				if (CGame.map.isBlocked(goalPixX, goalPixY)
						&& !CGame.ghostMode) {

					// free distance (in 16-pixel steps, at most 3) towards -1 (temp) and +1 (result)
					int temp = 0x00ffffff;
					int result = 0x00ffffff;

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

						// Equal distances mean either both sides are blocked for 3 steps, so the
						// unit stops, or both are equally close, so it slides +1 (down). Otherwise
						// it takes the nearer side.
						if (result == temp) {

							if (result == 0x00ffffff) {
								offsetX = offsetY = 0;
							} else {
								offsetX = 0;
								offsetY = 1;
							}
						} else if (temp < result) {
							offsetY = -1;
							offsetX = 0;
						} else {
							offsetX = 0;
							offsetY = 1;
						}

					} else if (offsetY != 0) {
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

						// For vertical movement a tie slides right (+1), and both sides blocked
						// stops the unit.
						if (result == temp) {
							if (temp == 0x00ffffff) {
								offsetX = offsetY = 0;

							} else {
								offsetX = 1;
								offsetY = 0;

							}

						} else {
							offsetX = temp < result ? -1 : 1;
							offsetY = 0;
						}
					}

					if (offsetX == 0 && offsetY == 0) {
						resetCounters();
					} else {

						stepX = speed * offsetX;
						stepY = offsetY * speed;

						goalX = posX + scaleByTime(stepX);
						goalY = scaleByTime(stepY) + posY;

						// Only a horizontal detour turns the unit. A vertical slide keeps the
						// original facing.
						if (offsetX == 1) {
							facing = 1;
							setAction(1, -1);
						}

						if (offsetX == -1) {
							facing = 3;
							setAction(1, -1);
						}

						// The detour is taken only if its own goal is free. Otherwise the unit
						// stays put this frame.
						if (!CGame.map.isBlocked(
								(goalX < 0 ? -1 : 1) * ((goalX < 0 ? -goalX : goalX) >> 8),
								(goalY < 0 ? -1 : 1) * ((goalY < 0 ? -goalY : goalY) >> 8))) {
							posX = goalX;
							posY = goalY;

						}

					}

				} else {

					posX = goalX;
					posY = goalY;
				}
			}
		}

	}

	final void attackTarget() {
		if (Character.isPaused(1)) {

			resetCounters();
			setAction(0, -1);

		} else {
			Unit target = getGridTarget();
			int atkDist = 0;
			boolean canAtk = false;
			if (target != null && !target.isDead()) {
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

				// The distance must be strictly below atkDist. For an attackMode other than 1, 2
				// or 4, atkDist is 0, so the unit never attacks and only moves or gives up.
				canAtk = distanceBetween(this, target) < atkDist;

				if (canAtk) {

					switch (attackMode) {
					case 1:
						setState3(4);
						break;
					case 2:
						setState3(11);
						break;
					case 4:
						setState3(9);
						break;
					default:
						break;
					}
				} else if (path != null
						&& CGame.distance(target.posX, target.posY,
								(path[0] * 16 < 0 ? -1 : 1) * ((path[0] * 16 < 0 ? -(path[0] * 16) : path[0] * 16) << 8),
								(path[1] * 16 < 0 ? -1 : 1) * ((path[1] * 16 < 0 ? -(path[1] * 16) : path[1] * 16) << 8)) <= atkDist
						|| findPathTo(target)) {
					stepPath();
					facing = findPath(stepX, stepY);
					setAction(1, -1);
				} else {
					setState3(0);
				}
			} else {
				setState3(0);
			}
		}
	}

	final void interact() {
		if (Character.isPaused(1)) {

			resetCounters();
			setAction(0, -1);

		} else {
			if (targetX < 0 || targetX >= CGame.map.mapWidth || targetY < 0
					|| targetY >= CGame.map.mapHeight) {
				setState3(0);
			} else if (((posX < 0 ? -1 : 1) * ((posX < 0 ? -posX : posX) >> 8) >> 4) == (targetX >> 4)
					&& ((posY < 0 ? -1 : 1) * ((posY < 0 ? -posY : posY) >> 8) >> 4) == (targetY >> 4)) {
				if ((actionParams[1] == 8) && (actionParams[2] != -1)
						&& (actionParams[3] != -1)) {
					if (actionParams[2] == 20001) {
						int leaderEntry = CGame.findEntry(actionParams[3]);
						if (leaderEntry != -1) {
							setGridPos(20001, leaderEntry);
							CGame.selectedId = leaderEntry;
							CGame.applySelection(CGame.selectedId);
						}
					} else {
						Unit target = CGame.findUnit(actionParams[2], actionParams[3]);
						if (target != null) {
							setGridPos(target.type, target.level);
							setState3(9);
							// Return here so the setState3(0) below does not override state 9.
							return;
						}
					}
				}
				setState3(0);
			} else if ((path == null) && (!planPath(targetX, targetY, facing))) {
				setState3(0);
			} else {
				stepPath();
				facing = findPath(stepX, stepY);
				setAction(1, -1);
				if (tryNextAction(false)) {
					setState3(0);
				}
			}
		}

	}

	final void waitForInput() {
		if (isCooledDown()) {
			setState3(5);
		} else {
			setAction(4, -1);
		}
	}

	final void idle() {
	}

	final void endSkill() {
		if (isCooledDown()) {
			switch (skillId) {
			case 0:
				CGame.finishSkill();
				setState3(0);
				break;
			default:
				break;
			}
		} else {
			setAction(0, -1);
			if (isAutoMode())
				setState3(0);
		}
	}

	final void updateScript() {
		if (tryActivate()) {
			applyState(cameraState.nextValue());
		}
		if (isSpriteDone()) {
			cameraState.release();
			cameraState = null;
			setState3(0);
		}
	}

	final void enterMap() {
		if (state.mapId == CGame.currentMapId) {
			// Only with no transition pending is the unit placed at the spawn point, converted
			// from pixels to fixed point. Otherwise it waits for the transition to finish.
			if (CGame.transitionX == 0 && CGame.transitionY == 0) {
				posX = (state.spawnX < 0 ? -1 : 1) * ((state.spawnX < 0 ? -state.spawnX : state.spawnX) << 8);
				posY = (state.spawnY < 0 ? -1 : 1) * ((state.spawnY < 0 ? -state.spawnY : state.spawnY) << 8);
				setAction(0, -1);
				setPosition(posX, posY);
				CGame.onArrive();
			} else if (CGame.isTransitionDone())
				setState3(0);
		}
	}

	final boolean isFree() {
		return hoverIndex == -1 && action != 2 && action != 3;
	}

	final void pickItem() {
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
				setState3(11);
				break;
			default:
				break;
			}
		}

		setState3(0);
	}

	final void followPath() {
		if (isTimedOut2() && !isSpriteDone()) {
			updateFlight();
		} else {
			setState3(7);
		}
	}

	final void finishMove() {
		updateFlight();
	}

	final void enterMapAt() {
		if (state.mapId == CGame.currentMapId) {
			if (CGame.transitionX == 0 && CGame.transitionY == 0) {
				posX = (state.spawnX < 0 ? -1 : 1) * ((state.spawnX < 0 ? -state.spawnX : state.spawnX) << 8);
				posY = (state.spawnY < 0 ? -1 : 1) * ((state.spawnY < 0 ? -state.spawnY : state.spawnY) << 8);
				setAction(0, -1);
				setPosition(posX, posY);
				CGame.onArrive();
			} else if (CGame.isTransitionDone()) {
				setButtons(0);
				setState3(0);
			}
		}
	}

	boolean hasDrawFocus() {
		if (state == null || state.parts == null || state.parts[0] == null)
			return false;
		return true;
	}

	void moveTo(int map, int x, int y, int index) {
		// specialMap is updated even for a dead unit. The move itself only happens for a live
		// unit.
		if (MapLayer.getGroup(MapLayer.findIndex(map)) == 20) {
			CGame.specialMap = true;
		} else {
			CGame.specialMap = false;
		}
		if (!isDead()) {
			state.mapId = map;
			state.spawnX = x;
			state.spawnY = y;
			state.spawnIndex = index;

			// Another map is loaded, while the same map only fades. Action 8 then waits in
			// enterMap until the map matches.
			if (state.mapId != CGame.currentMapId) {
				CGame.startLoading(3);

				state.loadMap(MapLayer.findIndex(map));
			} else {
				CGame.startFade(0, 3);
			}

			setState3(8);
		}
	}

	void startSkill(int skillId) {
		if (!isDead()) {
			Unit.skillId = skillId;
			setState3(12);
		}
	}

	void tryRetreat(boolean force) {
		if (!isDead()) {
			// currentTarget must be non-null whenever lastHit is set and not removed, because its
			// level is read here.
			if (!force && lastHit != null && !lastHit.removed
					&& lastTargetId == currentTarget.level) {
				setState3(11);
			} else {
				setState3(0);
			}
		}
	}

	void placeAt(int battle1, int battle2, int map, int pid, int pidIdx) {
		state.setBattleMain(battle1);
		state.setBattleSub(battle2);
		state.mapId = map;
		state.spawnX = pid;
		state.spawnY = pidIdx;
		if (state.mapId != CGame.currentMapId) {
			CGame.startLoading(3);

			state.loadMap(MapLayer.findIndex(map));
		} else {
			CGame.startFade(0, 3);
		}

		setState3(10);

		CGame.startBattle();
	}

	void teleport(int angle, int map, int x, int y) {
		if (state != null) {
			state.mapId = map;
			state.spawnX = x;
			state.spawnY = y;
		}
		if (map == CGame.currentMapId) {
			posX = (x < 0 ? -1 : 1) * ((x < 0 ? -x : x) << 8);
			posY = (y >= 0 ? 1 : -1) * ((y < 0 ? -y : y) << 8);
			lastPosX = posX;
			lastPosY = posY;
			setPosition(posX, posY);
		}
		CGame.setViewAngle(angle);
	}

	void resetAndWait() {
		busyFlag = false;
		abortSequence();
		setState3(6);
	}

	void startAttack() {
		setAction(3, 1);
	}

	void setTarget(int x, int y, int pid, int pidIdx) {
		if (!isDead()) {
			targetX = x;
			targetY = y;
			actionParams[1] = 8;
			actionParams[2] = pid;
			actionParams[3] = pidIdx;
			setState3(3);
		}
	}

	/**
	 * Rebuilds up to 10 candidates, excluding the player. The cursor stays on currentTarget if it
	 * is still listed. Otherwise it moves to slot 0, which may be null.
	 */
	static void refreshTargets() {
		if (units == null)
			units = new Unit[10];
		for (int i = 0; i < 10; i++) {
			units[i] = null;
		}
		MapLayer board = CGame.map;
		for (int mapID = 0; mapID < board.visibleCount; mapID++) {
			Unit obj = board.getObject(board.visibleObjects[mapID]);
			if (obj != player && isValidTarget(obj)) {
				insertTarget(obj);
			}
		}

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
		// The selection stays active for 300 time units, counted down in updateTarget.
		activeCount = 300;
	}

	// keeps the target list ordered: by distance when far apart, otherwise by kind, then distance
	static void insertTarget(Unit obj) {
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
			// Ordering uses distance when the two differ by more than 4096. This rises to 16384
			// when either is an important 10001. Within that band the lower animation kind comes
			// first.
			int limit = 64 * 64 * 1;
			if ((obj.type == 10001 && CGame.isImportant(obj.state))
					|| (units[n].type == 10001 && CGame
							.isImportant(units[n].state))) {
				limit = 2 * 64 * 64 * 2;
			}
			if (dis > limit) {
				isNear = objDist < unitDist;
			} else {
				isNear = (objValue < unitValue)
						|| (objValue == unitValue && objDist < unitDist);
			}
			if (isNear) {
				// Inserting into a full list drops the last entry. An object that ranks after all
				// 10 is not added.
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
		if (obj.flipped)
			return false;
		if (hoverIndex == -1 || obj.isNone()) {
			boolean ret;
			ret = (obj.type == 20001 || obj.type == 20000
					|| obj.type == 10001 || obj.type == 10000 || obj.type == 20002)
					&& !obj.isDead() && !obj.hasFlag(64);
			if (!ret) {
				return false;
			}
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
		if (hoverTarget != null
				&& (hoverTarget.isRemoved() || hoverTarget.isDead()
						|| hoverTarget.isInView() || hoverTarget
						.hasFlag(64)))
			hoverTarget = null;

		// The countdown runs only while the player moves or interacts and no manual switch is
		// pending.
		if (!busyFlag && (player.action == 1 || player.action == 3))
			activeCount -= GLLib.tf;

		if (currentTarget != null
				&& (!isValidTarget(currentTarget) || activeCount <= 0)) {
			currentTarget = null;
			busyFlag = false;
		}

		if (currentTarget == null)
			refreshTargets();

		selectTarget(currentTarget);
	}

	static void nextTarget() {
		if (currentTarget != null) {
			refreshTargets();

			// The cursor advances with wraparound and skips empty slots. The i bound stops the
			// search after 11 extra steps when every slot is empty.
			cursorPos++;
			if (cursorPos >= 10)
				cursorPos = 0;
			for (int i = 0; units[cursorPos] == null
					&& i <= 10; i++) {
				cursorPos++;
				if (cursorPos >= 10)
					cursorPos = 0;
			}
			// busyFlag marks a manual switch, which pauses the activeCount countdown.
			if (currentTarget != units[cursorPos])
				busyFlag = true;

			currentTarget = units[cursorPos];
		}

		selectTarget(currentTarget);
	}

	final void tick() {
		advanceTimer();

		// Records a move from lastPosX/lastPosY only when it is far enough or has turned.
		pathTo(lastPosX, lastPosY, false);
		if (hasPath()) {
			endFrame();
		} else {
			// A pending turn end, dialog, call or rest timeout forces the current position in and
			// flushes early.
			if (busy || CGame.pendingDialog != -1 || callPending || isTimedOut()) {
				pathTo(posX, posY, true);

				endFrame();
			}

			if (busy) {
				finishTurn();

				busy = false;
				refreshFacing();
			}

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

	static final void endFrame() {
		if (moveCount > 0) {
			CGame.flushMoves();
		}
		resetPath();
	}

	static final void finishTurn() {
		if (!isBattleMode())
			CGame.endTurn();
	}

	// true when the current step no longer points the way of the last recorded move
	final boolean isMoving() {
		// A zero recorded direction never counts as a change.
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

	static final boolean hasPath() {
		return moveCount >= 5;
	}

	static final void advanceTimer() {
		elapsedTime += GLLib.tf;
	}

	static final boolean isTimedOut() {
		return elapsedTime > restLimit();
	}

	void pathTo(int targetX, int targetY, boolean flag) {
		int i = CGame.distance(anchorX, anchorY, targetX, targetY);
		if (i == 0)
			return;
		// Without force, a move is only recorded once the distance exceeds 0x2000 or the step
		// direction has changed.
		if (!flag && i <= 0x2000 && !isMoving()) {
		} else {
			// step from the last anchor in whole pixels, stored back in fixed point
			int dx = (targetX < 0 ? -1 : 1) * ((targetX < 0 ? -targetX : targetX) >> 8)
					- (anchorX < 0 ? -1 : 1) * ((anchorX < 0 ? -anchorX : anchorX) >> 8);
			// Fractional bits are dropped before storing. For example, targetX 0x1280 (18 px)
			// minus anchorX 0x0F40 (15 px) gives 3 px, stored as 0x300.
			moveDx[moveCount] = (dx < 0 ? -1 : 1) * ((dx < 0 ? -dx : dx) << 8);
			int dy = (targetY < 0 ? -1 : 1) * ((targetY < 0 ? -targetY : targetY) >> 8)
					- (anchorY < 0 ? -1 : 1) * ((anchorY < 0 ? -anchorY : anchorY) >> 8);
			moveDy[moveCount] = (dy < 0 ? -1 : 1) * ((dy < 0 ? -dy : dy) << 8);
			anchorX = targetX;
			anchorY = targetY;
			// moveDx and moveDy hold 5 entries. tick flushes as soon as moveCount reaches 5, so
			// moveCount must be below 5 on entry here.
			moveCount++;
		}
	}

	static final void setPosition(int targetX, int targetY) {
		anchorX = targetX;
		anchorY = targetY;
		resetPath();
	}

	/**
	 * The origin becomes the current anchor. cursorX and cursorY take the clock's seconds and
	 * millisecond parts, each offset by the game base.
	 */
	static final void resetPath() {
		elapsedTime = 0;
		moveCount = 0;
		originX = anchorX;
		originY = anchorY;
		long now = GLLib.kI();
		cursorX = (int) ((now / 1000L) + CGame.baseSeconds);
		cursorY = (int) ((now % 1000L) + CGame.baseMillis);
	}

}
