/*
 * Holds the state of one game character and, in static fields, the local player's shared
 * containers: bag, storage, skill list, shortcut bar, quest tasks, timers and data flags. Server
 * messages arrive as byte arrays. Each read method takes a start offset, parses big-endian fields
 * of fixed width through GLLib and returns the offset just past what it read, so callers chain
 * them, as loadHeader does. Parsed values land in fields and in the stats array, which
 * getFieldText, getInfoText and the icon helpers turn into display strings. Per-frame ageing goes
 * through tickAll. Lazy updates are requested by setting bits in flagBits and carried out later by
 * getInfoText, applyEquipment and applyMount.
 */
package com.tencent.game.event;

class Character
{
    /**
     * Countdowns in the same units as GLLib.frameTime, shared by all instances. updateTimers
     * lowers them only on the player's own state and clamps them at 0, and a timer counts as ready
     * at 0 or below.
     */
    static int[] timers;
    /**
     * Ten quest slots once resetTasks has run, where a null slot is free. removeTask closes a gap
     * by shifting later tasks down one place.
     */
    static Task[] tasks;
    /**
     * Eight rows of five ints, with tableNames holding one name per row. readStats recreates both
     * before readTableRow fills the rows, so rows not sent read as zero and unnamed.
     */
    static int[][] tables;
    static String[] tableNames;
    static int statA;
    static int statB;
    static int statC;
    static int statD;
    static int flagMask;
    static int mapId;
    static int mapArg;
    static int dataA;
    static int dataB;
    static int dataC;
    static boolean dataReady;
    /**
     * One byte per data flag, 1 for set. readNoteAndFlags sizes it to CGame.flagCount on first use
     * and zeroes it before each fill. dataCount follows it: readNoteAndFlags sets it to the number
     * of flags received, and setDataFlag and clearDataFlag move it by one.
     */
    static byte[] dataBits;
    static int dataCount;
    /**
     * Bag and storage are addressed by slot index, with CGame.bagSize and storageSize giving the
     * sizes sent by the server. findItem, findSkill and the count methods scan the whole array.
     */
    static Page[] bagItems;
    static Page[] storageItems;
    static EntityTable[] skillList;
    /**
     * Ten entries in two groups of five, where entry group * 5 + slot holds a slot, so group 1,
     * slot 2 is entry 7. shortcutIds keeps the key of each entry, so refreshSlots and
     * restoreSlotItem can find the page again after the bag changes.
     */
    static Page[] shortcuts;
    static int[] shortcutIds;
    /**
     * Group shown on the shortcut bar, 0 or 1. toggleGroup flips it, and the slot methods without
     * a group argument use it.
     */
    static int activeGroup = 0;
    /**
     * SCALES, DESC_IDS, NAME_IDS, SIZES and STATUS_IDS are looked up by mount quality, type or
     * state. Every lookup checks the index and falls back to entry 0, or to 1 for a scale or size,
     * when it is out of range.
     */
    static final int[] SCALES = {
        3, 4, 6, 25
    };
    static final int[] DESC_IDS = {
        1314, 1315, 1316, 1317
    };
    static final int[][] RANGES = {
        {
            18, 22
        }, {
            23, 27
        }, {
            28, 32
        }
    };
    static final int[] NAME_IDS = {
        1309, 1310, 1311, 1312, 1313
    };
    static final int[] SIZES = {
        1, 2
    };
    static final int[] STATUS_IDS = {
        1378, 1379
    };
    /**
     * Indexed by profession in getProfessionCount. With four entries, profession must be 0 to 3
     * there.
     */
    static int[] counts;
    static int pendingId;
    int textHeight;
    /**
     * The flags argument of the last getInfoText build. The cached infoText is reused only while a
     * later call passes the same flags.
     */
    int cachedInfoFlags;
    int subKind;
    int kind;
    int profession;
    long exp;
    long expMax;
    int level;
    int subLevel;
    /**
     * Packed status word from readStats. Bits 0-1 are read through getStatusLow, bits 11-16 (mask
     * 0x1f800) through getStatusGroup, and single bits through getStatusBit. For example 0x1f803
     * gives low 3 and group 0x1f800, left unshifted.
     */
    int statusBits;
    int factionId;
    int points;
    int rankValue;
    int rankType;
    int noteLength;
    String note;
    int pupilCount;
    int contribution;
    int mode;
    int reputation;
    String masterName;
    String partnerName;
    String[] pupilNames;
    int battleScore;
    int arenaWins;
    int arenaLosses;
    int arenaRank;
    int arenaScore;
    int arenaPoints;
    Page[] shopItems;
    int[] shopQuantities;
    int[] shopPrices;
    int[] shopLimits;
    SkillEntry[] mounts;
    int shopCount;
    int shopCapacity;
    int shopType;
    int petHp;
    int battleCount;
    int donation;
    int vitality;
    int fame;
    int prestige;
    int energy;
    int activityExp;
    int sceneId;
    int sceneX;
    int sceneY;
    int offsetX;
    int offsetY;
    int cooldown;
    GameItem[] equipment;
    SkillEntry[] abilities;
    Codes[] buffs;
    int[] flagArr;
    /**
     * Per-instance flag word, written only through setFlag and clearFlag. Bits used here: 0-2
     * friend, blacklist and team (updateRelations), 8 mode set, 9 info text dirty, 10 refresh
     * requested, 12 extra icon shown, 13 and 14 equipment update and load, 15 and 16 mount update
     * and load.
     */
    private int flagBits;
    private int mountExp;
    private int mountQuality;
    private int mountSpeedBonus;
    private int mountType;
    private int mountTime;
    private int mountState;
    private int mountStatePercent;
    private int mountPower;
    int petMp;
    int petStrength;
    int petAgility;
    int petIntellect;
    int petAttack;
    int petDefense;
    int petMagic;
    int petResist;
    int petSpeed;
    int petDodge;
    int petHit;
    int petCrit;
    String guildName;
    int guildMemberCount;
    int guildScore;
    int guildRank;
    String guildNotice;
    int[] alliedGuilds;
    int headIcon;
    int actionState;
    int npcId;
    String name;
    String infoText;
    int textWidth;
    public int entityId = -1;
    boolean highlighted = false;
    boolean showRawExp = false;
    /**
     * The path fields start at -1. isMoving is true once pathStep is 0 or more.
     */
    int pathX = -1;
    int pathY = -1;
    int pathStep = -1;
    /**
     * Cache for getLastBuffIndex. setStat marks it dirty whenever stat 23, the buff mask, takes a
     * new value, and firstBuffIndex holds the result, -1 when no bit from 0 to 15 is set.
     */
    boolean firstBuffDirty = true;
    int firstBuffIndex = -1;
    /**
     * buffCursor is the slot nextBuff shows. buffShowTimer is lowered by frame time in
     * updateBuffs, and nextBuff moves on once it reaches 0.
     */
    int buffCursor = 0;
    int buffShowTimer = 0;
    /**
     * Sixty-four stat slots indexed by key. Keys 0, 2, 24 and 26 are 32-bit values that setStat
     * splits into a low half at the key and a high half at key + 1, so keys 1, 3, 25 and 27 are
     * taken by those halves.
     */
    int[] stats = new int[64];
    int growRate = 1;
    int jumpRate = 1;
    int markValue = 0;
    /**
     * Mount id from readMount or readRide. getMountId uses it only when no mount slot entry is
     * set, and only when it lies in 0..29.
     */
    private int mountId = -1;
    /**
     * Stays -1 until readPet stores a level. tickLinked copies the pet's HP and MP only when it is
     * 0 or more.
     */
    int petLevel = -1;
    public int listIndex = 0;
    public int listSelection = -1;
    int guildId = 0;
    int guildRole = 0;
    /**
     * Seven rows by five columns of reward item ids and counts, with -1 marking an empty cell. The
     * constructor fills both through resetRewards, and readRewards writes cells row by row.
     */
    short[][] rewardIds = null;
    short[][] rewardCounts = null;
    /**
     * One sprite id per equipment part, 11 entries of byte size, where -1 means nothing is
     * attached. applyEquipment creates the array on first use and refills it only when flag 13 is
     * set.
     */
    byte[] equipmentIds = null;
    /**
     * Five marker values from readMarkers: markers 0-2 are single bytes, and 3 and 4 share an int.
     * getMarkerText turns markers 0, 1, 2 and 4 into icons.
     */
    int[] markers = new int[5];
    // Trade and status state and the skill-pad protocol, set from the server's messages.
    int tradeState;
    int status;
    int protocolIndex = -1;
    long cooldownEnd;
    static long currentTime;
    int colorId;
    // Facing code of a map object's record (0 up, 1 right, 2 down, 3 left).
    int dirCode;
    // Walking speed in pixels per second.
    static final int WALK_SPEED = 64;

    /**
     * The reward tables are allocated and cleared here, so a new instance starts with every reward
     * cell at -1.
     */
    Character() {
        resetRewards();
    }

    /**
     * Resets the player's shared data: packed stats A and C, the flag mask and data flags, and the
     * bag, storage, skill list and shortcuts, including the remembered shortcut ids. statB and
     * statD keep their values.
     */
    static void clearData() {
        statA = 0;
        statC = 0;
        flagMask = 0;
        dataReady = false;
        dataBits = null;
        dataCount = 0;
        resetBag();
        resetStorage();
        resetSkillList();
        resetShortcuts(true);
    }

    /**
     * Full reset in this order: clearData, then the skill cooldown and timer tables, the unit
     * cooldown pool, and last the task table.
     */
    static void resetWorld() {
        clearData();
        Skill.clearCooldowns();
        Skill.clearTimers();
        Unit.initCooldownPool();
        resetTasks();
    }

    /**
     * The new arrays hold the same GameItem and SkillEntry objects, so changes to an element show
     * through both. The mount slot starts empty, and name and stats other than HP are not carried
     * over.
     */
    Character copy() {
        Character player = new Character();
        player.profession = profession;
        player.setHp(getHp());
        player.subKind = subKind;
        player.equipment = new GameItem[equipment.length];
        player.abilities = new SkillEntry[abilities.length];
        player.mounts = new SkillEntry[1];
        player.mountId = mountId;
        player.level = level;
        player.growRate = growRate;
        player.jumpRate = jumpRate;
        for (int i = 0; i < equipment.length; ++i) {
            player.equipment[i] = equipment[i];
        }

        for (int i = 0; i < abilities.length; ++i) {
            player.abilities[i] = abilities[i];
        }

        return player;
    }

    /**
     * Per-frame update for one character: buff timers, then the refresh cooldown, then the shared
     * timers, which advance only when this is the player's state.
     */
    void tickAll() {
        updateBuffs();
        tickTimeout();
        updateTimers();
    }

    /**
     * Reads basics, then worn items, then ability ids. Each step starts where the previous one
     * ended, so the call order must match the message layout.
     */
    int loadHeader(byte[] bytes, int ptr) {
        ptr = readBasics(bytes, ptr);
        ptr = readWornItems(bytes, ptr);
        ptr = readAbilityIds(bytes, ptr);
        return ptr;
    }

    /**
     * Fields in order: icon byte, three signed bytes (subKind, kind, profession), scene ushort,
     * level byte, HP and MP ints, attack and defense ushorts, one skipped byte, points int, the
     * 7-byte marker block, then a name. The name is a length byte L followed by L - 1 UTF-8 bytes
     * and one more byte, so L + 1 bytes are consumed. When L = 0 only the length byte is consumed.
     */
    int readBasics(byte[] bytes, int ptr) {
        headIcon = GLLib.readUByteBE(bytes, ptr++);
        subKind = GLLib.readByteBE(bytes, ptr++);
        kind = GLLib.readByteBE(bytes, ptr++);
        profession = GLLib.readByteBE(bytes, ptr++);
        sceneId = GLLib.readUShortBE(bytes, ptr);
        ptr += 2;
        level = GLLib.readUByteBE(bytes, ptr++);
        setHp(GLLib.readIntBE(bytes, ptr));
        ptr += 4;
        setMp(GLLib.readIntBE(bytes, ptr));
        ptr += 4;
        setStat(4, GLLib.readUShortBE(bytes, ptr));
        ptr += 2;
        setStat(5, GLLib.readUShortBE(bytes, ptr));
        ptr += 2;
        // The byte is read without being stored, keeping the later offsets in step.
        GLLib.readUByteBE(bytes, ptr++);
        points = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        ptr = readMarkers(bytes, ptr);
        // Masking with 0xFF gives a length of 0..255. Without it, a length byte of 128 or more
        // would read as negative.
        int namelen = GLLib.readByteBE(bytes, ptr) & 0xFF;
        if (namelen != 0) {
            name = GLLib.decodeWithCharset(bytes, 1 + ptr, namelen - 1, "UTF-8");
            ptr += namelen;
        }

        // Steps past the length byte when L is 0, or past the byte after the text otherwise. With
        // L = 6 the text is 5 bytes and 7 bytes are consumed in all.
        ptr++;
        return ptr;
    }

    /**
     * Replaces equipment with 13 empty slots. It then reads a signed count byte and that many
     * 3-byte records: an item id ushort and a byte stored with setTileX. The slot comes from the
     * item table, and ids that are not found, or that have a negative slot, are read and skipped.
     * A later record for the same slot replaces an earlier one.
     */
    int readWornItems(byte[] bytes, int ptr) {
        equipment = new GameItem[13];
        byte length = GLLib.readByteBE(bytes, ptr++);
        for (int i = 0; i < length; ++i) {
            int itemId = GLLib.readUShortBE(bytes, ptr);
            ptr += 2;
            int slot = GLLib.readUByteBE(bytes, ptr);
            ptr++;
            int index = GameItem.findIndex(itemId);
            int span = index < 0 ? -1 : GameItem.getSlotAt(index);
            if (span >= 0) {
                equipment[span] = new GameItem(itemId, span, 1, 1);
                equipment[span].setTileX(slot);
            }
        }

        return ptr;
    }

    /**
     * Same pattern as readWornItems, with 2-byte id records going into 7 ability slots. The table
     * lookup runs twice per id, and ids without a slot are read and skipped.
     */
    int readAbilityIds(byte[] bytes, int ptr) {
        abilities = new SkillEntry[7];
        byte length = GLLib.readByteBE(bytes, ptr++);
        for (int i = 0; i < length; ++i) {
            int abilityId = GLLib.readUShortBE(bytes, ptr);
            ptr += 2;
            int index = SkillEntry.findIndex(abilityId) < 0 ? -1 : SkillEntry.getSlotAt(SkillEntry.findIndex(abilityId));
            if (index >= 0) {
                abilities[index] = new SkillEntry(abilityId, index);
            }
        }

        return ptr;
    }

    /**
     * Full stats message with a fixed field order. Changing the width of one field shifts every
     * later one. tables and tableNames are replaced here, then come the row count and the rows, up
     * to 64 stats, and last the length-prefixed name.
     */
    int readStats(byte[] bytes, int ptr) {
        subKind = GLLib.readByteBE(bytes, ptr++);
        kind = GLLib.readByteBE(bytes, ptr++);
        profession = GLLib.readByteBE(bytes, ptr++);
        sceneId = GLLib.readUShortBE(bytes, ptr);
        ptr += 2;
        sceneX = GLLib.readUShortBE(bytes, ptr);
        ptr += 2;
        sceneY = GLLib.readUShortBE(bytes, ptr);
        ptr += 2;
        level = GLLib.readUByteBE(bytes, ptr++);
        exp = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        battleCount = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        battleScore = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        prestige = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        statusBits = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        subLevel = GLLib.readUByteBE(bytes, ptr++);
        arenaWins = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        arenaLosses = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        contribution = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        // four 8-bit values packed into one int
        int packed = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        // The top byte goes to statD, then come statB, statC and statA. For 0x04030201 that gives
        // statD 4, statB 3, statC 2 and statA 1.
        statD = packed >> 24 & 0xff;
        statB = packed >> 16 & 0xff;
        statC = packed >> 8 & 0xff;
        statA = packed & 0xff;
        arenaRank = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        arenaScore = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        // An unused byte, consumed to keep the later offsets right.
        GLLib.readUByteBE(bytes, ptr++);
        arenaPoints = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        energy = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        activityExp = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        points = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        rankValue = GLLib.readUShortBE(bytes, ptr);
        ptr += 2;
        rankType = GLLib.readByteBE(bytes, ptr++);
        tables = new int[8][5];
        tableNames = new String[8];
        // Each row record starts with its row index. readTableRow parses a row even when the index
        // is out of range and only discards it, so the fields after it stay aligned.
        int rows = GLLib.readUByteBE(bytes, ptr++);
        for (int i = 0; i < rows; ++i) {
            int row = GLLib.readUByteBE(bytes, ptr);
            ptr++;
            ptr = readTableRow(row, bytes, ptr);
        }

        // Stats past the 64th are read to advance the offset, then dropped.
        int statCount = GLLib.readUByteBE(bytes, ptr++);
        for (int i = 0; i < statCount; ++i) {
            int statValue = GLLib.readIntBE(bytes, ptr);
            if (i < stats.length) {
                stats[i] = statValue;
            }
            ptr += 4;
        }

        int namelen = GLLib.readByteBE(bytes, ptr) & 0xFF;
        if (namelen != 0) {
            name = GLLib.decodeWithCharset(bytes, ptr + 1, namelen - 1, "UTF-8");
            ptr += namelen;
        }

        ptr++;
        return ptr;
    }

    /**
     * A count byte, then a detail flag byte for each record. A non-zero flag means the record is
     * parsed by a new GameItem(-1) through readItemDef and is not placed in equipment by this
     * method. Flag 0 means an item id ushort followed by a state block that GameItem.readState
     * reads into the item for that slot.
     */
    int readEquipment(byte[] bytes, int ptr) {
        int count = GLLib.readUByteBE(bytes, ptr);
        equipment = new GameItem[13];
        ptr++;
        for (int i = 0; i < count; ++i) {
            int detailed = GLLib.readUByteBE(bytes, ptr);
            ptr++;
            if (detailed > 0) {
                ptr = new GameItem(-1).readItemDef(bytes, ptr);
            } else {
                int itemId = GLLib.readUShortBE(bytes, ptr);
                ptr += 2;
                int index = GameItem.findIndex(itemId);
                int slot = index < 0 ? -1 : GameItem.getSlotAt(index);
                // An item with no known slot is read past and dropped, as readWornItems skips it.
                GameItem item = slot < 0 ? new GameItem() : new GameItem(itemId, slot);
                ptr = item.readState(bytes, ptr);
                if (slot >= 0) {
                    equipment[slot] = item;
                }
            }
        }

        return ptr;
    }

    /**
     * Each ability record holds an id ushort, a bonus as a signed short, an attribute count byte,
     * then that many pairs of key byte and value ushort passed to setEntry. The attributes are
     * read even for a dropped entry, so the offset stays correct.
     */
    final int readAbilities(byte[] bytes, int ptr) {
        int count = GLLib.readUByteBE(bytes, ptr++);
        abilities = new SkillEntry[7];
        for (int i = 0; i < count; ++i) {
            int abilityId = GLLib.readUShortBE(bytes, ptr);
            ptr += 2;
            short bonus = GLLib.readShortBE(bytes, ptr);
            ptr += 2;
            int index = SkillEntry.findIndex(abilityId);
            // An id with no table slot is read into an entry that is dropped, as readAbilityIds
            // drops it.
            SkillEntry ability = index < 0 ? new SkillEntry() : new SkillEntry(abilityId, SkillEntry.getSlotAt(index));
            ability.bonus = bonus;
            if (index >= 0) {
                abilities[SkillEntry.getSlotAt(index)] = ability;
            }
            byte attrCount = GLLib.readByteBE(bytes, ptr++);
            for (int j = 0; j < attrCount; ++j) {
                int key = GLLib.readUByteBE(bytes, ptr);
                ptr++;
                int value = GLLib.readUShortBE(bytes, ptr);
                ptr += 2;
                ability.setEntry(key, value);
            }
        }

        return ptr;
    }

    /**
     * Team section in order: stat 18 byte, contribution, guild rank, reputation, guild name, the
     * relations block through readRelations, energy, activity exp, ushort stats 6 to 11, rank
     * value and type, then stats 13, 12, 14, 15 and 19 in that order. The 2 bytes of the last
     * field are added in the return.
     */
    int readTeamInfo(byte[] bytes, int ptr) {
        int value = GLLib.readUByteBE(bytes, ptr++);
        setStat(18, value);
        contribution = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        guildRank = GLLib.readUByteBE(bytes, ptr++);
        reputation = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        int namelen = GLLib.readByteBE(bytes, ptr) & 0xFF;
        if (namelen != 0) {
            guildName = GLLib.decodeWithCharset(bytes, ptr + 1, namelen - 1, "UTF-8");
            ptr += namelen;
        }

        ptr++;
        ptr = readRelations(bytes, ptr);
        energy = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        activityExp = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        setStat(6, GLLib.readUShortBE(bytes, ptr));
        ptr += 2;
        setStat(7, GLLib.readUShortBE(bytes, ptr));
        ptr += 2;
        setStat(8, GLLib.readUShortBE(bytes, ptr));
        ptr += 2;
        setStat(9, GLLib.readUShortBE(bytes, ptr));
        ptr += 2;
        setStat(10, GLLib.readUShortBE(bytes, ptr));
        ptr += 2;
        setStat(11, GLLib.readUShortBE(bytes, ptr));
        ptr += 2;
        rankValue = GLLib.readUShortBE(bytes, ptr);
        ptr += 2;
        rankType = GLLib.readByteBE(bytes, ptr++);
        setStat(13, GLLib.readUShortBE(bytes, ptr));
        ptr += 2;
        setStat(12, GLLib.readUShortBE(bytes, ptr));
        ptr += 2;
        setStat(14, GLLib.readUShortBE(bytes, ptr));
        ptr += 2;
        setStat(15, GLLib.readUShortBE(bytes, ptr));
        ptr += 2;
        setStat(19, GLLib.readUShortBE(bytes, ptr));
        return ptr + 2;
    }

    static void resetSkillList() {
        CGame.clearItems(skillList);
    }

    /**
     * Reads a count byte, then that many entries into skillList starting at index 0.
     * CGame.readItem returns the next offset after each entry.
     */
    static int readSkillList(byte[] bytes, int ptr) {
        int count = GLLib.readUByteBE(bytes, ptr++);
        for (int i = 0; i < count; ++i) {
            ptr = CGame.readItem(skillList, i, bytes, ptr);
        }

        return ptr;
    }

    /**
     * Guild section: id int, role and rank bytes, score and member count ints, a count byte of
     * allied guild ids (4 bytes each), then the guild name in the usual length-prefixed form.
     * alliedGuilds is replaced on each read, so isAlliedGuild sees only the latest list.
     */
    int readGuild(byte[] bytes, int ptr) {
        guildId = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        guildRole = GLLib.readUByteBE(bytes, ptr++);
        guildRank = GLLib.readUByteBE(bytes, ptr++);
        guildScore = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        guildMemberCount = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        int count = GLLib.readByteBE(bytes, ptr) & 0xFF;
        try {
            alliedGuilds = new int[count];
            ptr++;
            for (int i = 0; i < count; ++i) {
                alliedGuilds[i] = GLLib.readIntBE(bytes, ptr);
                ptr += 4;
            }
        } catch (Exception ignored) {
        }

        int namelen = GLLib.readByteBE(bytes, ptr) & 0xFF;
        if (namelen != 0) {
            guildName = GLLib.decodeWithCharset(bytes, ptr + 1, namelen - 1, "UTF-8");
            ptr += namelen;
        }

        ptr++;
        return ptr;
    }

    /**
     * The three section readers differ only in the section number passed to CGame.readSection.
     */
    static int readFirstSection(byte[] bytes, int ptr) {
        return CGame.readSection(bytes, ptr, 1);
    }

    static int readSecondSection(byte[] bytes, int ptr) {
        return CGame.readSection(bytes, ptr, 2);
    }

    static int readThirdSection(byte[] bytes, int ptr) {
        return CGame.readSection(bytes, ptr, 3);
    }

    /**
     * Reads map id and argument bytes, then two ints. The old values are kept first so that
     * CGame.onMapChanged runs only when the id or the argument differs. Resending the same map
     * does not trigger it.
     */
    static int readMapInfo(byte[] bytes, int ptr) {
        int oldMapId = mapId;
        int oldMapArg = mapArg;
        mapId = GLLib.readUByteBE(bytes, ptr++);
        mapArg = GLLib.readUByteBE(bytes, ptr++);
        dataA = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        dataB = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        if (oldMapId != mapId || oldMapArg != mapArg) {
            CGame.onMapChanged();
        }

        return ptr;
    }

    static void resetBag() {
        CGame.clearItems(bagItems);
    }

    /**
     * The first byte is the bag size, kept in CGame.bagSize, and the items follow it, hence ptr +
     * 1.
     */
    static int readBag(byte[] bytes, int ptr) {
        CGame.bagSize = GLLib.readUByteBE(bytes, ptr);
        return CGame.readItems(bagItems, bytes, ptr + 1, 0, 2);
    }

    static void resetStorage() {
        CGame.clearItems(storageItems);
    }

    /**
     * Same layout as readBag, but for storage and CGame.storageSize.
     */
    static int readStorage(byte[] bytes, int ptr) {
        CGame.storageSize = GLLib.readUByteBE(bytes, ptr);
        return CGame.readItems(storageItems, bytes, ptr + 1, 1, 0);
    }

    /**
     * With clearIds false the remembered ids survive, so refreshSlots can rebuild the bar from
     * them later.
     */
    static void resetShortcuts(boolean clearIds) {
        CGame.clearItems(shortcuts);
        if (clearIds) {
            CGame.clearIds(shortcutIds);
        }
    }

    /**
     * A count byte, then 3-byte records of a slot byte and an id ushort. Only slots 0 to 9 are
     * stored. Higher slots are read and dropped.
     */
    static int readShortcutIds(byte[] bytes, int ptr) {
        int count = GLLib.readUByteBE(bytes, ptr++);
        for (int i = 0; i < count; ++i) {
            int slot = GLLib.readUByteBE(bytes, ptr);
            ptr++;
            int id = GLLib.readUShortBE(bytes, ptr);
            ptr += 2;
            if (slot < 22 && slot < 10) {
                shortcutIds[slot] = id;
            }
        }

        return ptr;
    }

    /**
     * Skips a counted run: a count byte, then that many bytes read and discarded. It returns the
     * offset after them.
     */
    static int skipBytes(byte[] bytes, int ptr) {
        int count = GLLib.readUByteBE(bytes, ptr++);
        for (int i = 0; i < count; ++i) {
            GLLib.readByteBE(bytes, ptr);
            ptr++;
        }

        return ptr;
    }

    /**
     * Each new task takes the next free slot. It reads its state block, then its data section from
     * where the state ended, and update() runs before isTracked is checked, so the tracked count
     * sees the updated task. Slots already in use are passed over, and the loop ends once count
     * tasks are added or the table runs out.
     */
    static int readQuests(byte[] bytes, int ptr) {
        int count = GLLib.readUByteBE(bytes, ptr);
        ptr++;
        int added = 0;
        for (int i = 0; i < tasks.length && added != count; ++i) {
            if (tasks[i] == null) {
                tasks[i] = new Task();
                added++;
                int next = tasks[i].readState(bytes, ptr);
                ptr = tasks[i].readDataSection(bytes, next);
                tasks[i].update();
                if (tasks[i].isTracked()) {
                    CGame.trackedQuestCount++;
                }
            }
        }

        return ptr;
    }

    /**
     * For packed 0x00050003, markers[3] is 3 and markers[4] is 5. The shift is signed, so a top
     * half of 0x8000 or more gives a negative markers[4]. Three single bytes follow.
     */
    int readMarkers(byte[] bytes, int ptr) {
        // markers 3 and 4 share one int, 16 bits each
        int packed = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        markers[3] = 0xffff & packed;
        markers[4] = packed >> 16;
        markers[0] = GLLib.readUByteBE(bytes, ptr++);
        markers[1] = GLLib.readUByteBE(bytes, ptr++);
        markers[2] = GLLib.readUByteBE(bytes, ptr++);
        return ptr;
    }

    int readGrowth(byte[] bytes, int ptr) {
        growRate = GLLib.readUByteBE(bytes, ptr++);
        jumpRate = GLLib.readUByteBE(bytes, ptr++);
        return ptr;
    }

    /**
     * Mount record with widths in bytes: id 2, profession 1, quality 1, exp 4, level 1, speed
     * bonus 1, type 1, time 2, mount exp 4, state 2, state percent 2, MP 4, stats 5, 6, 10, 8 and
     * 11 at 2 each, power 4, stat 31 at 4, stats 32, 33, 35, 34 and 36 at 2 each, then the name.
     * It writes into the character's own profession, exp, level and name fields.
     */
    int readMount(byte[] bytes, int ptr) {
        mountId = GLLib.readUShortBE(bytes, ptr);
        ptr += 2;
        profession = GLLib.readUByteBE(bytes, ptr++);
        mountQuality = GLLib.readUByteBE(bytes, ptr++);
        exp = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        level = GLLib.readUByteBE(bytes, ptr++);
        mountSpeedBonus = GLLib.readUByteBE(bytes, ptr++);
        mountType = GLLib.readUByteBE(bytes, ptr++);
        mountTime = GLLib.readUShortBE(bytes, ptr);
        ptr += 2;
        mountExp = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        mountState = GLLib.readUShortBE(bytes, ptr);
        ptr += 2;
        mountStatePercent = GLLib.readUShortBE(bytes, ptr);
        ptr += 2;
        setMp(GLLib.readIntBE(bytes, ptr));
        ptr += 4;
        setStat(5, GLLib.readUShortBE(bytes, ptr));
        ptr += 2;
        setStat(6, GLLib.readUShortBE(bytes, ptr));
        ptr += 2;
        setStat(10, GLLib.readUShortBE(bytes, ptr));
        ptr += 2;
        setStat(8, GLLib.readUShortBE(bytes, ptr));
        ptr += 2;
        setStat(11, GLLib.readUShortBE(bytes, ptr));
        ptr += 2;
        mountPower = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        setStat(31, GLLib.readIntBE(bytes, ptr));
        ptr += 4;
        setStat(32, GLLib.readUShortBE(bytes, ptr));
        ptr += 2;
        setStat(33, GLLib.readUShortBE(bytes, ptr));
        ptr += 2;
        setStat(35, GLLib.readUShortBE(bytes, ptr));
        ptr += 2;
        setStat(34, GLLib.readUShortBE(bytes, ptr));
        ptr += 2;
        setStat(36, GLLib.readUShortBE(bytes, ptr));
        ptr += 2;
        int namelen = GLLib.readByteBE(bytes, ptr) & 0xFF;
        if (namelen != 0) {
            name = GLLib.decodeWithCharset(bytes, ptr + 1, namelen - 1, "UTF-8");
            ptr += namelen;
        }

        ptr++;
        return ptr;
    }

    /**
     * Shop section: capacity and type bytes, a count byte, then count records of item id (2
     * bytes), quantity (2), price (4) and limit (4). All four arrays are sized by capacity and
     * replaced on each read, so indices from an earlier shop no longer apply.
     */
    int readShop(byte[] bytes, int ptr) {
        shopCapacity = GLLib.readUByteBE(bytes, ptr++);
        shopType = GLLib.readUByteBE(bytes, ptr++);
        shopItems = new Page[shopCapacity];
        shopQuantities = new int[shopCapacity];
        shopPrices = new int[shopCapacity];
        shopLimits = new int[shopCapacity];
        shopCount = GLLib.readUByteBE(bytes, ptr++);
        for (int i = 0; i < shopCount; ++i) {
            int itemId = GLLib.readUShortBE(bytes, ptr);
            ptr += 2;
            int quantity = GLLib.readUShortBE(bytes, ptr);
            ptr += 2;
            int price = GLLib.readIntBE(bytes, ptr);
            ptr += 4;
            int limit = GLLib.readIntBE(bytes, ptr);
            ptr += 4;
            // Each good gets the page of its class (Page.create: null for other classes); quantity,
            // price and limit are recorded for all.
            shopItems[i] = Page.create(itemId);
            if (shopItems[i] != null) {
                shopItems[i].amount = quantity;
            }
            shopQuantities[i] = quantity;
            shopPrices[i] = price;
            shopLimits[i] = limit;
        }

        return ptr;
    }

    /**
     * One-entry mount slot filled by CGame.readAbilities. getMountId prefers this entry over
     * mountId.
     */
    int readMountSlot(byte[] bytes, int ptr) {
        mounts = new SkillEntry[1];
        return CGame.readAbilities(mounts, bytes, ptr, 7, 0);
    }

    /**
     * Eleven fields: level as a ushort, then ten ints. The 4 bytes of the final int are added in
     * the return.
     */
    int readPet(byte[] bytes, int ptr) {
        petLevel = GLLib.readUShortBE(bytes, ptr);
        ptr += 2;
        petHp = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        petMp = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        petAttack = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        petDefense = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        petMagic = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        petResist = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        petSpeed = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        petDodge = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        petHit = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        petCrit = GLLib.readIntBE(bytes, ptr);
        return ptr + 4;
    }

    int readPetAttributes(byte[] bytes, int ptr) {
        petStrength = GLLib.readUByteBE(bytes, ptr++);
        petAgility = GLLib.readUByteBE(bytes, ptr++);
        petIntellect = GLLib.readUByteBE(bytes, ptr++);
        return ptr;
    }

    /**
     * Ride record: mount id ushort, quality byte, an ability id ushort and the name. mounts is
     * replaced with one empty slot, which is filled only when GameItem.classify puts the ability
     * id in class 9.
     */
    int readRide(byte[] bytes, int ptr) {
        mountId = GLLib.readUShortBE(bytes, ptr);
        ptr += 2;
        mountQuality = GLLib.readUByteBE(bytes, ptr++);
        int abilityId = GLLib.readUShortBE(bytes, ptr);
        ptr += 2;
        int namelen = GLLib.readByteBE(bytes, ptr) & 0xFF;
        if (namelen != 0) {
            name = GLLib.decodeWithCharset(bytes, ptr + 1, namelen - 1, "UTF-8");
            ptr += namelen;
        }

        ptr++;
        mounts = new SkillEntry[1];
        if (GameItem.classify(abilityId) == 9) {
            mounts[0] = new SkillEntry(abilityId, -1);
        }

        return ptr;
    }

    /**
     * Two length-prefixed names, master then partner, then a count byte and that many pupil names.
     * Every pupil name is read to keep the offset aligned, but only the first four are kept, and
     * pupilCount is capped at 4, so a count of 6 gives 4.
     */
    int readRelations(byte[] bytes, int ptr) {
        int namelen = GLLib.readByteBE(bytes, ptr) & 0xFF;
        if (namelen != 0) {
            masterName = GLLib.decodeWithCharset(bytes, ptr + 1, namelen - 1, "UTF-8");
            ptr += namelen;
        }

        ptr++;
        namelen = GLLib.readByteBE(bytes, ptr) & 0xFF;
        if (namelen != 0) {
            partnerName = GLLib.decodeWithCharset(bytes, ptr + 1, namelen - 1, "UTF-8");
            ptr += namelen;
        }

        ptr++;
        pupilNames = new String[4];
        int count = GLLib.readUByteBE(bytes, ptr++);
        for (int i = 0; i < count; ++i) {
            namelen = GLLib.readByteBE(bytes, ptr) & 0xFF;
            if (namelen != 0) {
                String pupil = GLLib.decodeWithCharset(bytes, ptr + 1, namelen - 1, "UTF-8");
                if (i < pupilNames.length) {
                    pupilNames[i] = pupil;
                }
                ptr += namelen;
            }

            ptr++;
        }

        pupilCount = Math.min(count, pupilNames.length);
        return ptr;
    }

    /**
     * buffs is replaced with 18 empty slots and refilled through addBuff from 6-byte records: an
     * id ushort and seconds as an int. addBuff also sets the effect bits in stat 23.
     */
    int readBuffs(byte[] bytes, int ptr) {
        int count = GLLib.readUByteBE(bytes, ptr++);
        buffs = null;
        buffs = new Codes[18];
        for (int i = 0; i < count; ++i) {
            int id = GLLib.readUShortBE(bytes, ptr);
            ptr += 2;
            int seconds = GLLib.readIntBE(bytes, ptr);
            ptr += 4;
            addBuff(id, seconds);
        }

        return ptr;
    }

    /**
     * A count byte, then that many ints. isBitSet and setBit read them 32 bits at a time, most
     * significant bit first.
     */
    int readFlagBits(byte[] bytes, int ptr) {
        int count = GLLib.readUByteBE(bytes, ptr++);
        flagArr = new int[count];
        for (int i = 0; i < count; ++i) {
            flagArr[i] = GLLib.readIntBE(bytes, ptr);
            ptr += 4;
        }

        return ptr;
    }

    /**
     * Like readBuffs, but with ids only, 2 bytes each. They are added with seconds -1, which
     * addBuff stores as a timer of -1000.
     */
    int readBuffIds(byte[] bytes, int ptr) {
        int count = GLLib.readUByteBE(bytes, ptr++);
        buffs = null;
        buffs = new Codes[18];
        for (int i = 0; i < count; ++i) {
            int id = GLLib.readUShortBE(bytes, ptr);
            ptr += 2;
            addBuff(id, -1);
        }

        return ptr;
    }

    /**
     * Reads the note length byte and hands the text to readNote, then finds the flag block.
     * dataBits is cleared and refilled from a count byte and that many flag bytes, each mapped
     * through CGame.flagIndex to its slot, and dataCount becomes the received count.
     */
    int readNoteAndFlags(byte[] bytes, int ptr) {
        noteLength = GLLib.readUByteBE(bytes, ptr);
        ptr++;
        readNote(noteLength, bytes, ptr);
        int next = GLLib.readByteBE(bytes, ptr) + 1 + ptr;
        if (dataBits == null) {
            dataBits = new byte[CGame.flagCount];
        }

        for (int i = 0; i < dataBits.length; ++i) {
            dataBits[i] = 0;
        }

        dataCount = GLLib.readUByteBE(bytes, next);
        next++;
        for (int i = 0; i < dataCount; ++i) {
            int flag = GLLib.readUByteBE(bytes, next);
            next++;
            dataBits[CGame.flagIndex(flag)] = 1;
        }

        return next;
    }

    public final int getNpcId() {
        return npcId;
    }

    public final int getActionState() {
        return actionState;
    }

    public final void setActionState(int actionState) {
        this.actionState = actionState;
    }

    public final String getName() {
        return name;
    }

    /**
     * Builds the overhead text for this character. The cached text is returned when flags match
     * the last call, flag bit 9 is clear and CGame.getDisplayType(npcId) is -1. Otherwise the text
     * is rebuilt and bit 9 cleared. Parts are added in order: highlight mark, guild title (4),
     * note (8), mode (0x20), markers (0x10), name (1), battle icon (0x40 or 0x80), extra icon
     * (flag bit 12). Flags 0x100, 0x200 and 0x400 then replace or prefix the whole text.
     */
    public String getInfoText(int flags) {
        String result;
        if (flags == cachedInfoFlags && !hasFlag(9) && CGame.getDisplayType(npcId) == -1) {
            result = infoText;
        } else {
            clearFlag(9);
            infoText = "";
            if (isHighlighted()) {
                String mark = CGame.getText(794) + CGame.getText(1249) + CGame.getText(795);
                infoText = infoText + mark;
            }

            String title;
            boolean newLine;
            // The guild title and the note leave newLine true, so the next part starts on a new
            // line. Mode, markers, name and the battle icon set it false, so the part after them
            // joins the same line. For example, flags 0x21 with a mode text and a name put both on
            // one line.
            if ((flags & 4) != 0 && (title = getGuildTitle()) != null) {
                // The rank text id counts down from 914: rank 1 uses text 913 and rank 2 uses text
                // 912. Rank 0 shows the title alone.
                String line = CGame.colorize(guildRank != 0 ? title + "-" + CGame.getText(914 - guildRank) : title, 6, false);
                infoText = infoText + line;
                newLine = true;
            } else {
                newLine = false;
            }

            if ((flags & 8) != 0) {
                String text = getNote();
                if (text != null) {
                    String line = CGame.colorize(text, 5, false);
                    infoText = infoText + (newLine ? "\n" : "") + line;
                    newLine = true;
                }
            }

            if ((flags & 0x20) != 0) {
                String line = getModeText();
                if (line != null) {
                    infoText = infoText + (newLine ? "\n" : "") + line;
                    newLine = false;
                }
            }

            if ((flags & 0x10) != 0) {
                String line = getMarkerText();
                if (line != null) {
                    infoText = infoText + (newLine ? "\n" : "") + line;
                    newLine = false;
                }
            }

            if ((flags & 1) != 0) {
                String line = getName();
                if (line != null) {
                    infoText = infoText + (newLine ? "\n" : "") + line;
                    newLine = false;
                }
            }

            // The battle icon appears only in a fight or team scene, never on the player's own
            // state, and only for a character of another faction.
            if (((flags & 0x40) != 0 || (flags & 0x80) != 0) && (CGame.isFightScene() || CGame.isTeamScene())
                    && this != Unit.player.state && !isSameFaction()) {
                String line = getBattleIcon();
                if (line != null) {
                    infoText = infoText + (newLine ? "\n" : "") + line;
                    newLine = false;
                }
            }

            if (hasFlag(12)) {
                String line = getExtraIcon();
                if (line != null) {
                    infoText = infoText + (newLine ? "\n" : "") + line;
                }
            }

            // Flag 0x100 replaces everything built so far with CGame.describe when that gives
            // non-empty text. Flag 0x200 replaces it outright, with an empty string when there is
            // no extra info.
            if ((flags & 0x100) != 0) {
                String described = CGame.describe(this);
                if (!CGame.isEmpty(described)) {
                    infoText = described;
                }
            }

            if ((flags & 0x200) != 0) {
                infoText = CGame.isEmpty(CGame.getExtraInfo()) ? "" : "\n" + CGame.getExtraInfo();
            }

            // Display types 0 to 3 replace the text with a header or footer string. Types 4 and 7
            // put a range or percent line above the existing text, and types 5 and 6 replace it
            // with the left or right score list. Any display type other than -1 also stops the
            // cache from being used.
            if ((flags & 0x400) != 0) {
                int displayType = CGame.getDisplayType(npcId);
                if (displayType == 0) {
                    infoText = CGame.headerTexts[0];
                } else if (displayType == 1) {
                    infoText = CGame.footerTexts[0];
                } else if (displayType == 2) {
                    infoText = CGame.headerTexts[1];
                } else if (displayType == 3) {
                    infoText = CGame.footerTexts[1];
                } else if (displayType == 4) {
                    infoText = CGame.formatRange(CGame.rangeStart, CGame.rangeEnd) + "\n" + infoText;
                } else if (displayType == 5) {
                    infoText = CGame.formatScoreList(CGame.leftNames, CGame.leftScores, CGame.leftCount, false);
                } else if (displayType == 6) {
                    infoText = CGame.formatScoreList(CGame.rightNames, CGame.rightScores, CGame.rightCount, true);
                } else if (displayType == 7) {
                    infoText = CGame.formatPercent(CGame.progress, 100) + "\n" + infoText;
                }
            }

            // Size is measured only for non-empty text. For empty text the width becomes 0 and
            // textHeight keeps its old value.
            if (!CGame.isEmpty(infoText)) {
                CGame.fonts[0].prepareMetrics(infoText);
                textWidth = CFont.getTextWidth();
                textHeight = CFont.getTextHeight();
            } else {
                textWidth = 0;
            }

            cachedInfoFlags = flags;
            result = infoText;
        }

        return result;
    }

    /**
     * getHp, getMp and getMaxHp read the split 32-bit keys 0, 2 and 24 through this method, with
     * setStat as the matching writer.
     */
    final int getStat(int index) {
        return CGame.unpackStat(stats, index);
    }

    final int getHp() {
        return getStat(0);
    }

    int getMp() {
        return getStat(2);
    }

    final int getAttack() {
        return getStat(4);
    }

    final int getDefense() {
        return getStat(5);
    }

    final int getPower() {
        return getStat(28);
    }

    final void setMountExp(int mountExp) {
        this.mountExp = mountExp;
    }

    final int getMountQuality() {
        return mountQuality;
    }

    final void setMountQuality(int mountQuality) {
        this.mountQuality = mountQuality;
    }

    final int getMountSpeedBonus() {
        return mountSpeedBonus;
    }

    final void setMountSpeedBonus(int mountSpeedBonus) {
        this.mountSpeedBonus = mountSpeedBonus;
    }

    final int getMountType() {
        return mountType;
    }

    final void setMountType(int mountType) {
        this.mountType = mountType;
    }

    final int getMountTime() {
        return mountTime;
    }

    final void setMountTime(int mountTime) {
        this.mountTime = mountTime;
    }

    final void setMountState(int mountState) {
        this.mountState = mountState;
    }

    final void setMountStatePercent(int mountStatePercent) {
        this.mountStatePercent = mountStatePercent;
    }

    final void setMountPower(int mountPower) {
        this.mountPower = mountPower;
    }

    final int getScoreBase() {
        return getStat(29);
    }

    final int getScoreBonus() {
        return getStat(30);
    }

    final int getShopCount() {
        return shopCount;
    }

    final int getShopCapacity() {
        return shopCapacity;
    }

    final void setShopCount(int shopCount) {
        this.shopCount = shopCount;
    }

    final int getProfessionCount() {
        return counts[profession];
    }

    final long getExp() {
        return exp;
    }

    final long getExpMax() {
        return expMax;
    }

    /**
     * When the form ability is usable (canDodge), the model comes from stat 17. Otherwise it comes
     * from stat 16.
     */
    int getModel() {
        return canDodge() ? getSpecialModel() : getNormalModel();
    }

    final int getNormalModel() {
        return getStat(16);
    }

    final int getSpecialModel() {
        return getStat(17);
    }

    void setFlag(int num) {
        flagBits |= 1 << num;
    }

    void clearFlag(int num) {
        flagBits &= ~(1 << num);
    }

    final boolean hasFlag(int num) {
        return (flagBits & (1 << num)) != 0;
    }

    final void setFlagBit(int num, boolean set) {
        if (set) {
            setFlag(num);
        } else {
            clearFlag(num);
        }
    }

    /**
     * Stores the page and its key together, with 0 as the id of an empty entry, so refreshSlots
     * can rebuild the entry later.
     */
    static final void setSlot(int n, Page item) {
        shortcuts[n] = item;
        shortcutIds[n] = item == null ? 0 : item.getKey();
    }

    /**
     * Puts the page in the first empty entry of all ten, across both groups. When all ten are
     * full, nothing is stored.
     */
    static final void addSlot(Page item) {
        for (int i = 0; i < 10; ++i) {
            if (shortcuts[i] == null) {
                setSlot(i, item);
                break;
            }
        }
    }

    static final boolean hasSlot(int slot) {
        return hasSlotAt(activeGroup, slot);
    }

    static final boolean hasSlotAt(int group, int slot) {
        return shortcuts[group * 5 + slot] != null;
    }

    /**
     * The slot methods without a group use activeGroup. The At variants compute entry group * 5 +
     * slot, and all but hasSlotAt and slotItemAt call into the page, which must not be null.
     */
    static final int slotBounds(int slot, Unit unit) {
        return slotBoundsAt(activeGroup, slot, unit);
    }

    static final int slotBoundsAt(int group, int slot, Unit unit) {
        return shortcuts[group * 5 + slot].apply(unit);
    }

    static final int slotTile(int slot) {
        return slotTileAt(activeGroup, slot);
    }

    static final int slotTileAt(int group, int slot) {
        return shortcuts[group * 5 + slot].getPosY();
    }

    static final Page slotItem(int slot) {
        return slotItemAt(activeGroup, slot);
    }

    /**
     * Codes 8 to 14 refer to slot code - 8 of the active group, so 10 reads slot 2. An empty slot
     * gives 0, and any other code gives -1.
     */
    static final int slotLevel(int slot) {
        if (slot >= 8 && slot <= 14) {
            Page item = slotItem(slot - 8);
            return item == null ? 0 : item.getKey();
        }
        return -1;
    }

    static final Page slotItemAt(int group, int slot) {
        return shortcuts[group * 5 + slot];
    }

    /**
     * Increments, then wraps: 0 becomes 1 and 1 becomes 0.
     */
    static final void toggleGroup() {
        activeGroup = ++activeGroup % 2;
    }

    int getGroup() {
        return activeGroup;
    }

    /**
     * Only skills in default mode are handled. Each bar entry holding this exact object is
     * replaced by the first bag skill with the same key and a positive amount, which can be the
     * object itself, or by null when none is left.
     */
    static void removeSlotItem(Skill item) {
        if (item == null || !item.isDefaultMode()) {
            return;
        }
        for (int i = 0; i < shortcuts.length; ++i) {
            if (shortcuts[i] == item) {
                shortcuts[i] = findSkill(item.getKey());
            }
        }
    }

    /**
     * Puts the skill back into every empty bar entry whose remembered id equals its key. Entries
     * that hold another page are left alone.
     */
    static void restoreSlotItem(Skill item) {
        if (item == null || !item.isDefaultMode()) {
            return;
        }
        for (int i = 0; i < 10; ++i) {
            if (shortcuts[i] == null && shortcutIds[i] == item.getKey()) {
                shortcuts[i] = item;
            }
        }
    }

    /**
     * Rebuilds all ten entries from shortcutIds through findItem. An id whose page is not found
     * gives an empty entry.
     */
    static void refreshSlots() {
        for (int i = 0; i < 10; ++i) {
            shortcuts[i] = findItem(shortcutIds[i]);
        }
    }

    /**
     * Returns the first bag skill with this key and a positive amount, so emptied stacks are
     * passed over. It returns null when none match.
     */
    static Skill findSkill(int id) {
        for (int i = 0; i < bagItems.length; ++i) {
            if (bagItems[i] != null && bagItems[i].isSkill() && bagItems[i].getKey() == id && ((Skill) bagItems[i]).getAmount() > 0) {
                return (Skill) bagItems[i];
            }
        }

        return null;
    }

    /**
     * The group methods match on getPriority instead of the key. The index version returns the
     * first matching bag slot, and countSkillsByGroup sums the amounts of all matches.
     * countSkillsById sums amounts by key, while countGameItemsById counts one per matching entry.
     */
    static int findSkillIndexByGroup(int id) {
        for (int i = 0; i < bagItems.length; ++i) {
            if (bagItems[i] != null && bagItems[i].isSkill() && bagItems[i].getPriority() == id && ((Skill) bagItems[i]).getAmount() > 0) {
                return i;
            }
        }

        return -1;
    }

    static int countSkillsByGroup(int id) {
        int count = 0;
        for (int i = 0; i < bagItems.length; ++i) {
            if (bagItems[i] != null && bagItems[i].isSkill() && bagItems[i].getPriority() == id && ((Skill) bagItems[i]).getAmount() > 0) {
                count += ((Skill) bagItems[i]).getAmount();
            }
        }

        return count;
    }

    static int countSkillsById(int id) {
        int count = 0;
        for (int i = 0; i < bagItems.length; ++i) {
            if (bagItems[i] != null && bagItems[i].isSkill() && bagItems[i].getKey() == id && ((Skill) bagItems[i]).getAmount() > 0) {
                count += ((Skill) bagItems[i]).getAmount();
            }
        }

        return count;
    }

    static int countGameItemsById(int id) {
        int count = 0;
        for (int i = 0; i < bagItems.length; ++i) {
            if (bagItems[i] != null && bagItems[i].isGameItem() && bagItems[i].getKey() == id) {
                ++count;
            }
        }

        return count;
    }

    static Page findItem(int id) {
        Page[] pack;
        // Classes 2, 3 and 9 live in bagItems and class 4 in skillList. Any other class returns
        // null.
        switch (GameItem.classify(id)) {
            case 2:
            case 3:
            case 9:
                pack = bagItems;
                break;
            case 4:
                pack = skillList;
                break;
            default:
                return null;
        }

        if (pack == null) {
            return null;
        }

        for (int i = 0; i < pack.length; ++i) {
            // Matches on the key, as findSkillListEntry does.
            if (pack[i] != null && pack[i].getKey() == id) {
                return pack[i];
            }
        }

        return null;
    }

    static EntityTable findSkillListEntry(int id) {
        if (skillList == null) {
            return null;
        }

        for (int i = 0; i < skillList.length; ++i) {
            if (skillList[i] != null && skillList[i].getKey() == id) {
                return skillList[i];
            }
        }

        return null;
    }

    /**
     * Four buff ids map to effect bits of stat 23, namely bits 0, 11, 12 and 10 in case order, and
     * other ids set no bit. The buff goes in the first free slot of 18, with seconds turned into
     * milliseconds, so 30 becomes 30000. When all slots are taken, the effect bit is still set but
     * no entry is stored.
     */
    void addBuff(int id, int seconds) {
        if (buffs == null) {
            buffs = new Codes[18];
        }

        int effectFlag;
        switch (id) {
            case 33098:
                effectFlag = 0;
                break;
            case 33603:
                effectFlag = 11;
                break;
            case 33607:
                effectFlag = 12;
                break;
            case 34072:
                effectFlag = 10;
                break;
            default:
                effectFlag = -1;
                break;
        }

        if (effectFlag != -1) {
            setStat(23, 1 << effectFlag | getStat(23));
        }

        for (int i = 0; i < 18; ++i) {
            if (buffs[i] == null) {
                buffs[i] = new Codes(id, i, seconds * 1000);
                break;
            }
        }
    }

    /**
     * Changes only the first entry with this id: its count, its timer in milliseconds, and a
     * cleared text so the text is rebuilt. It does nothing when there are no buffs or no match.
     */
    void updateBuff(int id, int value, int seconds) {
        if (buffs == null) {
            return;
        }

        for (int i = 0; i < 18; ++i) {
            if (buffs[i] != null && buffs[i].code == id) {
                buffs[i].count = value;
                buffs[i].timer = seconds * 1000;
                buffs[i].setText((String) null);
                return;
            }
        }
    }

    /**
     * Clears the effect bit that addBuff set, then removes every entry with this id. When this is
     * the player's state, panel 6 is refreshed once per removed entry.
     */
    void removeBuff(int id) {
        int effectFlag;
        switch (id) {
            case 33098:
                effectFlag = 0;
                break;
            case 33603:
                effectFlag = 11;
                break;
            case 33607:
                effectFlag = 12;
                break;
            case 34072:
                effectFlag = 10;
                break;
            default:
                effectFlag = -1;
                break;
        }

        if (effectFlag != -1) {
            setStat(23, ~(1 << effectFlag) & getStat(23));
        }

        if (buffs != null) {
            for (int i = 0; i < 18; ++i) {
                if (buffs[i] != null && buffs[i].getCode() == id) {
                    buffs[i] = null;
                    if (this == Unit.player.state) {
                        CGame.refreshPanel(6);
                    }
                }
            }
        }
    }

    /**
     * The effect bits in stat 23 are left as they are. buffs becomes null, so addBuff allocates a
     * new array next time.
     */
    void clearBuffs() {
        if (buffs != null) {
            for (int i = 0; i < 18; ++i) {
                buffs[i] = null;
            }
            buffs = null;
            if (this == Unit.player.state) {
                CGame.refreshPanel(6);
            }
        }
    }

    /**
     * Ticks every stored buff and lowers the show timer that nextBuff uses. When buffs is null the
     * show timer is not lowered.
     */
    void updateBuffs() {
        if (buffs != null) {
            for (int i = 0; i < 18; ++i) {
                if (buffs[i] != null) {
                    buffs[i].tickTimer();
                }
            }
            buffShowTimer -= GLLib.frameTime;
        }
    }

    Codes nextBuff() {
        if (buffs == null) {
            return null;
        }

        // rotate to the next active buff once the current one has been shown long enough
        if (buffs[buffCursor] == null || buffShowTimer <= 0) {
            // Scans forward from the slot after the cursor, wrapping at 18, and stops at the first
            // filled slot or on reaching the cursor again. For example, cursor 0 with entries in
            // slots 0 and 3 checks slots 1, 2 and 3 and moves to 3. With only slot 0 filled, the
            // cursor stays and the timer restarts at 1000.
            for (int i = (buffCursor + 1) % 18; i != buffCursor; ++i, i %= 18) {
                if (buffs[i] != null) {
                    buffCursor = i;
                    break;
                }
            }
            if (buffs[buffCursor] != null) {
                buffShowTimer = 1000;
            }
        }

        return buffs[buffCursor];
    }

    final int getStatusLow() {
        return statusBits & 3;
    }

    /**
     * Replaces bits 0-1 with the low two bits of value, so a value of 6 stores 2.
     */
    final void setStatusLow(int value) {
        statusBits &= ~3;
        statusBits |= value & 3;
    }

    final int getStatusGroup() {
        return statusBits & 0x1f800;
    }

    /**
     * The group is written in place, so value must already be shifted into bits 11-16, as
     * getStatusGroup returns it.
     */
    final void setStatusGroup(int value) {
        statusBits &= ~0x1f800;
        statusBits |= 0x1f800 & value;
    }

    final int getStatusBit(int bit) {
        return statusBits >> bit & 1;
    }

    final void setStatusBit(int bit, boolean set) {
        if (set) {
            statusBits |= 1 << bit;
        } else {
            statusBits &= ~(1 << bit);
        }
    }

    final boolean isStatusBit5() {
        return getStatusBit(5) > 0;
    }

    final boolean isStatusBit6() {
        return getStatusBit(6) > 0;
    }

    final boolean isStatusBit7() {
        return getStatusBit(7) > 0;
    }

    final boolean isStatusBit17() {
        return getStatusBit(17) > 0;
    }

    final boolean isStatusBit10() {
        return getStatusBit(10) > 0;
    }

    final boolean isStatusBit11() {
        return getStatusBit(11) > 0;
    }

    final boolean isStatusBit12() {
        return getStatusBit(12) > 0;
    }

    final boolean isStatusBit13() {
        return getStatusBit(13) > 0;
    }

    final boolean isStatusBit14() {
        return getStatusBit(14) > 0;
    }

    final boolean isStatusBit15() {
        return getStatusBit(15) > 0;
    }

    final boolean isStatusBit16() {
        return getStatusBit(16) > 0;
    }

    static final void setFlagMask(int mask) {
        flagMask = mask;
    }

    static final boolean hasFlagMask(int mask) {
        return (flagMask & mask) != 0;
    }

    /**
     * Setting a mode marks it as set (flag 8) and forces getInfoText to rebuild.
     */
    public final void setMode(int value) {
        mode = value;
        setFlag(8);
        markInfoDirty();
    }

    final boolean isModeTwo() {
        return mode == 2;
    }

    final int getMarker(int index) {
        return markers[index];
    }

    final int getThirdMarker() {
        return markers[2];
    }

    final int getSecondMarker() {
        return markers[1];
    }

    final int getFirstMarker() {
        return markers[0];
    }

    final int getFifthMarker() {
        return markers[4];
    }

    /**
     * Marker 3 has no case, so hasMarker(3) is false whatever its value.
     */
    boolean hasMarker(int index) {
        switch (index) {
            case 0:
                return getFirstMarker() > 0;
            case 1:
                return getSecondMarker() > 0;
            case 2:
                return getThirdMarker() > 0;
            case 4:
                return getFifthMarker() > 0;
            default:
                return false;
        }
    }

    /**
     * Icons are added in the order marker 4, 2, 1, 0. Markers 4, 1 and 0 pass their value to the
     * icon. Marker 2 picks icon 27 for value 1 and icon 26 for value 2, and adds nothing for other
     * values.
     */
    final String getMarkerText() {
        String str = "";
        if (markers != null) {
            if (markers[4] > 0) {
                str += CGame.formatIcon(null, -1, false, 1, 13, markers[4]);
            }
            if (markers[2] > 0) {
                if (markers[2] == 1) {
                    str += CGame.formatIcon(null, -1, false, 1, 27, 0);
                }
                if (markers[2] == 2) {
                    str += CGame.formatIcon(null, -1, false, 1, 26, 0);
                }
            }
            if (markers[1] > 0) {
                str += CGame.formatIcon(null, -1, false, 1, 9, markers[1]);
            }
            if (markers[0] > 0) {
                str += CGame.formatIcon(null, -1, false, 1, 11, markers[0]);
            }
        }

        return str;
    }

    public final String getModeText() {
        return CGame.showsMode(this) ? CGame.getModeName(mode) : null;
    }

    /**
     * Keys 64 and above are ignored. For the 32-bit keys, 70000 is stored as 4464 at the key and 1
     * at key + 1, since 70000 = 65536 + 4464. Key 23, the buff mask, marks the first-buff cache
     * dirty only when the value changes.
     */
    void setStat(int key, int value) {
        if (key < 64) {
            switch (key) {
                // 32-bit values stored as two 16-bit halves
                case 0:
                case 2:
                case 24:
                case 26:
                    stats[key] = value & 0xffff;
                    stats[key + 1] = value >> 16 & 0xffff;
                    break;
                case 23:
                    if (value != stats[key]) {
                        firstBuffDirty = true;
                    }
                    stats[key] = value;
                    break;
                default:
                    stats[key] = value;
                    break;
            }
        }
    }

    final void setHp(int value) {
        setStat(0, value);
    }

    final void setMp(int value) {
        setStat(2, value);
    }

    final void setAttack(int value) {
        setStat(4, value);
    }

    final void setDefense(int value) {
        setStat(5, value);
    }

    // Stats 24 and 26, the two 32-bit pairs beside HP and MP, hold the maximum HP and MP.
    final int getMaxHp() {
        return getStat(24);
    }

    final void setMaxHp(int value) {
        setStat(24, value);
    }

    final void setMaxMp(int value) {
        setStat(26, value);
    }

    /**
     * checkRiding(true) asks only for a set form ability. With a bonus of 50 the speed is 64 * 150
     * / 100 = 96, and without a set form ability it stays 64.
     */
    int getSpeed() {
        // A ridden mount adds its speed bonus, in percent.
        return checkRiding(true) ? WALK_SPEED * (100 + mountSpeedBonus) / 100 : WALK_SPEED;
    }

    /**
     * Enters the map at index of the map records, at the spawn point mapArg; the player unit goes along.
     */
    void loadMap(int index) {
        short id = (short) MapLayer.getId(index);
        CGame.enterMap(id, id, (short) mapArg);
        CGame.bringPlayer();
    }

    /**
     * A pet's own record (readPet, petLevel -1 until one is read) gives the HP and MP of the
     * follower that shows it.
     */
    void tickLinked() {
        if (petLevel >= 0) {
            setHp(petHp);
            setMp(petMp);
        }
    }

    /**
     * Takes two bytes from the low 16 bits: 0x0201 gives statA 1 and statB 2. setHighStats does
     * the same for statC and statD.
     */
    static void setLowStats(int packed) {
        statA = packed & 0xff;
        statB = packed >> 8 & 0xff;
    }

    static void setHighStats(int packed) {
        statC = packed & 0xff;
        statD = packed >> 8 & 0xff;
    }

    /**
     * Turns a display field code below 91 into text. Codes without a case give the raw stat when
     * below 64 and null otherwise. The map codes 68 to 73 also give null while mapId is 0.
     */
    String getFieldText(int code) {
        String string = null;
        if (code < 91) {
            switch (code) {
                case 12:
                case 13:
                case 14:
                case 15:
                    string = CGame.formatNumber(getStat(code));
                    break;
                case 28:
                    string = Integer.toString(getPower());
                    break;
                case 29:
                    string = Integer.toString(getScoreBase() + getScoreBonus());
                    break;
                case 37:
                case 38:
                case 39:
                    string = CGame.formatNumber(getStat(code));
                    break;
                case 41:
                    string = Integer.toString(level);
                    break;
                case 42:
                    string = MapLayer.getName(MapLayer.findIndex(sceneId));
                    break;
                case 43:
                    string = name;
                    break;
                case 44:
                    // Exp is shown as a ratio scaled by 10000, so 250 of 1000 gives 2500. With
                    // expMax 0 the text is 100%, and showRawExp shows the exp value instead.
                    string = showRawExp ? CGame.formatNumber((int) exp)
                            : expMax == 0L ? "100%" : CGame.formatNumber((int) (exp * 10000L / expMax));
                    break;
                case 45:
                    string = Integer.toString(energy);
                    break;
                case 46:
                    string = Integer.toString(CGame.toLevel(activityExp));
                    break;
                case 47:
                    string = Integer.toString(prestige);
                    break;
                case 48:
                    string = CGame.getText(profession + 199);
                    break;
                case 49:
                    string = CGame.isEmpty(guildName) ? CGame.getText(748) : guildName;
                    break;
                case 50:
                    string = CGame.isEmpty(partnerName) ? CGame.getText(748) : partnerName;
                    break;
                case 51:
                    string = CGame.isEmpty(masterName) ? CGame.getText(748) : masterName;
                    break;
                case 52:
                    string = Integer.toString(contribution);
                    break;
                case 53:
                    string = Integer.toString(battleScore);
                    break;
                case 54:
                    string = Integer.toString(battleCount);
                    break;
                case 55:
                    string = Integer.toString(CGame.countBagItems());
                    break;
                case 56:
                    string = Integer.toString(CGame.bagSize);
                    break;
                case 57:
                    string = Integer.toString(CGame.countStorageItems());
                    break;
                case 58:
                    string = Integer.toString(CGame.storageSize);
                    break;
                case 59:
                    string = Integer.toString(CGame.bagSlots.length);
                    break;
                case 60:
                    string = Integer.toString(20);
                    break;
                case 61:
                    string = Integer.toString(CGame.storageSlots.length);
                    break;
                case 62:
                    string = Integer.toString(15);
                    break;
                case 63:
                    string = Integer.toString(fame);
                    break;
                case 64:
                    string = Integer.toString(donation);
                    break;
                case 65:
                    string = Integer.toString(reputation);
                    break;
                case 66:
                    string = Integer.toString(dataA);
                    break;
                case 67:
                    string = Integer.toString(dataB);
                    break;
                case 68:
                    if (mapId != 0) {
                        // Map texts are chosen by mapId from runs of consecutive text ids. mapId 1
                        // takes the first id of each run, for example 930 for this one.
                        string = CGame.getText(mapId + 930 - 1) + "(" + mapArg + ")";
                    }
                    break;
                case 69:
                    if (mapId != 0) {
                        string = CGame.getText(mapId + 933 - 1);
                    }
                    break;
                case 70:
                    if (mapId != 0) {
                        // Shows how many timers are still running out of all of them, so 5 timers
                        // with 2 ready give 3/5.
                        string = CGame.getText(mapId + 936 - 1) + Integer.toString(timers.length - countReadyTimers()) + "/"
                                + Integer.toString(timers.length);
                    }
                    break;
                case 71:
                    if (mapId != 0) {
                        string = CGame.getText(mapId + 939 - 1);
                    }
                    break;
                case 73:
                    if (mapId != 0) {
                        string = CGame.getText(mapId + 948 - 1);
                    }
                    break;
                case 74:
                    string = Integer.toString(guildMemberCount);
                    break;
                case 75:
                    string = getQualityText();
                    break;
                case 76:
                    string = Integer.toString(mountSpeedBonus) + "%";
                    break;
                case 77:
                    string = CGame.formatTime(mountTime);
                    break;
                case 78:
                    string = getStateText();
                    break;
                case 79:
                    string = Integer.toString(mountExp);
                    break;
                case 80:
                    string = getTypeName(mountType);
                    break;
                case 81:
                    string = Integer.toString(mountPower);
                    break;
                case 88:
                    string = Integer.toString(points);
                    break;
                case 89:
                    // Rank type 3 shows the same text used for an empty guild name instead of the
                    // number.
                    string = rankType == 3 ? CGame.getText(748) : Integer.toString(rankValue);
                    break;
                case 90:
                    string = getPetLevelText();
                    break;
                default:
                    if (code < 64) {
                        string = Integer.toString(getStat(code));
                    }
                    break;
            }
        }

        return string;
    }

    final int getTextWidth() {
        return textWidth;
    }

    String getBattleIcon() {
        return CGame.iconText(1, 22, 0);
    }

    String getExtraIcon() {
        return CGame.iconText(1, 25, 0);
    }

    /**
     * Roles 1 and 4 add different suffix texts to the guild name, role 2 uses the name alone, and
     * other roles give null, which leaves the guild line out of getInfoText.
     */
    final String getGuildTitle() {
        switch (guildRole) {
            case 1:
                return guildName + CGame.getText(2365);
            case 2:
                return guildName;
            case 4:
                return guildName + CGame.getText(2364);
            default:
                return null;
        }
    }

    /**
     * The length is stored first, and the note is read with that length. setNote then marks the
     * info text dirty.
     */
    void readNote(int length, byte[] bytes, int ptr) {
        setNoteLength(length);
        setNote(CGame.readString(bytes, ptr, noteLength));
    }

    final void setNote(String text) {
        note = text;
        markInfoDirty();
    }

    final String getNote() {
        return note;
    }

    final void setNoteLength(int length) {
        noteLength = length;
    }

    boolean isAllied(Character other) {
        return isAlliedGuild(other.guildId);
    }

    /**
     * Linear search of the allied list. It returns false when the list is absent.
     */
    boolean isAlliedGuild(int id) {
        if (alliedGuilds != null) {
            for (int i = 0; i < alliedGuilds.length; ++i) {
                if (id == alliedGuilds[i]) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Ids of 0 and below, or a missing dataBits, are ignored. The slot comes from CGame.flagIndex.
     */
    static void setDataFlag(int id) {
        if (dataBits == null || id <= 0) {
            return;
        }

        dataBits[CGame.flagIndex(id)] = 1;
        ++dataCount;
    }

    static void clearDataFlag(int id) {
        if (dataBits == null || id <= 0) {
            return;
        }

        dataBits[CGame.flagIndex(id)] = 0;
        --dataCount;
    }

    /**
     * Indexes dataBits with the id itself, for ids from 0 up to CGame.flagCount - 1. Other ids
     * read as unset.
     */
    static boolean hasDataFlag(int id) {
        return dataBits != null && id >= 0 && id < CGame.flagCount && dataBits[id] > 0;
    }

    final void setMasterName(String name) {
        masterName = name;
    }

    final void setPartnerName(String name) {
        partnerName = name;
    }

    /**
     * Counts the non-null names among the four. pupilNames must exist.
     */
    final void countPupils() {
        pupilCount = 0;
        for (int i = 0; i < 4; ++i) {
            if (pupilNames[i] != null) {
                ++pupilCount;
            }
        }
    }

    /**
     * Fills the first slot that is null or empty, then recounts. With four names present, the
     * pupil is not added.
     */
    final void addPupil(String pupil) {
        if (pupilNames == null) {
            pupilNames = new String[4];
        }
        for (int i = 0; i < 4; ++i) {
            if (pupilNames[i] == null || pupilNames[i].equals("")) {
                pupilNames[i] = pupil;
                countPupils();
                break;
            }
        }
    }

    /**
     * Removes only the first equal name, then recounts.
     */
    final void removePupil(String pupil) {
        if (pupilNames == null) {
            pupilNames = new String[4];
        }
        for (int i = 0; i < 4; ++i) {
            if (pupilNames[i] != null && pupilNames[i].equals(pupil)) {
                pupilNames[i] = null;
                countPupils();
                break;
            }
        }
    }

    /**
     * Returns the first item in slot order whose rank is below 90.
     */
    GameItem findWornEquipment() {
        if (equipment == null) {
            return null;
        }

        for (int i = 0; i < equipment.length; ++i) {
            if (equipment[i] != null && equipment[i].rank < 90) {
                return equipment[i];
            }
        }

        return null;
    }

    final int getBuffMask() {
        return getStat(23);
    }

    /**
     * The scan runs from bit 15 down and each match overwrites index, so the result is the lowest
     * set bit from 0 to 15. A mask of 0x0A00 (bits 9 and 11) gives 9. The value is cached until
     * stat 23 changes.
     */
    int getLastBuffIndex() {
        if (firstBuffDirty) {
            int index = -1;

            for (int i = 15; i >= 0; --i) {
                if ((getBuffMask() & 1 << i) != 0) {
                    index = i;
                }
            }

            firstBuffIndex = index;
            firstBuffDirty = false;
        }

        return firstBuffIndex;
    }

    /**
     * Both rank checks return false for rank 0 or 1. isRankAboveNext(i) needs a rank above i + 1:
     * with rank 3 it is true for i = 1 and false for i = 2. isRankAbove also needs i to be at
     * least 1.
     */
    boolean isRankAboveNext(int i) {
        if (guildRank <= 1) {
            return false;
        }

        return guildRank > i + 1;
    }

    boolean isRankAbove(int i) {
        if (guildRank <= 1 || i < 1) {
            return false;
        }

        return guildRank > i;
    }

    void setGuildRank(int index) {
        guildRank = index;
    }

    void setGuildRole(int role) {
        guildRole = role;
    }

    /**
     * -1 asks about this character's own rank, and any other value is checked directly. Rank 4 is
     * the leader rank either way.
     */
    boolean isLeaderRank(int rank) {
        if (rank == -1) {
            return guildRank == 4;
        }

        return rank == 4;
    }

    boolean inGuild() {
        return guildId != 0;
    }

    boolean isGuildOfficer() {
        return inGuild() && guildRank >= 2;
    }

    /**
     * Only the first CGame.bagSize entries count. A size of 0 or less makes the bag never full.
     */
    boolean isBagFull() {
        if (bagItems == null || CGame.bagSize <= 0) {
            return false;
        }

        for (int i = 0; i < CGame.bagSize; ++i) {
            if (bagItems[i] == null) {
                return false;
            }
        }

        return true;
    }

    final boolean isPrimarySubKind() {
        return subKind == 1;
    }

    void requestRefresh() {
        setFlag(10);
    }

    /**
     * Returns true once per request, because the refresh flag is cleared as it is read.
     */
    boolean consumeRefresh() {
        if (hasFlag(10)) {
            clearFlag(10);
            return true;
        }

        return false;
    }

    void setCooldown(int delay) {
        cooldown = delay;
    }

    /**
     * Lowers the cooldown by frame time and requests one refresh when it runs out. For example,
     * 500 ms with 16 ms frames expires on the 32nd tick.
     */
    void tickTimeout() {
        if (cooldown > 0) {
            cooldown -= GLLib.frameTime;
            if (cooldown <= 0) {
                requestRefresh();
            }
        }
    }

    boolean canDodge() {
        return checkRiding(false);
    }

    /**
     * With magicAttack true, only a set form ability in slot 4 is needed. With false, the cooldown
     * must also not be running, and in game state 7 there must be an active current battle.
     */
    boolean checkRiding(boolean magicAttack) {
        if (!magicAttack) {
            return CGame.gameState == 7
                    ? !(cooldown > 0 || getFormAbility() == null || getFormAbility().isUnset() || CGame.currentBattle == null || !CGame.currentBattle.isActive())
                    : !(cooldown > 0 || getFormAbility() == null || getFormAbility().isUnset());
        }

        return getFormAbility() != null && !getFormAbility().isUnset();
    }

    /**
     * getFormAbility must not be null here. mapAction reaches this only after canDodge has
     * confirmed the ability.
     */
    boolean isPrimaryForm() {
        return getFormAbility().getType() == 0;
    }

    SkillEntry getFormAbility() {
        if (abilities == null) {
            return null;
        }

        return abilities[4];
    }

    final boolean isFriend() {
        return hasFlag(0);
    }

    /**
     * name must not be null. It is compared with the player's partner name.
     */
    final boolean isPartnerOfPlayer() {
        return Unit.player.state.partnerName != null && name.equals(Unit.player.state.partnerName);
    }

    final boolean isSameGuild() {
        return guildId != 0 && guildId == Unit.player.state.guildId;
    }

    final boolean hasExtraStats() {
        return getStat(24) > 0 || getStat(26) > 0;
    }

    final boolean isFlag11Set() {
        return hasFlag(11);
    }

    final boolean isFlag17Set() {
        return hasFlag(17);
    }

    /**
     * Characters with the same factionId, the player's own state included, count as the same
     * faction. getInfoText uses this to hide the battle icon.
     */
    final boolean isSameFaction() {
        return factionId == Unit.player.state.factionId;
    }

    /**
     * Sets flag bits 0 to 2 by name from CGame's friend, blacklist and team lists.
     */
    void updateRelations() {
        setFlagBit(0, CGame.isFriend(name));
        setFlagBit(1, CGame.isBlacklisted(name));
        setFlagBit(2, CGame.isInTeam(name));
    }

    /**
     * The arrays are allocated only when one is missing. The loops then set all 35 cells of both
     * to -1, column by column.
     */
    void resetRewards() {
        if (rewardIds == null || rewardCounts == null) {
            rewardIds = new short[7][5];
            rewardCounts = new short[7][5];
        }

        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 7; ++j) {
                rewardIds[j][i] = -1;
                rewardCounts[j][i] = -1;
            }
        }
    }

    /**
     * pos must be a row from 0 to 6.
     */
    void resetRewardRow(int pos) {
        if (rewardIds == null || rewardCounts == null) {
            rewardIds = new short[7][5];
            rewardCounts = new short[7][5];
        }

        for (int i = 0; i < 5; ++i) {
            rewardIds[pos][i] = -1;
            rewardCounts[pos][i] = -1;
        }
    }

    /**
     * First comes a count byte and that many row codes, where code 21 is row 0, so code 23 is row
     * 2. Then come 3-byte entries (id byte, amount ushort), and entry i goes to column i of every
     * listed row. Codes outside 21..27 and entries past the fifth are read and dropped.
     */
    int readRewards(byte[] bytes, int ptr) {
        if (rewardIds == null || rewardCounts == null) {
            rewardIds = new short[7][5];
            rewardCounts = new short[7][5];
        }

        int num = GLLib.readByteBE(bytes, ptr) & 255;
        ptr++;
        int[] arr = new int[num];
        for (int i = 0; i < num; ++i) {
            arr[i] = (GLLib.readByteBE(bytes, ptr) & 255);
            ptr++;
        }

        int entries = (GLLib.readByteBE(bytes, ptr) & 255);
        ptr++;
        for (int i = 0; i < entries; ++i) {
            int val = GLLib.readUByteBE(bytes, ptr);
            ptr++;
            int amount = GLLib.readUShortBE(bytes, ptr);
            ptr += 2;
            for (int j = 0; j < num; ++j) {
                int row = arr[j] - 21;
                if (row >= 0 && row < rewardIds.length && row < rewardCounts.length
                        && i < rewardIds[row].length && i < rewardCounts[row].length) {
                    setReward(row, val, amount, i);
                }
            }
        }

        return ptr;
    }

    /**
     * Both values are cast to short, so an amount above 32767 is stored negative.
     */
    void setReward(int row, int itemId, int amount, int column) {
        if (rewardIds == null || rewardCounts == null) {
            rewardIds = new short[7][5];
            rewardCounts = new short[7][5];
        }

        rewardIds[row][column] = (short) itemId;
        rewardCounts[row][column] = (short) amount;
    }

    final void markInfoDirty() {
        setFlag(9);
    }

    final int getBuffCount() {
        if (buffs == null) {
            return 0;
        }

        int size = 0;
        for (int i = 0; i < buffs.length; ++i) {
            if (buffs[i] != null) {
                ++size;
            }
        }

        return size;
    }

    /**
     * Packs the non-null entries, in slot order, into a new array of exactly getBuffCount() items.
     */
    final Codes[] getBuffs() {
        Codes[] codes = new Codes[getBuffCount()];
        if (buffs != null) {
            for (int i = 0, j = 0; i < 18; ++i) {
                if (buffs[i] != null) {
                    codes[j++] = buffs[i];
                }
            }
        }

        return codes;
    }

    final Codes findBuff(int id) {
        if (buffs == null) {
            return null;
        }

        for (int i = 0; i < 18; ++i) {
            if (buffs[i] != null && buffs[i].code == id) {
                return buffs[i];
            }
        }

        return null;
    }

    final String getProfessionName() {
        return CGame.getText(profession + 199);
    }

    /**
     * When the form ability is usable, actions 0 and 1 become 7 and 8 for form type 0, or 9 and 10
     * otherwise. Other actions, and the case with no usable form, pass through unchanged.
     */
    int mapAction(int index) {
        if (canDodge()) {
            switch (index) {
                case 0:
                    index = (isPrimaryForm() ? 7 : 9);
                    break;
                case 1:
                    index = (isPrimaryForm() ? 8 : 10);
                    break;
            }
        }

        return index;
    }

    // bits are stored most significant first; out-of-range ids count as set
    boolean isBitSet(int id) {
        // Ids are shifted by one before lookup: id 0 reads the second bit from the top of
        // flagArr[0], id 31 reads the top bit of flagArr[1], and id -1 reads the very first bit.
        ++id;
        if (flagArr == null || id >= flagArr.length * 32 || id < 0) {
            return true;
        }

        int index = id / 32;
        int bitOffset = id % 32;
        return (flagArr[index] << bitOffset & Integer.MIN_VALUE) == Integer.MIN_VALUE;
    }

    /**
     * Ids outside the array are ignored here, while isBitSet reports them as set.
     */
    void setBit(int id) {
        ++id;
        if (flagArr == null || id >= flagArr.length * 32 || id < 0) {
            return;
        }
        int index = id / 32;
        int bitOffset = id % 32;
        // Integer.MIN_VALUE >>> bitOffset selects one bit counted from the most significant end,
        // matching isBitSet.
        flagArr[index] |= Integer.MIN_VALUE >>> bitOffset;
    }

    /**
     * Only the player's own state ages the shared timers, so other characters' ticks leave them
     * unchanged.
     */
    void updateTimers() {
        if (this == Unit.player.state && timers != null) {
            for (int i = 0; i < timers.length; ++i) {
                timers[i] -= GLLib.frameTime;
                if (timers[i] < 0) {
                    timers[i] = 0;
                }
            }
        }
    }

    /**
     * Returns -1 when the table is missing or the id is out of range. Otherwise it returns the
     * remaining time, which is 0 once the timer has expired.
     */
    static int getTimer(int id) {
        return (timers == null || id >= timers.length || id < 0) ? -1 : timers[id];
    }

    static boolean isTimerReady(int id) {
        return timers != null && id < timers.length && id >= 0 && timers[id] <= 0;
    }

    static int countReadyTimers() {
        if (timers == null) {
            return 0;
        }

        int size = 0;
        for (int i = 0; i < timers.length; ++i) {
            if (isTimerReady(i)) {
                ++size;
            }
        }

        return size;
    }

    boolean isHighlighted() {
        return highlighted;
    }

    /**
     * Marks the info text dirty only when the value actually changes.
     */
    void setHighlighted(boolean highlighted) {
        if (highlighted != this.highlighted) {
            markInfoDirty();
        }
        this.highlighted = highlighted;
    }

    /**
     * The first call creates the 11-entry id list filled with -1. While an update is pending (flag
     * 13), the ids are fetched from CGame, sprites are loaded when flag 14 is set, and a refresh
     * is requested. Every call then attaches each part whose id is not -1.
     */
    void applyEquipment() {
        if (equipmentIds == null) {
            equipmentIds = new byte[11];
            for (int i = 0; i < 11; ++i) {
                equipmentIds[i] = -1;
            }
        }

        if (hasFlag(13)) {
            clearFlag(13);
            int[] list = CGame.getEquipmentIds(this, true);
            for (int i = 0; i < 11; ++i) {
                // Ids are narrowed to a byte, and -1 survives the cast.
                equipmentIds[i] = (byte) list[i];
                if (hasFlag(14) && list[i] != -1) {
                    CGame.loadEquipmentSprite(i, list[i], true);
                }
            }

            requestRefresh();
        }

        for (int i = 0; i < 11; ++i) {
            if (equipmentIds[i] != -1) {
                CGame.attachEquipment(i, equipmentIds[i], 1);
            }
        }
    }

    /**
     * Only records the request. applyEquipment does the work on its next call.
     */
    final void requestEquipmentUpdate(boolean load) {
        setFlag(13);
        if (load) {
            setFlag(14);
        } else {
            clearFlag(14);
        }
    }

    /**
     * Same scheme as applyEquipment, using flags 15 and 16 and the single id from getMountId.
     */
    void applyMount() {
        if (hasFlag(15)) {
            clearFlag(15);
            if (hasFlag(16) && getMountId() != -1) {
                CGame.loadMount(getMountId(), true);
            }
        }

        if (getMountId() != -1) {
            CGame.attachMount(getMountId(), 1);
        }
    }

    final void requestMountUpdate(boolean load) {
        setFlag(15);
        if (load) {
            setFlag(16);
        } else {
            clearFlag(16);
        }
    }

    /**
     * Quality 2 gives scale 6, and quality outside 0..3 gives 1.
     */
    int getQualityScale() {
        return (mountQuality >= 0 && mountQuality < SCALES.length) ? SCALES[mountQuality] : 1;
    }

    static int getScale(int index) {
        return (index >= 0 && index < SCALES.length) ? SCALES[index] : 1;
    }

    final String getColoredName() {
        return CGame.colorize(name, getQualityScale(), false);
    }

    /**
     * An out-of-range quality shows the first description, but with scale 1.
     */
    String getQualityText() {
        return (mountQuality >= 0 && mountQuality < DESC_IDS.length) ? CGame.formatColored(CGame.getText(DESC_IDS[mountQuality]), getQualityScale(), false, -1, -1, 0, true) : CGame.formatColored(CGame.getText(DESC_IDS[0]), getQualityScale(), false, -1, -1, 0, true);
    }

    String getStateText() {
        return (mountState >= 0 && mountState < STATUS_IDS.length) ? CGame.formatColored(CGame.getText(STATUS_IDS[mountState]) + "(" + mountStatePercent + "%)", getStateSize(), false, -1, -1, 0, true) : CGame.formatColored(CGame.getText(STATUS_IDS[0]) + "(" + mountStatePercent + "%)", getStateSize(), false, -1, -1, 0, true);
    }

    int getStateSize() {
        return (mountState >= 0 && mountState < SIZES.length) ? SIZES[mountState] : 1;
    }

    static String getTypeName(int index) {
        return (index >= 0 && index < NAME_IDS.length) ? CGame.getText(NAME_IDS[index]) : CGame.getText(NAME_IDS[0]);
    }

    String getStatusText(boolean recruit) {
        return CGame.describeStatus(this, recruit);
    }

    String getProfileText() {
        return CGame.describeProfile(this);
    }

    String getPetLevelText() {
        return Integer.toString(petLevel) + CGame.getText(1644);
    }

    int getMountId() {
        // -1 is no mount (applyMount attaches none).
        int result = -1;
        int id = this.mountId;
        if (mounts != null && mounts[0] != null && !mounts[0].isUnset()) {
            result = mounts[0].getValue();
        } else if (id >= 0 && id < 30) {
            result = id;
        }

        return result;
    }

    int getShopType() {
        return shopType;
    }

    int getShopPrice(int i) {
        // The shop getters return -1 for an index outside the arrays, or before any shop has been
        // read.
        return (shopPrices == null || i < 0 || i >= shopPrices.length) ? -1 : shopPrices[i];
    }

    int getShopLimit(int i) {
        return (shopLimits == null || i < 0 || i >= shopLimits.length) ? -1 : shopLimits[i];
    }

    int getShopQuantity(int i) {
        return (shopQuantities == null || i < 0 || i >= shopQuantities.length) ? -1 : shopQuantities[i];
    }

    final boolean hasStatus(int bit) {
        return getStatusBit(bit) > 0;
    }

    /**
     * Needs HP above 0 and a status that CGame does not block.
     */
    boolean canAct() {
        return getHp() > 0 && !CGame.isBlockedStatus(status);
    }

    boolean isMoving() {
        return pathStep >= 0;
    }

    void setColorId(int colorId) {
        this.colorId = colorId;
    }

    // The skill pad is the shortcut bar: two groups of five remembered ids in shortcutIds.
    static boolean hasSkillPad() {
        return shortcutIds != null;
    }

    static boolean isOnFirstPad(int id) {
        return isOnPad(0, id);
    }

    static boolean isOnSecondPad(int id) {
        return isOnPad(1, id);
    }

    /**
     * Group 0 checks entries 0-4 and group 1 checks entries 5-9. shortcutIds must exist, which
     * hasSkillPad reports.
     */
    static boolean isOnPad(int group, int id) {
        for (int i = 0; i < 5; ++i) {
            if (shortcutIds[group * 5 + i] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bag total for a key: summed skill amounts plus one for each game item entry.
     */
    static int getBagCount(int id) {
        return countSkillsById(id) + countGameItemsById(id);
    }

    /**
     * Skills count by their amount, other pages as one each.
     */
    static int getStoredCount(int id) {
        int count = 0;
        for (int i = 0; storageItems != null && i < storageItems.length; ++i) {
            if (storageItems[i] != null && storageItems[i].getKey() == id) {
                count += storageItems[i].isSkill() ? ((Skill) storageItems[i]).getAmount() : 1;
            }
        }
        return count;
    }

    boolean hasEquipment() {
        if (equipment == null) {
            return false;
        }

        for (int i = 0; i < equipment.length; ++i) {
            if (equipment[i] != null) {
                return true;
            }
        }

        return false;
    }

    final boolean hasMountSlot() {
        return mounts != null && mounts[0] != null;
    }

    /**
     * Row layout: byte, int, int, byte, int, then a length-prefixed name. An out-of-range index,
     * or a row array that is missing or shorter than 5, is parsed into a scratch array, so the
     * offset still moves past the whole row.
     */
    int readTableRow(int i, byte[] bytes, int ptr) {
        boolean inRange = i >= 0 && i < tables.length && i < tableNames.length && tables[i] != null && tables[i].length >= 5;
        int[] row = inRange ? tables[i] : new int[5];
        row[0] = GLLib.readUByteBE(bytes, ptr);
        ++ptr;
        row[1] = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        row[2] = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        row[3] = GLLib.readUByteBE(bytes, ptr);
        ++ptr;
        row[4] = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        int num = GLLib.readByteBE(bytes, ptr) & 255;
        if (num != 0) {
            String rowName = GLLib.decodeWithCharset(bytes, ptr + 1, num - 1, "UTF-8");
            if (inRange) {
                tableNames[i] = rowName;
            }
            // Same name layout as readBasics: num + 1 bytes in all when num is non-zero.
            ptr += (1 + num);
        } else {
            ++ptr;
        }

        return ptr;
    }

    /**
     * i and j must be in range. The result is -1 only when the tables or that row are absent.
     */
    int getTableValue(int i, int j) {
        return (tables == null || tables[i] == null) ? -1 : tables[i][j];
    }

    /**
     * Returns this character's position in CGame.memberNames, matched by name, or -1. name must
     * not be null. findMemberIndex does the same for a given name.
     */
    int getMemberIndex() {
        if (CGame.memberNames != null) {
            for (int i = 0; i < CGame.memberNames.length; ++i) {
                if (name.equals(CGame.memberNames[i])) {
                    return i;
                }
            }
        }

        return -1;
    }

    static int findMemberIndex(String name) {
        if (CGame.memberNames != null) {
            for (int i = 0; i < CGame.memberNames.length; ++i) {
                if (name.equals(CGame.memberNames[i])) {
                    return i;
                }
            }
        }

        return -1;
    }

    void setTableValue(int i, int j, int value) {
        if (tables != null && tables[i] != null) {
            tables[i][j] = value;
        }
    }

    String getTableName(int equip) {
        return (tableNames == null) ? null : tableNames[equip];
    }

    void setTableName(int equip, String name) {
        if (tableNames != null) {
            tableNames[equip] = name;
        }
    }

    int getPetLevel() {
        return petLevel;
    }

    int getGrowRate() {
        return growRate;
    }

    int getJumpRate() {
        return jumpRate;
    }

    void setGrowth(int growRate, int jumpRate) {
        this.growRate = growRate;
        this.jumpRate = jumpRate;
    }

    int getMarkValue() {
        return markValue;
    }

    void setMarkValue(int i) {
        markValue = i;
    }

    /**
     * Allocates ten slots on first use, empties them, resets the pending id and tracked count, and
     * clears Task's pending state, so a new quest list starts from zero.
     */
    static void resetTasks() {
        if (tasks == null) {
            tasks = new Task[10];
        }

        for (int i = 0; i < tasks.length; ++i) {
            tasks[i] = null;
        }

        pendingId = -1;
        CGame.trackedQuestCount = 0;
        Task.clearPending();
    }

    static int findFreeTask() {
        for (int index = 0; index < tasks.length; ++index) {
            if (tasks[index] == null) {
                return index;
            }
        }

        return -1;
    }

    static int findTask(int id) {
        for (int index = 0; index < tasks.length; ++index) {
            if (tasks[index] != null && tasks[index].id == id) {
                return index;
            }
        }

        return -1;
    }

    /**
     * State 5 is also the state for which readTaskState and readTaskUpdate send event 1.
     */
    static int findFinishedTask() {
        for (int index = 0; index < tasks.length; ++index) {
            if (tasks[index] != null && tasks[index].state == 5) {
                return index;
            }
        }

        return -1;
    }

    static int addTask(Task task) {
        // A free slot must exist, because findFreeTask returns -1 when all ten are taken.
        int index = findFreeTask();
        // Items are bound and the tracked count adjusted before the task is stored.
        task.onEntities(bagItems);
        if (task.isTracked()) {
            ++CGame.trackedQuestCount;
        }
        tasks[index] = task;
        return index;
    }

    /**
     * The id must be held by a task, since the found index is used directly. The return value is
     * the last slot index, 9 with ten slots, whatever was removed.
     */
    static int removeTask(int id) {
        int loc = findTask(id);
        if (tasks[loc].isTracked()) {
            --CGame.trackedQuestCount;
        }
        // Later tasks shift down one place, keeping their order, and the last slot is cleared.
        for (int index = loc; index < tasks.length - 1; ++index) {
            tasks[index] = tasks[index + 1];
        }

        tasks[tasks.length - 1] = null;
        return tasks.length - 1;
    }

    static int countTasks() {
        int numRunning = 0;
        for (int i = 0; i < tasks.length; ++i) {
            if (tasks[i] != null) {
                ++numRunning;
            }
        }
        return numRunning;
    }

    // untracked quests always get the event, tracked ones unless event[4] is 1
    static void dispatchEvent(int[] event) {
        for (int i = 0; i < tasks.length; ++i) {
            if (tasks[i] != null && !tasks[i].isTracked()) {
                tasks[i].onEvent(event);
            }
        }
        if (event[4] != 1) {
            for (int i = 0; i < tasks.length; ++i) {
                if (tasks[i] != null && tasks[i].isTracked()) {
                    tasks[i].onEvent(event);
                }
            }
        }
    }

    /**
     * Reads a task id and, for a held task, a state byte. Reaching state 5 sends event 1 to that
     * task.
     */
    static int readTaskState(byte[] bytes, int ptr) {
        int id = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        int index = findTask(id);
        if (index != -1) {
            Task task = tasks[index];
            task.state = GLLib.readUByteBE(bytes, ptr);
            ++ptr;
            if (task.state == 5) {
                notifyTask(task, 1);
            }
        }
        return ptr;
    }

    static int readTaskUpdate(byte[] bytes, int ptr) {
        int id = GLLib.readIntBE(bytes, ptr);
        ptr += 4;
        int index = findTask(id);
        // A task not held is read past: its state byte is skipped.
        if (index == -1) {
            return ptr + 1;
        }
        Task task = tasks[index];
        task.state = GLLib.readUByteBE(bytes, ptr);
        ++ptr;
        // State 5 sends event 1, and every other state sends event 3.
        if (task.state == 5) {
            notifyTask(task, 1);
        } else {
            notifyTask(task, 3);
        }
        return ptr;
    }

    static void notifyTask(Task task, int eventType) {
        Task.dispatch(task, eventType, 0);
    }

    /**
     * Only slot 0 posts. The event has six ints: [0] is 1, [1] the entry type, [2] the callback,
     * [3] is 1, [4] stays 0 so tracked tasks receive it too, and [5] is 1 when context bit 8 is
     * set.
     */
    static void postEvent(int entryType, int confirmCallback, int slot, int context) {
        if (slot == 0) {
            int[] msgSetter = new int[6];
            msgSetter[0] = 1;
            msgSetter[1] = entryType;
            msgSetter[2] = confirmCallback;
            msgSetter[3] = 1;
            msgSetter[5] = ((context & 8) == 0) ? 0 : 1;
            dispatchEvent(msgSetter);
        }
    }

    static {
        // Bag and storage hold 255 entries each, the skill list 20, and the shortcuts 10 (two
        // groups of five).
        bagItems = new Page[255];
        storageItems = new Page[255];
        skillList = new EntityTable[20];
        shortcuts = new Page[10];
        shortcutIds = new int[10];
        // One count per profession, 0 to 3.
        counts = new int[4];
        pendingId = -1;
    }
}
