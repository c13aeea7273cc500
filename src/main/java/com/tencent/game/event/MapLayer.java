/*
 * Holds one map: its tile layers, a per-tile blocking grid, objects kept in ten fixed-size
 * category pools, and a static table of named records read by id that all instances share.
 * loadObjects and spawnObject fill the pools through addObject, which picks a pool with
 * getCategory and reuses empty slots. Each update rebuilds two lists of packed category and slot
 * codes, and render draws the layers, sorts the render list by position and draws those objects.
 * mapType 0 uses the main camera and notifies CGame, while other types use the alternate camera.
 * isBlocked and findPath read the grid set by loadTileFlags, and findPath needs initPathFinder to
 * have run after it.
 */
package com.tencent.game.event;

class MapLayer {

    /**
     * First index is the category from getCategory, second the slot, and each row has MAX_COUNTS
     * of that category. It is null until the first loadObjects and again after release.
     */
    public Unit[][] objects;
    /**
     * One count per category, changed only by adjustCount and reset to 0 by loadObjects on first
     * use and by release; addObject leaves it alone.
     */
    public int[] objectCounts;
    /**
     * When initLayer finds this null it allocates a single slot, so layerIndex must be 0 on that
     * call. render sends the last entry to the screen.
     */
    public TiledSpriteLayer[] layers;
    public int mapWidth;      // pixel width
    public int mapHeight;     // pixel height
    /**
     * Grid size in tiles, set by loadTileFlags; isBlocked and findPath index tileFlags as column +
     * row * tileColumns with 16-pixel cells.
     */
    int tileColumns;
    int tileRows;
    /**
     * One byte per tile after loadTileFlags: 1 for a blocked tile, 0 for an open one.
     */
    byte[] tileFlags;
    /**
     * Static and shared by every MapLayer: loadData fills this and recordOffsets, and releaseData
     * clears both.
     */
    public static byte[] recordData = null;
    public static int[] recordOffsets = null;
    public static int recordCount = 0;
    public static int dataVersion = 0;
    private GridPathFinder pathFinder = null;

    /**
     * 0 selects CGame.cameraX and cameraY and the change notice; any other value selects
     * altCameraX and altCameraY.
     */
    private int mapType;

    /**
     * For type 0, baseIndex is the record id and index its position in the static table, or -1
     * when absent; type 1 sets both to -1.
     */
    private int baseIndex;
    private int index;
    private int recordType;
    private int recordSubtype;
    private int kind;
    private int x;
    private int y;
    private int flags;
    private String label;

    /**
     * Packed codes, category << 16 | slot, rebuilt on each update and capped at 250 each; only the
     * first visibleCount and renderCount entries are valid.
     */
    int[] visibleObjects;
    int[] renderObjects;
    int visibleCount;
    int renderCount;

    // Max object counts per category
    static final int[] MAX_COUNTS = new int[]{
        30, 30, 100, 100, 10, 50, 10, 300, 10, 30
    };

    /**
     * Type 0 copies one record, looked up by id, from the static table, so loadData must run
     * first; an id missing there gets -1 in every field and getName's placeholder label. Type 1
     * gets -1 in every field and its label from text 2308. Any other type leaves the fields at
     * their defaults.
     */
    MapLayer(int type, int id) {
        mapType = type;
        switch (type) {
            case 0:
                baseIndex = id;
                // findIndex reads the static table, so an empty table (recordCount 0) also gives
                // -1 and the placeholder branch.
                index = findIndex(baseIndex);
                if (index == -1) {
                    recordType = recordSubtype = kind = x = y = flags = -1;
                    label = getName(index);
                    break;
                }
                recordType = getType(index);
                recordSubtype = getSubtype(index);
                kind = getKind(index);
                x = getX(index);
                y = getY(index);
                flags = getFlags(index);
                label = getName(index);
                break;
            case 1:
                baseIndex = -1;
                index = -1;
                recordType = -1;
                recordSubtype = -1;
                kind = -1;
                x = -1;
                y = -1;
                flags = -1;
                label = CGame.getText(2308);
                break;
        }
        // The size 250 matches the caps that update checks before it appends to either list.
        visibleObjects = new int[250];
        renderObjects = new int[250];
        visibleCount = 0;
        renderCount = 0;
    }

    /**
     * The layout is two header values at bytes 0 and 2, then recordCount 2-byte offsets from byte
     * 4, then the record bytes. Offsets are masked to 0..65535 and are relative to recordData, not
     * src. Example: recordCount 3 puts the offsets in bytes 4..9, and recordData is src from byte
     * 10 on.
     */
    static void loadData(byte[] src) {
        dataVersion = GLLib.readShortAt(src, 0);
        recordCount = GLLib.readShortAt(src, 2);
        recordOffsets = new int[recordCount];
        int pos = 4;
        for (int i = 0; i < recordCount; i++) {
            recordOffsets[i] = GLLib.readShortAt(src, pos) & 0xFFFF;
            pos += 2;
        }
        recordData = new byte[src.length - pos];
        System.arraycopy(src, pos, recordData, 0, recordData.length);
    }

    /**
     * Only the two arrays are cleared and recordCount keeps its value, so hasData is the test to
     * make before findIndex or any record getter.
     */
    static void releaseData() {
        recordData = null;
        recordOffsets = null;
    }

    static final boolean hasData() {
        return recordData != null;
    }

    /**
     * Linear scan that returns the first match, so duplicate ids resolve to the lowest index. It
     * returns -1 when the id is absent or recordCount is 0.
     */
    static final int findIndex(int targetId) {
        for (int i = 0; i < recordCount; i++) {
            if (getId(i) == targetId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Record fields by offset from the record start: id 0, type 2, subtype 3, kind 4, x 5, y 7,
     * flags 9, name length 10, name text 12.
     */
    static final int getId(int index) {
        return GLLib.readShortAt(recordData, recordOffsets[index] + 0) & 0xFFFF;
    }

    static final int getType(int index) {
        return GLLib.readByteAt(recordData, recordOffsets[index] + 2) & 0xFF;
    }

    static final int getSubtype(int index) {
        return GLLib.readByteAt(recordData, recordOffsets[index] + 3) & 0xFF;
    }

    static final int getKind(int index) {
        return GLLib.readByteAt(recordData, recordOffsets[index] + 4) & 0xFF;
    }

    static final int getX(int index) {
        // x and y are not masked like id, so they keep whatever sign readShortAt returns.
        return GLLib.readShortAt(recordData, recordOffsets[index] + 5);
    }

    static final int getY(int index) {
        return GLLib.readShortAt(recordData, recordOffsets[index] + 7);
    }

    static final int getFlags(int index) {
        // Unlike type, subtype and kind, flags is not masked with 0xFF.
        return GLLib.readByteAt(recordData, recordOffsets[index] + 9);
    }

    /**
     * Index -1 returns the fixed placeholder. Any other index reads a 16-bit length at offset 10
     * and decodes the text that follows it as UTF-16LE.
     */
    static final String getName(int index) {
        String result;
        if (index == -1) {
            result = "未知"; // "Unknown"
        } else {
            int pos = recordOffsets[index] + 10;
            int strLen = GLLib.readShortAt(recordData, pos) & 0xFFFF;
            result = GLLib.decodeWithCharset(recordData, pos + 2, strLen, "UTF-16LE");
        }
        return result;
    }

    /**
     * Example: x 12 and y 34 give "12~34" followed by text 2307.
     */
    static final String getCoordString(int index) {
        return Integer.toString(getX(index)) + "~" + Integer.toString(getY(index)) + CGame.getText(2307);
    }

    /**
     * Tests bit 0 of the copied flags, and isHidden tests bit 1; with flags -1 (no record, or type
     * 1) both return true.
     */
    final boolean isBlocking() {
        return (getFlags() & 1) != 0;
    }

    final boolean isHidden() {
        return (getFlags() & 2) != 0;
    }

    final boolean isSpecial() {
        return getKind() == 19;
    }

    final int getBase() {
        return this.baseIndex;
    }

    final int getType() {
        return this.recordType;
    }

    final int getKind() {
        return this.kind;
    }

    final int getFlags() {
        return this.flags;
    }

    final String getLabel() {
        return this.label;
    }

    /**
     * False for kinds 2, 4, 5, 7, 8, 11, 12 and 13; true for any other, including the -1 kind of
     * type 1 layers.
     */
    boolean canAttack() {
        int kind = getKind();
        return kind != 4 && kind != 5 && kind != 7 && kind != 8 && kind != 11 && kind != 12 && kind != 13 && kind != 2;
    }

    final boolean isPlatform() {
        return getKind() == 4;
    }

    /**
     * False only for kinds 2, 11 and 13.
     */
    boolean canMove() {
        int kind = getKind();
        return kind != 2 && kind != 11 && kind != 13;
    }

    /**
     * Kind 2 needs flag bit 2 (value 4); every other kind returns true.
     */
    boolean canInteract() {
        return getKind() != 2 || (getFlags() & 4) != 0;
    }

    /**
     * Each layer draws through the shared CGame buffer image with a 480 by 320 view. Only layer 0
     * sets mapWidth and mapHeight, which isBlocked and findPath check against.
     */
    public void initLayer(int layerIndex, ASprite sprite, byte[] tiles, byte[] sizeData, byte[] moduleData, byte[] flipData) {
        if (layers == null) {
            layers = new TiledSpriteLayer[1];
        }
        layers[layerIndex] = new TiledSpriteLayer(480, 320, true, CGame.bufferImage, CGame.bufferGraphics);
        layers[layerIndex].setup(sprite, tiles, sizeData, moduleData, flipData);
        if (layerIndex == 0) {
            mapWidth = layers[layerIndex].getPixelWidth();
            mapHeight = layers[layerIndex].getPixelHeight();
        }
    }

    /**
     * Sizes are little-endian 16-bit values. flagData is rewritten in place, raw 1 or 255 to 1 and
     * every other value to 0 (raw 2 becomes 0), and then kept as tileFlags, so the caller's array
     * changes too.
     */
    public void loadTileFlags(byte[] sizeData, byte[] flagData) {
        tileColumns = (sizeData[0] & 0xFF) + ((sizeData[1] & 0xFF) << 8);
        tileRows = (sizeData[2] & 0xFF) + ((sizeData[3] & 0xFF) << 8);
        for (int i = 0; i < tileColumns * tileRows; i++) {
            int val = flagData[i] & 0xFF;
            if (val == 255 || val == 1) {
                flagData[i] = 1;
            } else {
                flagData[i] = 0;
            }
        }
        tileFlags = flagData;
    }

    /**
     * Each record is a run of little-endian 16-bit values stored as signed shorts; bytes 8 and 9,
     * the fifth value, give how many follow the first five. Example: 3 there gives 8 values and 16
     * bytes, and the next record starts 16 bytes on.
     */
    public void loadObjects(byte[] data) {
        // The pools are built only on the first call, so later calls add to the objects already
        // there.
        if (objects == null) {
            objects = new Unit[10][];
            objectCounts = new int[10];
            for (int i = 0; i < 10; i++) {
                objects[i] = new Unit[MAX_COUNTS[i]];
                objectCounts[i] = 0;
            }
        }
        int pos = 0;
        while (pos < data.length) {
            int fieldCount = 5 + (data[pos + 8] & 0xFF) + ((data[pos + 9] & 0xFF) << 8);
            int[] entityData = new int[fieldCount];
            for (int i = 0; i < entityData.length; i++) {
                entityData[i] = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
                pos += 2;
            }
            // When the category's pool is full, addObject returns null and the record is dropped.
            addObject(entityData);
        }
    }

    /**
     * entityData[0] is the type that picks the pool. The scan stops at the first null slot, which
     * gets a new Unit, or the first slot whose Unit reports isNone, which is reused through init,
     * whichever comes first; it returns null if neither turns up within MAX_COUNTS slots.
     */
    public Unit addObject(int[] entityData) {
        int category = getCategory(entityData[0]);
        for (int i = 0; i < MAX_COUNTS[category]; i++) {
            if (objects[category][i] == null) {
                objects[category][i] = Unit.create(entityData, this);
                return objects[category][i];
            }
            if (objects[category][i].isNone()) {
                objects[category][i].init(entityData);
                return objects[category][i];
            }
        }
        return null;
    }

    /**
     * Calls update on every non-null slot in category order, without the culling, release and list
     * building that update() does.
     */
    public void updateObjects() {
        for (int cat = 0; cat < 10; cat++) {
            for (int i = 0; i < MAX_COUNTS[cat]; i++) {
                if (objects[cat][i] != null) {
                    objects[cat][i].update();
                }
            }
        }
    }

    /** Whether the map is loaded: its objects are there from loadObjects until release. */
    boolean isRunning() {
        return objects != null;
    }

    /**
     * Unloads every layer and object and drops the per-map arrays; the static record table is left
     * for releaseData. A second call finds layers and objects null and only repeats the null
     * assignments.
     */
    public void release() {
        if (layers != null) {
            for (int i = 0; i < layers.length; i++) {
                if (layers[i] != null) {
                    layers[i].release();
                    layers[i] = null;
                }
            }
            layers = null;
        }
        if (objects != null) {
            for (int cat = 0; cat < 10; cat++) {
                for (int i = 0; i < MAX_COUNTS[cat]; i++) {
                    if (objects[cat][i] != null) {
                        objects[cat][i].unload();
                        objects[cat][i] = null;
                    }
                }
                objectCounts[cat] = 0;
            }
            objects = null;
            objectCounts = null;
        }
        pathFinder = null;
        visibleObjects = null;
        renderObjects = null;
        tileFlags = null;
    }

    /**
     * Active objects without a header, or with an empty one, are released instead of listed.
     * Before an object of type 10001 is released, followers targeting its unitState are reset to mode
     * 0 and timer 0. The rest go into visibleObjects if they can act and into renderObjects if
     * visible.
     */
    public void update() {
        visibleCount = 0;
        renderCount = 0;
        for (int cat = 0; cat < 10; cat++) {
            for (int i = 0; i < MAX_COUNTS[cat]; i++) {
                Unit ent = objects[cat][i];
                if (ent != null) {
                    // The camera depends on mapType, as in render, so both maps test their objects
                    // against their own view.
                    ent.refreshSprite();
                    ent.checkInRange(
                        mapType == 0 ? CGame.cameraX : CGame.altCameraX,
                        mapType == 0 ? CGame.cameraY : CGame.altCameraY,
                        CGame.viewWidth, CGame.viewHeight
                    );
                    if (ent.active && (!ent.hasHeader || ent.isHeaderEmpty())) {
                        if (ent.type == 10001) {
                            for (int j = 0; j < CGame.followerCount; j++) {
                                if (CGame.followers[j].targetId == ent.unitState) {
                                    CGame.followers[j].setTargetMode(0);
                                    CGame.followers[j].setTargetTimer(0);
                                }
                            }
                        }
                        ent.release();
                    } else {
                        if (ent.canAct() && visibleCount < 250) {
                            // Example: category 7, slot 12 packs to 7 << 16 | 12 = 458764.
                            visibleObjects[visibleCount++] = (cat << 16) | i;
                        }
                        if (ent.isVisibleFor(mapType == 0) && renderCount < 250) {
                            renderObjects[renderCount++] = (cat << 16) | i;
                        }
                    }
                }
            }
        }
        // postUpdate runs in a second pass, after every object has been refreshed and listed;
        // entries that now report isNone are skipped.
        for (int i = 0; i < visibleCount; i++) {
            Unit ent = getObject(visibleObjects[i]);
            if (!ent.isNone()) {
                ent.postUpdate();
            }
        }
        notifyChanged();
    }

    /**
     * While the alternate map is active only the mapType 0 instance draws. Layers are scrolled to
     * the camera and painted first, then the render list built by the last update is sorted and
     * drawn over them.
     */
    public void render(Graphics g) {
        boolean mainMap = (mapType == 0);
        if (!CGame.altMapActive || mainMap) {
            for (int i = 0; i < layers.length; i++) {
                if (layers[i] != null) {
                    layers[i].setScroll(
                        mainMap ? CGame.cameraX : CGame.altCameraX,
                        mainMap ? CGame.cameraY : CGame.altCameraY
                    );
                    // Only the topmost layer is drawn to the screen
                    layers[i].paint(i == layers.length - 1 ? g : null);
                }
            }
            Unit.resetCounter();
            sortVisible();
            for (int i = 0; i < renderCount; i++) {
                Unit ent = getObject(renderObjects[i]);
                if (!ent.isNone()) {
                    ent.render(g,
                        mainMap ? CGame.cameraX : CGame.altCameraX,
                        mainMap ? CGame.cameraY : CGame.altCameraY
                    );
                }
            }
        }
    }

    /**
     * Marks each layer dirty so that its next paint redraws its whole cached buffer.
     */
    public void stopLayers() {
        for (int i = 0; i < layers.length; i++) {
            if (layers[i] != null) {
                layers[i].invalidate();
            }
        }
    }

    /**
     * Points on or past any edge, 0 included, count as blocked; others map to 16-pixel tiles.
     * Example: (40, 20) reads column 2, row 1, index 2 + tileColumns.
     */
    public boolean isBlocked(int px, int py) {
        return px <= 0 || px >= mapWidth || py <= 0 || py >= mapHeight
            || tileFlags[(px >> 4) + (py >> 4) * tileColumns] == 1;
    }

    /**
     * The scan ends at the first null slot, so an object after a gap is not found. It matches on
     * level alone within the category, so another type that shares the category can match.
     */
    public Unit findObject(int type, int level) {
        if (type == -1 || level == -1) {
            return null;
        }
        int cat = getCategory(type);
        for (int i = 0; i < MAX_COUNTS[cat] && objects[cat][i] != null; i++) {
            if (objects[cat][i].level == level) {
                return objects[cat][i];
            }
        }
        return null;
    }

    /**
     * Only objects whose type equals the argument are touched, though the pool may hold other
     * types; for type 20001 each one also gets its actionId set from its facing.
     */
    public void processKind(int type) {
        if (type != -1) {
            int cat = getCategory(type);
            for (int i = 0; i < MAX_COUNTS[cat]; i++) {
                Unit ent = objects[cat][i];
                if (ent != null && !ent.isNone() && ent.type == type && ent.state != null) {
                    ent.updateIdle();
                    if (type == 20001) {
                        ent.actionId = CGame.actionForDirection(CGame.directionOf(ent.facing));
                    }
                }
            }
        }
    }

    /**
     * An object found by findObject is returned with active set false. Otherwise a new 8-value
     * record (type, level, x at index 4, y at index 7, zeros elsewhere) is added and updated once;
     * null comes back for -1 arguments or a full pool.
     */
    public Unit spawnObject(int type, int level, int posX, int posY) {
        Unit ent;
        if (type == -1 || level == -1) {
            ent = null;
        } else {
            ent = findObject(type, level);
            if (ent == null) {
                ent = addObject(new int[]{type, level, 0, 0, posX, 0, 0, posY});
                if (ent != null) {
                    ent.update();
                }
            } else {
                ent.active = false;
            }
        }
        return ent;
    }

    // Decode packed object index to Unit
    public final Unit getObject(int code) {
        // Example: code 458764 gives category 7, slot 12.
        return objects[code >> 16 & 255][code & 0xFFFF];
    }

    /**
     * Types not listed, -1 included, fall into category 7, the largest pool at 300 slots; 10000
     * and 10001 share category 0.
     */
    public int getCategory(int type) {
        int result;
        switch (type) {
            case 10005:
                result = 3;
                break;
            case 10008:
                result = 5;
                break;
            case 10009:
                result = 8;
                break;
            case 20000:
                result = 2;
                break;
            case 20001:
                result = 1;
                break;
            case 20002:
                result = 4;
                break;
            case 20003:
                result = 9;
                break;
            case 30000:
                result = 6;
                break;
            case 10000:
            case 10001:
                result = 0;
                break;
            default:
                result = 7;
                break;
        }
        return result;
    }

    /**
     * Counts are kept per category, so types sharing one share a count: 10000 and 10001 both
     * change objectCounts[0].
     */
    public void adjustCount(int type, boolean add) {
        int cat = getCategory(type);
        if (add) {
            objectCounts[cat]++;
        } else {
            objectCounts[cat]--;
        }
    }

    public int getCount(int type) {
        int cat = getCategory(type);
        return objectCounts[cat];
    }

    /**
     * Sorts only the first renderCount entries, ascending by startY, then posY, then posX, so
     * objects with higher values are drawn later, over the others.
     */
    void sortVisible() {
        quickSort(renderObjects, 0, renderCount - 1);
    }

    // Compares the object at arr[a] with the packed object code b
    boolean isBefore(int[] arr, int a, int b) {
        // True when the object at arr[a] sorts after b: larger startY, or equal startY and larger
        // posY, or both equal and larger posX.
        int codeA = arr[a];
        Unit entA = objects[codeA >> 16 & 255][codeA & 0xFFFF];
        Unit entB = objects[b >> 16 & 255][b & 0xFFFF];
        return entA.startY > entB.startY
            || (entA.startY == entB.startY && entA.posY > entB.posY)
            || (entA.startY == entB.startY && entA.posY == entB.posY && entA.posX > entB.posX);
    }

    /**
     * The middle element is the pivot, and ranges of fewer than two entries return at once.
     */
    private void quickSort(int[] arr, int left, int right) {
        if (right - left >= 1) {
            int pivot = (left + right) / 2;
            int sortedPivot = partition(arr, left, right, pivot);
            quickSort(arr, left, sortedPivot - 1);
            quickSort(arr, sortedPivot + 1, right);
        }
    }

    /**
     * The pivot value is lifted out and the right end becomes a hole. Entries that do not sort
     * after the pivot collect on the left, the rest on the right, and the pivot is written where
     * the scans meet; its index is returned.
     */
    private int partition(int[] arr, int left, int right, int pivot) {
        int pivotVal = arr[pivot];
        arr[pivot] = arr[right];
        while (left != right) {
            while (left < right && !isBefore(arr, left, pivotVal)) {
                left++;
            }
            if (left < right) {
                arr[right] = arr[left];
                right--;
            }
            while (left < right && isBefore(arr, right, pivotVal)) {
                right--;
            }
            if (left < right) {
                arr[left] = arr[right];
                left++;
            }
        }
        arr[left] = pivotVal;
        return left;
    }

    final int getWidth() {
        return mapWidth;
    }

    final int getHeight() {
        return mapHeight;
    }

    /**
     * Only mapType 0 notifies CGame; type 1 and any other type do nothing.
     */
    void notifyChanged() {
        switch (mapType) {
            case 0:
                CGame.onMapObjectsUpdated();
                break;
            case 1:
                break;
        }
    }

    /**
     * Only eventId 2 has an effect: it passes 1, whether param1 is positive, and param2 to
     * CGame.handleEvent, and param3 and param4 are not read.
     */
    static void dispatchEvent(int eventId, int param1, int param2, int param3, int param4) {
        switch (eventId) {
            case 2:
                CGame.handleEvent(1, param1 > 0, param2);
                break;
        }
    }

    /**
     * Must run after loadTileFlags, since it hands over the current grid size and tileFlags.
     */
    public void initPathFinder() {
        pathFinder = new GridPathFinder();
        pathFinder.init(tileColumns, tileRows, tileFlags, 10, 14, 10, 8);
    }

    /**
     * Converts pixels to 16-pixel cells, so source (40, 20) becomes cell (2, 1). The path comes
     * back as alternating x and y values from the finder, and a 3-step path gives 6 ints.
     */
    public int[] findPath(int srcX, int srcY, int dstX, int dstY, int direction) {
        int col1 = srcX / 16;
        int row1 = srcY / 16;
        int col2 = dstX / 16;
        int row2 = dstY / 16;
        int[] path;
        // Only the destination is tested against the map bounds; the source cell goes to the
        // finder as computed.
        if ((col1 != col2 || row1 != row2) && dstX >= 0 && dstX < mapWidth && dstY >= 0 && dstY < mapHeight) {
            if (tileFlags[col2 + row2 * tileColumns] == 1) {
                path = null;   // blocked
            } else {
                pathFinder.findPath(col1, row1, direction, col2, row2);
                int pathLen = pathFinder.getPathLength();
                if (pathLen == 0) {
                    path = null; // no path
                } else {
                    // Step i is stored at index 2i for x and 2i + 1 for y.
                    path = new int[pathLen << 1];
                    for (int i = 0; i < pathLen; i++) {
                        path[(i << 1) + 0] = pathFinder.getPathX(i);
                        path[(i << 1) + 1] = pathFinder.getPathY(i);
                    }
                }
            }
        } else {
            path = null;       // same cell or out of bounds
        }
        return path;
    }
}
