package com.tencent.qqxl;

import java.lang.reflect.Array;

class GameCore {

    public static byte[] cachedBytes;

    static int activeCount;

    static int maxHits;

    static boolean busyFlag;

    static int[] dataA;

    static GameCore player;

    public static int pendingY = 0;

    public static int commandCount = 0;

    public static int[] commandArgs = null;

    public static String emptyText = "";

    static int lastAction = -1;

    static int lastKind = -1;

    static GameCore currentTarget = null;

    static AnimationPlayer healthBar = null;

    public int attackRange;

    public int screenX;

    public int screenY;

    public byte[] data;

    public int dataOffset;

    public int dataLength;

    public byte[] packetBytes;

    public int packetType;

    public int[] path;

    public boolean drawHud;

    public Character state;

    public int[] costs;

    public AnimationPlayer sprite;

    public AnimationPlayer[] altFrames;

    GameCore linkedUnit;

    boolean bonusActive;

    int bonusLevel;

    int bonusStart;

    boolean farMoveX;

    boolean farMoveY;

    int idleTimer;

    public AnimationPlayer[] spriteList;

    public AnimationPlayer animFx;

    public int type;

    public int level;

    public int posX;

    public int posY;

    public int stepX;

    public int stepY;

    public boolean active;

    public int flags;

    public int startY;

    public int[] counters;

    public int state2;

    public int facing;

    public int actionId;

    public int actionParam;

    public int cooldown2 = 0;

    public int animPhase = -1;

    public int actionIndex = -1;

    public int cooldown = -1;

    public int direction = 1;

    public int flagBits = 0;

    public String label = "";

    final void initFromArray(int[] array) {
        flags = 0;
        startY = 101;
        animPhase = -1;
        actionIndex = -1;
        cooldown = -1;
        direction = -1;
        counters = new int[6];
        counters[0] = array[5];
        counters[1] = array[6];
        counters[2] = Terrain.findIndex(counters[1]);
        counters[3] = array[11];
        counters[4] = array[12];
        counters[5] = array[13];
        int[] arrayOfInt = new int[8];
        arrayOfInt[0] = array[6];
        arrayOfInt[1] = type;
        // The marker row stores whole units, dropping the 8 fractional bits of posX and posY.
        arrayOfInt[2] = (posX >> 8);
        arrayOfInt[3] = (posY >> 8);
        arrayOfInt[4] = -1;
        arrayOfInt[6] = GLLib.fk(0, 1000);
        // The table is created empty with rows of width 8, and each init appends one row. Row
        // slots 5 and 7 stay 0.
        if (CGame.markerTable == null) {
            int[] iArr = new int[2];
            iArr[0] = 0;
            iArr[1] = 8;
            CGame.markerTable = ((int[][]) Array.newInstance(Integer.TYPE, iArr));
        }
        CGame.markerTable = CGame.insertRow(CGame.markerTable, arrayOfInt, CGame.markerTable.length);
    }

    final void startSwitch() {
        this.state2 = 0;
        updateButtons2();
    }

    final void checkProximity() {
        switch (this.state2) {
            case 0:
                // Entering the 5120 radius (20 << 8) sets the trigger once; state 1 blocks repeats
                // until the player moves out again.
                if (CGame.distance(player.posX, player.posY, this.posX, this.posY) <= 5120 && !player.isDead() && player.isFree()) {
                    CGame.nearbyTrigger = this.counters[0];
                    this.state2 = 1;
                    return;
                }
                return;
            case 1:
                if (CGame.distance(player.posX, player.posY, this.posX, this.posY) > 5120) {
                    this.state2 = 0;
                    return;
                }
                return;
        }
    }

    final void drawIcon2(Graphics paramGraphics) {
        CGame.drawText(paramGraphics, CGame.fonts[0], 5, Terrain.getName(this.counters[2]), this.screenX, this.screenY, 3, false);
    }

    void updateButtons2() {
        int i = 4;
        GameCore localGameEvent1 = CGame.findObject(10003, this.counters[4]);
        GameCore localGameEvent2 = CGame.findObject(10003, this.counters[5]);
        // Mode 0 keeps i = 4, mode 2 gives 2, and any other mode gives 0. The second button always
        // gets the next action, i + 1. Either button may be absent.
        switch (this.counters[3]) {
            case 0:
                break;
            case 1:
                i = 0;
                break;
            case 2:
                i = 2;
                break;
            default:
                i = 0;
                break;
        }
        if (localGameEvent1 != null) {
            localGameEvent1.setAction(i, -1);
        }
        if (localGameEvent2 != null) {
            localGameEvent2.setAction(i + 1, -1);
        }
    }

    void setMode(int mode) {
        int script = this.counters[3];
        this.counters[3] = mode;
        // The old mode must be read before it is overwritten, because the event fires only on the
        // change from 0 to 1.
        if ((script == 0) && (mode == 1)) {
            CGame.recordEvent(1, 1116);
            player.sendAction(3, 1116, -1, 0, 5);
        }
        updateButtons2();
    }

    final void loadFromArray2(int[] array) {
        this.flags = array[5];
        this.startY = array[6];
        this.animPhase = 2;
        this.actionIndex = 0;
        this.cooldown = array[7];
        this.direction = -1;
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

    void drawSkill(Graphics paramGraphics) {
        paintEffect(paramGraphics);
        int i = 20;
        // A negative id means no skill, and then nothing is drawn.
        if (0 <= this.counters[0]) {
            int j = Terrain.findIndex(this.counters[0]);
            String str = Terrain.getName(j);
            if ((player != null) && (player.state.owns(j))) {
                i = 9;
            }
            CGame.drawText(paramGraphics, CGame.fonts[0], i, str, this.screenX, this.screenY - 10, 33, false);
            // The health bar is placed just above the name, one font height higher, and only for
            // the selected id.
            if ((CGame.selectedId == this.counters[0]) && (healthBar != null)) {
                healthBar.setPosition(this.screenX, this.screenY - 10 - CGame.fonts[0].q());
                healthBar.paint(paramGraphics);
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
        // Id 21285 always reports level 1, whatever counters[1] holds.
        if (this.counters[0] == 21285) {
            return 1;
        }
        return this.counters[1];
    }

    final void drawTooltip(Graphics paramGraphics) {
        int i = Terrain.findIndex(this.counters[0]);
        String str = Terrain.getName(i) + "(" + Terrain.getCoordString(i) + ")";
        TileDrawer.selectTile(-1627389952);
        int k = CFont.c;
        TileDrawer.fillTiled(paramGraphics, 0, 290 - k, 480, k);
        // 240 is the horizontal centre of the 480-wide strip filled just above.
        CGame.drawText(paramGraphics, CGame.fonts[0], 0, str, 240, 290 - k, 17, false);
    }

    final void initFromTable(int[] array) {
        flags = array[5];
        startY = array[6];
        cooldown = -1;
        direction = -1;
        animPhase = 2;
        actionIndex = 36;
        state = new Character();
        state.level = level;
        counters = new int[3];
        counters[0] = 1;
    }

    final void startNpc() {
    }

    void updateNpc() {
        updateNpcExtra();
        updateState();
        refreshStatus();
        // The focus point is refreshed every tick so that it follows the target as it moves.
        if (this == currentTarget) {
            setFocusPoint(posX, posY);
        }
    }

    void drawNpc(Graphics g) {
        paintShadow(g);
        if (this == currentTarget) {
            drawFocusMarker(g);
        }
        paintEffect(g);
        paintOverlay(g);
    }

    final void updateNpcExtra() {
    }

    void setState2(int state2) {
        this.state2 = state2;
    }

    void updateState() {
        switch (this.state2) {
            case 0:
                updateIdle2();
                break;
            default:
                break;
        }
    }

    final void updateIdle2() {
    }

    /**
     * Returns the offset just past the 11-byte record; for example, offset 20 returns 31.
     */
    final int readFromBytes(byte[] data, int offset) {
        int n = readPosition(state, data, offset);
        int species = CGame.speciesOf(state.templateId);
        state.profile = CGame.profileOf(species);
        state.setHealth(1);
        // Tile coordinates become fixed-point positions with 8 fractional bits, so tile 3 gives
        // posX 768.
        posX = (state.tileX << 8);
        posY = (state.tileY << 8);
        int dir = mapKindToIndex(state.dirCode);
        setAction(CGame.baseFrame(species, 3) + dir, -1);
        resetState2();
        return n;
    }

    /**
     * 0 maps to 0, 3 to 1 and 2 to 2; every other code, 1 included, falls back to 0.
     */
    static int mapKindToIndex(int kind) {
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
        c.templateId = GLLib.R(data, n);
        n += 2;
        c.tileX = GLLib.R(data, n);
        n += 2;
        c.tileY = GLLib.R(data, n);
        n += 2;
        c.dirCode = GLLib.P(data, n);
        n++;
        c.serial = GLLib.S(data, n);
        n += 4;
        return n;
    }

    final void drawFocused(Graphics g) {
        int targetY = screenY + counters[2];
        if (this == currentTarget) {
            paintWithAlpha(g, targetY);
        }
    }

    final void resetState2() {
        setState2(0);
    }

    void loadSpriteFrame(ASprite param) {
        if (CGame.isAltLayout()) {
            param.a(11, -1, CGame.frameRect);
        } else {
            param.a(5, -1, CGame.frameRect);
        }
        // counters[1] and [2] receive the frame rectangle values; drawFocused and drawFollowerHint
        // then use counters[2] as the Y offset.
        this.counters[1] = CGame.frameRect[0];
        this.counters[2] = CGame.frameRect[1];
    }

    final void initTimed(int[] array) {
        this.flags = array[5];
        this.startY = array[6];
        this.counters = new int[5];
        this.counters[0] = array[9];
        this.counters[1] = CGame.levelOf(this.counters[0]);
        this.counters[2] = array[8];
        this.animPhase = 2;
        this.actionIndex = (1 + array[7]);
        this.cooldown = computeCost();
        this.direction = -1;
    }

    final void startTimed() {
    }

    void refreshCost() {
        // The cached level in counters[1] makes this a no-op unless CGame.levelOf changed since
        // the last check.
        if (this.counters[1] != CGame.levelOf(this.counters[0])) {
            this.counters[1] = CGame.levelOf(this.counters[0]);
            setAction(computeCost(), -1);
        }
    }

    int computeCost() {
        return CGame.frameFor(this.counters[2], this.counters[0]);
    }

    final void initFromSlots(int[] array) {
        flags = array[5];
        startY = array[6];
        state = new Character();
        state.level = level;
        counters = new int[9];
        counters[0] = array[9];
        int kind = counters[0];
        // Slot tables are refreshed before they are read; set 1 is refreshed only in slot mode 2.
        CGame.refreshSlots(0);
        if (CGame.slotMode == 2) {
            CGame.refreshSlots(1);
        }
        // counters[6] picks the table set: 1 reads the alternate tables, and any other value reads
        // the main ones.
        counters[6] = array[10];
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
        animPhase = 2;
        actionIndex = (1 + array[7]);
        cooldown = mapLevelToFrame(kind, counters[1]);
        direction = -1;
    }

    final void startSlot() {
    }

    final void refreshLabels() {
        int level = counters[0];
        int level2 = counters[1];
        int[] statusArray = CGame.slotLevel;
        int[] costArray = CGame.slotValue;
        int[] reqArray = CGame.slotState;
        int[] speedArray = CGame.slotFlag;
        int[] descArray = CGame.slotExtra;
        if (counters[6] == 1) {
            statusArray = CGame.altSlotLevel;
            costArray = CGame.altSlotValue;
            reqArray = CGame.altSlotState;
            speedArray = CGame.altSlotFlag;
            descArray = CGame.altSlotExtra;
        }
        // The frame is reset only when the level really changed, so an unchanged level keeps its
        // running animation.
        if (counters[1] != statusArray[level]) {
            counters[1] = statusArray[level];
            level2 = counters[1];
            setAction(mapLevelToFrame(level, level2), -1);
        }
        if ((counters[2] != costArray[level]) || (counters[3] != reqArray[level]) || (counters[4] != speedArray[level])) {
            counters[2] = costArray[level];
            counters[3] = reqArray[level];
            counters[4] = speedArray[level];
        }
        int unlockText = -1;
        if (counters[3] == 2) {
            unlockText = 2387;
        } else if ((counters[3] == 1) && (level == 0)) {
            unlockText = 2393;
        } else if ((counters[3] == 1) && (level == 1)) {
            unlockText = 2394;
        }
        int iconId = counters[6] == 0 ? CGame.slotItem[level] : CGame.altSlotItem[level];
        String costStr = counters[3] == 1 ? CGame.replace(CGame.text(unlockText), "%i", ListObject.getName(iconId)) : counters[3] == 2 ? CGame.text(unlockText) : "";
        String countStr = "";
        String specialStr;
        if (counters[3] == 1) {
            if ((descArray[0] > 0) && (level == 0)) {
                countStr = CGame.formatDuration(descArray[0]);
            }
            if ((descArray[1] > 0) && (level == 1)) {
                countStr = CGame.formatDuration(descArray[1]);
            }
            // The first label line stays empty on the two exempt channels.
            if ((!CGame.exemptChannel.equals(CGame.platform.getChannel())) && (!CGame.exemptChannelAlt.equals(CGame.platform.getChannel()))) {
                specialStr = CGame.menuText(4, counters[4] > 0 ? 11 : 13, 0);
            } else {
                specialStr = "";
            }
        } else {
            specialStr = "";
        }
        // The label always has three lines, some possibly empty, because drawDescription wraps it
        // as one block.
        label = (specialStr + "\n" + countStr + "\n" + costStr);
        int progressId = CGame.slotTextId(level, level2);
        // A nonzero level gets its "%l" placeholder filled with the slot value; level 0 uses the
        // text unchanged.
        if ((level2 != 0) && (level2 != 0)) {
            if (counters[6] == 0) {
                CGame.slotLabels[level] = CGame.replace(CGame.text(progressId), "%l", Integer.toString(counters[2]));
            } else {
                CGame.altSlotLabels[level] = CGame.replace(CGame.text(progressId), "%l", Integer.toString(counters[2]));
            }
        } else if (counters[6] == 0) {
            CGame.slotLabels[level] = CGame.text(progressId);
        } else {
            CGame.altSlotLabels[level] = CGame.text(progressId);
        }
    }

    /**
     * Type 0 maps levels 0..3 to frames 0..3, and type 1 maps them to 4..7. Any other type or
     * level gives -1.
     */
    final int mapLevelToFrame(int type, int level) {
        int result = -1;
        if (type == 0) {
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
        } else if (type == 1) {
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

    final void drawBase(Graphics paramGraphics) {
        paintEffect(paramGraphics);
        paintOverlay(paramGraphics);
    }

    final void drawDescription(Graphics paramGraphics) {
        int i = this.screenY + this.counters[8];
        CGame.drawWrappedText(paramGraphics, CGame.fonts[0], getTextOffset(), this.label, this.screenX, i, 33, false);
    }

    final void loadIconFrame(ASprite sprite) {
        sprite.a(mapKindToFrame(this.counters[0], this.counters[1]), -1, CGame.frameRect);
        // counters[7] and [8] hold the icon frame values; drawDescription uses counters[8] as the
        // label's Y offset.
        this.counters[7] = CGame.frameRect[0];
        this.counters[8] = CGame.frameRect[1];
    }

    /**
     * Unlisted kind and level pairs, including every level 0 and level 1 of kind 0, use frame 0.
     */
    final int mapKindToFrame(int kind, int level) {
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
        linkedUnit = CGame.unitManager.find(array[6], array[7]);
        cooldown = -1;
        direction = -1;
        counters = new int[3];
        counters[0] = 1;
    }

    final void finishUpdate() {
        release();
        if (state != null) {
            state.setEnabled(false);
            // Health is raised to at least 1 so that a reset unit does not stay dead.
            if (state.getHealth() <= 0) {
                state.setHealth(1);
            }
        }
        // The follower starts on the negative-x side of the linked unit, one reach distance away,
        // in whole units.
        bonusLevel = (-getReachDistance());
        startIdle();
    }

    void updateChase() {
        // A missing, empty or stateless leader detaches the follower before any update reads
        // linkedUnit.
        if ((linkedUnit != null) && (!linkedUnit.isNone()) && (linkedUnit.state != null)) {
            updateFacing();
            processPacket();
            updateByAction();
            refreshStatus();
            return;
        }
        detach();
    }

    void drawLayers(Graphics g) {
        paintLayer(g, 0);
        paintShadow(g);
        paintEffect(g);
        paintOverlay(g);
        paintLayer(g, 1);
    }

    final void processPacket() {
        if (hasPacket()) {
            packetBytes = readPacket();
            // A packet is acted on only if none is still waiting after reading it. Every path ends
            // with packetType back at -1.
            if (!hasPacket()) {
                packetType = GLLib.I(packetBytes, 1);
                switch (packetType) {
                    case 1:
                        // Byte 6 is masked to 0..255 before it becomes a grid index; bytes 4 and 2
                        // are read as unsigned 16-bit values.
                        setGridPos(toGridIndex(GLLib.I(packetBytes, 6) & 0xFF), GLLib.M(packetBytes, 7));
                        GameCore target = getGridTarget();
                        // A missing or dead target drops the packet without changing state2.
                        if ((target == null) || (target.isDead())) {
                            clearHeader();
                            packetType = -1;
                            return;
                        }
                        actionId = Script.resolveAction(GLLib.K(packetBytes, 4) & 0xFFFF);
                        actionParam = (GLLib.K(packetBytes, 2) & 0xFFFF);
                        readState(packetBytes);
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
        switch (action) {
            case 0:
                clearHeader();
                facing = linkedUnit.facing;
                flags = linkedUnit.flags;
                startAction(0, -1);
                idleTimer = 5000;
                break;
            case 1:
                active = false;
                startAction(GLLib.fk(0, 2) + 2, -1);
                break;
            case 2:
                applyActionKind(Script.actionCategory(actionId));
                spawnChildEffect(actionId);
                sendUseItem(actionId);
                if (!isAtTarget()) {
                    followTarget(getGridTarget());
                    startAction(0, -1);
                }
                break;
            case 3:
                resetTrigger();
                followTarget(getGridTarget());
                startAction(4, 1);
                spawnHitEffect(actionId);
                break;
            default:
                break;
        }
        // Child effects survive only action 2, which spawns them; every other action removes them.
        if (action != 2) {
            clearChildEffect();
        }
        // state2 is written after the switch, so code inside the switch still sees the previous
        // state.
        state2 = action;
    }

    void updateByAction() {
        if (isTargetOutOfRange()) {
            startIdle();
        } else {
            switch (state2) {
                case 0:
                    updateWaiting();
                    break;
                case 1:
                    updateApproach();
                    break;
                case 2:
                    updateSearching();
                    break;
                case 3:
                    updateReturning();
            }
        }
    }

    final void updateWaiting() {
        // There is no return after this, so the sprite and timer checks still run in the same
        // tick.
        if (isOffPosition()) {
            changeAction(1);
        }
        if (isSpriteDone()) {
            startAction(0, -1);
        }
        // idleTimer counts down by the frame time GLLib.tf; after it passes zero, an idle action
        // plays and the countdown restarts at 5000.
        idleTimer -= GLLib.tf;
        if (idleTimer < 0) {
            startAction(GLLib.fk(0, 3) + 1, 1);
            idleTimer = 5000;
        }
    }

    final void updateApproach() {
        faceTarget();
        // The side offsets are whole units, so they are shifted into the same 8-bit fixed-point
        // scale as posX.
        int x = linkedUnit.posX + (bonusLevel << 8);
        int y = linkedUnit.posY + (bonusStart << 8);
        if (!moveTowards(x, y)) {
            // On arrival, waiting starts only if the leader itself is not in state 1; otherwise
            // the follower stays in state 1 and keeps tracking.
            if (linkedUnit.state2 != 1) {
                changeAction(0);
            }
        }
    }

    final void updateSearching() {
        if (isAttackReady()) {
            changeAction(3);
            return;
        }
        // While the attack is not ready, action 0 is restarted every tick and state2 stays 2.
        startAction(0, -1);
    }

    final void updateReturning() {
        if (isBattleMode()) {
            spawnStatusEffect(actionId);
        }
        if (isAttackDone()) {
            changeAction(0);
        }
    }

    final void drawFollowerHint(Graphics g) {
        int targetY = screenY + counters[2];
        if (bonusActive || linkedUnit == player) {
            paintWithAlpha(g, targetY);
        }
    }

    void startIdle() {
        changeAction(1);
    }

    void loadFollowerAnchor(ASprite param) {
        param.a(5, -1, CGame.frameRect);
        this.counters[1] = CGame.frameRect[0];
        this.counters[2] = CGame.frameRect[1];
    }

    // Steps toward the target point; returns true while still on the way.
    boolean moveTowards(int targetX, int targetY) {
        boolean moved = false;
        int dx = targetX - this.posX;
        int dy = targetY - this.posY;
        if (dx != 0 || dy != 0) {
            farMoveX = Math.abs(this.posX - targetX) > 4096;
            farMoveY = Math.abs(this.posY - targetY) > 4096;
            if (!active || farMoveX || farMoveY) {
                int speed = linkedUnit.state.getSpeed() << 8;
                int angle = GLLib.fm(dx, dy);
                if (farMoveX) {
                    stepX = CGame.projectX(angle, speed);
                }
                if (farMoveY) {
                    stepY = CGame.projectY(angle, speed);
                }
                active = true;
            }
            if (stepX != 0 || stepY != 0) {
                beginMove();
                // cooldown is passed here as the action to play while moving, so the init methods
                // that set it also choose the walking animation.
                startAction(cooldown, -1);
                int moveX = scaleStep(stepX);
                int moveY = scaleStep(stepY);
                this.posX += moveX;
                this.posY += moveY;
                if (moveX != 0) {
                    // A step larger than the remaining distance would overshoot, so the axis snaps
                    // to the target and its step is cleared. Example: dx = 300, moveX = 512 gives
                    // posX = targetX and dx = 0.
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
                if (dx == 0 && dy == 0) {
                    active = false;
                } else {
                    moved = true;
                }
            }
        }
        return moved;
    }

    void faceTarget() {
        // 40960 is 160 << 8. Inside that box only facings 3 and 1 pick a side; any other facing
        // keeps the previous offsets.
        if (Math.abs(posX - linkedUnit.posX) <= 40960 && Math.abs(posY - linkedUnit.posY) <= 40960) {
            if (linkedUnit.facing == 3) {
                bonusLevel = getReachDistance();
                bonusStart = 0;
            } else if (linkedUnit.facing == 1) {
                bonusLevel = -getReachDistance();
                bonusStart = 0;
            }
        } else {
            posX = linkedUnit.posX + bonusLevel;
            posY = linkedUnit.posY + bonusStart;
            changeAction(0);
        }
    }

    boolean isOffPosition() {
        // The follower must stay to the side: horizontally between 16 and reach + 16 whole units,
        // and within 16 vertically. Example: reach 32 allows |dx| from 4096 up to 12288; reach 48
        // allows up to 16384.
        return Math.abs(posX - linkedUnit.posX) > ((getReachDistance() + 16) << 8)
                || Math.abs(posY - linkedUnit.posY) > 4096
                || Math.abs(posX - linkedUnit.posX) < 4096;
    }

    final int getReachDistance() {
        if (linkedUnit.state.isLarge()) {
            return 48;
        }
        return 32;
    }

}
