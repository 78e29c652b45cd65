import java.util.Random;

/**
 * Battle simulation for two sides. Units use slots 1..50 (side 0) and 51..100 (side 1), and
 * buildings use the same numbers in their own unitData columns. Grid codes in occupancy are: 0
 * free, 1..100 a unit, -1..-100 a building, 121..123 a blast cell, 127 a cell reserved by a moving
 * unit, and 1001..1200 a gate cell whose value also counts its damage.
 */
public final class Battle {
    static final boolean DEBUG_A = false;
    static final boolean DEBUG_B = false;
    static final boolean DEBUG_C = false;
    static final int BOARD_SIZE = 128;
    static final int CAPACITY = 128;
    static final byte MAP_30 = 30;
    static final byte MAP_20 = 20;
    static final byte DISTANCE_TABLE_RADIUS = 15;
    static final byte MAP_10 = 10;
    byte mapWidth;
    byte mapHeight;
    byte originX;
    byte originY;
    static final byte MARGIN_X = 15;
    static final byte MARGIN_Y = 15;
    static final short BUFFER_SIZE = 400;
    /**
     * Next projectile slot in the same screen cell; rebuildGrid keeps the heads in
     * projectileHeads.
     */
    short[] nextLink = new short[BUFFER_SIZE];
    // Trap avoidance, retreat, vehicle recall, regroup and retreat, counter-attack modes
    static final byte MODE_ZERO = 0;
    static final byte MODE_ONE = 1;
    static final byte MODE_TWO = 2;
    static final byte MODE_THREE = 3;
    static final byte MODE_FOUR = 4;
    static final byte FRAME_31_ALT = 31;
    static final byte FRAME_15_ALT = 15;
    static final byte FRAME_5 = 5;
    static final byte FRAME_21 = 21;
    static final byte FRAME_6 = 6;
    static final byte FRAME_7 = 7;
    static final byte FRAME_15_ALT2 = 15;
    static final byte FRAME_8 = 8;
    static final byte FRAME_9 = 9;
    static final byte FRAME_10 = 10;
    static final byte FRAME_11 = 11;
    static final byte FRAME_12 = 12;
    static final byte FRAME_13 = 13;
    static final byte FRAME_14 = 14;
    static final byte FRAME_15 = 15;
    static final byte FRAME_16 = 16;
    static final byte FRAME_17 = 17;
    static final byte FRAME_19 = 19;
    static final byte FRAME_20 = 20;
    static final byte FRAME_23 = 23;
    static final byte FRAME_25 = 25;
    static final byte FRAME_27 = 27;
    static final byte FRAME_28 = 28;
    static final byte FRAME_29 = 29;
    static final byte FRAME_30 = 30;
    static final byte FRAME_31 = 31;
    static final byte FRAME_32 = 32;
    static final byte FRAME_33 = 33;
    static final byte FRAME_34 = 34;
    static final byte FRAME_35 = 35;
    static final byte FRAME_36 = 36;
    static final byte FRAME_37 = 37;
    static final byte FRAME_38 = 38;
    static final byte FRAME_39 = 39;
    static final byte FRAME_40 = 40;
    static final byte FRAME_41 = 41;
    static final byte FRAME_42 = 42;
    static final byte FRAME_43 = 43;
    static final byte FRAME_45 = 45;
    static final byte FRAME_46 = 46;
    static final byte FRAME_47 = 47;
    static final byte FRAME_48 = 48;
    static final byte FRAME_49 = 49;
    static final byte FRAME_50 = 50;
    static final byte FRAME_51 = 51;
    static final byte FRAME_52 = 52;
    static final byte FRAME_53 = 53;
    static final byte FRAME_54 = 54;
    static final byte FRAME_55 = 55;
    static final byte FRAME_56 = 56;
    static final byte FRAME_57 = 57;
    static final byte FRAME_58 = 58;
    static final byte FRAME_59 = 59;
    static final byte FRAME_60 = 60;
    static final byte FRAME_61 = 61;
    static final byte FRAME_62 = 62;
    static final byte FRAME_63 = 63;
    static final byte FRAME_64 = 64;
    static final byte FRAME_65 = 65;
    static final byte FRAME_66 = 66;
    static final byte FRAME_67 = 67;
    static final byte FRAME_68 = 68;
    static final byte FRAME_69 = 69;
    static final byte FRAME_70 = 70;
    static final byte FRAME_71 = 71;
    static final byte FRAME_72 = 72;
    static final byte FRAME_73 = 73;
    static final byte FRAME_74 = 74;
    static final byte FRAME_75 = 75;
    static final byte FRAME_76 = 76;
    static final byte FRAME_77 = 77;
    static final byte FRAME_78 = 78;
    static final byte FRAME_79 = 79;
    static final byte FRAME_80 = 80;
    static final byte FRAME_81 = 81;
    static final byte FRAME_82 = 82;
    static final byte FRAME_83 = 83;
    static final byte FRAME_84 = 84;
    static final byte FRAME_85 = 85;
    static final byte FRAME_86 = 86;
    static final byte FRAME_87 = 87;
    static final byte FRAME_88 = 88;
    static final byte FRAME_89 = 89;
    static final byte FRAME_90 = 90;
    static final byte FRAME_91 = 91;
    static final byte FRAME_92 = 92;
    static final byte FRAME_93 = 93;
    static final byte FRAME_94 = 94;
    static final byte FRAME_95 = 95;
    static final byte FRAME_96 = 96;
    static final byte FRAME_97 = 97;
    static final byte FRAME_98 = 98;
    static final byte FRAME_99 = 99;
    static final byte FRAME_100 = 100;
    static final byte FRAME_101 = 101;
    static final byte FRAME_102 = 102;
    static final byte FRAME_103 = 103;
    static final byte FRAME_104 = 104;
    static final byte FRAME_105 = 105;
    static final byte FRAME_106 = 106;
    static final byte FRAME_107 = 107;
    static final byte FRAME_108 = 108;
    static final byte FRAME_109 = 109;
    static final byte FRAME_110 = 110;
    static final byte FRAME_111 = 111;
    static final byte FRAME_112 = 112;
    static final byte FRAME_113 = 113;
    static final byte FRAME_114 = 114;
    static final byte FRAME_115 = 115;
    static final byte FRAME_116 = 116;
    static final byte FRAME_117 = 117;
    static final byte FRAME_118 = 118;
    static final byte FRAME_119 = 119;
    static final byte FRAME_120 = 120;
    static final byte FRAME_121 = 121;
    static final byte FRAME_122 = 122;
    static final byte FRAME_123 = 123;
    static final byte FRAME_124 = 124;
    static final byte FRAME_125 = 125;
    static final byte FRAME_126 = 126;
    static final byte FRAME_127 = 127;
    static final short FRAME_128 = 128;
    static final short FRAME_129 = 129;
    static final short FRAME_130 = 130;
    static final short FRAME_131 = 131;
    static final short FRAME_132 = 132;
    static final short FRAME_133 = 133;
    static final short FRAME_134 = 134;
    static final short FRAME_135 = 135;
    static final short FRAME_136 = 136;
    static final short FRAME_137 = 137;
    static final short FRAME_138 = 138;
    static final short FRAME_139 = 139;
    static final short FRAME_139_ALT = 139;
    static final short FRAME_140 = 140;
    static final short FRAME_141 = 141;
    static final byte SLOT_0 = 0;
    static final byte SLOT_2 = 2;
    static final byte SLOT_3 = 3;
    static final byte SLOT_4 = 4;
    static final byte SLOT_5 = 5;
    static final byte SLOT_6 = 6;
    static final byte SLOT_7 = 7;
    static final byte SLOT_8 = 8;
    static final byte SLOT_9 = 9;
    static final byte SIDE_0 = 0;
    static final byte SIDE_1 = 1;
    static final byte STATE_0 = 0;
    static final byte STATE_1 = 1;
    static final byte STATE_2 = 2;
    static final byte STATE_3 = 3;
    static final byte STATE_10 = 10;
    static final byte ACTION_0 = 0;
    static final byte ACTION_1 = 1;
    static final byte ACTION_2 = 2;
    static final byte ACTION_3 = 3;
    static final byte ACTION_4 = 4;
    static final byte ACTION_5 = 5;
    static final byte ACTION_6 = 6;
    static final byte ACTION_7 = 7;
    static final byte ACTION_8 = 8;
    static final byte ACTION_9 = 9;
    static final byte ACTION_10 = 10;
    static final byte ACTION_11 = 11;
    static final byte ACTION_12 = 12;
    static final byte ACTION_13 = 13;
    static final byte ACTION_14 = 14;
    static final byte ACTION_15 = 15;
    static final byte ACTION_16 = 16;
    static final byte ACTION_17 = 17;
    static final byte ACTION_18 = 18;
    static final byte ACTION_14_ALT = 14;
    static final int MASK_3F80 = 16256;
    static final int MASK_403F = 16447;
    static final int MASK_1C000 = 114688;
    static final int MASK_403F_ALT = 16447;
    static final int NIBBLE_MASK = 15;
    static final int MASK_10000 = 65536;
    /**
     * [side][0 or 1]: ticks between +1 health steps; the second index is 1 for unit types in
     * 0x403f.
     */
    byte[][] healIntervals = new byte[2][2];
    static final byte PATH_10 = 10;
    /**
     * Current end cell (x, y) of each of the three routes while they are built or traced.
     */
    byte[] routeEnds = new byte[6];
    /**
     * Per route, first the count of blocked cells, then after a trace the index of the candidate
     * whose exit it reached.
     */
    byte[] hitIndex = new byte[3];
    byte[] routeLength = new byte[3];
    byte[][][] routeCells = new byte[3][2][96];
    /**
     * routeOrder[0] is the route being followed; 1 and 2 hold the two wall traces.
     */
    byte[] routeOrder = new byte[3];
    /**
     * [0] is the entry cell (x, y and its index on the route before the blocked run); [1] is the
     * exit cell (x, y and its index after the run). The exit x stays -1 until the run ends.
     */
    byte[][][] candidates = new byte[2][3][10];
    /**
     * mapTiles values under the exit markers, restored after each search.
     */
    byte[] savedMapTiles = new byte[10];
    byte cellFlag;
    byte prevCellFlag;
    static final byte DIR_5 = 5;
    static final byte DIR_5_ALT = 5;
    byte dirIndex;
    byte direction;
    byte candidateCount;
    /**
     * Step counts along the two step vectors of dirIndex; their sum is the route length.
     */
    byte[] deltaPair = new byte[2];
    byte[] posX = new byte[BUFFER_SIZE];
    byte[] posY = new byte[BUFFER_SIZE];
    byte[] offsetX = new byte[BUFFER_SIZE];
    byte[] offsetY = new byte[BUFFER_SIZE];
    byte[] projectileSource = new byte[BUFFER_SIZE];
    byte[] projectileTarget = new byte[BUFFER_SIZE];
    byte[] targetSerial = new byte[BUFFER_SIZE];
    byte[] velocityX = new byte[BUFFER_SIZE];
    byte[] velocityY = new byte[BUFFER_SIZE];
    byte[] directionCode = new byte[BUFFER_SIZE];
    byte[] age = new byte[BUFFER_SIZE];
    byte[] timeToLive = new byte[BUFFER_SIZE];
    byte[] arcHeight = new byte[BUFFER_SIZE];
    byte[] typeId = new byte[BUFFER_SIZE];
    static final byte LAYER_4 = 4;
    static final byte LAYER_7 = 7;
    static final byte LAYER_7_ALT = 7;
    static final byte LAYER_4_ALT = 4;
    static final byte LAYER_4_ALT2 = 4;
    // Last four negated velocity steps per projectile, for X and Y.
    byte[][][] trailSteps = new byte[2][4][BUFFER_SIZE];
    // Start and length of the projectile ring buffer.
    int projectileHead;
    int projectileCount;
    static final byte SHOT_15 = 15;
    static final byte ORDER_CAPACITY = 60;
    // Order slots: queued item, remaining count, owning building
    byte[] orderItem = new byte[ORDER_CAPACITY];
    byte[] orderAmount = new byte[ORDER_CAPACITY];
    byte[] orderOwner = new byte[ORDER_CAPACITY];
    static final int RULE_0 = 0;
    static final int RULE_1011 = 1011;
    static final byte RULE_10 = 10;
    static final byte RULE_2 = 2;
    static final byte RULE_1 = 1;
    static final byte RULE_12 = 12;
    static final byte RULE_15 = 15;
    static final byte RULE_8 = 8;
    static final byte RULE_9 = 9;
    byte[] buildingArmor = new byte[2];
    static final byte THRESHOLD_6 = 6;
    static final byte THRESHOLD_8 = 8;
    byte[] generatorOutput = new byte[2];
    static final byte DATA_10 = 10;
    static final byte DATA_7 = 7;
    /**
     * Indexed by the building's production group at blobOffsets[94]. 10 is the base, and upgrades
     * set 7.
     */
    byte[] buildTimeFactor = new byte[6];
    static final byte ENERGY_100 = 100;
    static final byte ENERGY_120 = 120;
    byte[] harvestAmount = new byte[2];
    static final byte LIMIT_10 = 10;
    static final byte LIMIT_9 = 9;
    byte[] priceFactor = new byte[2];
    static final byte ENERGY_LIMIT_20 = 20;
    static final byte ENERGY_LIMIT_30 = 30;
    static final byte ENERGY_LIMIT_100 = 100;
    byte[] bountyPercent = new byte[2];
    byte[] tableSlice = new byte[14];
    byte[] levelTable;
    byte[] radiusTable;
    static final byte LEVEL_0 = 0;
    static final byte LEVEL_1 = 1;
    static final byte LEVEL_2 = 2;
    static final byte LEVEL_3 = 3;
    static final byte LEVEL_4 = 4;
    static final byte LEVEL_5 = 5;
    static final byte LEVEL_6 = 6;
    static final byte LEVEL_7 = 7;
    static final byte LEVEL_8 = 8;
    static final byte LEVEL_9 = 9;
    static final byte LEVEL_10 = 10;
    static final byte LEVEL_11 = 11;
    static final byte LEVEL_12 = 12;
    static final byte LEVEL_13 = 13;
    static final byte LEVEL_14 = 14;
    static final byte LEVEL_15 = 15;
    static final byte LEVEL_16 = 16;
    static final byte LEVEL_17 = 17;
    static final byte LEVEL_18 = 18;
    static final byte LEVEL_19 = 19;
    static final byte LEVEL_20 = 20;
    static final byte LEVEL_21 = 21;
    static final byte LEVEL_22 = 22;
    static final byte LEVEL_23 = 23;
    static final byte LEVEL_24 = 24;
    static final byte LEVEL_25 = 25;
    static final byte LEVEL_26 = 26;
    static final byte LEVEL_27 = 27;
    static final byte LEVEL_28 = 28;
    static final byte LEVEL_29 = 29;
    static final byte LEVEL_30 = 30;
    static final byte LEVEL_31 = 31;
    static final byte LEVEL_32 = 32;
    static final byte LEVEL_33 = 33;
    static final byte LEVEL_34 = 34;
    static final byte LEVEL_35 = 35;
    static final byte LEVEL_36 = 36;
    static final byte LEVEL_37 = 37;
    static final byte LEVEL_38 = 38;
    static final byte LEVEL_39 = 39;
    static final byte LEVEL_40 = 40;
    static final byte LEVEL_41 = 41;
    static final byte LEVEL_42 = 42;
    static final byte LEVEL_43 = 43;
    static final byte LEVEL_44 = 44;
    static final byte LEVEL_45 = 45;
    static final byte LEVEL_46 = 46;
    static final byte LEVEL_47 = 47;
    static final byte LEVEL_48 = 48;
    static final byte LEVEL_24_ALT = 24;
    static final byte LEVEL_6_ALT = 6;
    /**
     * Bit i stands for research id i; set bits are researched or in progress.
     */
    long researchMask;
    long researchAvailable;
    long researchLocked;
    static final byte RESULT_MINUS_1 = -1;
    static final byte RESULT_0 = 0;
    static final byte RESULT_1 = 1;
    static final byte RESULT_2 = 2;
    int blastType;
    static final byte SCRIPT_22 = 22;
    static final byte SCRIPT_0 = 0;
    static final byte SCRIPT_1 = 1;
    static final byte SCRIPT_2 = 2;
    byte battleResult;
    static final byte SCRIPT_50 = 50;
    byte resultDelay;
    byte scriptFlagB;
    byte scriptFlagC;
    static final int AI_200 = 200;
    int attackAlertTimer;
    byte revealTimer;
    byte flashX;
    byte flashY;
    byte flashRadius;
    static final byte FLASH_13 = 13;
    int currentSide;
    int currentUnit;
    int slot;
    int maxDistance;
    int targetDistance;
    byte mapExtent;
    static byte sideCount;
    /**
     * [x or y][unit][step]: the planned path of at most 50 cells; 1010 holds the next step index
     * and 1111 the length.
     */
    byte[][][] unitPaths;
    static final byte RANGE_10 = 10;
    static final int RANGE_200 = 200;
    static final int RANGE_800 = 800;
    static final int RANGE_300 = 300;
    static final int RANGE_200_ALT = 200;
    static final int RANGE_100 = 100;
    static final int RANGE_420 = 420;
    static final byte ACTIVE_3 = 3;
    boolean[] activeFlags = new boolean[3];
    static final int ZONE_20 = 20;
    static final int ZONE_8 = 8;
    static final int ZONE_40 = 40;
    static final int ZONE_40_ALT = 40;
    /**
     * [kind][group]: rectangles as x, y, width, height quads; entry 20 holds their count.
     */
    byte[][][] zoneTable = new byte[2][3][21];
    /**
     * Per group, blast cell areas as x, y, width, height quads; entry 40 holds their count, as in
     * blockRects.
     */
    byte[][] waveTable = new byte[3][41];
    byte[][] blockRects = new byte[3][41];
    byte[] spawnCounter = new byte[3];
    /**
     * Per group, building types that must exist; entry 50 holds their count.
     */
    byte[][] pendingCells;
    /**
     * Per group, up to two inclusive rectangles as x0, y0, x1, y1; entry 8 holds their count.
     */
    byte[][] rectSpecs = new byte[3][9];
    boolean[] lockFlags = new boolean[3];
    boolean[] markFlags = new boolean[3];
    boolean aiResearchDone;
    byte maxRandom;
    static final byte OP_0 = 0;
    static final byte OP_1 = 1;
    static final byte OP_2 = 2;
    static final byte OP_3 = 3;
    static final byte OP_4 = 4;
    static final byte OP_5 = 5;
    static final byte OP_6 = 6;
    static final byte OP_100 = 100;
    /**
     * [field][op]: 0 opcode, 1 x, 2 y, 3 argument, 4 delay in tens of ticks (unsigned), 5 group.
     */
    byte[][] scriptOps = new byte[6][100];
    int scriptLength;
    static final byte COMMAND_20 = 20;
    static final byte COMMAND_21 = 21;
    static final byte COMMAND_22 = 22;
    static final byte COMMAND_23 = 23;
    static final byte COMMAND_24 = 24;
    static final byte COMMAND_25 = 25;
    static final byte COMMAND_26 = 26;
    static final byte COMMAND_27 = 27;
    static final byte COMMAND_28 = 28;
    static final byte COMMAND_29 = 29;
    static final byte COMMAND_30 = 30;
    static final byte COMMAND_31 = 31;
    static final byte COMMAND_32 = 32;
    static final byte COMMAND_33 = 33;
    static final byte COMMAND_34 = 34;
    static final byte COMMAND_35 = 35;
    static final byte COMMAND_36 = 36;
    static final byte COMMAND_37 = 37;
    static final byte COMMAND_38 = 38;
    static final byte COMMAND_39 = 39;
    byte winCondition;
    byte loseCondition;
    byte scriptDelay;
    int scriptOpIndex;
    int lastOpTime;
    int loopCount;
    /**
     * [row][group]: production band for queueAiOrders; -1 means off.
     */
    byte[][] groupCounts = new byte[2][3];
    byte[] intervals = new byte[3];
    int[] nextUpdateTime = new int[3];
    int[] deadlineTime = new int[3];
    int[] nextShotTime = new int[3];
    static final int TIME_1500 = 1500;
    static final byte TIME_10 = 10;
    /**
     * Per group, routes as x, y pairs; route i spans pathRanges[g][i] up to pathRanges[g][i+1],
     * and pathCount2 counts the routes.
     */
    byte[][] pathCells = new byte[3][100];
    byte[][] pathRanges = new byte[3][11];
    byte[] pathCount2 = new byte[3];
    byte lastFlag;
    byte[] handCounts = new byte[3];
    static final byte HISTORY_8 = 8;
    /**
     * Per group, up to four rally points as x, y pairs in 0..7, with the count in 8 and the next
     * index in 9.
     */
    byte[][] historyTable = new byte[3][10];
    byte moveFlag;
    Random random;
    private byte[] jitterRanges = {16, 10, 10, 3, 2};
    private byte[] rangeSteps = {11, 15, 18, 21, 25, 27, 32, 35, 37, 39, 42, 45, 48, 51, 55, 59};
    private byte[] impactMarkerRange = {14, 10, 12, 14, 10, 12, 3, 9, 3, 3, 9, 3, 14, 10, 12, 14, 10, 12, 13, 9, 11, 13, 9, 11, 14, 10,
            12, 3, 9, 3, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 1, 1, 1, 0, 0, 0, 0, 0, 0, 2, 2,
            2, 0, 0, 0, 0, 0, 0, 14, 10, 12, 14, 10, 12};
    private byte[] rangeTable = {6, 6, 7, 6, 7, 8, 8, 8, 6, 6, 6, 6, 7, 8, 8};
    private byte[] towerKinds = {1, 4, 0};
    private short[] baseDamage = {231, 249, 249, 259, 247};
    private byte layer;
    private static final byte GRID_50 = 50;
    private static final byte GRID_1 = 1;
    private static final byte GRID_3 = 3;
    private static final byte GRID_16 = 16;
    private static final byte GRID_8 = 8;
    private static final byte GRID_8_ALT = 8;
    // Per group, an 8x8 grid of linked lists of unit slots (head slot per cell, next slot per unit)
    private byte[][][] bucketHeads = new byte[5][8][8];
    private byte[][] bucketNext = new byte[5][50];
    private int patternX;
    private int patternY;
    private int patternWidth;
    private int waypointCount;
    private int patternIndex;
    private int patternRow;
    private int patternColumn;
    private int patternCount;
    private boolean[] traceHit = new boolean[3];
    private int viewX;
    private int viewY;
    private int bestDistanceSq;
    private int bestTracePoint;
    private int viewStep;
    private byte[][] waypoints = new byte[2][50];
    private byte segmentCount;
    private byte plannedLength;
    private byte segmentIndex;
    private byte blinkMode;
    private boolean enemyGatesBlock = true;
    private byte detourLength;
    private byte fadeLevel;
    private byte fadeTarget;
    private static final byte FADE_STEPS = 10;
    private int timerStart;
    private int timerElapsed;
    private int timerLimit;
    private static final byte TIMER_100 = 100;
    private static final short TIMER_3000 = 3000;
    private static final short TIMER_2000 = 2000;
    private int scanGroup;
    private int messageY;
    private int scanEntity;
    private static final byte MESSAGE_12 = 12;
    private int bestScore;
    private int scanDistance;
    private int scanX;
    private int scanY;
    private int hudWidth;
    private int hudHeight;
    private int scanMinCol;
    private int scanMaxCol;
    private int scanMinRow;
    private int scanMaxRow;
    private int freeCellX;
    private int freeCellY;
    private int destX;
    private int destY;
    private int targetCode;
    private int targetSlot;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int menuX;
    private int menuY;
    private int menuWidth;
    private int menuHeight;
    private int menuItemHeight;
    private int scoreX;
    private int scoreY;
    private int livesX;
    private int livesY;
    private short[][] frameGroups = {{142, 134, 231}, {142, 134, 231}, {166, 158, 231}, {166, 158, 231}, {206, 198, 231, 214},
            {190, 182, 231}, {75, 67, 75}, {8, 0, 8}, {91, 83, 91}, {24, 16, 24}, {107, 99, 107, 115}, {40, 32, 40},
            {126, 118, 126}, {56, 48, 56, 64}, {230, 230, 230, 222}, {117, 117, 117, 116}, {66, 66, 66, 65},
            {40, 32, 40}, {8, 0, 8}};
    private short[] actorFrameStarts = {1741, 1747, 1753, 1759, 1764, 1769, 1773, 1784, 1793, 1802, 1811};
    static final boolean DEBUG_ENABLED = false;
    MainCanvas world;
    GameScreen context;
    short[][] projectileHeads;
    // Data table and the offsets of its sections
    private byte[] dataBlob;
    private short[] blobOffsets;
    // Table of what skills and units cost
    private short[] tableValues;
    private short[] tableOffsets;
    private byte[][] entityPtr;
    private short[][] occupancy;
    private byte[][] effectHeads;
    private byte[] effectNext;
    private byte[][] effectState;
    private short[] effectSprites;
    private byte[][] actorHeads;
    private byte[] actorNext;
    private byte[][] actorData;
    // Per-unit attributes, one 101-wide column per attribute, indexed by unit slot.
    private byte[] unitData;
    private short[][] sideStats;
    private byte[][] selectionGroups;
    private byte[][] markerData;
    private byte[][] markerHeads;
    private byte[][] unitTypeStats;
    private byte[][] weaponStats;
    private byte[] slotBuf;
    private byte[] auxBuf;

    // Resets the runtime state to its starting values.
    private void initFields() {
        random = new Random();
        mapWidth = 0;
        mapHeight = 0;
        originX = 0;
        originY = 0;
        mapExtent = 16;
        sideCount = 1;
        unitPaths = new byte[2][101][50];
        pendingCells = new byte[3][51];
        levelTable = new byte[16];
        radiusTable = new byte[15];
        effectHeads = new byte[BOARD_SIZE][BOARD_SIZE];
        effectNext = new byte[101];
        effectState = new byte[6][101];
        effectSprites = new short[101];
        for (int index = 0; index < 101; index++) {
            // -1 in row 4 marks a free effect slot.
            effectState[4][index] = -1;
        }
        layer = 0;
        cellFlag = 0;
        prevCellFlag = 0;
        dirIndex = 0;
        direction = 0;
        candidateCount = 0;
        projectileHead = 0;
        projectileCount = 0;
        researchMask = 0L;
        researchAvailable = 0L;
        researchLocked = 0L;
        blastType = 0;
        battleResult = 0;
        resultDelay = 0;
        scriptFlagB = 0;
        scriptFlagC = 0;
        attackAlertTimer = 0;
        revealTimer = 0;
        flashX = 0;
        flashY = 0;
        flashRadius = 0;
        currentSide = 0;
        currentUnit = 0;
        slot = 0;
        maxDistance = 0;
        targetDistance = 0;
        aiResearchDone = false;
        maxRandom = 0;
        scriptLength = 0;
        winCondition = 0;
        loseCondition = 0;
        scriptDelay = 0;
        scriptOpIndex = 0;
        lastOpTime = 0;
        loopCount = 0;
        lastFlag = 0;
        moveFlag = 0;
    }

    public Battle(MainCanvas canvas) {
        this.world = canvas;
        initFields();
        // The arrays are taken by reference here; if the canvas later replaces one, this class
        // keeps the old one.
        projectileHeads = this.world.projectileHeads;
        dataBlob = this.world.dataBlob;
        blobOffsets = this.world.blobOffsets;
        tableValues = this.world.tableValues;
        tableOffsets = this.world.tableOffsets;
        unitData = this.world.unitData;
        sideStats = this.world.sideStats;
        selectionGroups = this.world.selectionGroups;
        markerData = this.world.markerData;
        markerHeads = this.world.markerHeads;
        unitTypeStats = this.world.unitTypeStats;
        weaponStats = this.world.weaponStats;
        occupancy = this.world.occupancy;
        actorHeads = this.world.actorHeads;
        actorNext = this.world.actorNext;
        actorData = this.world.actorData;
    }

  /**
   * Resets the battle state for a new mission. All steps share one try block that swallows
   * exceptions, so a failing step silently skips every later one.
   */
  final void prepareFrame(){
    try{
    
          // Building health and unit health of every slot; 0 marks a free slot.
          for(patternX=1;patternX<=100;patternX++){
            unitData[5454+patternX]=0;
      }
      for(patternX=1;patternX<=100;patternX++){
        unitData[1616+patternX]=0;
      }
      for(patternX=0;patternX<2;patternX++){
        for(patternY=0;patternY<10;patternY++){
          sideStats[patternX][patternY]=0;
        }
      }
      	
      for(patternX=0;patternX<=4;patternX++)
      	{
      		// Entry 50 of each selection group holds its member count.
      		selectionGroups[patternX][50]=0;
    	}
    projectileCount=0;
    projectileHead=0;
    for(patternX=0;patternX<BUFFER_SIZE;patternX++){
      projectileTarget[patternX]=0;
      for(patternY=0;patternY<4;patternY++)
      {
        trailSteps[0][patternY][patternX]=trailSteps[1][patternY][patternX]=0;
      }

    }
    for(patternX=0;patternX<10;patternX++)
      {
        for(patternY=0;patternY<18;patternY++)
        {
          projectileHeads[patternY][patternX]=-1;
        }
      }
      for(patternX=0;patternX<50;patternX++)
      {
        markerData[1][patternX]=-1;
        markerData[6][patternX]=-1;
      }
      // -1 means empty
    for(patternX=0;patternX<11;patternX++)
      {
        for(patternY=0;patternY<18;patternY++)
        {
          markerHeads[patternY][patternX]=-1;
        }
      }
      for(patternX=0;patternX<90;patternX++)
      {
        actorData[4][patternX]=-1;
      }
      for(patternX=0;patternX<BOARD_SIZE;patternX++)
      {
        for(patternY=0;patternY<BOARD_SIZE;patternY++)
        {
          actorHeads[patternY][patternX]=-1;
        }
      }
      buildBuckets();

    for(patternX=0;patternX<4;patternX++)
    {
      for(patternY=0;patternY<BOARD_SIZE;patternY++)
      { 
          // Fog modes below 2 keep two mask layers (0 explored, 1 seen now), mode 2 uses one mask,
          // and higher modes use none.
          if(world.fogMode<2){
          world.fogMasks[0][patternX][patternY]=0;
        } else if(world.fogMode<3){
          world.singleFogMask[patternX][patternY]=0;
        }
      }
    }
          if(world.fogMode<2){
      // Visibility fills go to layer 1, which updateVisibility ORs into layer 0.
      layer=1;
          }
    for(patternX=0;patternX<5;patternX++){
    	for(patternY=0;patternY<19;patternY++)
    	{
      		unitTypeStats[patternX][patternY]=dataBlob[blobOffsets[27+patternX]+patternY];
      	}
    }
    for(patternX=0;patternX<3;patternX++){
    	for(patternY=0;patternY<25;patternY++)
    	{
    		weaponStats[patternX][patternY]=dataBlob[blobOffsets[35+patternX]+patternY];
    	}
    }
    // Starting values of each side
    for(patternX=0;patternX<2;patternX++)
      {
        world.wallArmour[patternX]=2;
        generatorOutput[patternX]=6;
        buildingArmor[patternX]=8;
        buildTimeFactor[3*patternX]=buildTimeFactor[3*patternX+1]=buildTimeFactor[3*patternX+2]=10;
        harvestAmount[patternX]=100;
        priceFactor[patternX]=10;
        bountyPercent[patternX]=20;
        for(patternY=0;patternY<2;patternY++){
        
          healIntervals[patternX][patternY]=dataBlob[blobOffsets[16]+patternX*2+patternY];
        }
      }
      for(patternX=0;patternX<ORDER_CAPACITY;patternX++){
        orderOwner[patternX]=0;
      }
      researchLocked=0L;
      researchMask=0L;
      // Each mask is made of 6 bytes
      for(patternX=0;patternX<6;patternX++){
        // Six bytes, least significant first, form a 48-bit mask per stage; stages above 7 use row
        // 7. E.g. 0x01 in byte 0 and 0x80 in byte 1 set bits 0 and 15.
        researchMask|=((long)(dataBlob[blobOffsets[127]+6*Math.min(context.stage,7)+patternX]&255)<<(patternX<<3));
        researchLocked|=((long)(dataBlob[blobOffsets[128]+6*Math.min(context.stage,7)+patternX]&255)<<(patternX<<3));
      }
      researchAvailable=281138895495613L;
      // Type 10 has no transform target until upgrade 36 sets one.
      dataBlob[blobOffsets[52]+10]=-1;
      blastType=-1;
      for(patternX=blobOffsets[92];patternX<blobOffsets[93];patternX++)
      {
        tableSlice[patternX-blobOffsets[92]]=dataBlob[patternX];
      }
      for(patternX=blobOffsets[93];patternX<blobOffsets[94];patternX++)
      {
        levelTable[patternX-blobOffsets[93]]=dataBlob[patternX];
      }
      for(patternX=blobOffsets[65];patternX<blobOffsets[66];patternX++)
      {
        radiusTable[patternX-blobOffsets[65]]=dataBlob[patternX];
      }

            // Spawn table entries 11 and 7 start out as 17 and 18; upgrades 12 and 6 map them
            // back.
            for(patternX=blobOffsets[118];patternX<blobOffsets[119];patternX++){
        if(dataBlob[patternX]==11){
          dataBlob[patternX]=17;
        }
        if(dataBlob[patternX]==7){
          dataBlob[patternX]=18;
        }
      }
      battleResult=0;
      resultDelay=0;
      scriptFlagB=10;
      scriptFlagC=10;
      // -1 means no alert or reveal is running; update code counts these up from 0.
      attackAlertTimer=-1;
      revealTimer=(byte)(-1);
      loopCount=0;
      lastOpTime=0;
      scriptOpIndex=0;
      loseCondition=-1;
      winCondition=-1;
    for(patternX=0;patternX<3;patternX++)
    {
        activeFlags[patternX]=false;
        // -1 disables production for that row until script op 20 sets a count.
        groupCounts[0][patternX]=groupCounts[1][patternX]=-1;
        intervals[patternX]=-1;
        spawnCounter[patternX]=0;
        lockFlags[patternX]=markFlags[patternX]=false;
        for(patternY=0;patternY<=8;patternY++){
          historyTable[patternX][patternY]=-1;
        }
        // Index 9 is the next rally point to use.
        historyTable[patternX][9]=0;
        handCounts[patternX]=0;
      }
      
      maxRandom=1;
      aiResearchDone=false;
      lastFlag=0;
      moveFlag=0;
    world.nextSerial=0;
    world.mapRevealed=false;
    world.playerInvulnerable=false;
        }catch(Exception e){
        }
  }

    /**
     * Finds a path segment from start to target around blocked runs, writes it into unitPaths of
     * currentUnit from offset on, and returns its length. Parameters come y before x. The exit
     * markers that planCandidates wrote into mapTiles are restored after the candidate loop.
     */
    private byte searchPath(int startY,int startX,int targetY,int targetX,int offset) {
    try {
      planCandidates(startX,startY,targetX,targetY);
      // patternX is the current candidate. mergePaths moves it to the candidate whose exit the
      // trace reached, so the loop resumes after that one.
      for(patternX=0;patternX<candidateCount;patternX++){
        traceAroundObstacle();
        // Neither trace reached a later exit, so the route ends at the entry cell or at the traced
        // cell nearest the destination.
        if(!traceHit[0]&&!traceHit[1]){
          findNearestCandidate();
          if(bestTracePoint<0){
            routeLength[routeOrder[0]]=(byte)(candidates[0][2][patternX]+1);
          } else {
            // An even bestTracePoint reads trace routeOrder[1] and an odd one routeOrder[2]; the
            // step index is bestTracePoint >> 1. E.g. 7 means step 3 of routeOrder[2].
            routeLength[routeOrder[(bestTracePoint&1)+1]]=(byte)((bestTracePoint>>1)+1);
            traceHit[bestTracePoint&1]=true;
            mergePaths(false);
            traceHit[bestTracePoint&1]=false;
          }
          break;
        }
        mergePaths(true);
        // A path holds at most 50 cells, counting earlier segments through offset.
        if(routeLength[routeOrder[0]]+offset>=50){
          break;
        }
      }
      for(viewX=0;viewX<candidateCount;viewX++){
        if(candidates[1][0][viewX]>=0){
          world.mapTiles[candidates[1][1][viewX]][candidates[1][0][viewX]]=savedMapTiles[viewX];
        }
      }
      // While enemy gates block, detourLength sums the segment lengths so breachWallIfShorter can
      // compare them.
      if(enemyGatesBlock&&routeLength[routeOrder[0]]>0){
        detourLength+=routeLength[routeOrder[0]];
      }
      if(routeLength[routeOrder[0]]+offset>=50){
        routeLength[routeOrder[0]]=(byte)(50-offset);
      }
      for(patternX=0;patternX<routeLength[routeOrder[0]];patternX++){
        unitPaths[0][currentUnit][patternX+offset]=routeCells[routeOrder[0]][0][patternX];
        unitPaths[1][currentUnit][patternX+offset]=routeCells[routeOrder[0]][1][patternX];
      }
      // Restarts at the first path cell and resets the animation frame counter.
      unitData[1010+currentUnit]=0;
      unitData[1313+currentUnit]=0;
      return routeLength[routeOrder[0]];
    } catch (Exception e) {
      return routeLength[routeOrder[0]];
    }
  }

    /**
     * Splits the move into waypoints. Each obstacle whose wall trace reaches a later exit adds the
     * middle cell of the chosen trace. Returns the segment count, where segment i runs from
     * waypoint i to waypoint i+1. The last waypoint is the target, or the stop point when a trace
     * failed.
     */
    private byte planMove(int startY,int startX,int targetY,int targetX) {
    try {
      waypoints[0][0]=(byte)startX;
      waypoints[1][0]=(byte)startY;
      waypointCount=1;
      planCandidates(startX,startY,targetX,targetY);
      // Search the candidate points
      for(patternX=0;patternX<candidateCount;patternX++){
        traceAroundObstacle();
        if(!traceHit[0]&&!traceHit[1]){
          findNearestCandidate();
          waypoints[0][waypointCount]=bestTracePoint<0?candidates[0][0][patternX]:routeCells[routeOrder[(bestTracePoint&1)+1]][0][bestTracePoint>>1];
          waypoints[1][waypointCount]=bestTracePoint<0?candidates[0][1][patternX]:routeCells[routeOrder[(bestTracePoint&1)+1]][1][bestTracePoint>>1];
          for(viewX=0;viewX<candidateCount;viewX++){
            if(candidates[1][0][viewX]>=0){
              world.mapTiles[candidates[1][1][viewX]][candidates[1][0][viewX]]=savedMapTiles[viewX];
            }
          }
          return (byte)(waypointCount);
        } else if(traceHit[0]&&routeLength[routeOrder[1]]<routeLength[routeOrder[2]]||!traceHit[1]){
          patternY=1;
        } else {
          patternY=2;
        }
        // The midpoint of the chosen detour becomes a waypoint
        waypoints[0][waypointCount]=routeCells[routeOrder[patternY]][0][routeLength[routeOrder[patternY]]/2];
        waypoints[1][waypointCount]=routeCells[routeOrder[patternY]][1][routeLength[routeOrder[patternY]]/2];
        // Jumps to the candidate whose exit the chosen trace reached; the loop increment then
        // moves past it.
        patternX=hitIndex[routeOrder[patternY]];
        waypointCount++;
      }
      bestDistanceSq = 0;
      waypoints[0][waypointCount]=(byte)targetX;
      waypoints[1][waypointCount]=(byte)targetY;
      for(viewX=0;viewX<candidateCount;viewX++){
        if(candidates[1][0][viewX]>=0){
          world.mapTiles[candidates[1][1][viewX]][candidates[1][0][viewX]]=savedMapTiles[viewX];
        }
      }
      return (byte)(waypointCount);
    } catch (Exception e) {
      return (byte)(waypointCount);
    }
  }

  /**
   * Picks where a failed detour stops: the entry cell of candidate patternX, or the traced cell
   * nearest the unit's destination (1717/1818) if one is nearer. Distances here are squared cells.
   * The traces are only examined when the entry cell's squared distance exceeds maxDistance.
   */
  private void findNearestCandidate(){
    bestDistanceSq = (unitData[1717+currentUnit]-candidates[0][0][patternX])*(unitData[1717+currentUnit]-candidates[0][0][patternX])+(unitData[1818+currentUnit]-candidates[0][1][patternX])*(unitData[1818+currentUnit]-candidates[0][1][patternX]);
    bestTracePoint=-1;
    if(bestDistanceSq>maxDistance){
      // Walks both traces in step, up to twice the longer length; even viewX reads routeOrder[1]
      // and odd viewX reads routeOrder[2].
      viewStep=routeLength[routeOrder[routeLength[routeOrder[1]]>routeLength[routeOrder[2]]?1:2]]*2;
      for(viewX=0;viewX<viewStep;viewX++){
        if(routeLength[routeOrder[(viewX&1)+1]]>viewX>>1){
          viewY = (unitData[1717+currentUnit]-routeCells[routeOrder[(viewX&1)+1]][0][viewX>>1])*(unitData[1717+currentUnit]-routeCells[routeOrder[(viewX&1)+1]][0][viewX>>1])+(unitData[1818+currentUnit]-routeCells[routeOrder[(viewX&1)+1]][1][viewX>>1])*(unitData[1818+currentUnit]-routeCells[routeOrder[(viewX&1)+1]][1][viewX>>1]);
          if(viewY<bestDistanceSq){
            bestDistanceSq=viewY;
            bestTracePoint=viewX;
            // Stops early once a traced cell lies within maxDistance of the destination in table
            // distance.
            if(distanceToTarget(routeCells[routeOrder[(viewX&1)+1]][0][viewX>>1],routeCells[routeOrder[(viewX&1)+1]][1][viewX>>1])>>3<=maxDistance){
              break;
            }
          }
        }
      }
    }
  }

    /**
     * Plans the full path of currentUnit and returns its length. If there is no path and no
     * target, it moves the stuck counter in 1515 towards ±5 and then gives up the move.
     */
    private byte findPath(int startY,int startX,int targetY,int targetX) {
    plannedLength=0;
    // Types 14..16 do not search a path
    if((1<<unitData[2323+currentUnit]&0x1c000)==0)
    {
        segmentCount=planMove(startY,startX,targetY,targetX);
        for(segmentIndex=0;segmentIndex<segmentCount;segmentIndex++)
        {
          plannedLength+=searchPath(waypoints[1][segmentIndex],waypoints[0][segmentIndex],waypoints[1][segmentIndex+1],waypoints[0][segmentIndex+1],plannedLength);
          if(!traceHit[0]&&!traceHit[1]){
            break;
          }
        }
    } else {
      // Types 14..16 whose main target code is 127 stay where they are.
      if(unitData[1919+currentUnit]==127*1){
        return plannedLength=0;
      }
      unitData[1919+currentUnit]=0;
      unitData[1515+currentUnit]=5;
    }
    // No path and no target: the stuck counter moves one step further from 0 in its current sign;
    // from 0 it goes to -1.
    if(plannedLength==0&&unitData[1919+currentUnit]==0){
      unitData[1515+currentUnit]+=unitData[1515+currentUnit]>0?1:-1;
      if(unitData[1515+currentUnit]>=5||unitData[1515+currentUnit]<=-5){
        // The AI side keeps waiting at its third-last waypoint while its group's deadline lies
        // ahead, so the counter is held just below the limit.
        if(moveFlag!=0&&currentSide==world.aiSide&&unitData[4646+currentUnit]==unitData[4545+currentUnit]-3&&deadlineTime[unitData[4848+currentUnit]]>world.gameTicks){
          unitData[1515+currentUnit]-=unitData[1515+currentUnit]>0?1:-1;
        } else {
          unitData[1515+currentUnit]=0;
          // Giving up: if the unit stands on its current waypoint it advances to the next one, and
          // in every case the destination becomes the current cell.
          if(unitData[4545+currentUnit]>0&&unitData[4646+currentUnit]>=0&&unitData[1717+currentUnit]==unitData[3535+unitData[4646+currentUnit]*101*2+currentUnit]&&unitData[1818+currentUnit]==unitData[3636+unitData[4646+currentUnit]*101*2+currentUnit]){
            unitData[4646+currentUnit]++;
            if(unitData[4646+currentUnit]>=unitData[4545+currentUnit]){
              unitData[4545+currentUnit]=0;
            }
          }
          unitData[1717+currentUnit]=unitData[0+currentUnit];
          unitData[1818+currentUnit]=unitData[101+currentUnit];
        }
      }
    }
    return plannedLength;
  }

    /**
     * Units with an attack range (unitTypeStats[3] above 0) first plan through enemy gates. If
     * that path meets a gate within its first range cells, breachWallIfShorter decides whether to
     * attack the gate instead.
     */
    private void planPath(int startY,int startX,int targetY,int targetX) {
    if(unitTypeStats[3][unitData[2323+currentUnit]]<=0){
      unitData[1111+currentUnit]=findPath(startY,startX,targetY,targetX);
    }
    else{
      byte index;
          enemyGatesBlock = false;
          unitData[1111+currentUnit]=findPath(startY,startX,targetY,targetX);
          enemyGatesBlock = true;
      int retreatTrail=Math.min(unitTypeStats[3][unitData[2323+currentUnit]],unitData[1111+currentUnit]);
      // Find the first cell of the path that lies in the other side's range
      for(index=0;index<retreatTrail&&(occupancy[unitPaths[1][currentUnit][index]][unitPaths[0][currentUnit][index]]<tableValues[tableOffsets[2]+(currentSide^1)*2]||occupancy[unitPaths[1][currentUnit][index]][unitPaths[0][currentUnit][index]]>tableValues[tableOffsets[2]+(currentSide^1)*2+1]);index++){}
      if(index<retreatTrail){
        breachWallIfShorter(unitPaths[0][currentUnit][index],unitPaths[1][currentUnit][index]);
      }
    }
  }

  /**
   * Replans to the same end cell with enemy gates blocking. If the detour is more than 10 cells
   * longer than the path through the gate, the gate cell (sx, sy) becomes the main target with
   * code 126.
   */
  private void breachWallIfShorter(byte sx,byte sy){
      // searchPath reset the step index 1010 to 0, so this is the length of the path through the
      // gate.
      int supportCosts=unitData[1111+currentUnit]-unitData[1010+currentUnit];
      byte retreatX=unitPaths[0][currentUnit][unitData[1111+currentUnit]-1];
      byte retreatY=unitPaths[1][currentUnit][unitData[1111+currentUnit]-1];
      detourLength=0;
      unitData[1111+currentUnit]=findPath(unitData[101+currentUnit],unitData[0+currentUnit],retreatY,retreatX);
      if(detourLength>supportCosts+10){
            targetCode=126*1;
            destX=sx;
            destY=sy;
            assignTarget(currentUnit,0,false);
        }
  }

  /**
   * Builds three straight routes and follows the one with the fewest blocked cells. Each blocked
   * run on that route becomes a candidate made of the last free cell before it and the first free
   * cell after it. The exit cell of candidate i is marked in mapTiles as -(i+1) so wall traces can
   * recognise it.
   */
  private void planCandidates(int startX,int startY,int targetX,int targetY){
    try {
      computeDirection(targetX-startX,targetY-startY);
      for(patternX=0;patternX<3;patternX++){
        routeEnds[patternX<<1]=(byte)startX;
        routeEnds[(patternX<<1)+1]=(byte)startY;
      }
      buildPathSet();
      // Precompute the path
      // Choose the best route
      patternY=1000;
      // The comparison is strict, so on a tie the lowest route index wins.
      for(patternX=0;patternX<3;patternX++){
        if(hitIndex[patternX]<patternY){
          patternY=hitIndex[patternX];
          routeOrder[0]=(byte)patternX;
        }
      }
      routeOrder[1]=(byte)((routeOrder[0]+1)%3);
      routeOrder[2]=(byte)((routeOrder[0]+2)%3);
      cellFlag=0;
      candidateCount=0;
      if(hitIndex[routeOrder[0]]>0){
        for(patternX=0;patternX<routeLength[routeOrder[0]];patternX++){
          // Walk the best route, find each blocked block on it and compute the joining points
          // Passability of each cell of the best route
          prevCellFlag = cellFlag;
          byte cellX=routeCells[routeOrder[0]][0][patternX];
          byte cellY=routeCells[routeOrder[0]][1][patternX];
          cellFlag = occupancy[cellY][cellX]==0?(byte)0:blockState(cellX,cellY);
          if(prevCellFlag==0 && cellFlag!=0){
            // A blocked run starts
            if(candidateCount>=10){
            break;
            }
            candidates[0][0][candidateCount]=(byte)(patternX==0?startX:routeCells[routeOrder[0]][0][patternX-1]);
            candidates[0][1][candidateCount]=(byte)(patternX==0?startY:routeCells[routeOrder[0]][1][patternX-1]);
            // This is -1 when the route is blocked at its first cell, and the entry cell is then
            // the start.
            candidates[0][2][candidateCount]=(byte)(patternX-1);
            candidates[1][0][candidateCount]=-1;
            candidateCount++;
          } else if(prevCellFlag!=0 && cellFlag==0){
            // End of the previous run
            candidates[1][0][candidateCount-1]=cellX;
            candidates[1][1][candidateCount-1]=cellY;
            candidates[1][2][candidateCount-1]=(byte)(patternX);
            savedMapTiles[candidateCount-1]=world.mapTiles[cellY][cellX];
            // (byte)(256 - n) reads back as -n; e.g. the first candidate writes 255, which is -1.
            world.mapTiles[cellY][cellX]=(byte)(256-candidateCount);
          }
        }
      }
    } catch (Exception e) {}
  }

    /**
     * dirIndex bits are 4 if dx > 0, 2 if dy > 0 and 1 if |dx| > |dy|. deltaPair[0] is the
     * difference of |dx| and |dy| and deltaPair[1] the smaller one, so the sum is max(|dx|, |dy|).
     * E.g. dx 5, dy -2 gives dirIndex 5, deltaPair {3, 2} and 5 steps.
     */
    private void computeDirection(int dx,int dy) {
    dirIndex = 0;
    // Direction index
    if(dx>0){
    dirIndex+=4;
    } else {
    dx *= -1;
    }
    if(dy>0){
    dirIndex+=2;
    } else {
    dy *= -1;
    }
    if(dx>dy){
      dirIndex++;
      deltaPair[0]=(byte)(dx-dy);
      deltaPair[1]=(byte)(dy);
    } else {
      deltaPair[0]=(byte)(dy-dx);
      deltaPair[1]=(byte)(dx);
    }
      // Directions and step sizes are stored
  }

  /**
   * Route 0 takes all steps of vector 0 and then those of vector 1, route 1 does the reverse, and
   * route 2 mixes them evenly. Each step vector is a dx, dy pair at blobOffsets[0] + dirIndex*4 +
   * vector*2. hitIndex counts the blocked cells on each route.
   */
  private void buildPathSet(){
    for(patternX=0;patternX<3;patternX++){
      routeLength[patternX]=(byte)(deltaPair[0]+deltaPair[1]);
      hitIndex[patternX]=0;
    }

    for(patternIndex=0;patternIndex<2;patternIndex++){
      // First two routes: one direction all the way, then the other, in opposite orders
      patternWidth=0;
      // patternIndex 0 visits vectors 0 then 1; patternIndex 1 visits 1 then 0, ending at -1.
      for(patternX=patternIndex;patternX!=2-3*patternIndex;patternX+=1-2*patternIndex){
        for(patternY=0;patternY<deltaPair[patternX];patternY++){
          routeEnds[patternIndex<<1]+=dataBlob[blobOffsets[0]+(dirIndex*4+patternX*2)];
          routeEnds[(patternIndex<<1)+1]+=dataBlob[blobOffsets[0]+(dirIndex*4+patternX*2+1)];
          routeCells[patternIndex][0][patternWidth]=routeEnds[patternIndex<<1];
          routeCells[patternIndex][1][patternWidth]=routeEnds[(patternIndex<<1)+1];
          hitIndex[patternIndex]+=occupancy[routeEnds[(patternIndex<<1)+1]][routeEnds[patternIndex<<1]]==0?(byte)0:blockState(routeEnds[patternIndex<<1],routeEnds[(patternIndex<<1)+1]);
          patternWidth++;
        }
      }
    }
    // Third route: the two directions alternate in proportion
    patternIndex=0;
    patternRow=0;
    // Accumulator in fiftieths: a vector-0 step is taken whenever it reaches 50. E.g. deltaPair
    // {3, 2} gives ratio 75 and the order 0, 1, 0, 0, 1. With no vector-1 steps the huge ratio
    // forces vector 0 every time.
    patternColumn=deltaPair[1]>0?deltaPair[0]*50/deltaPair[1]:1000000;
    patternY=patternColumn;
    for(patternX=0;patternX<deltaPair[0]+deltaPair[1];patternX++){
      // Z- or S-shaped movement
      if(patternY>=50&&patternIndex<deltaPair[0]||patternRow>=deltaPair[1]){
        routeEnds[4]+=dataBlob[blobOffsets[0]+(dirIndex*4+0)];
        routeEnds[5]+=dataBlob[blobOffsets[0]+(dirIndex*4+1)];
        patternIndex++;
        patternY-=50;
      } else {
        routeEnds[4]+=dataBlob[blobOffsets[0]+(dirIndex*4+2)];
        routeEnds[5]+=dataBlob[blobOffsets[0]+(dirIndex*4+3)];
        patternRow++;
        patternY+=patternColumn;
      }
      routeCells[2][0][patternX]=routeEnds[4];
      routeCells[2][1][patternX]=routeEnds[5];
      hitIndex[2]+=occupancy[routeEnds[5]][routeEnds[4]]==0?(byte)0:blockState(routeEnds[4],routeEnds[5]);
    }
  }

	// Follows the obstacle wall in both turning directions and records the two traced paths
	private void traceAroundObstacle()
	{
		try
		{
			// patternColumn is the turning sense, +1 for the first trace and -1 for the second.
			// Trace i writes route routeOrder[i] and its flag traceHit[i-1].
			patternColumn = 1;
			patternIndex = 1;
			while (patternIndex < 3)
			{
				patternCount = routeOrder[patternIndex];
				routeLength[patternCount] = 0;
				traceHit[patternIndex - 1] = false;
				// The start facing points from the entry cell to the first blocked cell, looked up
				// at dx + 3*dy + 4 in the 3x3 table at blobOffsets[2].
				direction = dataBlob[blobOffsets[2] + routeCells[routeOrder[0]][0][candidates[0][2][patternX] + 1] - candidates[0][0][patternX]
						+ (routeCells[routeOrder[0]][1][candidates[0][2][patternX] + 1] - candidates[0][1][patternX]) * 3 + 4];
				routeEnds[patternCount * 2] = candidates[0][0][patternX];
				routeEnds[patternCount * 2 + 1] = candidates[0][1][patternX];
				patternY = 0;
				// At most 50 steps. Setting patternY to 130 (above 127) ends the trace.
				trace: while (patternY < 50)
				{
					patternRow = 0;
					while (true)
					{
						probe:
						{
							if (patternRow < 8)
							{
								// Probes up to all 8 directions, turning by patternColumn after
								// each blocked one. A probe result of 2 (off the map) ends the
								// trace.
								byte nextX = (byte) (routeEnds[patternCount * 2] + dataBlob[blobOffsets[1] + direction]);
								byte nextY = (byte) (routeEnds[patternCount * 2 + 1] + dataBlob[blobOffsets[1] + 8 + direction]);
								// 0: free, 1: blocked, 2: outside the map
								if ((patternWidth = nextX < mapWidth && nextY < mapHeight && nextX >= 0 && nextY >= 0
										? occupancy[nextY][nextX] == 0 ? 0 : (int) blockState(nextX, nextY) : 2) == 2)
								{
									patternY = 130;
								} else
								{
									if (patternWidth != 0)
									{
										direction = (byte) (direction + patternColumn & 7);
										patternRow++;
										continue;
									}
									// For odd directions the cell one turn further is checked too,
									// so an exit marker or the entry cell beside the corner is not
									// passed.
									if ((direction & 1) > 0)
									{
										byte marker;
										if ((marker = world.mapTiles[routeEnds[patternCount * 2 + 1] + dataBlob[blobOffsets[1] + 8 + (direction + patternColumn & 7)]][routeEnds[patternCount * 2]
												+ dataBlob[blobOffsets[1] + (direction + patternColumn & 7)]]) < -patternX && marker >= -10)
										{
											// Only exits of later candidates count (marker below
											// -patternX and not below -10). The reached candidate
											// index is -(marker+1).
											hitIndex[patternCount] = (byte) -(marker + 1);
											traceHit[patternIndex - 1] = true;
											patternY = 130;
											break probe;
										}
										if (routeEnds[patternCount * 2] + dataBlob[blobOffsets[1] + (direction + patternColumn & 7)] == candidates[0][0][patternX]
												&& routeEnds[patternCount * 2 + 1] + dataBlob[blobOffsets[1] + 8 + (direction + patternColumn & 7)] == candidates[0][1][patternX])
										{
											patternY = 130;
											break probe;
										}
									}
									routeEnds[patternCount * 2] += dataBlob[blobOffsets[1] + direction];
									routeEnds[patternCount * 2 + 1] += dataBlob[blobOffsets[1] + 8 + direction];
								}
							}
						}
						// A free step that does not return to the entry cell is recorded. The
						// facing then turns back two steps so the trace keeps to the wall.
						if (patternRow < 8 && (routeEnds[patternCount * 2] != candidates[0][0][patternX] || routeEnds[patternCount * 2 + 1] != candidates[0][1][patternX]))
						{
							if (patternY > 127)
							{
								break;
							}
							byte cellMarker;
							if ((cellMarker = world.mapTiles[routeEnds[patternCount * 2 + 1]][routeEnds[patternCount * 2]]) < -patternX && cellMarker >= -10)
							{
								hitIndex[patternCount] = (byte) -(cellMarker + 1);
								traceHit[patternIndex - 1] = true;
								break;
							}
							routeCells[patternCount][0][patternY] = routeEnds[patternCount * 2];
							routeCells[patternCount][1][patternY] = routeEnds[patternCount * 2 + 1];
							routeLength[patternCount]++;
							direction = (byte) (direction - patternColumn * 2 & 7);
							patternY++;
							continue trace;
						}
						if (patternRow >= 8)
						{
							traceHit[2] = false;
						}
						break;
					}
					break;
				}
				patternColumn *= -1;
				patternIndex++;
			}
			return;
		} catch (Exception ex)
		{
			return;
		}
	}

	/**
	 * Joins the chosen trace into the followed route: the prefix up to the entry cell, then the
	 * trace, and with extend also the rest of the old route after the exit the trace reached.
	 * Lengths are capped at 50.
	 */
	private void mergePaths(boolean extend)
	{
		// pick the shorter successful trace
		if (!traceHit[0] || routeLength[routeOrder[1]] > routeLength[routeOrder[2]] && traceHit[1])
		{
			patternIndex = routeOrder[1];
			routeOrder[1] = routeOrder[2];
			routeOrder[2] = (byte) patternIndex;
		}
		patternIndex = 0;
		while (patternIndex <= candidates[0][2][patternX])
		{
			routeCells[routeOrder[2]][0][patternIndex] = routeCells[routeOrder[0]][0][patternIndex];
			routeCells[routeOrder[2]][1][patternIndex] = routeCells[routeOrder[0]][1][patternIndex];
			patternIndex++;
		}
		routeLength[routeOrder[2]] = (byte) (candidates[0][2][patternX] + 1);
		patternIndex = 0;
		while (patternIndex <= routeLength[routeOrder[1]] && patternIndex + routeLength[routeOrder[2]] < 50)
		{
			routeCells[routeOrder[2]][0][patternIndex + routeLength[routeOrder[2]]] = routeCells[routeOrder[1]][0][patternIndex];
			routeCells[routeOrder[2]][1][patternIndex + routeLength[routeOrder[2]]] = routeCells[routeOrder[1]][1][patternIndex];
			patternIndex++;
		}
		routeLength[routeOrder[2]] = (byte) clamp(routeLength[routeOrder[2]] + routeLength[routeOrder[1]], 0, 50);
		// The merged buffer becomes routeOrder[0]. The old route moves to routeOrder[2] so its
		// tail can still be copied.
		patternIndex = routeOrder[0];
		routeOrder[0] = routeOrder[2];
		routeOrder[2] = (byte) patternIndex;
		if (extend && routeLength[routeOrder[0]] < 50)
		{
			patternColumn = candidates[1][2][hitIndex[routeOrder[1]]];
			// This is the change in route length, trace length minus the skipped part of the old
			// route. Later candidates' route indices are shifted by it.
			patternCount = routeLength[routeOrder[1]] - patternColumn + candidates[0][2][patternX] + 1;
			patternIndex = 0;
			while (patternIndex <= routeLength[routeOrder[2]] - patternColumn && patternIndex + routeLength[routeOrder[0]] < 50)
			{
				routeCells[routeOrder[0]][0][patternIndex + routeLength[routeOrder[0]]] = routeCells[routeOrder[2]][0][patternIndex + patternColumn];
				routeCells[routeOrder[0]][1][patternIndex + routeLength[routeOrder[0]]] = routeCells[routeOrder[2]][1][patternIndex + patternColumn];
				patternIndex++;
			}
			routeLength[routeOrder[0]] = (byte) clamp(routeLength[routeOrder[0]] + routeLength[routeOrder[2]] - patternColumn, 0, 50);
			// searchPath's loop continues after the candidate that was reached.
			patternX = hitIndex[routeOrder[1]];
			patternIndex = patternX + 1;
			while (patternIndex < candidateCount)
			{
				candidates[0][2][patternIndex] += patternCount;
				candidates[1][2][patternIndex] += patternCount;
				patternIndex++;
			}
			return;
		}
	}

	// Returns 0 if the occupied cell may be passed by the current unit, 1 if it blocks
	private byte blockState(int x, int y)
	{
		if (occupancy[y][x] == currentUnit)
		{
			return 0;
		}
		// For the player's side, cells its fog mask has not marked count as free. The mask is
		// fogMasks[layer][x >> 5][y], bit x & 31.
		if (world.fogMode < 2 && currentSide == world.playerSide && (world.fogMasks[0][x >> 5][y] >> (x & 0x1f) & 1) == 0)
		{
			return 0;
		}
		if (world.fogMode == 2 && currentSide == world.playerSide && (world.singleFogMask[x >> 5][y] >> (x & 0x1f) & 1) == 0)
		{
			return 0;
		}
		if (occupancy[y][x] >= 121 && occupancy[y][x] <= 123)
		{
			return 0;
		}
		// Enemy gate codes lie between tableValues[tableOffsets[2] + side*2] and the entry after
		// it.
		if (!enemyGatesBlock && occupancy[y][x] >= tableValues[tableOffsets[2] + (currentSide ^ 1) * 2] && occupancy[y][x] <= tableValues[tableOffsets[2] + (currentSide ^ 1) * 2 + 1])
		{
			return 0;
		}
		// A unit of a type in 0x3f80 may enter the cell of an enemy unit whose type is in 0x403f.
		// stepAlongPath marks that enemy and updateMovement kills it on arrival.
		if (occupancy[y][x] > (currentSide ^ 1) * 50 && occupancy[y][x] <= ((currentSide ^ 1) + 1) * 50
				&& (0x403f & 1 << unitData[2323 + occupancy[y][x]]) != 0 && (0x3f80 & 1 << unitData[2323 + currentUnit]) != 0)
		{
			return 0;
		}
		return 1;
	}

	/**
	 * Returns the raw entry of the 31x31 table at blobOffsets[4], with the distance in the upper
	 * five bits and the direction 0..7 in the lower three; callers shift by 3. Returns 255 when an
	 * axis is beyond 15 cells. E.g. dx 3, dy -2 reads index 31*13 + 18 = 421.
	 */
	private int distanceToTarget(int x, int y)
	{
		int dx = unitData[1717 + currentUnit] - x;
		int dy = unitData[1818 + currentUnit] - y;
		if (dx >= -15 && dy >= -15 && dx <= 15 && dy <= 15)
		{
			return dataBlob[blobOffsets[4] + (15 + dy) * 31 + 15 + dx] & 0xff;
		}
		return 255;
	}

	/**
	 * Per-tick unit step. The script runs every 10 ticks and visibility every 4; then each unit of
	 * both sides is handled in slot order, then the effects. Nearly every helper reads currentSide
	 * and currentUnit, so both are set before any helper runs.
	 */
	final void update()
	{
		if (world.gameTicks % 30 == 0)
		{
			context.rowCount = 0;
		}
		if (world.gameTicks % 10 == 0 && world.aiSide >= 0)
		{
			runScript();
		}
		if (world.fogMode < 2 && (world.gameTicks & 3) == 0)
		{
			updateVisibility();
		}
		currentSide = 0;
		while (currentSide < 2)
		{
			currentUnit = currentSide * 50 + 1;
			while (currentUnit <= (currentSide + 1) * 50)
			{
				if (unitData[1616 + currentUnit] != 0)
				{
					advanceAnimation();
					if (unitData[1616 + currentUnit] > 0)
					{
						// Healing adds 1 health below the type's maximum once per healIntervals
						// ticks. Each unit gets a different tick through its slot modulo the
						// interval.
						if (unitData[1616 + currentUnit] < dataBlob[blobOffsets[42] + unitData[2323 + currentUnit]]
								&& world.gameTicks % healIntervals[currentSide][16447 >> unitData[2323 + currentUnit] & 1] == currentUnit % healIntervals[currentSide][16447 >> unitData[2323 + currentUnit] & 1])
						{
							unitData[1616 + currentUnit]++;
						}
						blastType = -1;
						if (currentSide != world.playerSide)
						{
							updateVisibilityTimer();
						}
						slot = 0;
						while (slot < 3)
						{
							// Weapon slot counters in 2525 + slot*101 run while counting or while
							// the slot's firing bit in 2828 is set, and wrap at the reload time
							// weaponStats[2].
							if (dataBlob[blobOffsets[34] + unitData[2323 + currentUnit] * 3 + slot] >= 0
									&& (unitData[2525 + slot * 101 + currentUnit] > 0 || (unitData[2828 + currentUnit] & 1 << slot) != 0))
							{
								unitData[2525 + slot * 101 + currentUnit] = (byte) ((unitData[2525 + slot * 101 + currentUnit] + 1)
										% weaponStats[2][dataBlob[blobOffsets[34] + unitData[2323 + currentUnit] * 3 + slot]]);
								// Weapons in mask 0x3f3 may end their cycle early: at the step
								// given at blobOffsets[46] the counter resets with one chance in
								// two.
								if ((0x3f3 & 1 << dataBlob[blobOffsets[34] + unitData[2323 + currentUnit] * 3 + slot]) != 0
										&& unitData[2525 + slot * 101 + currentUnit] == dataBlob[blobOffsets[46] + dataBlob[blobOffsets[34] + unitData[2323 + currentUnit] * 3 + slot]]
										&& (random.nextInt() & 1) == 0)
								{
									unitData[2525 + slot * 101 + currentUnit] = 0;
								}
								// Weapon 10 draws a new random bit 7 of 2929 at each cycle start.
								if (unitData[2525 + slot * 101 + currentUnit] == 0 && dataBlob[blobOffsets[34] + unitData[2323 + currentUnit] * 3 + slot] == 10)
								{
									unitData[2929 + currentUnit] &= 0x7f;
									unitData[2929 + currentUnit] |= (random.nextInt() & 1) << 7;
								}
							}
							slot++;
						}
						// Bit 0x40 of 2929 means the unit is turning for a transform, so there is
						// no combat or movement meanwhile.
						if ((unitData[2929 + currentUnit] & 0x40) != 0)
						{
							updateTurning();
						} else
						{
							if (unitData[202 + currentUnit] == 0 && unitData[303 + currentUnit] == 0)
							{
								// maxDistance is the attack range with a target and 0 without, so
								// a unit without a target must reach its destination cell.
								maxDistance = unitData[1919 + currentUnit] != 0 ? (int) unitTypeStats[3][unitData[2323 + currentUnit]] : 0;
								targetDistance = slotTargetDistance(0);
							}
							// updateCombat runs only when the counter in 2424 has wrapped to 0;
							// updateWeapons sets the counter to -1 while the unit is between
							// cells.
							if (unitData[2424 + currentUnit] != 0 || !updateCombat())
							{
								// A unit standing still that is at the end of its path or within
								// range acts in place.
								if (unitData[202 + currentUnit] == 0 && unitData[303 + currentUnit] == 0
										&& (unitData[1010 + currentUnit] >= unitData[1111 + currentUnit] || targetDistance <= maxDistance))
								{
									unitData[1414 + currentUnit] = 0;
									unitData[1111 + currentUnit] = 0;
									updateWeapons();
								} else
								{
									unitData[1414 + currentUnit] = 1;
									if (unitData[202 + currentUnit] == 0 && unitData[303 + currentUnit] == 0)
									{
										// stepAlongPath returns true when it replanned or stopped
										// instead of moving.
										if (!stepAlongPath())
										{
											updateWeapons();
										}
									} else
									{
										updateMovement();
										updateWeapons();
									}
								}
							}
						}
					}
				}
				currentUnit++;
			}
			currentSide++;
		}
		updateEffects();
	}

	/**
	 * 5151 is -1 until the player first sees the unit. After that it counts every tick until it
	 * passes the length of animation 284, and then only while the unit's cell is out of sight.
	 */
	private void updateVisibilityTimer()
	{
		if (unitData[5151 + currentUnit] < 0)
		{
			if (world.fogMode < 2 && (world.fogMasks[1][unitData[0 + currentUnit] >> 5][unitData[101 + currentUnit]] >> (unitData[0 + currentUnit] & 0x1f) & 1) != 0)
			{
				unitData[5151 + currentUnit] = 0;
			}
			if (world.fogMode == 2 && (world.singleFogMask[unitData[0 + currentUnit] >> 5][unitData[101 + currentUnit]] >> (unitData[0 + currentUnit] & 0x1f) & 1) != 0)
			{
				unitData[5151 + currentUnit] = 0;
			}
			if (world.fogMode > 2)
			{
				unitData[5151 + currentUnit] = 0;
				return;
			}
		} else
		{
			if (unitData[5151 + currentUnit] <= world.tileIndex[6][284] - world.tileIndex[5][284])
			{
				unitData[5151 + currentUnit]++;
				return;
			}
			if (world.fogMode < 2 && (world.fogMasks[1][unitData[0 + currentUnit] >> 5][unitData[101 + currentUnit]] >> (unitData[0 + currentUnit] & 0x1f) & 1) == 0)
			{
				unitData[5151 + currentUnit]++;
			}
			if (world.fogMode == 2 && (world.singleFogMask[unitData[0 + currentUnit] >> 5][unitData[101 + currentUnit]] >> (unitData[0 + currentUnit] & 0x1f) & 1) == 0)
			{
				unitData[5151 + currentUnit]++;
			}
		}
	}

	/**
	 * During a transform, state 0 turns the body to 707; once facing it, the unit starts animation
	 * state 3. Turret slots follow the body.
	 */
	private void updateTurning()
	{
		if (unitData[1414 + currentUnit] == 0)
		{
			if (unitData[404 + currentUnit] != unitData[707 + currentUnit])
			{
				updateDirection(0);
			} else
			{
				unitData[1414 + currentUnit] = 3;
				unitData[1313 + currentUnit] = 0;
				// Types outside 0x403f face direction 0 for the transform; types 14..16 take the
				// facing kept in 505.
				if ((16447 >> unitData[2323 + currentUnit] & 1) == 0)
				{
					unitData[404 + currentUnit] = unitData[707 + currentUnit] = 0;
				} else if ((114688 >> unitData[2323 + currentUnit] & 1) != 0)
				{
					unitData[404 + currentUnit] = unitData[707 + currentUnit] = unitData[505 + currentUnit];
				}
			}
		}
		slot = 1;
		while (slot < 3)
		{
			if (dataBlob[blobOffsets[32] + unitData[2323 + currentUnit] * 3 + slot] >= 0 && unitData[404 + currentUnit] != unitData[404 + slot * 101 + currentUnit])
			{
				unitData[707 + slot * 101 + currentUnit] = unitData[404 + currentUnit];
				updateDirection(slot);
			}
			slot++;
		}
	}

	/**
	 * Target upkeep and transform decisions for currentUnit. Returns true when a transform started
	 * this tick.
	 */
	private boolean updateCombat()
	{
		if ((unitData[2929 + currentUnit] & 0x20) != 0)
		{
			beginTransform(world.aiSide != currentSide);
			return true;
		}
		if (unitData[1919 + currentUnit] != 0)
		{
			validateTarget(0);
		} else if (unitData[0 + currentUnit] == unitData[1717 + currentUnit] && unitData[101 + currentUnit] == unitData[1818 + currentUnit])
		{
			unitData[1515 + currentUnit] = 0;
			if (unitData[4545 + currentUnit] > 0 && (0x1c000 & 1 << unitData[2323 + currentUnit]) == 0)
			{
				nextWaypoint();
			}
		}
		evaluateDirections();
		if (currentSide == world.aiSide)
		{
			// AI side only. With a unit target in reach, a type that can transform does so when
			// the target is a building, or when the enemy health that scanTargets finds within 5
			// of the destination reaches the threshold at tableOffsets[4]. Types 14..16 out of
			// reach transform at once.
			if (targetDistance <= unitTypeStats[(0x1c000 & 1 << unitData[2323 + currentUnit]) == 0 ? 1 : 3][unitData[2323 + currentUnit]] && unitData[1919 + currentUnit] != 0
					&& unitData[1919 + currentUnit] <= 100)
			{
				if (dataBlob[blobOffsets[52] + unitData[2323 + currentUnit]] >= 0 && tableValues[tableOffsets[4] + unitData[2323 + currentUnit]] > 1)
				{
					scanGroup = currentSide ^ 1;
					if (unitData[1919 + currentUnit] < 0 || scanTargets(unitData[1717 + currentUnit], unitData[1818 + currentUnit], tableValues[tableOffsets[4] + unitData[2323 + currentUnit]], 5, 0))
					{
						unitData[2929 + currentUnit] |= 0x20;
					}
				}
			} else if ((0x1c000 & 1 << unitData[2323 + currentUnit]) != 0)
			{
				unitData[2929 + currentUnit] |= 0x20;
			}
		}
		if ((unitData[2929 + currentUnit] & 0x20) != 0)
		{
			beginTransform(world.aiSide != currentSide);
			return true;
		}
		// Replans when the path is used up, the unit is not at its destination and the target is
		// out of range.
		if (unitData[1010 + currentUnit] >= unitData[1111 + currentUnit] && (unitData[0 + currentUnit] != unitData[1717 + currentUnit] || unitData[101 + currentUnit] != unitData[1818 + currentUnit]) && targetDistance > maxDistance)
		{
			planPath(unitData[101 + currentUnit], unitData[0 + currentUnit], unitData[1818 + currentUnit], unitData[1717 + currentUnit]);
		}
		return false;
	}

	/**
	 * Moves currentUnit one cell along unitPaths. A free next cell is reserved with code 127 and
	 * its old code kept in 5050, so no other unit claims it. An enemy being entered is marked with
	 * bit 8 in its 2828 instead.
	 */
	private boolean stepAlongPath()
	{
		short occupant;
		if ((occupant = occupancy[unitPaths[1][currentUnit][unitData[1010 + currentUnit]]][unitPaths[0][currentUnit][unitData[1010 + currentUnit]]]) != 0 && (occupant < 121 || occupant > 123))
		{
			// The cell blocks unless it holds an enemy of a 0x403f type, this unit's type is in
			// 0x3f80, and no other unit is already entering it (bit 8).
			if (occupant <= (currentSide ^ 1) * 50 || occupant > ((currentSide ^ 1) + 1) * 50 || (0x403f & 1 << unitData[2323 + occupant]) == 0
					|| (0x3f80 & 1 << unitData[2323 + currentUnit]) == 0 || (unitData[2828 + occupant] & 8) != 0)
			{
				replanOrStop();
				return true;
			}
			unitData[2828 + occupant] |= 8;
			unitData[5050 + currentUnit] = unitData[4949 + occupant];
		}
		// Faces the next cell using the 3x3 direction table at blobOffsets[3], indexed (dx+1)*3 +
		// dy+1.
		if (unitData[404 + currentUnit] == unitData[707 + currentUnit])
		{
			unitData[707 + currentUnit] = dataBlob[blobOffsets[3] + (unitPaths[0][currentUnit][unitData[1010 + currentUnit]] - unitData[0 + currentUnit] + 1) * 3 + unitPaths[1][currentUnit][unitData[1010 + currentUnit]]
					- unitData[101 + currentUnit] + 1];
		}
		if (unitData[404 + currentUnit] != unitData[707 + currentUnit])
		{
			updateDirection(0);
		}
		// A unit starts the step only once it faces the next cell.
		if (unitData[404 + currentUnit] == unitData[707 + currentUnit])
		{
			if (occupant == 0 || occupant >= 121 && occupant <= 123)
			{
				unitData[5050 + currentUnit] = (byte) occupant;
				occupancy[unitPaths[1][currentUnit][unitData[1010 + currentUnit]]][unitPaths[0][currentUnit][unitData[1010 + currentUnit]]] = 127;
			}
			unitData[1010 + currentUnit]++;
			unitData[2828 + currentUnit] |= 0x10;
			updateMovement();
		}
		return false;
	}

	/**
	 * For each weapon slot: refresh the target when cooled down, turn, and fire on the counter
	 * steps the weapon allows. Idle slots of types outside 14..16 turn back to the body's facing.
	 */
	private void updateWeapons()
	{
		slot = 0;
		while (slot < 3)
		{
			if (unitData[2020 + slot * 101 + currentUnit] != 0 && unitData[2525 + slot * 101 + currentUnit] == 0)
			{
				validateTarget(slot + 1);
			}
			if (unitData[2020 + slot * 101 + currentUnit] != 0)
			{
				if ((slot > 0 || unitData[1414 + currentUnit] == 0) && unitData[404 + slot * 101 + currentUnit] != unitData[707 + slot * 101 + currentUnit])
				{
					updateDirection(slot);
				}
				if ((unitData[2828 + currentUnit] & 1 << slot) != 0)
				{
					byte weapon = dataBlob[blobOffsets[34] + unitData[2323 + currentUnit] * 3 + slot];
					// A single shot (blobOffsets[46] entry 0) fires when the counter equals the
					// blobOffsets[45] entry n. Bursts fire where counter % n == 1, below the
					// blobOffsets[46] entry; e.g. n 3 and length 8 fire at 1, 4 and 7. Weapon 14
					// also fires at 2.
					if (dataBlob[blobOffsets[46] + weapon] == 0 && unitData[2525 + slot * 101 + currentUnit] == dataBlob[blobOffsets[45] + weapon] || dataBlob[blobOffsets[46] + weapon] != 0
							&& unitData[2525 + slot * 101 + currentUnit] % dataBlob[blobOffsets[45] + weapon] == 1
							&& unitData[2525 + slot * 101 + currentUnit] < dataBlob[blobOffsets[46] + weapon] || weapon == 14 && unitData[2525 + slot * 101 + currentUnit] == 2)
					{
						spawnProjectile(unitData[0 + currentUnit], unitData[101 + currentUnit], unitData[202 + currentUnit], unitData[303 + currentUnit], unitData[2020 + slot * 101 + currentUnit], currentUnit, weapon,
								unitData[3232 + slot * 101 + currentUnit], 0, -1);
					}
				}
			}
			if (slot > 0 && (114688 >> unitData[2323 + currentUnit] & 1) == 0 && unitData[2020 + slot * 101 + currentUnit] == 0
					&& (unitData[2828 + currentUnit] & 1 << slot) == 0)
			{
				unitData[707 + slot * 101 + currentUnit] = unitData[404 + currentUnit];
				if (unitData[707 + slot * 101 + currentUnit] != unitData[404 + slot * 101 + currentUnit])
				{
					updateDirection(slot);
				}
			}
			slot++;
		}
		if (unitData[202 + currentUnit] == 0 && unitData[303 + currentUnit] == 0)
		{
			// 2424 counts while the unit stands, modulo unitTypeStats[0], and is -1 while it is
			// between cells.
			unitData[2424 + currentUnit] = (byte) ((unitData[2424 + currentUnit] + 1) % unitTypeStats[0][unitData[2323 + currentUnit]]);
		} else
		{
			unitData[2424 + currentUnit] = -1;
		}
		// A unit that stepped onto a blast cell gets blastType from updateMovement. The blast goes
		// off at its position, and 4949 is cleared so the cell is left empty.
		if (blastType != -1)
		{
			unitData[4949 + currentUnit] = 0;
			areaAttack(unitData[0 + currentUnit], unitData[101 + currentUnit]);
		}
	}

    /**
     * Per-tick building step for both sides, then markers, actors, projectiles, the projectile
     * grid and the tick counter. rebuildGrid runs after advanceSimulation, so it sees this tick's
     * positions.
     */
    final void updateBuildings() {
        int crystalIncome;
        for (currentSide = 0; currentSide < 2; currentSide++) {
            // crystalIncome restarts for each side. The first group-0 building gives harvestAmount
            // and each later one 70% of the previous; e.g. 100, 70, 49, 34.
            for (currentUnit = currentSide * 50 + 1, crystalIncome = harvestAmount[currentSide]; currentUnit <= (currentSide + 1) * 50; currentUnit++) {
                // Dead
                if (unitData[5454 + currentUnit] == 0) continue;
                // Building destroyed
                if (unitData[5454 + currentUnit] == -1) {
                    // A destroyed building (-1) is removed on its second tick and leaves a debris
                    // actor.
                    if (++unitData[6565 + currentUnit] == 2) {
                        removeBuilding(currentUnit);
                        addActor(unitData[5252 + currentUnit], unitData[5353 + currentUnit], (byte) 0, (byte) 0, dataBlob[blobOffsets[64] + unitData[5656 + currentUnit]]);
                    }
                    continue;
                }
                // Stunned by a skill
                if (isWaiting()) continue;

                byte bulletType;
                if ((bulletType = dataBlob[blobOffsets[60] + unitData[5656 + currentUnit]]) >= 0)
                    updateTurret(bulletType);
                if (dataBlob[blobOffsets[94] + unitData[5656 + currentUnit]] % 3 > 0) updateProduction();
                // Research buildings (types 4 and 12): the counter in 6565 rises every 4 ticks
                // until it reaches the value in 6767, and then the upgrade applies.
                if ((unitData[5656 + currentUnit] == 4 || unitData[5656 + currentUnit] == 12) && unitData[6868 + currentUnit] >= 0) {
                    if ((world.gameTicks & 3) == 0) unitData[6565 + currentUnit]++;
                    if (unitData[6565 + currentUnit] >= unitData[6767 + currentUnit]) {
                        unitData[6565 + currentUnit] = unitData[6868 + currentUnit];
                        applyUpgrade(unitData[6868 + currentUnit]);
                        researchMask |= 1L << unitData[6868 + currentUnit];
                        unitData[6868 + currentUnit] = -1;
                        if (-context.targetId == currentUnit) {
                            int previousSelected = context.selected;
                            context.selected = context.nextUnlockedResearch(context.selected, 1);
                            if (context.selected < 0) context.selected = previousSelected;
                            context.textBoxDirty = true;
                        }
                    }
                }
                // Energy produced by crystals
                if (currentSide != world.aiSide && dataBlob[blobOffsets[94] + unitData[5656 + currentUnit]] == 0 && (world.gameTicks & 0x7f) == 127) {
                    // Every 128 ticks, not for the AI side, capped at 30000.
                    sideStats[currentSide][4] = (short) clamp(sideStats[currentSide][4] + crystalIncome, 0, 30000);
                    crystalIncome = crystalIncome * 7 / 10;
                    if (currentSide == world.playerSide)
                        context.blinkFrames[7] = 0;
                }
            }
        }
        updateMarkers();
        updateActors();
        advanceSimulation(true);
        rebuildGrid();
        world.gameTicks++;
        if (attackAlertTimer >= 0) {
            attackAlertTimer++;
            if (attackAlertTimer >= 200) attackAlertTimer = -1;
        }
    }

    /**
     * Building upkeep. Returns true when the building does nothing else this tick, that is when it
     * is unpowered (7171 = 0) or under construction (6060 bit 0). Health in 5454 is compared
     * unsigned because it may exceed 127.
     */
    private boolean isWaiting() {
        // A recorded attacker in 5555 makes the side's own units nearby target it. Each building
        // checks this once every 16 ticks.
        if (unitData[5555 + currentUnit] != 0 && (world.gameTicks & 15) == (currentUnit & 15)) {
            targetCode = unitData[5555 + currentUnit];
            destX = targetCode > 0 ? unitData[0 + targetCode] : unitData[5252 + -targetCode];
            destY = targetCode > 0 ? unitData[101 + targetCode] : unitData[5353 + -targetCode];
            alertNearbyUnits(unitData[5252 + currentUnit], unitData[5353 + currentUnit], 7, currentSide);
            unitData[5555 + currentUnit] = 0;
        }
        if (unitData[7171 + currentUnit] == 0) {
            unitData[5757 + currentUnit] = 0;
            unitData[6969 + currentUnit] = -1;
            return true;
        }
        // During construction health rises by 1 every 3 ticks up to the type's maximum, and then
        // power is recomputed.
        if ((unitData[6060 + currentUnit] & 1) != 0) {
            if (world.gameTicks % 3 == currentUnit % 3) {
                unitData[5454 + currentUnit]++;
                if ((unitData[5454 + currentUnit] & 0xff) >= (dataBlob[blobOffsets[59] + unitData[5656 + currentUnit]] & 0xff)) {
                    unitData[6060 + currentUnit] &= 0xfe;
                    updatePower(currentSide);
                }
            }
            return true;
        }
        // Repair adds 1 health every 15 ticks.
        if (world.gameTicks % 15 == currentUnit % 15)
            if ((unitData[5454 + currentUnit] & 0xff) < (dataBlob[blobOffsets[59] + unitData[5656 + currentUnit]] & 0xff))
                unitData[5454 + currentUnit]++;
        return false;
    }

    // Fires shots
    private void updateTurret(byte bulletType) {
        // Target check and search happen once per reload period, offset by slot so turrets spread
        // over ticks.
        if ((world.gameTicks + currentUnit) % weaponStats[2][bulletType] == 0) {
            if (unitData[5757 + currentUnit] != 0) checkTrackedTarget(bulletType);
            if (unitData[5757 + currentUnit] == 0) searchTarget(bulletType);
        }

        // 6969 is the fire cycle counter: -1 when idle; it wraps at the reload time and restarts
        // at 0 while a target is held.
        if (unitData[6969 + currentUnit] >= 0 || unitData[5757 + currentUnit] != 0) {
            unitData[6969 + currentUnit]++;
            if (unitData[6969 + currentUnit] >= weaponStats[2][bulletType])
                unitData[6969 + currentUnit] = (byte) (unitData[5757 + currentUnit] != 0 ? 0 : -1);
        }
        // A shot leaves the barrel
        if (unitData[5757 + currentUnit] != 0 && unitData[6969 + currentUnit] < dataBlob[blobOffsets[46] + bulletType] && unitData[6969 + currentUnit] % dataBlob[blobOffsets[45] + bulletType] == (bulletType == 9 ? 0 : 1))
            spawnProjectile(unitData[5252 + currentUnit], unitData[5353 + currentUnit], dataBlob[blobOffsets[62] + unitData[5656 + currentUnit] * 2], dataBlob[blobOffsets[62] + unitData[5656 + currentUnit] * 2 + 1], unitData[5757 + currentUnit], -currentUnit, bulletType, unitData[5959 + currentUnit], unitData[5656 + currentUnit] == 7 || unitData[5656 + currentUnit] == 14 ? 15 : 0, -1);
    }

    /**
     * Production for a building with an item in 6868. The counter rises every second tick up to
     * the cost: the type's maximum health times buildTimeFactor/10 times (4 - (side +
     * difficulty)/2)/4. E.g. health 40, factor 10, side 1, difficulty 1 gives 40*3/4 = 30.
     */
    private void updateProduction() {
        if (unitData[6868 + currentUnit] >= 0) {
            byte group = dataBlob[blobOffsets[94] + unitData[5656 + currentUnit]], kind = dataBlob[blobOffsets[95 + group * 2] + dataBlob[blobOffsets[96 + group * 2] + context.techPages[group]] + unitData[6868 + currentUnit]];
            int cost = dataBlob[blobOffsets[42] + tableSlice[kind]] * buildTimeFactor[dataBlob[blobOffsets[94] + unitData[5656 + currentUnit]]] / 10 * (4 - (currentSide + context.missionDifficulty) / 2) / 4;
            if ((world.gameTicks & 1) == 0) {
                unitData[6565 + currentUnit]++;
                // At the unit cap (the level's limit for the player, 50 otherwise) the counter is
                // held one short of done.
                if (sideStats[currentSide][0] >= (currentSide == world.playerSide ? dataBlob[blobOffsets[130] + context.level] : (byte) 50))
                    if (unitData[6565 + currentUnit] >= cost)
                        unitData[6565 + currentUnit] = (byte) (cost - 1);
            }
            if (unitData[6565 + currentUnit] >= cost) {
                // Spawns near the middle of the building's bottom row. findFreeCell keeps its
                // previous result when nothing is free.
                findFreeCell(127, unitData[6363 + currentUnit] + world.tileData[18][unitData[5656 + currentUnit]] / 2, unitData[6464 + currentUnit] + world.tileData[19][unitData[5656 + currentUnit]] - 1);
                int cell;
                // A rally point (6161, 6262) outside the footprint becomes the new unit's
                // destination.
                if ((cell = allocUnit(tableSlice[kind], freeCellX, freeCellY, currentSide, unitData[6666 + currentUnit])) > 0)
                    if (unitData[6161 + currentUnit] < unitData[6363 + currentUnit] || unitData[6262 + currentUnit] < unitData[6464 + currentUnit] || unitData[6161 + currentUnit] >= unitData[6363 + currentUnit] + world.tileData[18][unitData[5656 + currentUnit]] || unitData[6262 + currentUnit] >= unitData[6464 + currentUnit] + world.tileData[19][unitData[5656 + currentUnit]])
                    {
                        unitData[1717 + cell] = unitData[6161 + currentUnit];
                        unitData[1818 + cell] = unitData[6262 + currentUnit];
                    }
                nextOrder();
                if (currentSide == world.playerSide)
                    context.blinkFrames[6] = 0;
            }
        } else if (unitData[6767 + currentUnit] >= 0)
            nextOrder();
    }

    // Finds the start of length free slots in a row; -1 when there are none
    final byte findFreeRun(int length) {
        byte found = -1;
        byte run;
        // After a failed run, scanning resumes just past the occupied slot that ended it. E.g.
        // length 3 with slot 1 taken tries start 0 and then start 2.
        for (byte start = 0; start <= ORDER_CAPACITY - length; start = (byte) ((byte) (start + run) + 1)) {
            for (run = 0; run < length && orderOwner[start + run] == 0; run++) ;
            if (run >= length) {
                found = start;
                break;
            }
        }
        return found;
    }

    /**
     * Moves the building's production to the next queued item. Its order slots form one
     * consecutive run from 6767 that it owns, and 6868 holds the item being built (-1 for none).
     * The price, scaled by priceFactor/10, is paid when an item starts; the AI side does not pay.
     */
    private void nextOrder() {
        int i;
        byte slot = unitData[6767 + currentUnit];
        if (unitData[6868 + currentUnit] >= 0) {
            // Finds the slot of the current item and steps to the one after it, or back to the
            // first slot at the end of the run.
            for (i = unitData[6767 + currentUnit]; i < ORDER_CAPACITY; i++) {
                if (orderOwner[i] != currentUnit) break;
                if (orderItem[i] == unitData[6868 + currentUnit]) {
                    slot = (byte) i;
                    break;
                }
            }

            if (i >= ORDER_CAPACITY || orderOwner[i] != currentUnit || (++slot >= ORDER_CAPACITY || orderOwner[slot] != currentUnit))
                slot = unitData[6767 + currentUnit];
        }
        // When the current slot is used up, look for the unit's next slot with a count left
        if (orderAmount[slot] == 0) {
            i = slot + 1;
            while (i != slot) {
                if (i < ORDER_CAPACITY && orderOwner[i] == currentUnit) {
                    if (orderAmount[i] <= 0) {
                        i++;
                        continue;
                    }
                } else {
                    i = unitData[6767 + currentUnit];
                    if (orderAmount[i] <= 0) continue;
                }
                break;
            }
            if (i == slot) slot = -1;
            else slot = (byte) i;
        }
        if (slot == -1) {
            // All used up
            for (patternX = unitData[6767 + currentUnit]; patternX < ORDER_CAPACITY; patternX++) {
                if (orderOwner[patternX] != currentUnit) break;
                orderOwner[patternX] = 0;
            }
            unitData[6868 + currentUnit] = -1;
            unitData[6767 + currentUnit] = -1;
            return;
        }
        // Take the next item
        unitData[6868 + currentUnit] = orderItem[slot];
        byte group = dataBlob[blobOffsets[94] + unitData[5656 + currentUnit]], kind = dataBlob[blobOffsets[95 + group * 2] + dataBlob[blobOffsets[96 + group * 2] + context.techPages[group]] + unitData[6868 + currentUnit]];
        int cost = tableValues[tableOffsets[5] + tableSlice[kind]] * priceFactor[currentSide] / 10;
        // The item is cancelled at 50 units or when the side cannot pay.
        if (sideStats[currentSide][0] >= 50 || (currentSide != world.aiSide && sideStats[currentSide][4] < cost))
            unitData[6868 + currentUnit] = -1;
        else {
            if (currentSide != world.aiSide) sideStats[currentSide][4] -= cost;
            orderAmount[slot]--;
            if (context.openPanel == 135 && -context.targetId == currentUnit)
                context.orderCounts[orderItem[slot]] = (byte) Math.max(context.orderCounts[orderItem[slot]] - 1, 0);
        }
        unitData[6565 + currentUnit] = 0;
    }

    // Animation
    private void advanceAnimation() {
        // States 10 and up are death animations at index 231 + state - 10. Other states come from
        // frameGroups by type and state, plus 8 for types 0..3 that are idle while a firing bit is
        // set.
        int animIndex = unitData[1414 + currentUnit] >= 10 ? 231 + unitData[1414 + currentUnit] - 10
                : frameGroups[unitData[2323 + currentUnit]][unitData[1414 + currentUnit]] + ((0b1111 & 1 << unitData[2323 + currentUnit]) != 0 && unitData[1414 + currentUnit] == 0 && (unitData[2828 + currentUnit] & 7) != 0 ? 8 : 0);

        // An animation's frame count is tileIndex[12] minus tileIndex[11] at its index.
        if (unitData[1313 + currentUnit] >= (world.tileIndex[12][animIndex] - world.tileIndex[11][animIndex])) {
            unitData[1313 + currentUnit] = 0;
            if (unitData[1616 + currentUnit] <= 0) {
                // Death animation over
                removeUnit(currentUnit);
                return;
            }
            if (unitData[1414 + currentUnit] == 3) {
                // Turn into the new type
                unitData[2323 + currentUnit] = dataBlob[blobOffsets[52] + unitData[2323 + currentUnit]];
                unitData[2929 + currentUnit] &= 0b10011111;
                unitData[1414 + currentUnit] = 0;
                // Only type 14 is in both masks; its body facing is kept in 505/808 and the shown
                // facing reset to 0.
                if ((16447 >> unitData[2323 + currentUnit] & 1) != 0 && (114688 >> unitData[2323 + currentUnit] & 1) != 0) {
                    unitData[505 + currentUnit] = unitData[808 + currentUnit] = unitData[404 + currentUnit];
                    unitData[404 + currentUnit] = unitData[707 + currentUnit] = 0;
                }
            }
        } else
            unitData[1313 + currentUnit]++;
    }

    /**
     * Advances the in-cell step counter 1212 and reads the pixel offsets 202/303 from tables
     * chosen by facing parity and the type's speed class (unitTypeStats[0]). The unit changes cell
     * at step (n+1)/2 of n; e.g. step 3 of 6.
     */
    private void updateMovement() {
        int parity = (unitData[404 + currentUnit] & 1);
        byte kind = unitTypeStats[0][unitData[2323 + currentUnit]];
        unitData[1212 + currentUnit] = (byte) ((unitData[1212 + currentUnit] + 1) % dataBlob[blobOffsets[23 + parity] + kind]);
        unitData[202 + currentUnit] = dataBlob[blobOffsets[17 + parity] + dataBlob[blobOffsets[20 + (parity << 1)] + kind] + (dataBlob[blobOffsets[23 + parity] + kind] + unitData[1212 + currentUnit] * dataBlob[blobOffsets[1] + unitData[404 + currentUnit]]) % dataBlob[blobOffsets[23 + parity] + kind]];
        unitData[303 + currentUnit] = dataBlob[blobOffsets[19 + (parity << 1)] + dataBlob[blobOffsets[20 + (parity << 1)] + kind] + (dataBlob[blobOffsets[23 + parity] + kind] + unitData[1212 + currentUnit] * dataBlob[blobOffsets[1] + 8 + unitData[404 + currentUnit]]) % dataBlob[blobOffsets[23 + parity] + kind]];

        // Move on to the next cell
        if (unitData[1212 + currentUnit] == ((dataBlob[blobOffsets[23 + parity] + kind] + 1) / 2)) {
            // With an even step count, the offset shifts by one tile (30 wide, 20 high) on each
            // axis where the step is negative.
            if ((dataBlob[blobOffsets[23 + parity] + kind] & 1) == 0) {
                if (dataBlob[blobOffsets[1] + 0 + unitData[404 + currentUnit]] < 0)
                    unitData[202 + currentUnit] += 30;
                if (dataBlob[blobOffsets[1] + 8 + unitData[404 + currentUnit]] < 0)
                    unitData[303 + currentUnit] += 20;
            }

            // Whether it crosses into another 16x16 block
            int crossesBlock = (unitData[0 + currentUnit] >> 4) == ((unitData[0 + currentUnit] + dataBlob[blobOffsets[1] + unitData[404 + currentUnit]]) >> 4) && (unitData[101 + currentUnit] >> 4) == ((unitData[101 + currentUnit] + dataBlob[blobOffsets[1] + 8 + unitData[404 + currentUnit]]) >> 4) ? 0 : 1;
            // Clear the old cell
            occupancy[unitData[101 + currentUnit]][unitData[0 + currentUnit]] = (short) ((unitData[2828 + currentUnit] & 8) == 0 ? unitData[4949 + currentUnit] : (byte) 127);
            // The old cell has just been given back the code the unit stood on, or 127 while an
            // enemy is entering it (bit 8). 4949 now takes the code saved for the new cell.
            unitData[4949 + currentUnit] = unitData[5050 + currentUnit];
            // The bucket is derived from the position, so the unit must be removed before the move
            // and inserted after it.
            if (crossesBlock != 0) removeBucket(currentUnit);
            unitData[0 + currentUnit] += dataBlob[blobOffsets[1] + unitData[404 + currentUnit]];
            unitData[101 + currentUnit] += dataBlob[blobOffsets[1] + 8 + unitData[404 + currentUnit]];
            if (crossesBlock != 0) insertBucket(currentUnit);
            short s1;
            // Entering a cell held by a marked enemy kills it: the damage equals its health, and
            // striker 4 ignores invulnerability.
            if ((s1 = occupancy[unitData[101 + currentUnit]][unitData[0 + currentUnit]]) > (currentSide ^ 1) * 50 && s1 <= ((currentSide ^ 1) + 1) * 50 && (0x403f & 1 << unitData[2323 + s1]) != 0 && (unitData[2828 + s1] & 8) != 0)
                damageUnit((byte) s1, unitData[1616 + s1], 4);
            occupancy[unitData[101 + currentUnit]][unitData[0 + currentUnit]] = (short) (byte) currentUnit;
            // Clears bit 8 (being entered) and bit 0x10 (next cell reserved).
            unitData[2828 + currentUnit] &= 0b11100111;
            if (world.fogMode == 2 && currentSide == world.playerSide)
                fillCircle(unitData[0 + currentUnit], unitData[101 + currentUnit], unitTypeStats[1][unitData[2323 + currentUnit]]);
        }

        // Blast cells trigger only for side 0, at the start of a step; code 123 does not trigger
        // under a 0x403f type.
        if (currentSide == 0 && unitData[1212 + currentUnit] == 0 && unitData[4949 + currentUnit] >= 121 && unitData[4949 + currentUnit] <= 123)
            if (unitData[4949 + currentUnit] != 123 || (0x403f & 1 << unitData[2323 + currentUnit]) == 0)
                blastType = unitData[4949 + currentUnit] - 121;
    }

    /**
     * Called when the next path cell is blocked. It replans if there is a target, if a later path
     * cell is passable, or if the destination is more than 5 away; otherwise the unit stops where
     * it is.
     */
    private void replanOrStop() {
        int k;
        boolean flag = unitData[1919 + currentUnit] != 0;
        if (!flag)
            for (k = unitData[1010 + currentUnit]; k < unitData[1111 + currentUnit]; k++)
                if (occupancy[unitPaths[1][currentUnit][k]][unitPaths[0][currentUnit][k]] == 0 || blockState(unitPaths[0][currentUnit][k], unitPaths[1][currentUnit][k]) == 0) {
                    flag = true;
                    break;
                }
        if (!flag) flag = slotTargetDistance(0) > 5;
        if (flag) {
            unitData[707 + currentUnit] = unitData[404 + currentUnit];
            planPath(unitData[101 + currentUnit], unitData[0 + currentUnit], unitData[1818 + currentUnit], unitData[1717 + currentUnit]);
            return;
        }
        unitData[1515 + currentUnit] = 0;
        unitData[1717 + currentUnit] = unitData[0 + currentUnit];
        unitData[1818 + currentUnit] = unitData[101 + currentUnit];
    }

    /**
     * Waypoint i is stored at 3535 + i*202 (x) and 3636 + i*202 (y). 4646 is the current index (-1
     * before the first) and 4545 the count. A waypoint within table distance 5 counts as reached,
     * but the AI side holds at the third-last one until its group's deadline.
     */
    private void nextWaypoint() {
        if (unitData[4646 + currentUnit] >= 0) {
            int deltaX = unitData[3535 + unitData[4646 + currentUnit] * 101 * 2 + currentUnit] - unitData[0 + currentUnit], deltaY = unitData[3636 + unitData[4646 + currentUnit] * 101 * 2 + currentUnit] - unitData[101 + currentUnit];
            if (deltaX <= 15 && deltaY <= 15 && deltaX >= -15 && deltaY >= -15)
                if ((dataBlob[blobOffsets[4] + 31 * (deltaY + 15) + deltaX + 15] & 0xff) >> 3 <= 5)
                    if (currentSide != world.aiSide || unitData[4646 + currentUnit] != unitData[4545 + currentUnit] - 3 || deadlineTime[unitData[4848 + currentUnit]] <= world.gameTicks)
                        unitData[4646 + currentUnit]++;
        } else unitData[4646 + currentUnit]++;
        if (unitData[4646 + currentUnit] >= unitData[4545 + currentUnit]) {
            unitData[4545 + currentUnit] = 0;
            return;
        }
        unitData[1717 + currentUnit] = unitData[3535 + unitData[4646 + currentUnit] * 101 * 2 + currentUnit];
        unitData[1818 + currentUnit] = unitData[3636 + unitData[4646 + currentUnit] * 101 * 2 + currentUnit];
        unitData[707 + currentUnit] = unitData[404 + currentUnit];
        unitData[1111 + currentUnit] = 0;
        unitData[1515 + currentUnit] = (byte) (currentSide == world.aiSide ? 0 : 1);
    }

    /**
     * Turns facing slot dirIndex (0 for the body, 1..2 for weapons) one step towards its target
     * facing every N ticks, with N from blobOffsets[32]; N of 0 or less turns at once. The step
     * comes from the table at blobOffsets[33] indexed by the difference + 7 (-7..7), and the
     * result wraps to 0..7.
     */
    private void updateDirection(int dirIndex) {
        if (dataBlob[blobOffsets[32] + unitData[2323 + currentUnit] * 3 + dirIndex] <= 0)
            // Quick turn
            unitData[404 + 101 * dirIndex + currentUnit] = unitData[707 + 101 * dirIndex + currentUnit];
        else if ((world.gameTicks + currentUnit) % (dataBlob[blobOffsets[32] + unitData[2323 + currentUnit] * 3 + dirIndex]) == 0)
            unitData[404 + 101 * dirIndex + currentUnit] = (byte) (unitData[404 + 101 * dirIndex + currentUnit] + dataBlob[blobOffsets[33] + 7 + unitData[707 + 101 * dirIndex + currentUnit] - unitData[404 + 101 * dirIndex + currentUnit]] & 7);

        // Types in 0x403f below 14 turn the body with the weapon while in state 0.
        if (dirIndex > 0 && (0x403f & 1 << unitData[2323 + currentUnit]) != 0)
            if (unitData[1414 + currentUnit] == 0 && unitData[2323 + currentUnit] < 14)
                unitData[707 + currentUnit] = unitData[404 + currentUnit] = unitData[404 + 101 * dirIndex + currentUnit];
    }

    /**
     * Starts a transform: clears orders and firing bits and sets bit 0x40 of 2929. With reset it
     * also drops the target and waypoints and stops in place.
     */
    private void beginTransform(boolean reset) {
        if (reset) {
            unitData[1717 + currentUnit] = unitData[0 + currentUnit];
            unitData[1818 + currentUnit] = unitData[101 + currentUnit];
            unitData[1919 + currentUnit] = 0;
            unitData[4545 + currentUnit] = 0;
        }
        unitData[2020 + currentUnit] = unitData[2121 + currentUnit] = unitData[2222 + currentUnit] = 0;
        unitData[1111 + currentUnit] = 0;
        unitData[1515 + currentUnit] = 0;
        unitData[1414 + currentUnit] = 0;
        unitData[2828 + currentUnit] &= 0b11111000;
        unitData[2929 + currentUnit] |= 0b01000000;
        if ((16447 >> unitData[2323 + currentUnit] & 1) == 0)
            unitData[707 + currentUnit] = 0;
    }

    /**
     * Spawns a projectile at (x, y) aimed at the entity with the given code.
     * A negative fixedSlot takes a new slot at the end of the ring buffer;
     * otherwise the given slot is overwritten.
     */
    private void spawnProjectile(int x, int y, int offX, int offY, int code, int cell, int ptype, byte phaseValue, int flipBit, int fixedSlot) {
        // Skip when the target's stored phase no longer matches.
        if (code <= 100 && phaseValue !=
                (code > 0 ? unitData[3030 + code] : unitData[5858 + -code])) return;

        // When the buffer is full, the new slot equals projectileHead; that entry is overwritten
        // and the head moves on.
        int slot = fixedSlot < 0 ? (projectileHead + projectileCount) % BUFFER_SIZE : fixedSlot;

        // Target codes: above 100 aims at the shooter's destination cell, 1..100 at a unit, and 0
        // or below at building -code.
        int dx = (code > 0 ? (code > 100 ? unitData[1717 + cell] : unitData[0 + code]) : unitData[5252 + -code]) - x;
        int dy = (code > 0 ? (code > 100 ? unitData[1818 + cell] : unitData[101 + code]) : unitData[5353 + -code]) - y;
        // A shooter of type 16 (0x10000) does not aim closer than two cells; an adjacent target is
        // aimed at twice as far.
        if ((0x10000 & (1 << unitData[2323 + cell])) != 0) {
            if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1) { dx *= 2; dy *= 2; }
            if (dx == 0 && dy == 0) dx = 2;
        }
        // Flight time is the entry at blobOffsets[5] (21 per row, by |dy| then |dx|) divided by
        // the projectile speed; in fast mode the entry is doubled first. Velocity is the pixel
        // offset divided by flight time + 1.
        if(world.fastMode)
            timeToLive[slot] = (byte) (dataBlob[blobOffsets[5] + 21 * Math.abs(dy) + Math.abs(dx)] * 2 /
                dataBlob[blobOffsets[38] + ptype] );
        else
            timeToLive[slot] = (byte) (dataBlob[blobOffsets[5] + 21 * Math.abs(dy) + Math.abs(dx)] /
                dataBlob[blobOffsets[38] + ptype] );
        // Pixel offset to the aim point is 30 per column and 20 per row plus the target's sub-cell
        // offset. Buildings add their aim point from blobOffsets[63] and a spread computed from x,
        // y and cell rather than from the random generator.
        int offTX = dx * 30 +
            (code > 0 ? (code > 100 ? 0 : unitData[202 + code])
                : dataBlob[blobOffsets[63] + unitData[5656 + -code] * 4] +
                  (x * 7 + y * 5 + cell * 10) %
                  dataBlob[blobOffsets[63] + unitData[5656 + -code] * 4 + 2]) -
            offX;
        int offTY = dy * 20 +
            (code > 0 ? (code > 100 ? 0 : unitData[303 + code])
                : dataBlob[blobOffsets[63] + unitData[5656 + -code] * 4 + 1] +
                  (x * 10 + y * 7 + cell * 5) %
                  dataBlob[blobOffsets[63] + unitData[5656 +-code] * 4 + 3]) -
            offY;


        directionCode[slot] = slopeDirection(offTX, offTY, dataBlob[blobOffsets[51] + dataBlob[blobOffsets[48] + ptype]]);
        velocityX[slot] = (byte)(offTX / (timeToLive[slot] + 1));
        velocityY[slot] = (byte)(offTY / (timeToLive[slot] + 1));
        // Type 10 moves at a clamped speed (±15, ±10 pixels) and then lives for the length of
        // animation 59 plus one tick.
        if(ptype == 10) {
            if (world.fastMode)
                timeToLive[slot] /= 2;
            velocityX[slot] = (byte) clamp(offTX / clamp((timeToLive[slot] + 1)&0xfe, 2, 6), -15, 15);
            velocityY[slot] = (byte) clamp(offTY / clamp((timeToLive[slot] + 1)&0xfe, 2, 6), -10, 10);
            timeToLive[slot] = (byte)(world.tileIndex[6][59] - world.tileIndex[5][59] + 1);
        }
        projectileTarget[slot] = (byte) code;
        targetSerial[slot] = phaseValue;
        projectileSource[slot] = (byte) cell;

        if (dataBlob[blobOffsets[39] + ptype] != 0) {
            // With a random spread s from blobOffsets[39], each velocity changes by a value in
            // -s..s-1.
            velocityX[slot] -= dataBlob[blobOffsets[39] + ptype] - (random.nextInt() & 0xFFFF) % (dataBlob[blobOffsets[39] + ptype] * 2);
            velocityY[slot] -= dataBlob[blobOffsets[39] + ptype] - (random.nextInt() & 0xFFFF) % (dataBlob[blobOffsets[39] + ptype] * 2);
        }
        posX[slot] = (byte) x;
        posY[slot] = (byte) y;
        offsetX[slot] = (byte) offX;
        offsetY[slot] = (byte) offY;
        typeId[slot] = (byte) ptype;
        arcHeight[slot] = (byte) flipBit;
        age[slot] = 0;

        if (fixedSlot < 0) {
            if ((dataBlob[blobOffsets[48] + ptype]) == 2) {
                for (int t = 0; t < 4; t++) {
                    trailSteps[1][t][slot] = trailSteps[0][t][slot] = 0;
                }
            }
            // When full, the count stays at 400 and the oldest entry is dropped by moving the
            // head.
            projectileCount++;
            if (projectileCount > BUFFER_SIZE) {
                projectileCount   = BUFFER_SIZE;
                projectileHead    = (projectileHead + 1) % BUFFER_SIZE;
            }
        }
    }

    // Maps the slope dy/dx to one of (16 >> cfg) * 2 direction buckets.
    private byte slopeDirection(int dx, int dy, byte cfg) {

        // Slope in thousandths; when dx is 0, dy*10000 is used instead.
        int value = dx != 0 ? dy * 1000 / dx : dy * 10000;


        int i = 0;

        int radius     = 16 >> cfg;

        // Negative dx uses the second half of the buckets with the same thresholds.
        if (dx < 0) {
            i = radius;
        }

        if (dx >= 0) {
            for (; i < radius; i++) {
                if (value <= tableValues[tableOffsets[0 + cfg] + i])
                    break;
            }
        } else {
            for (; i < radius * 2; i++) {
                if (value <= tableValues[tableOffsets[0 + cfg] + i - radius])
                    break;
            }
        }

        // The mask wraps an index past the last bucket to 0; e.g. cfg 1 gives 8 thresholds and 16
        // buckets, and 16 becomes 0.
        return (byte) (i & ((radius * 2) - 1));
    }

    /**
     * Moves every live projectile one tick, applies contact hits of type 10 and resolves expired
     * projectiles. With playing false, type 10 neither ages nor moves. Slots freed behind a
     * projectile still in flight are released only once every earlier slot has finished.
     */
    final void advanceSimulation(boolean playing) {

        boolean canClean = true;

        // patternWidth counts the finished slots from the head up to the first projectile still in
        // flight.
        patternWidth = 0;

        for (patternX = 0; patternX < projectileCount; patternX++) {
            patternY = (projectileHead + patternX) % BUFFER_SIZE;

            if (projectileTarget[patternY] == 0) {
                if (canClean)
                    patternWidth++;
                continue;
            }

            if ((typeId[patternY]) != 10 || playing)
                age[patternY]++;
            if ((typeId[patternY]) != 10 || (age[patternY]) <= 6 && playing) {
                offsetX[patternY] += velocityX[patternY];
                offsetY[patternY] += velocityY[patternY];

                if ((dataBlob[blobOffsets[48] +typeId[patternY]]) == 2) {
                    for (int k = 3; k > 0; k--) {
                        trailSteps[0][k][patternY] = trailSteps[0][k - 1][patternY];
                        trailSteps[1][k][patternY] = trailSteps[1][k -1][patternY];
                    }
                    trailSteps[0][0][patternY]= (byte)-velocityX[patternY];
                    trailSteps[1][0][patternY]= (byte)-velocityY[patternY];
                }

                if (dataBlob[blobOffsets[39] +typeId[patternY]] != 0) {
                    offsetX[patternY] += (random.nextInt() & 1);
                    offsetY[patternY] += (random.nextInt() & 1);
                }


                // Move whole tiles out of the pixel offsets into the tile position.
                patternIndex = (offsetX[patternY] + 3000 + 15) / 30 - 100;
                patternRow = (offsetY[patternY] + 2000 + 10) / 20 - 100;

                posX[patternY]  += patternIndex;
                posY[patternY]  += patternRow;
                offsetX[patternY] -= patternIndex * 30;
                offsetY[patternY] -= patternRow * 20;
            }

            if (posX[patternY]  < 0 || posY[patternY]  < 0 ||
                posX[patternY]  >= mapWidth || posY[patternY]  >= mapHeight)
            {
                if (canClean)
                    patternWidth++;
                projectileTarget[patternY] = 0;
                continue;
            }
            // Type 10 hits what it passes over on even ages up to 6, skipping cells that hold a
            // unit of the player's side.
            if ((typeId[patternY]) == 10 && playing && (age[patternY]) <= 6 && (age[patternY] & 1) == 0) {
                if(!(
                    (occupancy[posY[patternY]][posX[patternY]] >= 1 &&
                     occupancy[posY[patternY]][posX[patternY]] <= 100 &&
                     ((occupancy[posY[patternY]][posX[patternY]] - 1) / 50 == world.playerSide ))))
                {
                    // Units of a 0x403f type take damage equal to their health.
                    if (occupancy[posY[patternY]][posX[patternY]] >= 1 &&
                        occupancy[posY[patternY]][posX[patternY]] <= 100 &&
                        (0x403f &
                         (1 << unitData[2323 + occupancy[posY[patternY]][posX[patternY]]])) != 0) {
                        applyHit(
                            occupancy[posY[patternY]][posX[patternY]],
                            projectileSource[patternY],
                            typeId[patternY],
                            unitData[1616 + occupancy[posY[patternY]][posX[patternY]]],
                            posX[patternY] ,
                            posY[patternY]);
                    } else if (
                        ((occupancy[posY[patternY]][posX[patternY]] >= 1 &&
                          occupancy[posY[patternY]][posX[patternY]] <= 100) ||
                         (-occupancy[posY[patternY]][posX[patternY]] >= 1 &&
                          -occupancy[posY[patternY]][posX[patternY]] <= 100)) ||
                        (occupancy[posY[patternY]][posX[patternY]] >= 1001 &&
                         occupancy[posY[patternY]][posX[patternY]] <= 1200)) {
                        // Armour reduction used throughout is max(min(d*(10-a)/10, d-a), 1). E.g.
                        // d 20, a 8 gives min(4, 12) = 4, and d 4, a 9 gives 1.
                        byte targetArmor = occupancy[posY[patternY]][posX[patternY]] > 100 ? (byte)0 :
                                (occupancy[posY[patternY] ][posX[patternY]] > 0 ?
                                        unitTypeStats[2]
                                                [unitData[2323 + occupancy[posY[patternY]][posX[patternY]]]] :
                                        buildingArmor[(-occupancy[posY[patternY]][posX[patternY]] - 1) / 50]);
                            applyHit(
                            occupancy[posY[patternY] ][posX[patternY]]
                            , projectileSource[patternY]
                            , typeId[patternY]
                            , Math.max(Math.min((weaponStats[0][typeId[patternY]] * (10 - targetArmor) / 10),
                                    weaponStats[0][typeId[patternY]] - targetArmor), 1)
                            , posX[patternY]
                            , posY[patternY]

                        );
                    }
                }
            }
            // An expired projectile is resolved. A live one stops any further release of ring
            // slots this tick.
            if ((age[patternY]) > (timeToLive[patternY]))
            {
                if (canClean)
                    patternWidth++;
                resolveImpact();
            }
            else
                canClean = false;
        }

        projectileHead  = (projectileHead  + patternWidth) % BUFFER_SIZE;
        projectileCount -= patternWidth;
    }

    // Resolves the impact of the expired projectile at patternY and frees its slot.
    private void resolveImpact() {
        int sub;
        int randomized;


        // Type 10 already dealt its damage in flight, so only its slot is freed.
        if ((typeId[patternY]) != 10) {
            // Marker variant: 1 for a shot without splash whose unit target is dead or outside its
            // hit box (half sizes at blobOffsets[56]), 2 for a unit target of a 0x403f type, and 0
            // otherwise.
            sub = (dataBlob[blobOffsets[47] +typeId[patternY]]) == 0
                && (projectileTarget[patternY]) > 0 && (projectileTarget[patternY]) <= 100 &&
                (unitData[1616 + (projectileTarget[patternY])] <= 0 ||
                 Math.abs((unitData[0 + (projectileTarget[patternY])] - posX[patternY] ) * 30 +
                             (unitData[202 + (projectileTarget[patternY])]) -
                             (offsetX[patternY])) > (dataBlob[blobOffsets[56] +
                             (unitData[2323 + (projectileTarget[patternY])]) * 2]
                                               ) ||
                 Math.abs((unitData[(int)101 + (projectileTarget[patternY])] - posY[patternY]) *
                             20 +
                             (unitData[303 + (projectileTarget[patternY])]) -
                             (offsetY[patternY])) >
                                                  (dataBlob[blobOffsets[56] +
                                                  (unitData[2323 + (projectileTarget[patternY])]) * 2 + 1])) ? 1 : 
                ((projectileTarget[patternY] >= 0 && projectileTarget[patternY] <= 100) && ((( projectileTarget[patternY]) <= 0) || (0x403f & (1 << unitData[2323 + ( projectileTarget[patternY])])) != 0))? 2 : 0;

                // The marker kind is drawn from [rangeSteps[k], rangeSteps[k+1]), with k taken
                // from impactMarkerRange by type and variant.
                randomized =  rangeSteps[(impactMarkerRange[typeId[patternY] * 3 + sub])]
                    + (random.nextInt() & 0xFFFF) %
                (rangeSteps[((impactMarkerRange[typeId[patternY] * 3 + sub]) + 1)]
                 - rangeSteps[(impactMarkerRange[typeId[patternY] * 3 + sub])]);
            // Without splash, damage applies only if the target is a ground point or still the
            // same entity (its serial matches).
            if (dataBlob[blobOffsets[47] +typeId[patternY]] == 0) {
                if ((projectileTarget[patternY]) > 100
                    || (byte) (targetSerial[patternY] ) ==
                    ((projectileTarget[patternY] ) > 0 ?
                     (unitData[3030 + (projectileTarget[patternY])]) :
                     (unitData[5858 + (-(projectileTarget[patternY]))]))
                )
                {
                    // Marker kinds 45..50 are drawn on the target unit instead of at the
                    // projectile.
                    if (randomized >= 45 && randomized < 51 ){
                        addMarker(unitData[0  + (projectileTarget[patternY])], unitData[101  + (projectileTarget[patternY])], unitData[202 + (projectileTarget[patternY])],
                                unitData[303 + (projectileTarget[patternY])], randomized);
                    }else{
                        addMarker(posX[patternY], posY[patternY], (offsetX[patternY]),
                                (offsetY[patternY]), randomized);
                    }


                    byte targetArmor = (projectileTarget[patternY]) > 100 ? (byte) 0 : (((projectileTarget[patternY]) > 0) ?
                                unitTypeStats[2]
                                        [unitData[2323 + (projectileTarget[patternY])]]
                                : buildingArmor[(-(projectileTarget[patternY]) - 1) / 50]);

                    applyHit(
                            (projectileTarget[patternY])
                            , (projectileSource[patternY])
                            , (typeId[patternY])
                            , Math.max(Math.min((weaponStats[0][typeId[patternY]] * (10 - targetArmor) / 10),
                                    weaponStats[0][typeId[patternY]] - targetArmor), 1)
                            ,( posX[patternY] )
                            , (posY[patternY] )

                    );
                }
            }
            else{
                // Area hit: the centre cell takes full damage, its neighbours a share of it.
                if(occupancy[posY[patternY]][posX[patternY]] >= 0 &&
                        ( occupancy[posY[patternY]][posX[patternY]] < 124 || occupancy[posY[patternY]][posX[patternY]] == 127 )
                        )
                {
                    tickActorAt(posX[patternY], posY[patternY]);
                }
                // Neighbours take splash-share/12 of the damage and the centre 12/12; e.g. a share
                // of 6 gives neighbours half.
                for(int row = Math.max(posY[patternY] -1, 0);row <= Math.min(posY[patternY] + 1, mapHeight - 1);row++) {
                    for (int col = Math.max(posX[patternY] - 1, 0); col <= Math.min(posX[patternY] + 1, mapWidth- 1); col++) {
                                                                if (

                            ((occupancy[row][col] >= 1 && occupancy[row][col] <= 100) ||
                             (-occupancy[row][col] >= 1 && -occupancy[row][col] <= 100)) ||
                            (occupancy[row][col] >= 1001 && occupancy[row][col] <= 1200)) {


                        byte targetArmor = occupancy[row][col] > 100 ? (byte)0 :
                                (occupancy[row][col] > 0 ?
                                        unitTypeStats[2]
                                                [unitData[2323 + occupancy[row][col]]] :
                                        buildingArmor[(-occupancy[row][col] - 1) / 50]);

                        applyHit(
                                    (occupancy[row][col])
                                    , (projectileSource[patternY])
                                    , (typeId[patternY])
                                    , Math.max((Math.min((weaponStats[0][typeId[patternY]] * (10 - targetArmor) / 10),
                                        weaponStats[0][typeId[patternY]] - targetArmor)
                                * (col == posX[patternY]  && row == posY[patternY] ? 12
                                 : dataBlob[blobOffsets[47] +typeId[patternY]]) / 12), 1)
                                    , col
                                    , row
                        );
                    }
                    }
                }
                // A blast cell at the centre goes off as well and is then cleared.
                if(( occupancy[posY[patternY]][posX[patternY]] >= 121 &&
                        ( occupancy[posY[patternY]][posX[patternY]] <= 123)
                        )
                ) {
                    blastType = (occupancy[posY[patternY]][posX[patternY]] - 121);
                    areaAttack(posX[patternY], posY[patternY]);
                    occupancy[posY[patternY]][posX[patternY]]  = 0;
                }
                addMarker(posX[patternY], posY[patternY], (offsetX[patternY]),
                        (offsetY[patternY]),
                        randomized
                );
            }
        }
        projectileTarget[patternY] = 0;
    }

    /**
     * Routes damage by target code: above 100 a gate cell at (tX, tY), 1..100 a unit, otherwise
     * building -target. Striker 22 marks blast damage, which never provokes a counterattack.
     */
    private void applyHit(int target, int source, int striker, int hit, int tX, int tY) {
        if (target > 100) {
            if ((occupancy[tY][tX] >= 1001 &&
                 occupancy[tY][tX] <= 1200)
                )
                // Gate cells keep a value in their grid entry; a hit raises it, and
                // wrapping past the hundred clears the cell.
                for (int mo = 0; mo < 2; mo++) {
                    if (occupancy[tY][tX] >=
                            (tableValues[tableOffsets[2] + mo * 2]) &&
                        occupancy[tY][tX] <=
                            (tableValues[tableOffsets[2] + mo * 2 + 1])
                        ) {
                        // Each hit adds hit / wallArmour, and the gate breaks when its counter
                        // wraps past 100. E.g. value 1095, hit 12, armour 2: +6 gives 1101, whose
                        // counter 0 is below 94, so the cell is cleared.
                        if ((occupancy[tY][tX] +
                             (hit / world.wallArmour[mo]) -
                             1001) %
                            100 < (occupancy[tY][tX] -
                                                    1001
                                                    ) %
                            100) {
                            occupancy[tY][tX] = 0;
                            addMarker((byte) (tX),
                                    (byte) (tY), (byte) 0, (byte) 0, 6);
                            if (tX >= originX &&
                                tY >= originY &&
                                tX < (originX) + 8 &&
                                tY < (originY) + mapExtent
                                ) {
                                context.redrawMode = 4;
                            }

                        } else {
                            occupancy[tY][tX] += (hit / world.wallArmour[mo]);
                            // Redraws when the counter crosses a multiple of 20. The layout is
                            // counter/20 on top of the base for the gate's range (1001..1100 or
                            // 1101..1200).
                            if ((hit / world.wallArmour[mo]) >=
                                20 ||
                                (occupancy[tY][tX] -
                                 (hit / world.wallArmour[mo]) -
                                 1001) %
                                20 > (occupancy[tY][tX] -
                                                        1001
                                                        ) %
                                    20) {
                                context.activeBuffer = 0;
                                context.drawLayout(
                                    context.wallLayouts[occupancy[tY][tX] / 1101] +
                                                         ((occupancy[tY][tX] -
                                                          1001
                                                        ) %
                                                        100)
                                        / 20
                                    ,
                                    (int)((tX - world.cameraX) * 30),
                                    (int)((tY - world.cameraY) * 20),
                                    0,
                                    0
                                );
                            }
                        }
                    }
                }

            return;
        } else if (target > 0) {
            damageUnit((byte)target,hit,dataBlob[blobOffsets[48] +striker]);
            // An idle unit hit by the other side targets its attacker.
            if( (striker) != 22 &&
                (((target - 1) / 50) !=
                 ((source - 1) / 50)) &&
                unitData[1616 + target] > 0 &&
                (unitData[1515 + target] == 0 && unitData[1919 + target] == 0)) {
                targetCode = source;
                destX = targetCode > 0 ? unitData[0 + targetCode] : unitData[5252 + -targetCode];
                destY = targetCode > 0 ? unitData[101 + targetCode] : unitData[5353 + -targetCode];
                assignTarget(target, 0, true);
            }
        } else {
            reduceHealth((byte) (-target),hit);
            // A building remembers its first attacker from the other side until isWaiting handles
            // it.
            if( (striker) != 22 && (-target - 1) / 50 != ((source - 1) /
                                                            50)
                && unitData[5555 + -target] == 0
                ) {
                unitData[5555 + -target] = (byte) (source);
            }
        }
    }

    /**
     * Lowers unit health. At 0 or below the unit is set to -1 (dying) and gets a death animation.
     * While invulnerable, the player's units are spared except by striker 4.
     */
    private void damageUnit(byte unit, int hit, int striker ) {
        if (unitData[1616 + unit] <= 0)
            return;

        if (!world.playerInvulnerable || ((unit - 1) / 50) != world.playerSide ||
            (striker) == 4) {
            unitData[1616 + unit] -= hit;
        }

        if (unitData[1616 + unit] <= 0) {
            unitData[1616 + unit] = (byte) (-1);

            // For 0x403f types the state is the animation index minus 221, because
            // advanceAnimation reads a state of 10 or more as 231 + state - 10. The animation is
            // therefore baseDamage[striker] plus a jitter below jitterRanges[striker].
            unitData[1414 + unit] = (byte) ((0x403f & (1 << unitData[2323 + unit])) != 0 ? 
                    baseDamage[ (striker) ] +
                    (random.nextInt() & 0xFFFF) %
                    jitterRanges[striker] +
                    10 - 231 :2);

            unitData[1313 + unit] = (byte) (0);
            if ((0x403f & (1 << unitData[2323 + unit])) == 0) {
                addMarker(unitData[0 + unit], unitData[101 +
                    unit],
                              unitData[202 + unit],
                               unitData[303 + unit],
                    11 + (random.nextInt() & 0xFFFF) % 4);
                addMarker(unitData[0 + unit], unitData[101 +
                    unit],
                              unitData[202 + unit],
                              unitData[303 + unit],
                    27 + (random.nextInt() & 0xFFFF) % 5);
                addMarker(unitData[0 + unit], unitData[101 +
                    unit],
                              unitData[202 + unit],
                              unitData[303 + unit],
                    6);
            }

            // A dying unit leaves the target buckets at once but keeps its cell until the
            // animation ends.
            removeBucket(unit);
        }
        if (((unit - 1) / 50) == world.playerSide) {
            if (attackAlertTimer < 0)
                context.blinkFrames[9] = 0;
            attackAlertTimer = 0;
        }
    }

    // Damages the entry referred to by a negative grid code; 0 and -1 (as unsigned 0 and 255) are skipped.
    private void reduceHealth(byte unit, int hit) {
        if ((unitData[5454 + unit] + 1 & 0xFF) <= 1)
            return;

        if (!world.playerInvulnerable || ((unit - 1) / 50) != world.playerSide) {
            // Health is compared unsigned; a hit at least as large destroys the building and sets
            // its health to -1.
            if ((unitData[5454 + unit] & 0xFF) <= hit) {
                unitData[5454 + unit] = (byte) (-1);
                unitData[6565 + unit] = (byte) (0);
                removeBucket(-unit);
                addMarker(unitData[6363 + unit], unitData[6464 + unit], (byte) 0, (byte) 0,
                        rangeSteps[rangeTable[unitData[5656 + unit]]]
                        + (random.nextInt() & 0xFFFF) %
                        (rangeSteps[rangeTable[unitData[5656 + unit]] + 1]
                         - rangeSteps[rangeTable[unitData[5656 + unit]]]));
                if (((unit - 1) / 50) == world.playerSide) {
                    context.blinkFrames[9] = 0;
                    attackAlertTimer = 0;
                }
            } else {
                unitData[5454 + unit] -= hit;
            }
            if (((unit - 1) / 50) == world.playerSide) {
                if (attackAlertTimer < 0)
                    context.blinkFrames[9] = 0;
                attackAlertTimer = 0;
            }
        }
    }

    /**
     * Hits the three cells listed at blobOffsets[13] for the unit's 4747 value. Units of 0x403f
     * types take half their maximum health plus 1, or their full maximum plus 1 in the third cell.
     * Units of type 5 are not hit; other units and buildings take weapon 10 damage.
     */
    private void scanNeighbors() {

        for (int i = 0; i < 3; i++) {
            int tx = unitData[0 + currentUnit] + dataBlob[blobOffsets[13] +
                    unitData[4747 + currentUnit] * 6 + i * 2];
            int ty = unitData[101 + currentUnit] + dataBlob[blobOffsets[13] +
                    unitData[4747 + currentUnit] * 6 + i * 2 +
                    1];

            if (tx >= 0 && ty >= 0 && tx < mapWidth && ty < mapHeight) {
                if (occupancy[ty][tx] >= 1 && occupancy[ty][tx] <= 100 &&
                    unitData[2323 + occupancy[ty][tx]] !=
                        (int) 5) {
                    if ((0x403f &
                         (1 << unitData[2323 + occupancy[ty][tx]])) != 0) {
                        damageUnit((byte)occupancy[ty][tx],
                            (dataBlob[blobOffsets[42] +
                            unitData[2323 + occupancy[ty][tx]]]) *
                            (1 + i / 2) / 2 + 1, 3);

                    } else {
                        byte targetArmor =  unitTypeStats[2][unitData[2323 + occupancy[ty][tx]]];

                        applyHit(
                                occupancy[ty][tx],
                                 currentUnit,
                                10, Math.max(Math.min((weaponStats[0][10] * (10 - targetArmor) / 10),
                                        weaponStats[0][10] - targetArmor), 1),
                                tx, ty
                        );
                    }
                } else if (-occupancy[ty][tx] >= 1 && -occupancy[ty][tx] <= 100) {
                    byte targetArmor =  buildingArmor[(-occupancy[ty][tx] - 1) / 50];

                    applyHit(
                            occupancy[ty][tx],
                             currentUnit,
                            10, Math.max(Math.min((weaponStats[0][10] * (10 - targetArmor) / 10),
                                    weaponStats[0][10] - targetArmor), 1),
                            tx, ty
                    );

                }else if ( occupancy[ty][tx] >= 1001 && occupancy[ty][tx] <= 1200){
                    applyHit(
                             occupancy[ty][tx],
                             currentUnit,
                            10,
                            weaponStats[0][10],
                            tx, ty
                    );
                }
            }
        }
    }

    // Links every visible projectile into per-cell chains: projectileHeads holds the head
    // index of each cell, nextLink the following entry.
    final void rebuildGrid() {
        // An 18-row by 10-column grid covering columns originX-1..originX+8 and, with mapExtent
        // 16, rows originY-1..originY+16.
        for (patternX = 0; patternX < 10; patternX++)
            for (patternY = 0; patternY < (10) * 2 - 2; patternY++) {
                projectileHeads[patternY][patternX] = -1;
            }

        for (patternX = 0; patternX < projectileCount; patternX++) {
            patternY = (projectileHead + patternX) % BUFFER_SIZE;

            if (projectileTarget[patternY] == 0)
                continue;

            if (posX[patternY] < originX - 1 ||
                posX[patternY] > originX + 8 ||
                posY[patternY] < originY - 1 ||
                posY[patternY] > originY + mapExtent
                )
                continue;

            // Slots are inserted at the head, so each cell's chain runs from the newest projectile
            // to the oldest.
            nextLink[patternY] = projectileHeads[posY[patternY] - originY +
                                                        1][posX[patternY] -
                originX + 1];
            projectileHeads[posY[patternY] - originY + 1][
                posX[patternY] - originX + 1] = (short)
                patternY;
        }
    }

    // Picks one of the unit's still armed corners (bits 7..5) at random, disarms it and spawns its effect.
    private void trySpawnShot(byte slot, int kind) {
        if ((unitData[2828 + slot] & 0xE0) == 0)  {
            return;
        }
        
        int corner = 0;
		// Armed corners are skipped cyclically over corners 0..2. The loop ends because at least
		// one corner is armed.
		int remaining = (random.nextInt() & 0xff) % 6;
        
		while (true) {
            if ((unitData[2828 + slot] & (1 << 7 - corner)) != 0) {
                if (remaining <= 0) {
                    unitData[2828 + slot] &= (byte)~(1 << 7 - corner);
                    addEffect((short)(baseDamage[kind] + (random.nextInt() & 0xffff) % jitterRanges[kind]), unitData[0 + slot], unitData[101 + slot], 
                        (byte)(unitData[202 + slot] + dataBlob[blobOffsets[41] + corner * 2]), (byte)(unitData[303 + slot] + dataBlob[blobOffsets[41] + corner * 2 + 1]), slot);
                    return;
                }
                remaining--;
            }
            
            corner = (corner + 1) % 3;
        }
    }

    /**
     * Slot 0 is never used so that 0 can end a chain, and effectState[4] < 0 marks a free slot.
     * When all 100 slots are in use the effect is dropped.
     */
    private void addEffect(short sprite, byte x, byte y, byte dx, byte dy, byte owner) {
        for (byte index = 1; index < 101; index++) {
			if (effectState[4][index] >= 0) {
				continue;
			}
            effectSprites[index] = sprite;
            effectState[0][index] = x;
            effectState[1][index] = y;
            effectState[2][index] = dx;
            effectState[3][index] = dy;
            effectState[4][index] = 0;
            effectState[5][index] = owner;
            effectNext[index] = effectHeads[y][x];
			effectHeads[y][x] = index;
            return;
        }
    }

    // When no slot is free, the off-screen actor with the highest stage above 6 is evicted and the search resumes there.
    private void addActor(byte x, byte y, byte dx, byte dy, byte team) {
        byte bestPriority = 6;
		byte oldest = 0;

        for (byte index = 1; index < 90; index++) {
			if (actorData[4][index] < 0) {
                actorData[0][index] = x;
                actorData[1][index] = y;
                actorData[2][index] = dx;
                actorData[3][index] = dy;
                actorData[4][index] = (byte)((random.nextInt() & 0xffff) % 30);
                actorData[5][index] = team;
                // Types below 6 start at frame 0; the others start at a random frame of their
                // animation range.
                actorData[6][index] = (byte)(team < 6 ? 0 : (random.nextInt() & 0xffff) % (actorFrameStarts[team + 1] - actorFrameStarts[team]));
                actorNext[index] = actorHeads[y][x];
                actorHeads[y][x] = index;
				
				// The actor is drawn at once if it lies in the view or its one-cell border.
				if (x >= originX - 1 && y >= originY - 1 && x <= originX + 8 && y <= originY + mapExtent) {
					context.activeBuffer = 0;
					context.drawGroup(actorFrameStarts[team] + actorData[6][index], (x - world.cameraX) * 30 + dx - 90, (y - world.cameraY) * 20 + dy - 60);
				}
                return;
            }

            // The eviction candidate is the off-screen actor with the highest type above 6; a
            // later actor of equal type does not replace it. With no candidate the new actor is
            // not added.
            if (actorData[5][index] > bestPriority && (actorData[0][index] < originX || actorData[0][index] > originX + 8 || actorData[1][index] < originY || actorData[1][index] > originY + mapExtent)) {
                oldest = index;
                bestPriority = actorData[5][index];
            }
            if (index == 89 && oldest != 0) {
                actorData[4][oldest] = -1;
                if (actorHeads[actorData[1][oldest]][actorData[0][oldest]] != oldest) {
                    for (byte prev = actorHeads[actorData[1][oldest]][actorData[0][oldest]]; actorNext[prev] != 0; prev = actorNext[prev]) {
                        if (actorNext[prev] == oldest) {
                            actorNext[prev] = actorNext[oldest];
                            break;
                        }
					}
                } else {
                    actorHeads[actorData[1][oldest]][actorData[0][oldest]] = actorNext[oldest];
                }
                actorNext[oldest] = 0;
				// Resumes the scan at the freed slot, which the loop increment reaches next.
				index = (byte)(oldest - 1);
            }
        }
    }

    /**
     * An area hit at (x, y). With no actor there, a type 8 actor is added using the pixel offset
     * of the projectile in patternY. Actors of type 7 and above lose 15 from their counter and
     * drop one type (not below 7) when it goes negative.
     */
    private void tickActorAt(byte x, byte y) {
        if (actorHeads[y][x] < 0) {
            addActor(x, y, offsetX[patternY], offsetY[patternY], (byte)8);
        } else if (actorData[5][actorHeads[y][x]] >= 7) {
            actorData[4][actorHeads[y][x]] -= 15;
            if (actorData[4][actorHeads[y][x]] < 0) {
                if (actorData[5][actorHeads[y][x]] > 7) {
                    actorData[5][actorHeads[y][x]]--;
                    actorData[4][actorHeads[y][x]] += 30;
					
                    if (x >= originX - 1 && y >= originY - 1 && x <= originX + 8 && y <= originY + mapExtent) {
                        context.activeBuffer = 0;
                        context.drawGroup(actorFrameStarts[actorData[5][actorHeads[y][x]]] + actorData[6][actorHeads[y][x]], (x - world.cameraX) * 30 + offsetX[patternY] - 90, 
                            (y - world.cameraY) * 20 + offsetY[patternY] - 60);
                    }
                } else {
                    actorData[4][actorHeads[y][x]] = 0;
                }
            }
        }
    }

    /**
     * Markers outside the view, with a margin of 3 columns left and 2 rows above, are dropped, as
     * are markers when all 50 slots are taken. Positions are stored relative to originX-3 and
     * originY-2, and the pixel offset is jittered by -1..+1.
     */
    private void addMarker(byte x, byte y, byte dx, byte dy, int kind) {
        if (x < originX - 3 || y < originY - 2 || x >= originX + 8 || y >= originY + mapExtent) {
            return;
        }
		
        for (byte index = 0; index < 50; index++) {
			if (markerData[1][index] != -1) {
				continue;
			}
            markerData[1][index] = 0;
            markerData[0][index] = (byte)kind;
            markerData[2][index] = (byte)(x - originX + 3);
            markerData[3][index] = (byte)(y - originY + 2);
            markerData[4][index] = (byte)(dx - 1 + (random.nextInt() & 0xffff) % 3);
            markerData[5][index] = (byte)(dy - 1 + (random.nextInt() & 0xffff) % 3);
            // Marker chains end with -1.
            markerData[6][index] = markerHeads[markerData[3][index]][markerData[2][index]];
            markerHeads[markerData[3][index]][markerData[2][index]] = index;
            return;
        }
    }

    /**
     * An effect lives for its animation's frame count and then leaves its cell chain.
     */
    private void updateEffects() {
        for (byte index = 1; index < 101; index++) {
			if (effectState[4][index] >= 0) {
                effectState[4][index]++;
                if (effectState[4][index] > world.tileIndex[12][effectSprites[index]] - world.tileIndex[11][effectSprites[index]]) {
                    effectState[4][index] = -1;
                    if (effectHeads[effectState[1][index]][effectState[0][index]] != index) {
                        for (byte prev = effectHeads[effectState[1][index]][effectState[0][index]]; effectNext[prev] != 0; prev = effectNext[prev]) {
                            if (effectNext[prev] == index) {
                                effectNext[prev] = effectNext[index];
                                break;
                            }
                        }
                    } else {
                        effectHeads[effectState[1][index]][effectState[0][index]] = effectNext[index];
                    }
                    effectNext[index] = 0;
                }
            }
        }
    }

    /**
     * Each actor is handled once every 16 ticks, when its slot & 15 matches the tick. An on-screen
     * actor whose counter is at 29 is held there.
     */
    private void updateActors() {
        for (byte index = 1; index < 90; index++) {
            if (actorData[4][index] >= 0 && (index & 0xf) == (world.gameTicks & 0xf) && ((actorData[4][index] + 1) % 30 != 0 || actorData[0][index] < originX 
				|| actorData[0][index] >= originX + 8 || actorData[1][index] < originY || actorData[1][index] >= originY + mapExtent)) {
                actorData[4][index]++;
                
				if (actorData[4][index] >= 30) {
                    // After 30 steps, types below 6 advance a frame and are removed after their
                    // last one, type 9 is removed, and other types move up one type at a random
                    // frame.
                    if ((actorData[5][index] < 6 && actorData[6][index] >= actorFrameStarts[actorData[5][index] + 1] - actorFrameStarts[actorData[5][index]]) || actorData[5][index] == 9) {
                        actorData[4][index] = -1;

                        if (actorHeads[actorData[1][index]][actorData[0][index]] != index) {
                            for (byte prev = actorHeads[actorData[1][index]][actorData[0][index]]; actorNext[prev] != 0; prev = actorNext[prev]) {
                                if (actorNext[prev] == index) {
                                    actorNext[prev] = actorNext[index];
                                    break;
                                }
							}
                        } else {
                            actorHeads[actorData[1][index]][actorData[0][index]] = actorNext[index];
                        }
                        actorNext[index] = 0;
                    } else {
                        actorData[4][index] = 0;
                        if (actorData[5][index] < 6) {
                            actorData[6][index]++;
                        } else {
                            actorData[5][index]++;
                            actorData[6][index] = (byte)((random.nextInt() & 0xffff) % (actorFrameStarts[actorData[5][index] + 1] - actorFrameStarts[actorData[5][index]]));
                        }
                    }
                }
            }
        }
    }

    /**
     * A marker lives for its kind's animation length (tileIndex[6] minus tileIndex[5]) and then
     * leaves its cell chain.
     */
    private void updateMarkers() {
        for (byte index = 0; index < 50; index++) {
			if (markerData[1][index] == -1) {
                continue;
            }
            markerData[1][index]++;
			
			if (markerData[1][index] <= world.tileIndex[6][markerData[0][index]] - world.tileIndex[5][markerData[0][index]]) {
				continue;
            }
            markerData[1][index] = -1;

            if (markerHeads[markerData[3][index]][markerData[2][index]] != index) {
                for (byte prev = markerHeads[markerData[3][index]][markerData[2][index]]; markerData[6][prev] >= 0; prev = markerData[6][prev]) {
                    if (markerData[6][prev] == index) {
                        markerData[6][prev] = markerData[6][index];
                        break;
                    }
                }
            } else {
                markerHeads[markerData[3][index]][markerData[2][index]] = markerData[6][index];
            }
            markerData[6][index] = -1;
        }
    }

    // Damages every unit in the blast square, scaled by distance and reduced by armour.
    private void areaAttack(byte x, byte y) {
        // A square of radius r (the blobOffsets[69] entry for blastType) around (x, y).
        for (int dy = -dataBlob[blobOffsets[69] + blastType]; dy <= dataBlob[blobOffsets[69] + blastType]; dy++) {
            for (int dx = -dataBlob[blobOffsets[69] + blastType]; dx <= dataBlob[blobOffsets[69] + blastType]; dx++) {
                int gx = x + dy;
				int gy = y + dx;
                if (gx < 0 || gy < 0 || gx >= mapWidth || gy >= mapHeight || (occupancy[gy][gx] < 1 || occupancy[gy][gx] > 100) 
					&& (-occupancy[gy][gx] < 1 || -occupancy[gy][gx] > 100) && (occupancy[gy][gx] < 1001 || occupancy[gy][gx] > 1200)) {
                    continue;
                }
				
                byte armor = occupancy[gy][gx] > 100 ? 0 : occupancy[gy][gx] > 0 ? unitTypeStats[2][unitData[2323 + occupancy[gy][gx]]] : buildingArmor[(-occupancy[gy][gx] - 1) / 50];
                
				// The share comes from the falloff table at blobOffsets[70 + blastType], with r+1
				// entries per row, in twelfths of the blast damage.
				int damage = dataBlob[blobOffsets[68] + blastType] * dataBlob[blobOffsets[70 + blastType] + Math.abs(dx) * (dataBlob[blobOffsets[69] + blastType] + 1) 
                    + Math.abs(dy)] / 12;
					
                // Source 0 with striker 22 triggers no counterattack.
                applyHit(occupancy[gy][gx], 0, 22, Math.max(Math.min(damage * (10 - armor) / 10, damage - armor), 1), gx, gy);
            }
        }
		
        addMarker(x, y, (byte)0, (byte)0, rangeSteps[towerKinds[blastType]] + (random.nextInt() & 0xffff) % (rangeSteps[towerKinds[blastType] + 1] - rangeSteps[towerKinds[blastType]]));
        tickActorAt(x, y);
    }

    // Runs every script op whose delay has elapsed since the previous one.
    private void runScript() {
        placeUnits();
        markZones();
        
		if (world.aiSide == 1) {
            spawnFromZones();
        }
        if (!aiResearchDone) {
            startAiResearch();
        }
        // The delay is scriptOps[4] × 10 ticks, counted from the previous op's run. Ops with zero
        // delay run in the same call.
        while (scriptOpIndex < scriptLength && world.gameTicks >= lastOpTime + (scriptOps[4][scriptOpIndex] & 0xFF) * 10) {
            switch (scriptOps[0][scriptOpIndex]) {
                case 20: case 21: case 22: case 23: case 24: execFlowOp(); break;
                case 25: case 26: case 27: execSpawnOp(); break;
                case 28: case 29: case 30: case 31: case 32: case 34: case 35: execEventOp(); break;
                case 33: case 36: case 37: case 38: case 39: execCommandOp(); break;
                default: {
                }
            }
            scriptOpIndex++;
            lastOpTime = world.gameTicks;
        }
        queueAiOrders();
        scheduleUpdates();
    }

    private void execFlowOp() {
        switch (scriptOps[0][scriptOpIndex]) {
            case 20:
                // An argument below 30 sets both rows; otherwise row arg/30 - 1 gets arg % 30.
                // E.g. 47 sets row 0 to 17.
                if (scriptOps[3][scriptOpIndex] / 30 == 0) {
                    groupCounts[0][scriptOps[5][scriptOpIndex]] = groupCounts[1][scriptOps[5][scriptOpIndex]] = scriptOps[3][scriptOpIndex];
                } else {
                    groupCounts[scriptOps[3][scriptOpIndex] / 30 - 1][scriptOps[5][scriptOpIndex]] = (byte)(scriptOps[3][scriptOpIndex] % 30);
                }
                
				nextShotTime[scriptOps[5][scriptOpIndex]] = world.gameTicks;
                break;
            case 21:
                intervals[scriptOps[5][scriptOpIndex]] = scriptOps[3][scriptOpIndex];
                nextUpdateTime[scriptOps[5][scriptOpIndex]] = world.gameTicks;
                break;
            case 22:
                break;
            case 23:
                // Loop end: jump back to the matching loop start (op 22) until the repeat count is reached.
                if (loopCount >= scriptOps[3][scriptOpIndex] && scriptOps[3][scriptOpIndex] != -1) {
                    loopCount = 0;
					lastFlag = 0;
                } else {
                    while (scriptOps[0][scriptOpIndex] != 22 && scriptOpIndex > 0) {
                        scriptOpIndex--;
                    }
                    loopCount++;
                }
                break;
            case 24:
                winCondition = scriptOps[3][scriptOpIndex];
                context.focusX = scriptOps[1][scriptOpIndex];
				context.focusY = scriptOps[2][scriptOpIndex];
                // Win condition 2 means immediate victory.
                if (winCondition == 2) {
                    battleResult = 1;
                }
                break;
			default:
				break;
        }
    }

    private void execSpawnOp() {
        switch (scriptOps[0][scriptOpIndex]) {
            case 25:
                loseCondition = scriptOps[3][scriptOpIndex];
                // Starting energy of both sides, in tens, read from unsigned bytes.
                sideStats[0][4] = (short)((scriptOps[1][scriptOpIndex] & 0xff) * 10);
                sideStats[1][4] = (short)((scriptOps[2][scriptOpIndex] & 0xff) * 10);
                break;
            case 26:
                historyTable[scriptOps[5][scriptOpIndex]][scriptOps[3][scriptOpIndex] * 2] = scriptOps[1][scriptOpIndex];
                historyTable[scriptOps[5][scriptOpIndex]][scriptOps[3][scriptOpIndex] * 2 + 1] = scriptOps[2][scriptOpIndex];
                break;
            case 27:
                // Groups below 3 spawn for side 1 and the others for side 0. The argument encodes
                // the variant as arg % 3, the band as arg % 30 / 3, and the rows as arg / 30 (0
                // both, 1 row 0, 2 row 1). E.g. 47 gives variant 2, band 5, row 0.
                int side = scriptOps[5][scriptOpIndex] < 3 ? 1 : 0;
                int variant = scriptOps[3][scriptOpIndex] % 3;
                int band = scriptOps[3][scriptOpIndex] % 30 / 3;
                int group = scriptOps[3][scriptOpIndex] / 30;
                // After an op 38, the wave is skipped if the player's unit count plus its value
                // would exceed 50.
                if (lastFlag != 0 && sideStats[world.playerSide][0] + lastFlag > 50) {
                    break;
                }

                for (patternX = group / 2; patternX < 2 - (group & 1); ++patternX) {
                    int slotBase = 116 + side * 4 + patternX * 2;

                    // The count per row comes from dataBlob[114 + row] by variant, scaled in
                    // tenths by scriptFlagC (AI side) or scriptFlagB above difficulty 0. The
                    // player's side stops at the level's unit limit unless op 38 forced the wave.
                    for (patternY = 0; patternY < dataBlob[blobOffsets[114 + patternX] + variant] * (context.missionDifficulty > 0 ? (side == world.aiSide ?
					scriptFlagC : scriptFlagB) : 10) / 10 && (lastFlag != 0 || side != world.playerSide || sideStats[side][0] < dataBlob[blobOffsets[130] + context.level]); patternY++) {
                        findFreeCell(127, scriptOps[1][scriptOpIndex], scriptOps[2][scriptOpIndex]);
                        int tileAt = blobOffsets[slotBase] + dataBlob[blobOffsets[slotBase + 1] + band] + (random.nextInt() & 0xffff) % (dataBlob[blobOffsets[slotBase + 1] + band + 1] 
                            - dataBlob[blobOffsets[slotBase + 1] + band]);

                        // Type 13 is replaced by the previous table entry until research 13 is
                        // done.
                        if (dataBlob[tileAt] == 13 && (researchMask >> 13 & 1L) == 0L) {
                            tileAt--;
                        }
                        allocUnit(dataBlob[tileAt], freeCellX, freeCellY, side, scriptOps[5][scriptOpIndex]);
                    }
                }

                // After a forced wave the next op is skipped as well.
                if (lastFlag > 0) {
                    lastFlag = 0;
                    scriptOpIndex++;
                }
			default:
				break;
        }
    }

    private void execEventOp() {
        switch (scriptOps[0][scriptOpIndex]) {
            case 28:
                context.currentHint = (byte)(scriptOps[3][scriptOpIndex] + context.stageHintBase);
				break;
            case 29:
                scriptDelay = scriptOps[3][scriptOpIndex];
                if (context.currentHint < 0) {
                    context.currentHint = 50;
                } else {
                    context.queuedHint = 50;
                }
                break;
            case 30:
                if (scriptOps[3][scriptOpIndex] == 0) {
                    groupCounts[0][scriptOps[5][scriptOpIndex]] = groupCounts[1][scriptOps[5][scriptOpIndex]] = -1;
                } else {
                    groupCounts[scriptOps[3][scriptOpIndex] - 1][scriptOps[5][scriptOpIndex]] = -1;
                }
				break;
            case 31:
                intervals[scriptOps[5][scriptOpIndex]] = -1;
				break;
            case 32:
                spawnCounter[scriptOps[5][scriptOpIndex]] = scriptOps[3][scriptOpIndex];
                // Sets the group's required building list from the entries between the two bounds
                // at blobOffsets[108] + n in the list at blobOffsets[107], each mapped through
                // levelTable.
                pendingCells[scriptOps[5][scriptOpIndex]][50] = (byte)(dataBlob[blobOffsets[108] + spawnCounter[scriptOps[5][scriptOpIndex]] + 1] - dataBlob[blobOffsets[108] + spawnCounter[scriptOps[5][scriptOpIndex]]]);
                for (patternX = 0; patternX < pendingCells[scriptOps[5][scriptOpIndex]][50]; patternX++) {
                    pendingCells[scriptOps[5][scriptOpIndex]][patternX] = levelTable[dataBlob[blobOffsets[107] + dataBlob[blobOffsets[108] + spawnCounter[scriptOps[5][scriptOpIndex]]] + patternX]];
                }
				break;
            case 34:
                context.victoryHint = (byte)(scriptOps[3][scriptOpIndex] + context.stageHintBase);
				break;
            case 35:
                // Sends every unit of group g to (x, y). When the AI plays side 1, groups below 3
                // refer to side 1's units.
                for (patternX = scriptOps[5][scriptOpIndex] < 3 && world.aiSide == 1 ? 51 : 1; patternX <= (scriptOps[5][scriptOpIndex] < 3 && world.aiSide == 1 ? 100 : 50); patternX++) {
                    if (unitData[4848 + patternX] != scriptOps[5][scriptOpIndex]) {
                        continue;
                    }
                    unitData[1919 + patternX] = 0;
                    unitData[1515 + patternX] = 0;
                    unitData[1111 + patternX] = 0;
                    unitData[707 + patternX] = unitData[404 + patternX];
                    unitData[1717 + patternX] = scriptOps[1][scriptOpIndex];
                    unitData[1818 + patternX] = scriptOps[2][scriptOpIndex];
                }
				break;
			default:
				break;
        }
    }

    private void execCommandOp() {
        switch (scriptOps[0][scriptOpIndex]) {
            case 33:
                // Argument, read unsigned: 0..1 locks the group's zones (1 also fills its gate
                // rectangles), 2..9 sets scriptFlagB, 10..19 sets scriptFlagC to arg+1, 20..28
                // sets the board phase, 29 sets moveFlag, and 30 and up places that many blast
                // cells.
                if ((scriptOps[3][scriptOpIndex] & 0xFF) <= 1) {
                    lockFlags[scriptOps[5][scriptOpIndex]] = true;
                    if (scriptOps[3][scriptOpIndex] != 1) {
                        break;
                    }

                    byte team = scriptOps[5][scriptOpIndex];

                    for (int rect = 0; rect < blockRects[team][40]; rect++) {
                        for (int x = blockRects[team][rect * 4]; x < blockRects[team][rect * 4] + blockRects[team][rect * 4 + 2]; x++) {
                            for (int y = blockRects[team][rect * 4 + 1]; y < blockRects[team][rect * 4 + 1] + blockRects[team][rect * 4 + 3]; y++) {
                                if (occupancy[y][x] != 0) {
                                    continue;
                                }
                                // Gate code 1101 when the AI plays side 1, otherwise 1001.
                                occupancy[y][x] = world.aiSide == 1 ? (short)1101 : (short)1001;
                                if (x > originX && y > originY && x < originX + 8 && y < originY + mapExtent) {
                                    context.redrawMode = 4;
                                }
                            }
                        }
                    }
                } else if ((scriptOps[3][scriptOpIndex] & 0xFF) < 10) {
                    scriptFlagB = scriptOps[3][scriptOpIndex];
                } else if ((scriptOps[3][scriptOpIndex] & 0xFF) < 20) {
                    scriptFlagC = (byte)(scriptOps[3][scriptOpIndex] + 1);
                } else if ((scriptOps[3][scriptOpIndex] & 0xFF) < 29) {
                    setPhase(scriptOps[3][scriptOpIndex] & 0xFF);
				} else if ((scriptOps[3][scriptOpIndex] & 0xFF) < 30) {
                    moveFlag = 1;
                } else if ((scriptOps[3][scriptOpIndex] & 0xFF) >= 30 && waveTable[scriptOps[5][scriptOpIndex]][40] > 0) {
                    for (patternX = 0; patternX < (scriptOps[3][scriptOpIndex] & 0xFF); patternX++) {
                        spawnRandomTile(scriptOps[5][scriptOpIndex]);
                    }
                }
				break;
            case 36:
                context.openPanel = -1;
				context.currentAnim = -1;
				context.placementType = -1;
                context.cursorCol = scriptOps[1][scriptOpIndex];
				context.cursorRow = scriptOps[2][scriptOpIndex];
                context.recenterView();
				break;
            case 37:
                revealTimer = 0;
				flashRadius = scriptOps[3][scriptOpIndex];
				flashX = scriptOps[1][scriptOpIndex];
				flashY = scriptOps[2][scriptOpIndex];
                // The reveal is drawn into both mask layers, and updateVisibility redraws it for
                // 13 updates while revealTimer runs.
                layer = 0;
                fillCircle(flashX, flashY, flashRadius);
                layer = 1;
                fillCircle(flashX, flashY, flashRadius);
				break;
            case 38:
                lastFlag = scriptOps[3][scriptOpIndex];
				break;
            case 39:
                if (context.hintsEnabled) {
                    context.currentHint = (byte)(scriptOps[3][scriptOpIndex] + context.stageHintBase);
                }
				break;
			default:
				break;
        }
    }

   /**
    * Phases 22 and 23 set tech page 2 to 2 and 4 and return; phases 20 and 21 reset it to 0. Phase
    * 21 locks research ids 13 and 14, and phase 22 locks 11..14.
    */
   final void setPhase(int phase) {
        this.context.boardPhase = phase;
        switch (phase) {
            case 20:
                break;
            case 21:
                this.researchLocked |= 8192L;
                this.researchLocked |= 16384L;
                break;
            case 22:
                this.researchLocked |= 30720L;
                this.context.techPages[2] = 2;
                return;
            case 23:
                this.researchLocked |= 1146496L;
                this.context.techPages[2] = 4;
            default:
                return;
        }
        this.context.techPages[2] = 0;
    }

   /**
    * For each group with buildings left, checks that every type in pendingCells exists and
    * rebuilds the first missing one at a random spot of its zone. Runs once per 200-tick period,
    * in the ten-tick slot side+1. Once all exist (activeFlags) the period becomes 300, or 800 at
    * difficulty 0.
    */
   private void placeUnits() {
        for (int side = 0; side < 3; side++) {
            if (this.spawnCounter[side] >= 0 && this.handCounts[side] > 0 && this.world.gameTicks % (this.activeFlags[side] ? this.context.missionDifficulty == 0 ? 800 : 300 : 200) / 10 == side + 1) {
                long usedMask = 0;
                int index = 0;
                while (index < this.pendingCells[side][50]) {
                    int slot = this.world.aiSide == 1 ? 51 : 1;
                    byte cell = this.pendingCells[side][index];
                    while (slot <= (this.world.aiSide == 1 ? 100 : 50)) {
                        // Each existing building matches only one list entry (usedMask), so a type
                        // listed twice needs two buildings.
                        if (((this.unitData[5454 + slot] + 1) & 255) <= 1 || this.unitData[5656 + slot] != cell || this.unitData[6666 + slot] != side || (usedMask & 1L << slot - (this.world.aiSide == 1 ? 51 : 1)) != 0) {
                            slot++;
                        } else {
                            usedMask |= 1L << slot - (this.world.aiSide == 1 ? 51 : 1);
                            break;
                        }
                    }
                    if (slot <= (this.world.aiSide == 1 ? 100 : 50)) {
                        index++;
                    } else {
                        byte kind = this.dataBlob[this.blobOffsets[109] + cell];
                        int attempt = 0;
                        while (true) {
                            // 20 random tries; the footprint plus a one-cell border must be free.
                            if (attempt >= 20) {
                                break;
                            }
                            int zoneIndex = ((this.random.nextInt() & 65535) % this.zoneTable[kind][side][20]) * 4;
                            int x = this.zoneTable[kind][side][zoneIndex] + ((this.random.nextInt() & 65535) % this.zoneTable[kind][side][zoneIndex + 2]);
                            int y = this.zoneTable[kind][side][zoneIndex + 1] + ((this.random.nextInt() & 65535) % this.zoneTable[kind][side][zoneIndex + 3]);
                            boolean free = true;
                            int px = x - 1;
                            while (px <= this.world.tileData[18][cell] + x && free) {
                                for (int py = y - 1; py <= this.world.tileData[19][cell] + y && free; py++) {
                                    if (this.occupancy[py][px] != 0) {
                                        free = false;
                                    }
                                }
                                px++;
                            }
                            if (free) {
                                this.context.placeBuilding(cell, x, y, this.world.aiSide, side, false);
                                break;
                            }
                            attempt++;
                        }
                        // Only one missing unit is spawned per pass.
                        break;
                    }
                }
                if (!this.activeFlags[side]) {
                    this.activeFlags[side] = index >= this.dataBlob[this.blobOffsets[108] + this.spawnCounter[side] + 1];
                }
            }
        }
    }

   /**
    * For each locked group, in ten-tick slot side+7 of every 200 ticks: if no unit of the side
    * opposite the AI stands in its rectangles (rectSpecs, inclusive corners), one gate cell is
    * added in the first free cell of its gate rectangles.
    */
   private void markZones() {
        int x;
        for (int side = 0; side < 3; side++) {
            if (this.lockFlags[side] && this.handCounts[side] > 0) {
                if (this.world.gameTicks % 200 / 10 == side + 7) {
                    this.markFlags[side] = false;
                    int unit = this.world.aiSide == 1 ? 1 : 51;
                    while (unit <= (this.world.aiSide == 1 ? 50 : 100) && !this.markFlags[side]) {
                        if (this.unitData[1616 + unit] > 0) {
                            int rect = 0;
                            while (true) {
                                if (rect >= this.rectSpecs[side][8]) {
                                    break;
                                }
                                if (this.unitData[0 + unit] >= this.rectSpecs[side][rect * 4] && this.unitData[101 + unit] >= this.rectSpecs[side][rect * 4 + 1] && this.unitData[0 + unit] <= this.rectSpecs[side][rect * 4 + 2] && this.unitData[101 + unit] <= this.rectSpecs[side][rect * 4 + 3]) {
                                    this.markFlags[side] = true;
                                    break;
                                }
                                rect++;
                            }
                        }
                        unit++;
                    }
                    if (!this.markFlags[side]) {
                        boolean placed = false;
                        int spec = 0;
                        while (spec < this.blockRects[side][40] && !placed) {
                            for (x = this.blockRects[side][spec * 4]; x < this.blockRects[side][spec * 4] + this.blockRects[side][spec * 4 + 2] && !placed; x++) {
                                for (int y = this.blockRects[side][spec * 4 + 1]; y < this.blockRects[side][spec * 4 + 1] + this.blockRects[side][spec * 4 + 3] && !placed; y++) {
                                    if (this.occupancy[y][x] == 0) {
                                        this.occupancy[y][x] = this.world.aiSide == 1 ? (short) 1101 : (short) 1001;
                                        if (x > this.originX && y > this.originY && x < this.originX + 8 && y < this.originY + this.mapExtent) {
                                            this.context.redrawMode = 4;
                                        }
                                        placed = true;
                                    }
                                }
                            }
                            spec++;
                        }
                    }
                }
            }
        }
    }

   private void spawnFromZones() {
        for (int side = 0; side < 3; side++) {
            if (this.waveTable[side][40] > 0 && this.handCounts[side] > 0 && this.world.gameTicks % 100 / 10 == side + 4 && !this.markFlags[side]) {
                spawnRandomTile(side);
            }
        }
    }

   /**
    * Places a blast cell with code 121..121+maxRandom-1 at a random free spot of the group's
    * areas, unless 5 or more already lie in the surrounding 3x3 block.
    */
   private void spawnRandomTile(int side) {
        int zoneIndex = (this.random.nextInt() & 65535) % this.waveTable[side][40];
        int x = this.waveTable[side][zoneIndex * 4] + ((this.random.nextInt() & 65535) % this.waveTable[side][zoneIndex * 4 + 2]);
        int y = this.waveTable[side][zoneIndex * 4 + 1] + ((this.random.nextInt() & 65535) % this.waveTable[side][zoneIndex * 4 + 3]);
        if (this.occupancy[y][x] != 0) {
            return;
        }
        byte count = 0;
        int dx = x - 1;
        while (dx <= x + 1) {
            for (int dy = y - 1; dy <= y + 1; dy++) {
                if (this.occupancy[dy][dx] >= 121 && this.occupancy[dy][dx] <= 123) {
                    count = (byte) (count + 1);
                }
            }
            dx++;
        }
        if (count < 5) {
            this.occupancy[y][x] = (short) (121 + ((this.random.nextInt() & 65535) % this.maxRandom));
        }
    }

   /**
    * Every 420 ticks (slot 12), starts research in idle research buildings of the AI side, each
    * with a chance of 4*(1+difficulty) in 10. Side 1 uses ids 24..47 and side 0 ids 0..23. Once
    * nothing is left the search stays finished.
    */
   private void startAiResearch() {
        if (this.world.gameTicks % 420 / 10 != 12) {
            return;
        }
        byte slot = this.world.aiSide == 1 ? (byte) 51 : (byte) 1;
        while (true) {
            byte current = slot;
            if (slot > (this.world.aiSide == 1 ? 100 : 50) || this.aiResearchDone) {
                return;
            }
            if (((this.unitData[5454 + current] + 1) & 255) <= 1 || ((this.unitData[5656 + current] != 4 && this.unitData[5656 + current] != 12) || this.unitData[6868 + current] >= 0 || ((this.random.nextInt() & 65535) % 10 >= 4 * (1 + this.context.missionDifficulty)))) {
                slot = (byte) (current + 1);
            } else {
                this.aiResearchDone = true;
                for (int bit = this.world.aiSide == 1 ? 24 : 0; bit < (this.world.aiSide == 1 ? 48 : 24); bit++) {
                    if ((this.researchMask & (1L << bit)) == 0 && (this.researchAvailable & (1L << bit)) != 0 && (this.researchLocked & (1L << bit)) == 0) {
                        this.unitData[6868 + current] = (byte) bit;
                        // 100 is the value updateBuildings counts 6565 up to before the research
                        // completes.
                        this.unitData[6767 + current] = 100;
                        this.researchMask |= 1L << bit;
                        this.aiResearchDone = false;
                        break;
                    }
                }
                slot = (byte) (current + 1);
            }
        }
    }

   /**
    * Every 1500*(4-difficulty)/4 ticks (1500, 1125 and 750 for difficulties 0..2), each AI
    * production building of group 4 or 5 whose row is active and which has no orders gets one
    * order slot. The item comes from band count/3 and the amount from count % 3, scaled in tenths
    * by scriptFlagC.
    */
   private void queueAiOrders() {
        for (int side = 0; side < 3; side++) {
            if (this.nextShotTime[side] <= this.world.gameTicks) {
                this.nextShotTime[side] = this.world.gameTicks + (1500 * (4 - this.context.missionDifficulty)) / 4;
                for (int row = 0; row < 2; row++) {
                    if (this.groupCounts[row][side] >= 0) {
                        byte slot = this.world.aiSide == 1 ? (byte) 51 : (byte) 1;
                        while (true) {
                            byte current = slot;
                            if (slot > (this.world.aiSide == 1 ? 100 : 50)) {
                                break;
                            }
                            if (((this.unitData[5454 + current] + 1) & 255) > 1 && this.unitData[6666 + current] == side && this.dataBlob[this.blobOffsets[94] + this.unitData[5656 + current]] > 3 && this.unitData[6767 + current] < 0) {
                                int tier = this.dataBlob[this.blobOffsets[94] + this.unitData[5656 + current]] - 4;
                                if (row == tier) {
                                    byte count = this.groupCounts[row][side];
                                    this.unitData[6767 + current] = findFreeRun(1);
                                    if (this.unitData[6767 + current] >= 0) {
                                        this.orderItem[this.unitData[6767 + current]] = this.dataBlob[this.blobOffsets[110 + (tier * 2)] + this.dataBlob[this.blobOffsets[111 + (tier * 2)] + (count / 3)] + ((this.random.nextInt() & 65535) % (this.dataBlob[this.blobOffsets[111 + (tier * 2)] + (count / 3) + 1] - this.dataBlob[this.blobOffsets[111 + (tier * 2)] + (count / 3)]))];
                                        this.orderAmount[this.unitData[6767 + current]] = (byte) ((this.dataBlob[this.blobOffsets[114 + tier] + (count % 3)] * (this.context.missionDifficulty > 0 ? this.scriptFlagC : 10)) / 10);
                                        this.orderOwner[this.unitData[6767 + current]] = current;
                                    }
                                    // A rally point still at the default spot, just below the
                                    // footprint's last column, is replaced by the group's next
                                    // rally point in turn.
                                    if (this.historyTable[side][8] > 0 && this.unitData[6161 + current] == this.unitData[6363 + current] + this.world.tileData[18][this.unitData[5656 + current]] - 1 && this.unitData[6262 + current] == this.unitData[6464 + current] + this.world.tileData[19][this.unitData[5656 + current]]) {
                                        this.unitData[6161 + current] = this.historyTable[side][this.historyTable[side][9] * 2];
                                        this.unitData[6262 + current] = this.historyTable[side][(this.historyTable[side][9] * 2) + 1];
                                        this.historyTable[side][9] = (byte) ((this.historyTable[side][9] + 1) % this.historyTable[side][8]);
                                    }
                                }
                            }
                            slot = (byte) (current + 1);
                        }
                    }
                }
            }
        }
    }

   private void scheduleUpdates() {
        for (int side = 0; side < 3; side++) {
            if (this.intervals[side] >= 0 && this.nextUpdateTime[side] <= this.world.gameTicks) {
                updateGroup(side);
                // The next update comes after interval*200 ticks plus 0..199 at random.
                this.nextUpdateTime[side] = this.world.gameTicks + (this.intervals[side] * 200) + ((this.random.nextInt() & 65535) % 200);
            }
        }
    }

   /**
    * Sends the group's idle units along random routes from pathCells, in batches of step units per
    * route. E.g. 30 units give 30/(2 or 3) + 1 = 16 or 11 per route. The deadline is the latest
    * estimated arrival at a third-last waypoint.
    */
   private void updateGroup(int side) {
        int count = 0;
        for (int unit = this.world.aiSide == 1 ? 51 : 1; unit <= (this.world.aiSide == 1 ? 100 : 50); unit++) {
            if (this.unitData[1616 + unit] > 0 && this.unitData[4848 + unit] == side) {
                count++;
            }
        }
        if (count == 0) {
            return;
        }
        this.deadlineTime[side] = this.world.gameTicks;
        int step = (count / Math.max((count / 12) + (this.random.nextInt() & 1), 1)) + 1;
        int pick = 0;
        int placed = 0;
        for (int unit = this.world.aiSide == 1 ? 51 : 1; unit <= (this.world.aiSide == 1 ? 100 : 50); unit++) {
            if (this.unitData[1616 + unit] > 0 && this.unitData[4848 + unit] == side && this.unitData[4545 + unit] == 0 && (this.unitData[2929 + unit] & 6) == 0) {
                if (this.pathCount2[side] <= 0) {
                    return;
                }
                if (placed == 0) {
                    pick = (this.random.nextInt() & 65535) % this.pathCount2[side];
                }
                // -1 makes nextWaypoint start at waypoint 0.
                this.unitData[4646 + unit] = -1;
                int len = this.pathRanges[side][pick + 1] - this.pathRanges[side][pick];
                for (int p = 0; p < len; p++) {
                    this.unitData[3535 + (p * 101) + unit] = this.pathCells[side][this.pathRanges[side][pick] + p];
                }
                this.unitData[4545 + unit] = (byte) (len / 2);
                if (this.unitData[4545 + unit] > 2) {
                    int abs = Math.abs(this.unitData[3535 + ((this.unitData[4545 + unit] - 3) * 2 * 101) + unit] - this.unitData[0 + unit]);
                    int abs2 = Math.abs(this.unitData[3636 + ((this.unitData[4545 + unit] - 3) * 2 * 101) + unit] - this.unitData[101 + unit]);
                    // Rough march time: the |dx - dy| part and the min(dx, dy) part times the
                    // type's frame counts for the two facing parities, times 7/4.
                    int cost = (((Math.abs(abs - abs2) * this.dataBlob[this.blobOffsets[23] + this.unitTypeStats[0][this.unitData[2323 + unit]]]) + (Math.min(abs, abs2) * this.dataBlob[this.blobOffsets[24] + this.unitTypeStats[0][this.unitData[2323 + unit]]])) * 7) / 4;
                    if (this.deadlineTime[side] < this.world.gameTicks + cost) {
                        this.deadlineTime[side] = this.world.gameTicks + cost;
                    }
                }
                placed = (placed + 1) % step;
            }
        }
    }

   /**
    * Places a new unit of the given kind at (x, y) in the side's first free slot. Returns -1 at 50
    * units, on an occupied cell, or with no free slot. All six facing columns get the same random
    * direction.
    */
   private int allocUnit(byte kind, int x, int y, int group, int owner) {
        if (this.sideStats[group][0] >= 50 || this.occupancy[y][x] != 0) {
            return -1;
        }
        byte slot = (byte) ((group * 50) + 1);
        while (slot <= (group + 1) * 50) {
            if (this.unitData[1616 + slot] != 0) {
                slot = (byte) (slot + 1);
            } else {
                byte cellX = (byte) x;
                this.unitData[1717 + slot] = cellX;
                this.unitData[slot + 0] = cellX;
                byte cellY = (byte) y;
                this.unitData[1818 + slot] = cellY;
                this.unitData[slot + 101] = cellY;
                this.unitData[202 + slot] = 0;
                this.unitData[303 + slot] = 0;
                this.unitData[2323 + slot] = kind;
                this.unitData[1616 + slot] = this.dataBlob[this.blobOffsets[42] + kind];
                byte facing = (byte) (this.random.nextInt() & 7);
                this.unitData[909 + slot] = facing;
                this.unitData[808 + slot] = facing;
                this.unitData[707 + slot] = facing;
                this.unitData[606 + slot] = facing;
                this.unitData[505 + slot] = facing;
                this.unitData[404 + slot] = facing;
                this.unitData[1111 + slot] = 0;
                this.unitData[1212 + slot] = 0;
                this.unitData[1313 + slot] = 0;
                this.unitData[1414 + slot] = 0;
                this.unitData[4545 + slot] = 0;
                this.unitData[2222 + slot] = 0;
                this.unitData[2121 + slot] = 0;
                this.unitData[2020 + slot] = 0;
                this.unitData[1919 + slot] = 0;
                this.unitData[5050 + slot] = 0;
                this.unitData[4949 + slot] = 0;
                // The serial lets projectiles and targets tell a reused slot from the unit they
                // aimed at.
                this.unitData[3030 + slot] = this.world.nextSerial;
                this.world.nextSerial++;
                this.unitData[2424 + slot] = 0;
                this.unitData[4848 + slot] = (byte) owner;
                this.unitData[2727 + slot] = 0;
                this.unitData[2626 + slot] = 0;
                this.unitData[2525 + slot] = 0;
                this.unitData[5151 + slot] = -1;
                this.unitData[2828 + slot] = 0;
                this.unitData[2929 + slot] = 0;
                this.occupancy[y][x] = (short) slot;
                this.sideStats[group][0]++;
                insertBucket(slot);
                return slot;
            }
        }
        return -1;
    }

   /**
    * Square spiral outward from (x, y), not including it. Ring r moves r cells along x and then r
    * along y, with the direction flipping each ring: (1,0), (1,1), (0,1), (-1,1), (-1,0), (-1,-1),
    * ... freeCellX/Y are left unchanged when nothing is free.
    */
   private void findFreeCell(int radius, int x, int y) {
        byte ring = 0;
        byte sign = 1;
        byte[] offset = new byte[2];
        while (ring < radius) {
            ring = (byte) (ring + 1);
            for (byte axis = 0; axis < 2; axis = (byte) (axis + 1)) {
                for (byte step = 0; step < ring; step = (byte) (step + 1)) {
                    offset[axis] = (byte) (offset[axis] + sign);
                    if (x + offset[0] >= 0 && x + offset[0] < this.mapWidth && y + offset[1] >= 0 && y + offset[1] < this.mapHeight && this.occupancy[y + offset[1]][x + offset[0]] == 0) {
                        this.freeCellX = x + offset[0];
                        this.freeCellY = y + offset[1];
                        return;
                    }
                }
            }
            sign = (byte) (sign * -1);
        }
    }

   /**
    * Frees the unit: restores the codes on its cell and on a reserved next cell, removes it from
    * the player's selection groups, updates kill counts and bounty, and checks for win and loss.
    */
   private void removeUnit(int unit) {
        this.unitData[1616 + unit] = 0;
        if (this.occupancy[this.unitData[101 + unit]][this.unitData[0 + unit]] == unit) {
            this.occupancy[this.unitData[101 + unit]][this.unitData[0 + unit]] = (short) this.unitData[4949 + unit];
        }
        // Bit 0x10 means the next cell along the facing was reserved (127); it gets its saved code
        // back.
        if ((this.unitData[2828 + unit] & 16) != 0 && this.occupancy[this.unitData[101 + unit] + this.dataBlob[this.blobOffsets[1] + 8 + this.unitData[404 + unit]]][this.unitData[0 + unit] + this.dataBlob[this.blobOffsets[1] + this.unitData[404 + unit]]] == 127) {
            this.occupancy[this.unitData[101 + unit] + this.dataBlob[this.blobOffsets[1] + 8 + this.unitData[404 + unit]]][this.unitData[0 + unit] + this.dataBlob[this.blobOffsets[1] + this.unitData[404 + unit]]] = (short) this.unitData[5050 + unit];
        }
        this.sideStats[(unit - 1) / 50][0]--;
        if (unit > this.world.playerSide * 50 && unit <= (this.world.playerSide + 1) * 50) {
            for (int bit = 0; bit <= 4; bit++) {
                if ((this.unitData[2929 + unit] & (1 << bit)) != 0) {
                    for (int pos = 0; pos < this.selectionGroups[bit][50]; pos++) {
                        if (this.selectionGroups[bit][pos] == unit) {
                            while (pos < this.selectionGroups[bit][50] - 1) {
                                this.selectionGroups[bit][pos] = this.selectionGroups[bit][pos + 1];
                                pos++;
                            }
                            this.selectionGroups[bit][50]--;
                            if (bit > 0) {
                                this.context.blinkFrames[bit - 1] = 0;
                                if (this.context.recalledGroup == bit && this.selectionGroups[bit][50] <= 0) {
                                    this.context.recalledGroup = 0;
                                }
                            }
                            break;
                        }
                    }
                }
            }
            this.context.blinkFrames[4] = 0;
        }
        if ((unit - 1) / 50 == this.world.playerSide) {
            this.sideStats[this.world.playerSide][7]++;
            this.sideStats[this.world.playerSide][9] -= this.dataBlob[this.blobOffsets[44] + this.unitData[2323 + unit]];
        } else {
            this.sideStats[this.world.playerSide][5]++;
            this.sideStats[this.world.playerSide][9] += this.dataBlob[this.blobOffsets[43] + this.unitData[2323 + unit]];
        }
        // The other side receives price * bountyPercent / 100; e.g. a price of 200 at 20% gives
        // 40.
        this.sideStats[((unit - 1) / 50) ^ 1][4] += (this.tableValues[this.tableOffsets[5] + this.unitData[2323 + unit]] * this.bountyPercent[((unit - 1) / 50) ^ 1]) / 100;
        if (this.battleResult != 0) {
            return;
        }
        // winCondition 0 gives the player victory when the other side has no units and no
        // buildings. battleResult 1 is a win and 2 a loss.
        if ((unit - 1) / 50 != this.world.playerSide && this.winCondition == 0 && this.sideStats[(unit - 1) / 50][0] <= 0 && this.sideStats[(unit - 1) / 50][1] <= 0) {
            this.battleResult = (byte) 1;
        }
        if ((unit - 1) / 50 != this.world.playerSide || this.loseCondition != 0 || this.sideStats[(unit - 1) / 50][0] > 0 || this.sideStats[(unit - 1) / 50][1] > 0) {
            return;
        }
        this.battleResult = (byte) 2;
    }

    /** Removes unit {@code cell} from the board and checks whether its side has lost. */
    private void removeBuilding(int cell) {
        unitData[5454 + cell] = 0;
        if ((unitData[5656 + cell]==4 || unitData[5656 + cell]==12)
                && unitData[6868 + cell]>=0) {
            researchMask &= ~(1L << unitData[6868 + currentUnit]);
        }
        // clear the unit's footprint on the grid
        for (int _r=unitData[6464+cell]; _r<unitData[6464+cell]+world.tileData[19][unitData[5656+cell]]; _r++) {
            for (int _c=unitData[6363+cell]; _c<unitData[6363+cell]+world.tileData[18][unitData[5656+cell]]; _c++)
                occupancy[_r][_c] = 0;
        }
        sideStats[(cell-1)/50][1]--;
        updatePower((cell-1)/50);
        context.redrawMode = 4;
        if ((cell-1)/50==world.aiSide && dataBlob[blobOffsets[94]+unitData[5656+cell]]%3==0)
            handCounts[unitData[6666+cell]]--;
        if ((cell-1)/50==world.playerSide)
            sideStats[world.playerSide][8]++;
        else
            sideStats[world.playerSide][6]++;
        // defeat check for the side that lost the unit
        if (battleResult!=0) return;
        if ((cell-1)/50!=world.playerSide) {
            if (winCondition==0 && sideStats[(cell-1)/50][0]<=0 && sideStats[(cell-1)/50][1]<=0)
                battleResult=1;
            // winCondition 1: victory when no building is left whose group (blobOffsets[94]) is a
            // multiple of 3.
            if (winCondition==1) {
                battleResult=1;
                for (int _j=(cell-1)/50*50+1; _j<=((cell-1)/50+1)*50; _j++)
                    if ((unitData[5454+_j]+1&0xFF)>1 && dataBlob[blobOffsets[94]+unitData[5656+_j]]%3==0) { battleResult=0; break; }
            }
            // winCondition above 50: victory when the side's first winCondition-50 building slots
            // are all gone.
            if (winCondition>50) {
                battleResult=1;
                for (int _j=(cell-1)/50*50+1; _j<=(cell-1)/50*50+winCondition-50; _j++)
                    if ((unitData[5454+_j]+1&0xFF)>1) { battleResult=0; break; }
            }
        }
        if ((cell-1)/50==world.playerSide) {
            if (loseCondition==0 && sideStats[(cell-1)/50][0]<=0 && sideStats[(cell-1)/50][1]<=0)
                battleResult=2;
            if (loseCondition==1) {
                battleResult=2;
                for (int _j=(cell-1)/50*50+1; _j<=((cell-1)/50+1)*50; _j++)
                    if ((unitData[5454+_j]+1&0xFF)>1 && dataBlob[blobOffsets[94]+unitData[5656+_j]]%3==0) { battleResult=0; break; }
            }
            // loseCondition above 50: defeat as soon as any of the first loseCondition-50 slots is
            // gone.
            if (loseCondition>50) {
                for (int _j=(cell-1)/50*50+1; _j<=(cell-1)/50*50+loseCondition-50; _j++)
                    if ((unitData[5454+_j]+1&0xFF)<=1) { battleResult=2; return; }
            }
        }
    }

    /** Validates the target of slot {@code cell} (0 = main target) of the current unit; clears it when invalid. */
    private boolean validateTarget(int cell) {
        int    _dist=0;
        if (cell>0) {
            _dist = slotTargetDirection(cell);
        }
        byte      slotTarget;
        int   _baseP, _stP, _ownP;
        slotTarget=unitData[1919+cell*101+currentUnit];
        _baseP =slotTarget>0?0:5252;
        _ownP  =slotTarget>0?101:5353;
        _stP   =slotTarget>0?1616:5454;
        int _ownP2 =slotTarget>0?3030:5858;
        int targetIndex=Math.abs(slotTarget);
        int _mcR=distanceToTarget(unitData[0+currentUnit], unitData[101+currentUnit])>>3;
        int    _mcP=_mcR<=unitTypeStats[1][unitData[2323+currentUnit]]?1:0;
        int slotDistance=slotTargetDistance(cell);
        // A target is in sight within the type's sight range (unitTypeStats[1]). For slot 0 this
        // also moves the destination onto a unit target and sets maxDistance to the attack range.
        int targetInSight=slotDistance<=unitTypeStats[1][unitData[2323+currentUnit]]?1:0;
        if (cell==0 && targetInSight!=0) {
            if (targetIndex<=100 && _baseP==0) { unitData[1717+currentUnit]=unitData[_baseP+targetIndex]; unitData[1818+currentUnit]=unitData[_ownP+targetIndex]; }
            maxDistance=unitTypeStats[3][unitData[2323+currentUnit]]; }
        boolean targetValid=true;
        if (cell==0 && targetInSight!=0) {
            targetDistance=slotDistance;
        }
        // With code 127 as the main target, a weapon slot out of range drops all targets.
        if (unitData[1919+currentUnit]==127 && cell>0 && slotDistance>weaponStats[1][dataBlob[blobOffsets[34]+unitData[2323+currentUnit]*3+(cell-1)]]) {
            unitData[2828+currentUnit]&=~(1<<(cell-1));
            unitData[1515+currentUnit]=0;
            unitData[1919+currentUnit]=0;
            unitData[1919+cell*101+currentUnit]=0; targetValid=false;
        }
        else if (targetIndex==126 && (cell>0 && slotDistance>weaponStats[1][dataBlob[blobOffsets[34]+unitData[2323+currentUnit]*3+(cell-1)]] || occupancy[unitData[1818+currentUnit]][unitData[1717+currentUnit]]<1001 || occupancy[unitData[1818+currentUnit]][unitData[1717+currentUnit]]>1200)) {
            // Code 126 is a gate cell; it is dropped when out of weapon range or when the
            // destination no longer holds a gate code.
            if (cell>0) { unitData[2828+currentUnit]&=~(1<<(cell-1)); }
            else {        unitData[1515+currentUnit]=0; unitData[1111+currentUnit]=0; unitData[1717+currentUnit]=unitData[0+currentUnit]; unitData[1818+currentUnit]=unitData[101+currentUnit]; targetDistance=0; maxDistance=0; }
            unitData[1919+cell*101+currentUnit]=0; targetValid=false;
        }
        else if (targetIndex<=100 && (((unitData[_stP+targetIndex]+1&0xFF)<=1 || unitData[3131+cell*101+currentUnit]!=unitData[_ownP2+targetIndex]) && (targetInSight!=0 || unitData[1515+currentUnit]<=0)
         || _mcP!=0&&targetInSight==0
         || (cell>0||(0x1C000&1<<unitData[2323+currentUnit])!=0) && (slotDistance>(cell>0?weaponStats[1][dataBlob[blobOffsets[34]+unitData[2323+currentUnit]*3+(cell-1)]]:unitTypeStats[3][unitData[2323+currentUnit]])||slotDistance<=(0x10000>>unitData[2323+currentUnit]&1))
         || cell>0 && unitData[1414+currentUnit]==1 && !withinTurnLimit(_dist, cell))) {
            // The target is dropped when it is gone or replaced (serial differs), when the
            // destination is in sight but the target is not, when it is out of range (weapon
            // slots, or the main target for types 14..16), when a type 16 unit is within 1 cell,
            // or when a moving slot cannot turn to it.
            if (cell>0) { unitData[2828+currentUnit]&=~(1<<(cell-1)); }
            else { unitData[1515+currentUnit]=0; unitData[1111+currentUnit]=0; unitData[1717+currentUnit]=unitData[0+currentUnit]; unitData[1818+currentUnit]=unitData[101+currentUnit]; targetDistance=0; maxDistance=0; }
            unitData[1919+cell*101+currentUnit]=0; targetValid=false; }
        if (targetValid) {
            if (cell!=0) {
                // The firing bit is set only once the slot faces the target; while firing, the
                // facing follows the target directly.
                if ((unitData[2828+currentUnit]&(1<<(cell-1)))==0) {
                    unitData[707+(cell-1)*101+currentUnit]=(byte)_dist;
                    if (unitData[404+(cell-1)*101+currentUnit]==unitData[707+(cell-1)*101+currentUnit]) unitData[2828+currentUnit]|=(1<<(cell-1));
                } else {
                    unitData[404+(cell-1)*101+currentUnit]=unitData[707+(cell-1)*101+currentUnit]=(byte)_dist;
                    if ((0x403F&1<<unitData[2323+currentUnit])!=0 && unitData[1414+currentUnit]==0 && unitData[2323+currentUnit]<14)
                        unitData[707+currentUnit]=unitData[404+currentUnit]=(byte)_dist;
                }
            }
        }
        return targetValid;
    }

    /** Keeps the tracked target in slot 5757 while it is alive and in range, else clears it. */
    private void checkTrackedTarget(byte _mv) { byte _mpk;
        {
        int _msBase =(_mpk=unitData[5757+currentUnit])>0?1616:5454;
        int _msOwner=_mpk>0?3030:5858;
        int _msAb  =Math.abs(_mpk);
        if ((unitData[_msBase+_msAb]+1&0xFF)>1 && unitData[5959+currentUnit]==unitData[_msOwner+_msAb]
                && trackedTargetDistance()<=weaponStats[1][_mv]) {
            unitData[7070+currentUnit]=(byte)trackedTargetDirection();
        } else {
            unitData[5757+currentUnit]=0; } } }

    // ---- Distance measurement ----

    /** Table distance from the current unit to the target of slot {@code cell}; 127 when out of table range. */
    private int slotTargetDistance(int cell) {
        byte _pm=unitData[1919+cell*101+currentUnit];
        int _ox, _oy;
        if (cell!=0 && _pm<=100) {
            if (_pm>0) { _ox=unitData[0+_pm]; _oy=unitData[101+_pm]; }
            else { byte _pkd=dataBlob[blobOffsets[48]+dataBlob[blobOffsets[34]+unitData[2323+currentUnit]*3+cell-1]];
             // Weapons of class 3 measure to the nearest cell of the building's footprint; others
             // measure to its position.
             if (_pkd!=3) { _ox=unitData[5252+(-_pm)]; _oy=unitData[5353+(-_pm)]; }
             else { _ox=clamp(unitData[0+currentUnit],unitData[6363+(-_pm)],unitData[6363+(-_pm)]+world.tileData[18][unitData[5656+(-_pm)]]-1);
                    _oy=clamp(unitData[101+currentUnit],unitData[6464+(-_pm)],unitData[6464+(-_pm)]+world.tileData[19][unitData[5656+(-_pm)]]-1); } }
        } else { _ox=unitData[1717+currentUnit]; _oy=unitData[1818+currentUnit]; }
        int _dx=_ox-unitData[0+currentUnit];
        int _dy=_oy-unitData[101+currentUnit];
        if (_dx<=DISTANCE_TABLE_RADIUS && _dy<=DISTANCE_TABLE_RADIUS && _dx>=-DISTANCE_TABLE_RADIUS && _dy>=-DISTANCE_TABLE_RADIUS)
            return (dataBlob[blobOffsets[4]+31*(_dy+DISTANCE_TABLE_RADIUS)+_dx+DISTANCE_TABLE_RADIUS]&0xFF)>>3;
        return 127;
    }

    /** Table distance from the position in 5252/5353 to the tracked target in 5757; 127 when out of range. */
    private int trackedTargetDistance() { byte _ms;
        int _ox=(_ms=unitData[5757+currentUnit])>0?unitData[0+_ms]:unitData[5252+(-_ms)];
        int _oy=_ms>0?unitData[101+_ms]:unitData[5353+(-_ms)];
        int _dx=_ox-unitData[5252+currentUnit];
        int _dy=_oy-unitData[5353+currentUnit];
        if (_dx<=DISTANCE_TABLE_RADIUS && _dy<=DISTANCE_TABLE_RADIUS && _dx>=-DISTANCE_TABLE_RADIUS && _dy>=-DISTANCE_TABLE_RADIUS)
            return (dataBlob[blobOffsets[4]+31*(_dy+DISTANCE_TABLE_RADIUS)+_dx+DISTANCE_TABLE_RADIUS]&0xFF)>>3;
        return 127;
    }

    /** Direction (0..7) from the current unit to the target of slot {@code cell}. */
    private int slotTargetDirection(int cell) { byte _pk;
        int _dx=((_pk=unitData[1919+cell*101+currentUnit])>100?unitData[1717+currentUnit]:_pk>0?unitData[0+_pk]:cell!=0 && dataBlob[blobOffsets[48]+dataBlob[blobOffsets[34]+unitData[2323+currentUnit]*3+cell-1]]==3 ?
            clamp(unitData[0+currentUnit],unitData[6363+(-_pk)],unitData[6363+(-_pk)]+world.tileData[18][unitData[5656+(-_pk)]]-1):unitData[5252+(-_pk)])-unitData[0+currentUnit];
        int _dy=(_pk>100?unitData[1818+currentUnit]:_pk>0?unitData[101+_pk]:cell!=0 && dataBlob[blobOffsets[48]+dataBlob[blobOffsets[34]+unitData[2323+currentUnit]*3+cell-1]]==3 ?
            clamp(unitData[101+currentUnit],unitData[6464+(-_pk)],unitData[6464+(-_pk)]+world.tileData[19][unitData[5656+(-_pk)]]-1):unitData[5353+(-_pk)])-unitData[101+currentUnit];
        if (Math.abs(_dx)<=DISTANCE_TABLE_RADIUS && Math.abs(_dy)<=DISTANCE_TABLE_RADIUS)
            return dataBlob[blobOffsets[4]+31*(_dy+DISTANCE_TABLE_RADIUS)+_dx+DISTANCE_TABLE_RADIUS]&7;
        return 0;
    }

    /** Direction (0..7) from the position in 5252/5353 to the tracked target in 5757. */
    private int trackedTargetDirection() { byte _ms;
        int trackedX=(_ms=unitData[5757+currentUnit])>0?unitData[0+_ms]:unitData[5252+(-_ms)];
        int trackedDx=trackedX-unitData[5252+currentUnit];
        int _dy=(_ms>0?unitData[101+_ms]:unitData[5353+(-_ms)])-unitData[5353+currentUnit];
        if (Math.abs(trackedDx)<=DISTANCE_TABLE_RADIUS && Math.abs(_dy)<=DISTANCE_TABLE_RADIUS)
            return dataBlob[blobOffsets[4]+31*(_dy+DISTANCE_TABLE_RADIUS)+trackedDx+DISTANCE_TABLE_RADIUS]&7;
        return 0;
    }

    /** Checks whether direction {@code x} lies within the turn limit of slot {@code slot} (8 directions, wrapping). */
    private boolean withinTurnLimit(int x, int slot) {
        int _min=Math.min(x, unitData[404+currentUnit]), _max=Math.max(x, unitData[404+currentUnit]);
        // Circular difference over 8 directions; e.g. 1 and 7 differ by 2.
        if (Math.min(_max-_min,_min+8-_max)<=dataBlob[blobOffsets[40]+dataBlob[blobOffsets[34]+unitData[2323+currentUnit]*3+(slot-1)]]) return true;
        return false;
    }

    /** Recomputes the totals of side {@code col} and which of its units are covered by them. */
    final void updatePower(int col) {
        short previousSupply = 0;
        if (currentSide==world.playerSide) {
            previousSupply = world.sideStats[col][3];
        }
        world.sideStats[col][3]=0;
        world.sideStats[col][2]=0;
        for (int j=col*50+1; j<=(col+1)*50; j++) {
            if ((unitData[5454+j]+1&0xFF)>1) {
                if (unitData[5656+j]==1 || unitData[5656+j]==9) {
                    // Types 1 and 9 add generatorOutput, but not while under construction.
                    if ((unitData[6060+j]&1)==0) world.sideStats[col][3]+=generatorOutput[col];
                }
                world.sideStats[col][2]+=dataBlob[blobOffsets[61]+unitData[5656+j]];
            }
        }
        if (currentSide==world.playerSide && previousSupply < world.sideStats[col][3]) {
            context.blinkFrames[8] = 0;
        }
        int used=0;
        // Buildings are powered in slot order while their demand still fits. One that does not fit
        // is unpowered, but later smaller ones may still be powered. E.g. supply 12 with demands
        // 5, 5, 4, 2 leaves the 4 unpowered and powers the 2.
        for (int j=col*50+1; j<=(col+1)*50; j++)
            if ((unitData[5454+j]+1&0xFF)>1) {
                if (used+dataBlob[blobOffsets[61]+unitData[5656+j]]<=world.sideStats[col][3]) { unitData[7171+j]=1; used+=dataBlob[blobOffsets[61]+unitData[5656+j]]; } else unitData[7171+j]=0;
            }
    }

    /** Applies the stat changes of the given effect id. */
    final void applyUpgrade(int cardType) {
        switch(cardType) {
            case 0: unitTypeStats[2][1]+=2; unitTypeStats[2][3]+=2; unitTypeStats[2][5]+=2; makeResearchAvailable(1); break;
            case 1: healIntervals[0][1]/=3; break;
            case 2: weaponStats[2][1]-=2; break;
            case 3: weaponStats[0][1]+=2; unitTypeStats[4][1]+=2; break;
            case 4: weaponStats[0][16]+=4; unitTypeStats[4][3]+=4; break;
            case 5: context.techPages[1]++; makeResearchAvailable(6); break;
            // Replaces type 18 by 7 on the board and in the spawn table, reversing the
            // substitution made in prepareFrame.
            case 6: tableSlice[3]=7; for(int _j=1;_j<=100;_j++) if(unitData[2323+_j]==18) unitData[2323+_j]=7; for(int _j=blobOffsets[118];_j<blobOffsets[119];_j++) if(dataBlob[_j]==18) dataBlob[_j]=7; break;
            case 7: weaponStats[0][11]+=5; weaponStats[0][13]+=8; unitTypeStats[4][11]+=5; unitTypeStats[4][17]+=5; unitTypeStats[4][9]+=5; break;
            // Each affected unit's step counter 1212 is remapped through the table at
            // blobOffsets[25 + parity] before unitTypeStats[0] is lowered, so it fits the new step
            // table.
            case 8: for (int j=1; j<=50; j++) { if ((0x403F&1<<unitData[2323+j])==0) { int facingParity,_pm2; facingParity=unitData[404+j]&1; _pm2=unitTypeStats[0][unitData[2323+j]]; unitData[1212+j]=dataBlob[blobOffsets[25+facingParity]+dataBlob[blobOffsets[20+(facingParity<<1)]+_pm2]+unitData[1212+j]]; } } unitTypeStats[0][7]--; unitTypeStats[0][18]--; unitTypeStats[0][9]--; unitTypeStats[0][11]--; unitTypeStats[0][17]--; unitTypeStats[0][13]--; unitTypeStats[0][16]--; makeResearchAvailable(9); makeResearchAvailable(10); makeResearchAvailable(11); makeResearchAvailable(12); break;
            case 9: unitTypeStats[2][7]+=2; unitTypeStats[2][18]+=2; unitTypeStats[2][9]+=2; unitTypeStats[2][11]+=2; unitTypeStats[2][17]+=2; unitTypeStats[2][13]+=2; unitTypeStats[2][16]+=2; break;
            case 10: healIntervals[0][0]/=3; break;
            case 11: weaponStats[2][11]-=2; weaponStats[2][13]-=2; break;
            // Replaces type 17 by 11 on the board and in the spawn table, reversing the
            // substitution made in prepareFrame.
            case 12: tableSlice[5]=11; for(int _j=1;_j<=100;_j++) if(unitData[2323+_j]==17) unitData[2323+_j]=11; context.productionIconOffsets[5]++; for(int _j=blobOffsets[118];_j<blobOffsets[119];_j++) if(dataBlob[_j]==17) dataBlob[_j]=11; break;
            case 13: context.techPages[2]++; makeResearchAvailable(14); break;
            case 14: weaponStats[0][21]+=10; weaponStats[1][21]+=2; unitTypeStats[3][16]+=2; unitTypeStats[4][13]+=5; break;
            case 15: generatorOutput[0]=8; updatePower(0); break;
            case 16: buildingArmor[0]=9; break;
            case 17: world.wallArmour[0]+=2; context.buildIconOffsets[15]++; context.wallLayouts[0] = 20; levelTable[15] = 20; break;
            case 18: context.techPages[0]++; break;
            case 19: buildTimeFactor[1]=7; break;
            case 20: buildTimeFactor[2]=7; break;
            case 21: harvestAmount[0]=120; break;
            case 22: bountyPercent[0]=30; break;
            case 23: context.buildRadius[0]=25; break;
            case 24: unitTypeStats[2][0]++; unitTypeStats[2][2]++; unitTypeStats[2][4]++; unitTypeStats[2][14]++; break;
            case 25: healIntervals[1][1]/=3; break;
            case 26: weaponStats[0][0]++; weaponStats[0][2]++; weaponStats[0][3]++; unitTypeStats[4][0]++; unitTypeStats[4][4]++; break;
            case 27: for (int j=51; j<=100; j++) { if ((0x403F&1<<unitData[2323+j])!=0) { int facingParity,_pm2; facingParity=unitData[404+j]&1; _pm2=unitTypeStats[0][unitData[2323+j]]; unitData[1212+j]=dataBlob[blobOffsets[25+facingParity]+dataBlob[blobOffsets[20+(facingParity<<1)]+_pm2]+unitData[1212+j]]; } } unitTypeStats[0][0]--; unitTypeStats[0][2]--; unitTypeStats[0][4]--; unitTypeStats[0][14]--; break;
            case 28: weaponStats[1][15]++; unitTypeStats[3][2]++; unitTypeStats[1][2]++; break;
            case 29: makeResearchAvailable(30); break;
            case 30: weaponStats[0][3]+=2; weaponStats[1][3]+=2; unitTypeStats[1][14]+=2; unitTypeStats[3][14]+=2; unitTypeStats[1][4]+=2; unitTypeStats[4][4]+=2; break;
            case 31: weaponStats[0][4]++; weaponStats[0][5]++; unitTypeStats[4][6]++; unitTypeStats[4][8]++; break;
            case 32: for (int j=51; j<=100; j++) { if ((0x403F&1<<unitData[2323+j])==0) { int facingParity,_pm2; facingParity=unitData[404+j]&1; _pm2=unitTypeStats[0][unitData[2323+j]]; unitData[1212+j]=dataBlob[blobOffsets[25+facingParity]+dataBlob[blobOffsets[20+(facingParity<<1)]+_pm2]+unitData[1212+j]]; } } unitTypeStats[0][6]--; unitTypeStats[0][8]--; unitTypeStats[0][10]--; unitTypeStats[0][15]--; unitTypeStats[0][12]--; makeResearchAvailable(33); makeResearchAvailable(34); makeResearchAvailable(35); break;
            case 33: unitTypeStats[2][6]++; unitTypeStats[2][8]++; unitTypeStats[2][10]++; unitTypeStats[2][15]++; unitTypeStats[2][12]++; break;
            case 34: healIntervals[1][0]/=3; break;
            case 35: weaponStats[2][12]-=2; weaponStats[2][14]-=2; break;
            case 36: dataBlob[blobOffsets[52]+10]=15; break;
            case 37: makeResearchAvailable(38); break;
            case 38: weaponStats[0][20]+=2; weaponStats[1][20]+=2; unitTypeStats[1][12]+=2; break;
            case 39: generatorOutput[1]=8; updatePower(1); break;
            case 40: buildingArmor[1]=9; break;
            case 41: maxRandom=2; break;
            case 42: maxRandom=3; break;
            case 43: buildTimeFactor[4]=7; break;
            case 44: buildTimeFactor[5]=7; break;
            case 45: harvestAmount[1]=120; break;
            case 46: bountyPercent[1]=30; break;
            case 47: context.buildRadius[1]=25; break;
            default: break;
        }
    }

    /** Marks id {@code p} as available unless it is locked. */
    private void makeResearchAvailable(int p) {
        if ((researchLocked&(1L<<p))==0) researchAvailable|=(1L<<p);
    }

    /** Clamp value to [min, max]: less min -> min, > max -> max, else itself. */
    static int clamp(int val, int min, int max) {
        return (val < min) ? min : (val < max) ? val : max;
    }

    /**
     * Sets targetCode on slot (0 = main) of unit, stores the target's serial, and for slot 0 sets
     * the destination (destX, destY). Units with no attack range only alert others.
     */
    private void assignTarget(int unit, int slot, boolean notify) {
        if (unitTypeStats[3][unitData[2323 + unit]] <= 0) {
            if (slot == 0 && notify) {
                alertNearbyUnits(unitData[0 + unit], unitData[101 + unit], unitTypeStats[1][unitData[2323 + unit]], (unit - 1) / 50);
            }
            return;
        }
        if (slot > 0 && unitData[1919 + slot * 101 + unit] != targetCode) {
            unitData[2828 + unit] &= ~(1 << (slot - 1));
        }
        unitData[1919 + slot * 101 + unit] = (byte) targetCode;

        if (targetCode <= 100) {
            unitData[3131 + slot * 101 + unit] = targetCode > 0 ? unitData[3030 + targetCode] : unitData[5858 + -targetCode];
        }
        if (slot == 0) {
            unitData[1717 + unit] = (byte) destX;
            unitData[1818 + unit] = (byte) destY;
            unitData[1111 + unit] = 0;
            unitData[707 + unit] = unitData[404 + unit];
            if (unit == currentUnit) {
                maxDistance = unitData[1919 + currentUnit] != 0 ? unitTypeStats[3][unitData[2323 + currentUnit]] : 0;
                targetDistance = slotTargetDistance(0);
            }
            // notify is false when called from scanTargets, so no nested scan overwrites the
            // shared scan fields.
            if (notify) {
                alertNearbyUnits(unitData[0 + unit], unitData[101 + unit], unitTypeStats[1][unitData[2323 + unit]], (unit - 1) / 50);
            }
        }
    }

    /**
     * Groups 0 and 1 hold the units of each side and 2 and 3 their buildings; slots run from
     * dataBlob[10][g] to dataBlob[11][g], relative to the first. Each bucket covers 16x16 cells,
     * giving 8x8 buckets for a 128-cell board.
     */
    final void buildBuckets() {
        try {
            for (int kind = 0; kind < 5; kind++)
                for (int row = 0; row < 8; row++)
                    for (int col = 0; col < 8; col++)
                        bucketHeads[kind][row][col] = -1;
            for (int group = 0; group < 4; group++) {

                int baseX = group < 2 ? 0 : 5252;
                int baseY = group < 2 ? 101 : 5353;
                int baseFlag = group < 2 ? 1616 : 5454;

                for (int idx = dataBlob[blobOffsets[10] + group]; idx <= dataBlob[blobOffsets[11] + group]; idx++) {
                    if ((unitData[baseFlag + idx] + 1 & 255) > 1) {
                        int col = unitData[(baseX + idx)] >> 4;
                        int row = unitData[(baseY + idx)] >> 4;
                        int slot = idx - dataBlob[blobOffsets[10] + group];
                        bucketNext[group][slot] = bucketHeads[group][row][col];
                        bucketHeads[group][row][col] = (byte) slot;
                    }
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Positive codes are units and negative ones buildings. The bucket comes from the current
     * position, so insertion follows a move.
     */
    final void insertBucket(int unit) {
        int group = 0, col = 0, row = 0, slot = 0;

        if (unit > 0) {
            group = (unit - 1) / 50;
            col = unitData[(0 + unit)] >> 4;
            row = unitData[(101 + unit)] >> 4;
        } else {
            group = ((unit *= -1) - 1) / 50 + 2;
            col = unitData[(5252 + unit)] >> 4;
            row = unitData[(5353 + unit)] >> 4;
        }
        slot = unit - dataBlob[blobOffsets[10] + group];
        bucketNext[group][slot] = bucketHeads[group][row][col];
        bucketHeads[group][row][col] = (byte) slot;
    }

    /**
     * Must run while the position still matches the bucket the entry was inserted into. An entry
     * that is not found leaves the chain unchanged.
     */
    private void removeBucket(int unit) {
        int group = 0, col = 0, row = 0, slot = 0;
        byte prev;

        if (unit > 0) {
            group = (unit - 1) / 50;
            col = unitData[(0 + unit)] >> 4;
            row = unitData[(101 + unit)] >> 4;
        } else {
            group = ((unit *= -1) - 1) / 50 + 2;
            col = unitData[(5252 + unit)] >> 4;
            row = unitData[(5353 + unit)] >> 4;
        }
        slot = unit - dataBlob[blobOffsets[10] + group];
        if (bucketHeads[group][row][col] != slot) {
            for (prev = bucketHeads[group][row][col]; prev != -1; prev = bucketNext[group][prev]) {
                if (bucketNext[group][prev] == slot) {
                    bucketNext[group][prev] = bucketNext[group][slot];
                    break;
                }
            }
        } else {
            bucketHeads[group][row][col] = bucketNext[group][slot];
        }
        bucketNext[group][slot] = -1;
    }

    /**
     * Target search for the main target (targetSlot 0) and weapon slots 1..3. The main target is
     * searched when the unit is not stuck and holds no unit target in range. A weapon slot copies
     * the main target when it is in the slot's range and turn limit, and otherwise searches. Enemy
     * units are scanned first, then enemy buildings unless a unit target is held.
     */
    private void evaluateDirections() {
        if (unitTypeStats[3][unitData[2323 + currentUnit]] <= 0)
            return;
        for (targetSlot = 0; targetSlot < 4; targetSlot++) {
            if ((targetSlot != 0 || (unitData[1515 + currentUnit] <= 0 && (unitData[1919 + currentUnit] <= 0 || unitData[1919 + currentUnit] > 100 || targetDistance > maxDistance))) && (targetSlot <= 0 || (dataBlob[blobOffsets[34] + unitData[2323 + currentUnit] * 3 + targetSlot - 1] != -1 && (unitData[1919 + currentUnit] == 0 || unitData[1919 + currentUnit] != unitData[1919 + targetSlot * 101 + currentUnit]) && (unitData[1919 + currentUnit] != 0 || unitData[1919 + targetSlot * 101 + currentUnit] <= 0)))) {
                // A slot aiming at ground while the main target is a unit drops its target.
                if (targetSlot > 0 && unitData[1919 + currentUnit] != 0 && unitData[1919 + currentUnit] <= 100 && unitData[1919 + targetSlot * 101 + currentUnit] > 100) {
                    unitData[2828 + currentUnit] &= ~(1 << (targetSlot - 1));
                    unitData[1919 + targetSlot * 101 + currentUnit] = 0;
                }
                if (targetSlot <= 0 || unitData[1919 + currentUnit] == 0 || targetDistance > weaponStats[1][dataBlob[blobOffsets[34] + unitData[2323 + currentUnit] * 3 + targetSlot - 1]] || (unitData[1414 + currentUnit] != 0 && !withinTurnLimit(slotTargetDirection(0), targetSlot))) {
                    int steps = (unitData[1919 + targetSlot * 101 + currentUnit] != 0 && unitData[1919 + targetSlot * 101 + currentUnit] <= 100) ? 2 : 4;
                    int limit = (targetSlot == 0 && (0x1c000 & 1 << unitData[2323 + currentUnit]) == 0) ? Math.max(unitTypeStats[1][unitData[2323 + currentUnit]], unitTypeStats[3][unitData[2323 + currentUnit]]) : ((targetSlot > 0) ? weaponStats[1][dataBlob[blobOffsets[34] + unitData[2323 + currentUnit] * 3 + targetSlot - 1]] : unitTypeStats[3][unitData[2323 + currentUnit]]);

                    setScanBounds(unitData[0 + currentUnit], unitData[101 + currentUnit], limit);
                    // timerStart is the scanned group; scanTargets does not touch it.
                    for (timerStart = currentSide ^ 1; timerStart < steps; timerStart += 2) {
                        scanGroup = timerStart;
                        if (scanTargets(unitData[0 + currentUnit], unitData[101 + currentUnit], 0, limit, unitTypeStats[3][unitData[2323 + currentUnit]])) {
                            assignTarget(currentUnit, targetSlot, true);
                            break;
                        }
                    }
                } else {
                    if (unitData[1919 + targetSlot * 101 + currentUnit] != unitData[1919 + currentUnit]) {
                        unitData[2828 + currentUnit] &= ~(1 << (targetSlot - 1));
                    }
                    unitData[1919 + targetSlot * 101 + currentUnit] = unitData[1919 + currentUnit];
                    unitData[3131 + targetSlot * 101 + currentUnit] = unitData[3131 + currentUnit];
                }
            }
        }
    }

    /**
     * Turret target search from the building's cell (5252, 5353) over enemy units and buildings.
     * Mode -1 skips the turn limit check.
     */
    private void searchTarget(byte kind) {
        byte cost = weaponStats[1][kind];
        setScanBounds(unitData[5252 + currentUnit], unitData[5353 + currentUnit], cost);
        for (timerStart = currentSide ^ 1; timerStart < 4; timerStart += 2) {
            scanGroup = timerStart;
            if (scanTargets(unitData[5252 + currentUnit], unitData[5353 + currentUnit], -1, cost, 0)) {
                unitData[5757 + currentUnit] = (byte) targetCode;
                unitData[5959 + currentUnit] = targetCode > 0 ? unitData[3030 + targetCode] : unitData[5858 + -targetCode];
                unitData[7070 + currentUnit] = (byte) trackedTargetDirection();
                return;
            }
        }
    }

    /**
     * Idle units of side within range take targetCode and (destX, destY) as their target; the
     * caller sets these first.
     */
    private void alertNearbyUnits(byte x, byte y, int range, int side) {
        setScanBounds(x, y, range);
        this.scanGroup = side;
        scanTargets(x, y, 1, range, 0);
    }

    /**
     * Bucket range covering range cells around (x, y); e.g. x 20 with range 6 gives columns 0..1.
     */
    private void setScanBounds(byte x, byte y, int range) {
        bestScore = 127;
        scanMinCol = clamp((x - range >> 4), 0, 7);
        scanMaxCol = clamp((x + range >> 4), 0, 7);
        scanMinRow = clamp((y - range >> 4), 0, 7);
        scanMaxRow = clamp((y + range >> 4), 0, 7);
    }

    // mode < 1: pick the best target, mode == 1: refresh nearby idle units, mode > 1: sum strength until it reaches mode
    private boolean scanTargets(byte x, byte y, int mode, int limit, int extra) {
        int sideBase = scanGroup < 2 ? 0 : 5252;
        int sideBaseY = scanGroup < 2 ? 101 : 5353;
        int sideFlag = scanGroup < 2 ? 1616 : 5454;
        byte bestKind = -1;

        if (mode != 1)
            targetCode = 0;
        for (timerElapsed = scanMinCol; timerElapsed <= scanMaxCol; timerElapsed++) {
            for (timerLimit = scanMinRow; timerLimit <= scanMaxRow; timerLimit++) {
                for (messageY = bucketHeads[scanGroup][timerLimit][timerElapsed]; messageY >= 0; messageY = bucketNext[scanGroup][messageY]) {
                    scanEntity = messageY + this.dataBlob[this.blobOffsets[10] + scanGroup];
                    // Buildings are measured at the footprint cell nearest (x, y).
                    this.scanX = scanGroup >= 2 ? clamp(x, unitData[6363 + scanEntity], this.unitData[6363 + scanEntity] + world.tileData[18][this.unitData[5656 + scanEntity]] - 1) : this.unitData[sideBase + scanEntity];
                    this.scanY = scanGroup >= 2 ? clamp(y, unitData[6464 + scanEntity], this.unitData[6464 + scanEntity] + world.tileData[19][this.unitData[5656 + scanEntity]] - 1) : this.unitData[sideBaseY + scanEntity];
                    // Only entities in currently visible cells count: layer 1 in fog modes below
                    // 2, the single mask in mode 2.
                    if ((world.fogMode >= 2 || (world.fogMasks[1][this.scanX >> 5][this.scanY] >> (this.scanX & 31) & 1) != 0) && (world.fogMode != 2 || (world.singleFogMask[this.scanX >> 5][this.scanY] >> (this.scanX & 31) & 1) != 0)) {
                        this.hudWidth = this.scanX - x;
                        this.hudHeight = this.scanY - y;

                        // An offset beyond ±15 is read as -15.
                        this.scanDistance = (this.dataBlob[this.blobOffsets[4] + (this.hudHeight >= -15 && this.hudHeight <= 15 ? 15 + this.hudHeight : 0) * 31 + (this.hudWidth >= -15 && this.hudWidth <= 15 ? 15 + this.hudWidth : 0)] & 255) >> 3;

                        if (mode <= 0) {
                            if ((unitData[sideFlag + scanEntity] + 1 & 255) > 1 && scanDistance <= limit && (mode < 0 || targetSlot == 0 || unitData[1414 + currentUnit] == 0 || withinTurnLimit(dataBlob[blobOffsets[4] + (15 + hudHeight) * 31 + 15 + hudWidth] & 7, targetSlot))) {
                                // Ranks distances so that 2 is best and 0 and 1 worst; e.g. with
                                // limit 5, 0 becomes 4, 1 becomes 5, 2 becomes 0 and 5 becomes 3.
                                scanDistance = (scanDistance + limit - 1) % (limit + 1);
                                byte kindValue;
                                // Prefers the higher value (a unit's maximum health, or 1 for a
                                // building with a weapon) and then the lower rank.
                                if ((kindValue = this.scanGroup < 2 ? this.dataBlob[this.blobOffsets[42] + this.unitData[2323 + scanEntity]] : (this.dataBlob[this.blobOffsets[60] + this.unitData[5656 + scanEntity]] >= 0 ? (byte) 1 : (byte) 0)) > bestKind || (this.scanDistance < this.bestScore && kindValue == bestKind)) {
                                    this.bestScore = this.scanDistance;
                                    bestKind = kindValue;
                                    // With extra above 1, a building's destination is its position
                                    // rather than its nearest cell.
                                    destX = scanGroup >= 2 && extra > 1 ? unitData[sideBase + scanEntity] : this.scanX;
                                    destY = scanGroup >= 2 && extra > 1 ? unitData[sideBaseY + scanEntity] : this.scanY;
                                    // Groups 0 and 1 give +slot and groups 2 and 3 give -slot: 254
                                    // clears the low bit, so 1 - 2 = -1.
                                    targetCode = scanEntity * (1 - (scanGroup & '\376'));
                                }
                            }
                        } else if (mode == 1) {
                            if (this.scanDistance <= limit && this.unitData[1515 + scanEntity] <= 0 && this.unitData[1919 + scanEntity] == 0 && (this.unitData[2929 + scanEntity] & 96) == 0)
                                assignTarget(scanEntity, 0, false);
                        } else if (this.scanDistance <= limit) {
                            this.targetCode += this.unitData[1616 + scanEntity];
                            if (targetCode >= mode) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        // With mode above 1 the scan returns true only from inside the loop, once the sum is
        // reached.
        if (mode > 1 || this.bestScore >= 127) {
            return false;
        }
        return true;
    }

    /**
     * Rebuilds layer 1 (seen now) from the player's units and buildings, enemy units that are
     * firing and enemy turrets that hold a target, and then ORs it into layer 0 (explored).
     * Skipped once the map is revealed.
     */
    final void updateVisibility() {
        if (this.world.mapRevealed)
            return;
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < BOARD_SIZE; col++)
                this.world.fogMasks[1][row][col] = 0;
        }
        int unit;
        for (unit = world.playerSide * 50 + 1; unit <= (world.playerSide + 1) * 50; unit++) {
            if (unitData[1616 + unit] != 0) {
                fillCircle(unitData[0 + unit], unitData[101 + unit], unitTypeStats[1][unitData[2323 + unit]]);
            }
        }
        for (unit = (world.playerSide ^ 1) * 50 + 1; unit <= ((world.playerSide ^ 1) + 1) * 50; unit++) {
            if (unitData[1616 + unit] != 0 && (unitData[2828 + unit] & 7) != 0) {
                fillCircle(unitData[0 + unit], unitData[101 + unit], 0);
            }
        }
        for (unit = world.playerSide * 50 + 1; unit <= (world.playerSide + 1) * 50; unit++) {
            if (unitData[5454 + unit] != 0) {
                fillCircle(unitData[5252 + unit], unitData[5353 + unit], radiusTable[unitData[5656 + unit]]);
            }
        }
        for (unit = (world.playerSide ^ 1) * 50 + 1; unit <= ((world.playerSide ^ 1) + 1) * 50; unit++) {
            if (unitData[5454 + unit] != 0 && unitData[5757 + unit] != 0) {
                fillColumn(unitData[6363 + unit], unitData[6464 + unit], world.tileData[18][unitData[5656 + unit]], world.tileData[19][unitData[5656 + unit]]);
            }
        }
        if (this.revealTimer >= 0) {
            fillCircle(flashX, flashY, flashRadius);
            this.revealTimer++;
            if (this.revealTimer >= 13) {
                this.revealTimer = -1;
            }
        }
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < BOARD_SIZE; col++) {
                this.world.fogMasks[0][row][col] |= this.world.fogMasks[1][row][col];
            }
        }
    }

    /**
     * Row widths come from the table at blobOffsets[6], minus the blobOffsets[7] entry for the
     * radius, capped at 2r+1 and centred on cx. Rows above the map are skipped and rows below it
     * end the loop.
     */
    final void fillCircle(int cx, int cy, int radius) {
        for (panelX = 0; panelX <= radius << 1; ++panelX) {
            if (cy - radius + panelX >= 0) {
                if (cy - radius + panelX >= this.mapHeight) break;
                panelHeight = Math.min(dataBlob[blobOffsets[6] + 15 - radius + panelX] - dataBlob[blobOffsets[7] + radius], (radius << 1) + 1);
                setBits(cx - (panelHeight >> 1), cy - radius + panelX, panelHeight);
            }
        }
    }

    private void fillColumn(int cx, int startY, int span, int count) {
        for (panelX = 0; panelX < count; panelX++) {
            if (startY + panelX >= 0) {
                if (startY + panelX >= mapHeight) {
                    break;
                }
                setBits(cx, startY + panelX, span);
            }
        }
    }

    // ORs a run of len bits starting at column start into the row, split over four 32-bit words
    private void setBits(int start, int row, int len) {
        // len must stay below 32, since Java takes int shift counts mod 32. E.g. start 30 with len
        // 5 sets bits 30..31 of word 0 and bits 0..2 of word 1; columns left of 0 are dropped.
        int mask = (1 << len) - 1;

        for (panelY = 0; panelY < 4; ++panelY) {
            panelWidth = 0;
            if (start < panelY << 5) {
                if (start + len >= panelY << 5) {
                    panelWidth = mask >> (panelY << 5) - start;
                }
            } else if (start < panelY + 1 << 5) {
                panelWidth = mask << start - (panelY << 5);
            }
            if (panelWidth != 0) {
                if (world.fogMode < 2) {
                    world.fogMasks[layer][panelY][row] |= panelWidth;
                } else {
                    world.singleFogMask[panelY][row] |= panelWidth;
                }
            }
        }
    }

    final short getFrameGroup(int i, int j) {
        return this.frameGroups[i][j];
    }

    final short actorFrameStart(int i) {
        return this.actorFrameStarts[i];
    }
}
