/*
 * Runs the screen side of a real-time strategy game: per-frame input, drawing of the map and
 * menus, level loading, saving and the parsing of server replies. updateFrame is called once per
 * frame and dispatches on game.gameState (0 menus, 1 battle map, 2 map overview) to the key
 * handlers, while render(), render(boolean) and drawOverviewScreen paint the matching state.
 * drawLayout walks data-driven layout entries and calls the paint*Item callbacks for their dynamic
 * parts. Most state is shared through arrays taken from MainCanvas in the constructor: the data
 * blob addressed through blobOffsets, unitData laid out as 101-byte columns, and the occupancy
 * grid. The board, painter and serverConnection fields are not set by the constructor, so they
 * must be assigned before the first level load or server call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Occupancy codes used throughout: 0 is an empty cell, 1 to 100 a mobile unit id, -1 to -100 every
 * cell of a building's footprint, 121 to 127 terrain and marker codes, 128 plus an index the
 * anchor cell of a tile-set object, and 1001 to 1200 one-cell pieces whose hundred selects the
 * side. Ids 1 to 50 belong to side 0 and 51 to 100 to side 1, which is why ranges from
 * playerSide*50+1 to (playerSide+1)*50 recur in the loops below.
 */
public final class GameScreen {
    static final boolean debugMode = false;
    static final boolean logEnabled = false;
    static final boolean DEBUG = false;
    static final byte STATE_IDLE = 0;
    static final byte ACTION_ATTACK = 2;
    boolean paused;
    String[] labels;
    long timestamp;
    boolean active;
    static final byte ACTION_END = 6;
    int counterValue;
    /**
     * Campaign stage stored by the save action; -1 means there is no saved campaign battle, and
     * continueGame then starts from reachedStage, since any reached stage compares greater.
     */
    int savedCampaignStage;
    /**
     * Next campaign stage to play; finishStage raises it after each win and sets it to -1 once
     * stage 6 has been won.
     */
    int reachedStage;
    int savedCustomStage;
    /**
     * Highest stage ever reached. Together with the per-level cap in blob table 132 it bounds how
     * many campaign rows screen 7 lists, and a negative value sends screen 7 to screen 44 when no
     * custom map is stored either.
     */
    int bestStage;
    /**
     * Stage being played: 0 to 6 are campaign missions loaded from files mi0 to mi6, while 7 and
     * above play custom map slot stage-7.
     */
    int stage;
    int campaignDifficulty;
    int customDifficulty;
    /**
     * Game tick of the last checkpoint and the number of times play went back to an older state.
     * Both live in record store aow213, and finishStage cuts the time bonus by a tenth for each
     * reload.
     */
    int checkpointTime;
    int reloadCount;
    static final byte STATE_IDLE2 = 0;
    static final byte MODE_IDLE = 1;
    static final byte MODE_TALK = 2;
    /**
     * Value from 0 to 2 used as an index into per-level blob tables (order limits, stage caps,
     * object caps); setDifficulty caps it at 2, and from 2 up showScreen replaces screen 30 with
     * 31.
     */
    int level;
    boolean cancelFlag;
    boolean bonusClaimed;
    static final byte DIR_NONE = 0;
    static final byte DIR_ANY = 1;
    /**
     * 0 for campaign play, 1 for custom maps, -1 when confirmScreenEntry finds neither mode
     * available; it also picks the record store saveGame and loadGame use.
     */
    int playMode;
    static final byte MAX_SLOTS = 100;
    /**
     * Ids of stored custom maps, one per record store slot. A negative id marks a free slot, and
     * slot i is played as stage i+7.
     */
    short[] savedMapIds;
    String[] savedMapNames;
    int missionDifficulty;
    int soundEnabled;
    /**
     * Score settings that resetLevel sets to 2: the time bonus starts from timeBonusScale*500 and
     * the raw score is capped at scoreCapHundreds*100, or at 100000 when timeBonusScale is 0.
     */
    int timeBonusScale;
    int scoreCapHundreds;
    boolean freshStart;
    boolean hintsEnabled;
    /**
     * Frame counter of the stage intro, -1 when none runs. stageIntroStep picks the animation: 0
     * the opening, 1 to 3 a stage-specific piece, 4 the looping stage picture.
     */
    byte stageIntroFrame;
    byte stageIntroStep;
    int wonCustomStage;
    boolean hasFocus;
    static final byte MODE_ITEM = 3;
    /**
     * modeValue and holdFrames steer the request action in runMenuAction: holdFrames 4 and 2
     * select two request kinds that use modeValue as the textGrid column, and any other value
     * sends a request from column 3 with level as the kind.
     */
    byte modeValue;
    int holdFrames;
    int savedCursor;
    int animFrame;
    static final byte NO_ID = -1;
    static final byte FIRST_ID = 0;
    static final byte SECOND_ID = 1;
    static final byte modeTwoAlt = 2;
    static final byte STATE_PAUSED = 3;
    static final byte STATE_DONE = 4;
    /**
     * Tells drawTiles how much of the terrain buffer is stale: -1 nothing, 0 to 3 a one-cell
     * scroll left, right, up or down so only the uncovered strip is repainted, 4 a full repaint.
     * Scroll code picks 0 to 3 only when the buffer was clean, otherwise it forces 4.
     */
    byte redrawMode;
    byte cursorCol;
    byte cursorRow;
    byte targetCol;
    byte targetRow;
    byte targetMarkFrame;
    /**
     * What findTarget found under or next to the cursor: positive for a unit, negative for a
     * building, 1001 and above for an enemy piece, 0 for nothing. While a panel is open it holds
     * the building whose panel it is.
     */
    short targetId;
    short markedTarget;
    short cursorSprite;
    short targetMarkSprite;
    /**
     * Fast-mode slide offsets of plus or minus 15 and 10 pixels, half a 30 by 20 cell, set by the
     * cursor moves and cleared once drawSelection has drawn the cursor with them.
     */
    int cursorSlideX;
    int cursorSlideY;
    byte orderMarkCol;
    byte orderMarkRow;
    byte orderMarkFrame;
    byte placementType;
    boolean inBuildRange;
    short orderMarkSprite;
    byte activeBuffer;
    /**
     * Layout id of the panel over the map, -1 for none: 135 production, 136 build, 137 research,
     * 139 text page, 145 order menu. suspendedPanel keeps one while a hint or description screen
     * is up so it can be reopened.
     */
    short openPanel;
    short suspendedPanel;
    byte currentAnimFrame;
    boolean textPageShown;
    /**
     * Full-screen transition, -1 when none: 270 plays when a menu or panel opens and 271 when one
     * closes. updateTimers ends it after its last frame and, for 271 in menu state, returns to the
     * map.
     */
    short currentAnim;
    int healthBarX;
    int healthBarY;
    int barWidth;
    int barOffset;
    /**
     * Nonzero while the player picks a rally point; it holds the building's negative id, so
     * unitData is indexed with -rallyBuilding.
     */
    short rallyBuilding;
    static final byte cmdSlot0 = 0;
    static final byte cmdSlot1 = 1;
    static final byte cmdSlot2 = 2;
    static final byte cmdSlot3 = 3;
    static final byte cmdSlot4 = 4;
    static final byte cmdSlot5 = 5;
    static final byte cmdSlot6 = 6;
    static final byte cmdSlot7 = 7;
    static final byte cmdSlot8 = 8;
    static final byte cmdSlot9 = 9;
    static final byte cmdSlot10 = 10;
    static final byte cmdSlot11 = 11;
    static final byte cmdSlot12 = 12;
    static final byte cmdSlot13 = 13;
    static final byte cmdSlot14 = 14;
    static final byte cmdSlot15 = 15;
    /**
     * Blink counters per button slot, -1 when idle, counting up from 0 when started until the
     * length in blob table 126. Slots 0 to 9 advance only during play in updateAnimation, slots 10
     * to 15 every frame in updateFrame.
     */
    byte[] blinkFrames;
    /**
     * Current tech page per building category. Each page is a run of item ids listed through blob
     * tables 95+2c and 96+2c, so a page change alters which items a panel lists.
     */
    byte[] techPages;
    int buildingCategory;
    int boardPhase;
    int selected;
    int itemCount;
    int extraOrderCount;
    int listTop;
    int firstVisible;
    int visibleRows;
    int selectedTextWidth;
    int previousScreen;
    int previousSelection;
    int lastMenuIndex;
    int selectionSlide;
    int returnScreen;
    int returnSelection;
    int backScreen;
    int backSelection;
    /**
     * Requested amount per production item on the open production panel; openBuildingPanel reads
     * it from the building's order entries and commitPanelOrder writes it back.
     */
    byte[] orderCounts;
    static final byte codeN18 = -18;
    static final byte codeN17 = -17;
    static final byte codeN16 = -16;
    static final byte codeN15 = -15;
    static final byte codeN14 = -14;
    static final byte ACTION_CANCEL = -13;
    static final byte codeN12 = -12;
    static final byte codeN11 = -11;
    static final byte codeN10 = -10;
    static final byte codeN9 = -9;
    static final byte codeN8 = -8;
    static final byte codeN7 = -7;
    static final byte codeN6 = -6;
    static final byte codeN5 = -5;
    static final byte codeN4 = -4;
    static final byte codeN3 = -3;
    static final byte codeN2 = -2;
    static final byte codePos2 = 2;
    static final byte codePos3 = 3;
    static final byte codePos4 = 4;
    static final byte codePos5 = 5;
    static final byte codePos6 = 6;
    static final byte codePos7 = 7;
    static final byte codePos8 = 8;
    static final byte codePos9 = 9;
    static final byte codePos10 = 10;
    static final byte codePos11 = 11;
    static final byte codePos12 = 12;
    static final byte codePos13 = 13;
    static final byte codePos15 = 15;
    static final byte codePos16 = 16;
    static final byte codePos17 = 17;
    static final byte codePos18 = 18;
    static final byte codePos19 = 19;
    static final byte codePos20 = 20;
    static final byte codePos21 = 21;
    static final byte codePos22 = 22;
    static final byte codePos23 = 23;
    static final byte codePos24 = 24;
    static final byte codePos25 = 25;
    static final byte codePos26 = 26;
    static final byte codePos27 = 27;
    static final byte codePos28 = 28;
    static final byte codePos29 = 29;
    static final byte codePos30 = 30;
    static final byte codePos31 = 31;
    static final byte MENU_OPEN = 32;
    static final byte MENU_CLOSE = 33;
    static final byte codePos34 = 34;
    static final byte codePos35 = 35;
    static final byte codePos36 = 36;
    static final byte codePos37 = 37;
    static final byte codePos38 = 38;
    static final byte codePos39 = 39;
    static final byte codePos40 = 40;
    static final byte codePos41 = 41;
    static final byte codePos42 = 42;
    static final byte codePos43 = 43;
    static final byte codePos44 = 44;
    static final byte codePos45 = 45;
    static final byte codePos46 = 46;
    static final byte codePos47 = 47;
    static final byte codePos48 = 48;
    static final byte codePos49 = 49;
    static final byte codePos50 = 50;
    static final byte codePos51 = 51;
    static final byte codePos52 = 52;
    static final byte codePos53 = 53;
    static final byte codePos54 = 54;
    static final byte codePos55 = 55;
    static final byte codePos56 = 56;
    static final byte codePos57 = 57;
    static final byte codePos58 = 58;
    static final byte codePos59 = 59;
    static final byte codePos60 = 60;
    static final byte codePos61 = 61;
    static final byte codePos62 = 62;
    static final byte codePos63 = 63;
    static final byte codePos64 = 64;
    /**
     * Menu screen shown in state 0. It is set to -1 before showScreen when the screen being left
     * must not be remembered and the new one must be fully redrawn.
     */
    int currentScreen;
    boolean listDirty;
    static final byte pageSize = 12;
    static final byte pageStep = 3;
    boolean menuBackdropShown;
    static final byte threshold = 50;
    int orderMenuX;
    int orderMenuY;
    static final byte limitA = 27;
    static final byte limitB = 21;
    boolean textBoxDirty;
    int layoutBoxX;
    int layoutBoxY;
    int layoutBoxWidth;
    int layoutBoxHeight;
    int messageId;
    static final byte rowHeight = 12;
    static final byte colWidth = 12;
    static final byte dirCode0 = 0;
    static final byte dirCode1 = 1;
    static final byte dirCode2 = 2;
    static final byte dirCode3 = 3;
    static final byte SPRITE_BAR_X = 6;
    static final byte SPRITE_BAR_Y = 9;
    static final byte dirCode1B = 1;
    static final byte dirCode2B = 2;
    static final byte dirCode1C = 1;
    static final byte dirCode4 = 4;
    static final byte dirCode4B = 4;
    static final byte SPRITE_BASE = 2;
    static final byte KIND_NONE = 0;
    static final byte KIND_ONE = 1;
    static final byte KIND_TWO = 2;
    static final byte KIND_THREE = 3;
    static final byte dirCode4C = 4;
    static final byte dirCode5 = 5;
    static final byte dirCode6B = 6;
    static final byte dirCode7 = 7;
    static final byte dirCode8 = 8;
    static final byte SPRITE_LIMIT = 9;
    static final byte dirCode10 = 10;
    static final byte dirCode11 = 11;
    static final byte dirCode12 = 12;
    static final byte dirCode13 = 13;
    static final byte dirCode14 = 14;
    static final byte dirCode15 = 15;
    static final byte dirCode16 = 16;
    static final byte dirCode30 = 30;
    /**
     * Tile-set tables chosen by readTileMap. tileSetGroups maps a tile or object index to its draw
     * group; tileSetRanges holds ascending bounds: entries 0 to 5 the random variant ranges, 13
     * where cells start to get code 126, 14 where objects start, 15 the end of the objects that
     * also get 126.
     */
    short[] tileSetGroups;
    short[] tileSetRanges;
    /**
     * Anchor of a rectangle selection, -1 when none; cursorStartRow is only meaningful while
     * cursorStartCol is not negative.
     */
    byte cursorStartCol;
    byte cursorStartRow;
    byte rectUnitCount;
    int recalledGroup;
    byte flashTimer;
    static final byte maxLives = 5;
    static final byte maxBombs = 10;
    static final byte maxAngle = 90;
    static final byte maxTime = 60;
    byte[] productionIconOffsets;
    byte[] buildIconOffsets;
    /**
     * Layout base per side for pieces: drawCell uses wallLayouts[code/1101], so codes 1001 to 1100
     * take entry 0 and 1101 to 1200 entry 1.
     */
    byte[] wallLayouts;
    boolean redrawing;
    byte moveDirection;
    int offsetX;
    int offsetY;
    int overviewWidth;
    int overviewHeight;
    int overviewLeft;
    int overviewTop;
    int overviewFirstCol;
    int overviewFirstRow;
    int overviewCursorCol;
    int overviewCursorRow;
    /**
     * Pixels per map cell in the overview, 1 or 2; keys 1 and 3 give (1+1)/2=1 and (3+1)/2=2.
     */
    int overviewScale;
    boolean exitRequested;
    static final byte defaultA = 15;
    static final byte defaultB = 20;
    static final byte defaultC = 25;
    static final byte defaultD = 20;
    /**
     * Build radius in cells per side, 20 after resetLevel. checkBuildRange compares squared
     * distances against it and drawOverlays scales its circle by radius/20.
     */
    byte[] buildRadius;
    byte currentHint;
    byte hintPage;
    byte hintAnimFrame;
    byte stageHintBase;
    byte victoryHint;
    byte queuedHint;
    int rowCount;
    static final byte maxRows = 5;
    static final int timeoutMs = 17000;
    static final int sizeLimit = 150;
    byte[] packetBuffer;
    byte[][] rawRows;
    /**
     * Ring of five serialized game states filled by saveState: rawLength names the newest row and
     * rawIndices holds the byte length of each; sendSaveData sends them newest first.
     */
    int[] rawIndices;
    int packetLength;
    int rawLength;
    String deviceModel;
    String commentText;
    static final byte nameLength = 12;
    /**
     * Player name for the score table, up to 12 bytes entered by multi-tap; nameIndex is the
     * number in use, and both are saved by saveMain.
     */
    byte[] nameBuffer;
    byte nameIndex;
    byte multiTapKey;
    byte multiTapIndex;
    long multiTapTime;
    int nameTimer;
    static final byte kindOne = 1;
    /**
     * Multi-tap tables set in the constructor: key k owns the charTable entries from
     * charOffsets[k] up to charOffsets[k+1]-1, so eleven offsets bound ten keys; with the offsets
     * given, key 0 has two entries and key 1 three.
     */
    byte[] charTable;
    byte[] charOffsets;
    int loginResult;
    int dataCursor;
    byte[] scoreRecord;
    int scoreRecordLength;
    int radarHalfCols;
    int radarHalfRows;
    static final byte textMaxLen = 52;
    Image image;
    static final byte cursorKind = 3;
    byte scriptCommandCount;
    byte scriptCommandIndex;
    int scriptPos;
    int commandLen;
    boolean busy;
    String statusText;
    int downloadMapCount;
    short[] downloadMapIds;
    /**
     * Flag per map in the server list. readMapList adds one when the map is already stored, so a
     * value of 2 or more marks a stored map and selects screen 55 instead of 54.
     */
    byte[] slotFlags;
    String[][] rowTexts;
    /**
     * Pass number for readStateBlock: 0 reads the operator names, 1 the text entries of the chosen
     * operator, 2 its glyph text.
     */
    byte mode;
    byte slotCount;
    static final short minDelay = 1000;
    static final short maxDelay = 2000;
    static final short tickRate = 10;
    static final short tickStep = 20;
    String nameText;
    String infoText;
    String scoreTableUrl;
    int loadMode;
    int bugCode;
    static final byte panelCount = 4;
    byte keyStep;
    byte pressCol;
    byte pressRow;
    byte panelD;
    int scrollEdgeLeft;
    int scrollEdgeTop;
    int scrollEdgeRight;
    int scrollEdgeBottom;
    int focusX;
    int focusY;
    boolean mapDragged;
    boolean pressOutsideMap;
    boolean mapPressed;
    /**
     * Touch rectangle per button index 0 to 11: rows 0 to 3 hold x, y, width and height.
     */
    int[][] touchZones;
    static final byte mode0 = 0;
    static final byte mode1 = 1;
    static final byte mode2 = 2;
    static final byte VIEW_SIZE = 3;
    static final byte mode4 = 4;
    static final byte mode5 = 5;
    static final byte mode6 = 6;
    static final byte MODE_SPRITE = 7;
    static final byte MODE_ICON = 8;
    static final byte mode9 = 9;
    static final byte mode10 = 10;
    static final byte mode11 = 11;
    static final byte mode12 = 12;
    static final byte modeMax = 25;
    String pendingText;
    private static final byte action0 = 0;
    private static final byte action1 = 1;
    private static final byte action2 = 2;
    private static final byte action3 = 3;
    private static final byte SPRITE_WALL = 4;
    private static final byte SPRITE_FLOOR = 6;
    static final byte action5 = 5;
    static final byte action6B = 6;
    private static final byte action7A = 7;
    private static final byte action7B = 7;
    private static final byte action8A = 8;
    private static final byte action9A = 9;
    private static final byte action8B = 8;
    private static final byte action9B = 9;
    private static final byte action10A = 10;
    private static final byte action10B = 10;
    private static final byte action11 = 11;
    private static final byte action12 = 12;
    private static final byte action13 = 13;
    static final byte action11B = 11;
    static final byte action12B = 12;
    static final byte SPRITE_DOOR = 14;
    private static final byte action13B = 13;
    private static final byte action15 = 15;
    private static final byte action16 = 16;
    private static final byte action17 = 17;
    private static final byte action14B = 14;
    private static final byte action15B = 15;
    static final byte SPRITE_KEY = 18;
    static final byte SPRITE_EXIT = 19;
    private static final byte action16B = 16;
    private static final byte action17B = 17;
    private static final byte action20 = 20;
    private static final byte action21 = 21;
    private static final byte action22 = 22;
    private static final byte action23 = 23;
    private static final byte action24 = 24;
    private static final boolean flagA = false;
    private static final boolean flagB = false;
    private static final byte levelTwo = 2;
    private static final boolean flagC = false;
    private static final int screenWidthA = 200;
    private static final int screenHeightA = 280;
    private static final byte sizeA = 65;
    private static final byte sizeB = 1;
    private static final byte sizeC = 14;
    private static final byte SPRITE_ITEM = 14;
    private static final byte SPRITE_ENEMY = 26;
    private static final byte SPRITE_BLOCK = 8;
    private static final byte sizeG = 24;
    private short[][] trailPoints;
    private static final byte slotA0 = 0;
    private static final byte SPRITE_PLAYER = 1;
    private static final byte slotA2 = 2;
    private static final byte slotA3 = 3;
    private static final byte slotA4 = 4;
    private static final byte slotA5 = 5;
    private static final byte slotB0 = 0;
    private static final byte TEXT_LAYER = 1;
    private static final byte slotB2 = 2;
    private static final byte slotB3 = 3;
    private static final byte slotB4 = 4;
    private static final byte slotB5 = 5;
    /**
     * Prefix bytes put in front of the recipient to form the request url in requestAuth.
     */
    private byte[] addressBytes;
    private int sendIndex;
    private int sendCount;
    private String[] recordKeys;
    private String[] recordValues;
    private static final byte retryLimit = 3;
    private static final byte retryDelay = 15;
    /**
     * Bit packer state shared by packBits and unpackBits: bitBuffer keeps pending bits in its low
     * bitCount positions. Leftover bits carry from one call to the next, so a sequence must start
     * with bitCount set to 0 and run in the same order when saving and loading.
     */
    private int bitPos;
    private int bitValue;
    private int bitCount;
    private int bitMask;
    private long bitBuffer;
    private long lastRecvTime;
    private int sendBytes;
    private int recvBytes;
    /**
     * XOR mask cycled byte by byte over the text entries in saveMain and loadMain; saltOffset is
     * reset to 0 before each pass so writer and reader use the same sequence.
     */
    private byte[] salt;
    private int saltOffset;
    private TextMessage message;
    private int portA;
    private int portB;
    private int bestLow;
    private int bestHigh;
    /**
     * Streams shared by the save and load methods; each method opens them and closes them itself,
     * so they carry nothing from one call to the next.
     */
    private RecordStore recordStore;
    private DataOutputStream output;
    private DataInputStream input;
    private boolean saveOpen;
    private boolean loadPending;
    private int saveSlot;
    private int saveVersion;
    private int saveCount;
    private int saveSize;
    private static final byte saveTag0 = 0;
    private static final byte saveTag1 = 1;
    private static final byte saveTag2 = 2;
    private static final byte saveTag3 = 3;
    private static final byte saveTag4 = 4;
    private boolean secondSideColours;
    /**
     * Skew state for animation 59: while beamStartX is above -1000, drawShape bends each piece by
     * per-direction factors from blob table 14; drawFrame sets it and resets it to -1000
     * afterwards.
     */
    private int beamStartX;
    private byte beamDirection;
    private int pulseTicks;
    private boolean dimmed;
    private static final boolean testModeA = false;
    private static final boolean testModeB = false;
    MainCanvas game;
    Battle board;
    Painter painter;
    Connection serverConnection;
    private byte[] data;
    private short[] blobOffsets;
    private short[] tableValues;
    private short[] tableOffsets;
    private Graphics[] layers;
    private byte[][] sheetRows;
    private byte[] mapCells;
    private byte[][] mapLayers;
    private short[] mapCoords;
    private byte[][] actorHeads;
    private byte[] actorNext;
    private byte[][] actorData;
    /**
     * Shared object table of 72 columns of 101 bytes: entry c*101+id is property c of object id 1
     * to 100, for example column 54 hit points, 56 type, 63 and 64 the footprint origin, 52 and 53
     * its centre, 29 the group bits.
     */
    private byte[] unitData;
    private byte[][] selectionGroups;
    private byte[][] unitTypeStats;
    private byte[][] animData;
    private byte[][] markerData;
    private byte[][] markerHeads;
    private byte[][] mapTiles;
    /**
     * Map grid of occupancy codes, indexed as [row][column].
     */
    private short[][] occupancy;
    private String[][] labelTable;
    private byte[] iconData;
    private static final byte iconCount = 15;
    private String[] iconNames;
    private byte[] iconBytes;
    Form form;
    TextField nameField;
    TextField addressField;
    ChoiceGroup optionGroup;
    Command okCommand;
    Command cancelCommand;
    StringItem infoItem;

    /**
     * Puts every scalar to its start value. currentScreen 27 is the first screen shown, redrawMode
     * 4 forces a full paint, and exitRequested true makes the first overview centre its cursor on
     * the view.
     */
    private void resetFields() {
        timestamp = 0L;
        active = false;
        counterValue = 0;
        savedCampaignStage = 0;
        reachedStage = 0;
        savedCustomStage = 0;
        bestStage = 0;
        stage = 0;
        campaignDifficulty = 0;
        customDifficulty = 0;
        checkpointTime = 0;
        reloadCount = 0;
        level = 0;
        cancelFlag = false;
        bonusClaimed = false;
        playMode = 0;
        missionDifficulty = 0;
        soundEnabled = 0;
        timeBonusScale = 0;
        scoreCapHundreds = 0;
        freshStart = true;
        hintsEnabled = false;
        stageIntroFrame = -1;
        stageIntroStep = 0;
        wonCustomStage = 0;
        hasFocus = false;
        modeValue = 3;
        holdFrames = 0;
        savedCursor = 0;
        animFrame = 0;
        redrawMode = 4;
        cursorCol = 0;
        cursorRow = 0;
        targetCol = 0;
        targetRow = 0;
        targetMarkFrame = 0;
        targetId = 0;
        markedTarget = 0;
        cursorSprite = 0;
        targetMarkSprite = 0;
        cursorSlideX = 0;
        cursorSlideY = 0;
        orderMarkCol = 0;
        orderMarkRow = 0;
        orderMarkFrame = 0;
        placementType = 0;
        inBuildRange = false;
        orderMarkSprite = 0;
        activeBuffer = 0;
        openPanel = 0;
        suspendedPanel = 0;
        currentAnimFrame = 0;
        textPageShown = false;
        currentAnim = -1;
        healthBarX = 0;
        healthBarY = 0;
        barWidth = 0;
        barOffset = 0;
        rallyBuilding = 0;
        buildingCategory = 0;
        boardPhase = 0;
        selected = 0;
        itemCount = 0;
        extraOrderCount = 0;
        listTop = 0;
        firstVisible = 0;
        visibleRows = 0;
        selectedTextWidth = 0;
        previousScreen = -1;
        previousSelection = -1;
        lastMenuIndex = 0;
        selectionSlide = 0;
        returnScreen = 0;
        returnSelection = 0;
        backScreen = 0;
        backSelection = 0;
        currentScreen = 27;
        listDirty = true;
        menuBackdropShown = false;
        orderMenuX = 0;
        orderMenuY = 0;
        textBoxDirty = true;
        layoutBoxX = 0;
        layoutBoxY = 0;
        layoutBoxWidth = 0;
        layoutBoxHeight = 0;
        messageId = 0;
        cursorStartCol = 0;
        cursorStartRow = 0;
        rectUnitCount = 0;
        recalledGroup = 0;
        flashTimer = 0;
        redrawing = false;
        moveDirection = 0;
        offsetX = 0;
        offsetY = 0;
        overviewWidth = 0;
        overviewHeight = 0;
        overviewLeft = 0;
        overviewTop = 0;
        overviewFirstCol = 0;
        overviewFirstRow = 0;
        overviewCursorCol = 0;
        overviewCursorRow = 0;
        overviewScale = 2;
        exitRequested = true;
        currentHint = 0;
        hintPage = 0;
        hintAnimFrame = 0;
        stageHintBase = 0;
        victoryHint = 0;
        queuedHint = 0;
        packetLength = 0;
        rawLength = 0;
        deviceModel = "k790";
        commentText = "no comment";
        nameIndex = 0;
        multiTapKey = -1;
        multiTapIndex = 0;
        multiTapTime = 0L;
        nameTimer = 0;
        statusText = "";
        downloadMapCount = 0;
        loginResult = 0;
        dataCursor = 0;
        scoreRecordLength = 0;
        radarHalfCols = 0;
        radarHalfRows = 0;
        scriptCommandCount = 0;
        scriptCommandIndex = 0;
        scriptPos = 0;
        commandLen = 0;
        busy = true;
        statusText = "";
        downloadMapCount = 0;
        mode = 0;
        nameText = "";
        infoText = "";
        scoreTableUrl = "";
        // loadMode -2 and bugCode -1 mean that no dump load and no bug code are in progress.
        loadMode = -2;
        bugCode = -1;
        keyStep = 0;
        bitPos = 0;
        bitValue = 0;
        bitCount = 0;
        bitMask = 0;
        bitBuffer = 0L;
        saltOffset = 0;
        pressCol = 0;
        pressRow = 0;
        scrollEdgeLeft = 0;
        scrollEdgeTop = 0;
        scrollEdgeRight = 0;
        scrollEdgeBottom = 0;
        focusX = 0;
        focusY = 0;
        mapDragged = false;
        pressOutsideMap = false;
        mapPressed = false;
        pendingText = "";
    }

    /**
     * Allocates the fixed-size arrays, resets the scalars and takes the shared tables from the
     * canvas; board, painter and serverConnection remain unset here.
     */
    public GameScreen(MainCanvas canvas) {
        String[] ss = {"A", "B", "+", "S"};
        salt = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        portA = 4104;
        portB = 66;
        bestLow = 4163;
        bestHigh = 4106;
        secondSideColours = false;
        beamStartX = -1000;
        beamDirection = 0;
        savedMapIds = new short[MAX_SLOTS];
        savedMapNames = new String[MAX_SLOTS];
        blinkFrames = new byte[16];
        techPages = new byte[6];
        orderCounts = new byte[5];
        nameBuffer = new byte[nameLength];
        scoreRecord = new byte[30];
        downloadMapIds = new short[MAX_SLOTS];
        slotFlags = new byte[MAX_SLOTS];
        rowTexts = new String[3][100];
        productionIconOffsets = new byte[8 - 1];
        buildIconOffsets = new byte[11 + 5];
        wallLayouts = new byte[kindOne + 1];
        buildRadius = new byte[2];
        trailPoints = new short[levelTwo][8 - 1];
        addressBytes = new byte[]{0x73, 0x6D, 0x73, 0x3A, 0x2F, 0x2F};
        recordKeys = new String[]{"lic1", "lic2", "cash", "score"};
        // resetFields runs once game is set but before the tables are copied; none of its defaults
        // read them.
        this.game = canvas;
        resetFields();
        data = this.game.dataBlob;
        blobOffsets = this.game.blobOffsets;
        tableValues = this.game.tableValues;
        tableOffsets = this.game.tableOffsets;
        layers = this.game.bufferGraphics;
        unitData = this.game.unitData;
        selectionGroups = this.game.selectionGroups;
        markerData = this.game.markerData;
        markerHeads = this.game.markerHeads;
        unitTypeStats = this.game.unitTypeStats;
        mapTiles = this.game.mapTiles;
        occupancy = this.game.occupancy;
        actorHeads = this.game.actorHeads;
        actorNext = this.game.actorNext;
        actorData = this.game.actorData;
        // Every blink slot starts idle at -1.
        int index = 0;
        do {
            blinkFrames[index] = -1;
            index++;
        } while (index < blinkFrames.length);
        messageId = 20;
        // Multi-tap text entry: start offset of each key's characters in charTable
        charOffsets = (new byte[] {0, 2, 5, 13, 21, 29, 37, 45, 54, 62, 71});
        charTable = (new byte[] {48, 32, 49, 46, 44, -32, -31, -30, -29, 50, 97, 98,
                99, -28, -27, -26, -25, 51, 100,
                101, 102, -24, -23, -22, -21, 52, 103, 104, 105, -20, -19, -18,
                -17, 53, 106, 107, 108, -16, -15, -14, -13, 54, 109, 110, 111,
                -12, -11, -10, -9, 55, 112, 113, 114, 115, -8, -7, -6, -5, 56,
                116, 117, 118, -4, -3, -2, -1, 57, 119, 120, 121, 122});
    }

    /**
     * Prepares a stage for play. loadStage must run first because it fills the map and object
     * tables that later steps read; the rest resets panels, markers, the cursor and the per-level
     * tables.
     */
    private void resetLevel() {
        board.prepareFrame();
        loadStage(stage);
        wonCustomStage = 0;
        // Category 0's tech page comes from blob table 129; stages 7 and up all use entry 7.
        techPages[0] = data[blobOffsets[129] + Math.min(stage, 7)];
        for (int index = 1; index < 6; index++) {
            techPages[index] = 0;
        }
        boardPhase = 0;
        // The icon offset tables are copied afresh from blob tables 124 and 125 for every stage.
        for (int index = 0; index < productionIconOffsets.length; index++) {
            productionIconOffsets[index] = data[blobOffsets[124] + index];
        }
        for (int index = 0; index < buildIconOffsets.length; index++) {
            buildIconOffsets[index] = data[blobOffsets[125] + index];
        }
        scoreCapHundreds = 2;
        timeBonusScale = 2;
        orderMarkSprite = -1;
        targetMarkFrame = -1;
        targetMarkSprite = -1;
        markedTarget = 0;
        targetId = 0;
        recalledGroup = 0;
        openPanel = -1;
        currentAnim = -1;
        placementType = -1;
        // The cursor starts at the centre cell of object id 1, read from columns 52 and 53, and
        // the view is centred on it.
        cursorCol = unitData[5253];
        cursorRow = unitData[5354];
        recenterView();
        cursorStartCol = -1;
        for (int index = 0; index < blinkFrames.length; index++) {
            blinkFrames[index] = -1;
        }
        rallyBuilding = 0;
        flashTimer = -1;
        // Funds of the player side (stat 4, spent on buildings and research) start at 1000.
        game.sideStats[game.playerSide][4] = 1000;
        queuedHint = -1;
        victoryHint = -1;
        currentHint = -1;
        suspendedPanel = -1;
        this.buildRadius[1] = 20;
        this.buildRadius[0] = 20;
        wallLayouts[0] = 15;
        wallLayouts[1] = 25;
        // On a fresh start the research bits already present in researchMask are applied here; a
        // continued game reapplies its own in loadGame.
        if (freshStart) {
            for (int index = 0; index < 48; index++) {
                if ((board.researchMask & 1L << index) != 0L) {
                    board.applyUpgrade(index);
                }
            }
        }
        // stageHintBase is the first hint index of the stage; showScreen(17) adds
        // board.scriptDelay to it to find the message.
        switch (stage) {
            default:
                stageHintBase = 32;
                break;
            case 0:
                stageHintBase = 1;
                break;
            case 1:
                stageHintBase = 11;
                break;
            case 2:
                stageHintBase = 15;
                break;
            case 3:
                stageHintBase = 18;
                break;
            case 4:
                stageHintBase = 20;
                break;
            case 5:
                stageHintBase = 26;
                break;
            case 6:
                stageHintBase = 28;
                break;
        }
        bonusClaimed = false;
        // The tick counter restarts at 0; loadGame overwrites it with the saved value when a
        // battle is continued.
        game.gameTicks = 0;
    }

	/**
	 * Parses a mission from game.fileData in a fixed order through readBigEndian: map, object
	 * list, spawn zones, waves, block rectangles, paths, two more tables, the script and, for
	 * custom maps, extra text. Every read advances dataCursor, so the order of these loops is the
	 * file format.
	 */
	private void loadStage(int stageIndex) {
		if (stageIndex<=6) {
			game.loadFile("mi"+stageIndex); //general level info
		} else {
			loadCustomMap(stageIndex-6-1);
		}
		dataCursor=0; //reading level data index
		// The first byte is read as signed: 0 or more names a separate map file m<index>, a
		// negative value means the tile map follows inline.
		byte mapIndex=(byte)readBigEndian(1);
		if (mapIndex>=0) {
			//custom map layout
			game.loadFile("m"+mapIndex);
			dataCursor=0;
			readTileMap();
			// Loading the map file replaced fileData, so the mission file is loaded again and
			// reading resumes at offset 1, just past the map index byte.
			if (stageIndex<=6) {
				game.loadFile("mi"+stageIndex);
			} else {
				loadCustomMap(stageIndex-6-1);
			}
			dataCursor=1;
		} else {
			readTileMap();
		}
		// Object list: each entry has four bytes, type, column, row and spawn condition; entries
		// outside the map are skipped entirely.
		int unitAmount=readBigEndian(1);
		// Rows 0 to 3 collect type, column, row and condition of the AI side's buildings; slot 50
		// of row 0 is their count.
		byte[][] deployableUnits=new byte[4][50+1];
		deployableUnits[0][50]=0;
		for (int j=0;j<unitAmount;j++) {
			int n=readBigEndian(1);
			int x=readBigEndian(1);
			int y=readBigEndian(1);
			int spawnCond=readBigEndian(1);
			if (x>=0&&y>=0&&x<board.mapWidth&&y<board.mapHeight) {
				if (freshStart) {
					// Types 15 and up become one-cell pieces. For n=27, (27-15)/10=1 picks the
					// second hundred and (12%5)*20=40 is added, giving code 1141. Types below 15
					// are buildings owned by side n/8, placed complete.
					if (n>=15) {
						occupancy[y][x]=(short)(1001+100*((n-15)/10)+((n-15)%5)*20);
					} else {
						placeBuilding((byte)n,x,y,n/8,spawnCond,true);
					}
				}
				if (n<15&&n/8==game.aiSide) {
					deployableUnits[0][deployableUnits[0][50]]=(byte)n;
					deployableUnits[1][deployableUnits[0][50]]=(byte)x;
					deployableUnits[2][deployableUnits[0][50]]=(byte)y;
					deployableUnits[3][deployableUnits[0][50]]=(byte)spawnCond;
					deployableUnits[0][50]++;
				}
			}
		}
		// Spawn zones: for each of two sides and three conditions a count kept in slot 20,
		// followed by that many rectangles of x, y, width and height.
		for (int i=0;i<2;i++) {
			for (int j=0;j<3;j++) {
				board.zoneTable[i][j][20]=(byte)readBigEndian(1);
				for (int k=0;k<board.zoneTable[i][j][20];k++) {
					for (int p=0;p<4;p++) {
						board.zoneTable[i][j][k*4+p]=(byte)readBigEndian(1); //spawn ranges
					}
				}
			}
		}
		byte[] pos1=board.pendingCells[0];
		byte[] pos2=board.pendingCells[1];
		byte[] rightUnits=board.pendingCells[2];
		rightUnits[50]=pos2[50]=pos1[50]=0;
		// Each AI building is queued in pendingCells for its condition when its cell lies inside
		// one of that condition's zones for its side; blob table 109 gives the side per type.
		for (int j=0;j<deployableUnits[0][50];j++) {
			byte side=data[blobOffsets[109]+deployableUnits[0][j]];
			int k;
			for (k=0;k<board.zoneTable[side][deployableUnits[3][j]][20];k++) {
				if (deployableUnits[1][j]>=board.zoneTable[side][deployableUnits[3][j]][k*4+0]&&
						deployableUnits[2][j]>=board.zoneTable[side][deployableUnits[3][j]][k*4+1]&&
						deployableUnits[1][j]<board.zoneTable[side][deployableUnits[3][j]][k*4+0]+board.zoneTable[side][deployableUnits[3][j]][k*4+2]&&
						deployableUnits[2][j]<board.zoneTable[side][deployableUnits[3][j]][k*4+1]+board.zoneTable[side][deployableUnits[3][j]][k*4+3]) {
					board.pendingCells[deployableUnits[3][j]][board.pendingCells[deployableUnits[3][j]][50]]=deployableUnits[0][j];
					board.pendingCells[deployableUnits[3][j]][50]++;
					break;
				}
			}
			// A side-1 building outside every zone of its condition gets 3 in column 66 of slot
			// j+1 of the AI side, but only on a fresh start.
			if (side==1&&freshStart&&k>=board.zoneTable[side][deployableUnits[3][j]][20]) {
				unitData[6666+j+50*game.aiSide+1]=3;
			}
		}
		// Three wave tables: a count in slot 40 followed by that many four-byte rectangles;
		// blockRects below uses the same shape.
		for (int i=0;i<3;i++) {
			board.waveTable[i][40]=(byte)readBigEndian(1);
			for (int j=0;j<board.waveTable[i][40];j++) {
				for (int k=0;k<4;k++) {
					board.waveTable[i][j*4+k]=(byte)readBigEndian(1); //waves ranges
				}
			}
		}
		for (int i=0;i<3;i++) {
			board.blockRects[i][40]=(byte)readBigEndian(1);
			for (int j=0;j<board.blockRects[i][40];j++) {
				for (int k=0;k<4;k++) {
					board.blockRects[i][j*4+k]=(byte)readBigEndian(1);
				}
			}
		}
		// Per path: pathCount2, then n cell bytes, then pathCount2+1 range bytes.
		for (int i=0;i<3;i++) {
			board.pathCount2[i]=(byte)readBigEndian(1);
			int n=readBigEndian(1);
			for (int j=0;j<n;j++) {
				board.pathCells[i][j]=(byte)readBigEndian(1);
			}
			for (int j=0;j<board.pathCount2[i]+1;j++) {
				board.pathRanges[i][j]=(byte)readBigEndian(1); //enemy paths ranges
			}
		}
		// Two groups of three tables with the count in slot 8: historyTable stores pairs,
		// rectSpecs quadruples.
		for (int i=0;i<3;i++) {
			board.historyTable[i][8]=(byte)readBigEndian(1);
			for (int j=0;j<board.historyTable[i][8];j++) {
				for (int k=0;k<2;k++) {
					board.historyTable[i][j*2+k]=(byte)readBigEndian(1);
				}
			}
		}
		for (int i=0;i<3;i++) {
			board.rectSpecs[i][8]=(byte)readBigEndian(1);
			for (int j=0;j<board.rectSpecs[i][8];j++) {
				for (int k=0;k<4;k++) {
					board.rectSpecs[i][j*4+k]=(byte)readBigEndian(1);
				}
			}
		}
		// Script ops are six bytes each, stored column-wise so scriptOps[j][i] is field j of op i.
		board.scriptLength=readBigEndian(1);
		for (int i=0;i<board.scriptLength;i++) {
			for (int j=0;j<6;j++) {
				board.scriptOps[j][i]=(byte)readBigEndian(1);
			}
		}
		if (stageIndex>6) {
			//random map item
			int n=readBigEndian(2);
			int rnd=0;
			for (int i=0;i<n;i++) {
				int code=readBigEndian(1);
				if (code==124) {
					painter.setSlot(95+rnd+1,(short)(painter.getTextStart(95)+i-rnd));
					rnd++;
				} else {
					painter.setSlot(painter.getTextStart(95)+i-rnd,data[blobOffsets[133]+code]);
					painter.setGlyphAttr(painter.getTextStart(95)+i-rnd,data[blobOffsets[134]+code]);
				}
			}
			// Two bytes are skipped; the hint boundaries (each offset by 95 into the custom text)
			// and per-hint bytes then go into blob tables 139 and 140 from entry 32, and extra
			// bytes into table 141 from entry 95. This edits the shared data blob in place.
			readBigEndian(2);
			int hintCount=readBigEndian(2);
			int extraCount=readBigEndian(2);
			for (int i=0;i<hintCount+1;i++) {
				data[blobOffsets[139]+32+i]=(byte)(95+readBigEndian(1));
			}
			for (int i=0;i<hintCount;i++) {
				data[blobOffsets[140]+32+i]=(byte)readBigEndian(1);
			}
			for (int i=0;i<extraCount;i++) {
				data[blobOffsets[141]+95+i]=(byte)readBigEndian(1);
			}
		}

	}

	/**
	 * Reads width, height, tile set, run-length tiles, objects and passability masks of a map.
	 */
	private void readTileMap() {
		board.mapWidth=(byte)readBigEndian(1);
		board.mapHeight=(byte)readBigEndian(1);
		// Every cell starts with code 124 and tile 0, so cells no tile or object touches keep that
		// code.
		for (int i=0;i<board.mapHeight;i++) {
			for (int j=0;j<board.mapWidth;j++) {
				occupancy[i][j]=128-4;
				mapTiles[i][j]=0;
			}
		}
		int tileSet=readBigEndian(1);
		tileSetGroups=game.tileSets[tileSet];
		tileSetRanges=game.tileRanges[tileSet];
		// n runs of (count, tile) fill the map row by row; x wraps to the next row at mapWidth,
		// and a tile inside one of the variant ranges is replaced by a random tile of that range.
		int n=readBigEndian(2);
		int x=0,y=0;
		for (int i=0;i<n;i++) {
			int runSize=readBigEndian(1);
			int tile=readBigEndian(1);
			for (int j=0;j<runSize;j++) {
				mapTiles[y][x]=(byte)tile;
				//pick a random variant within the tile's range
				for (int t=0;t<5;t++) {
					if (mapTiles[y][x]>=tileSetRanges[t]&&mapTiles[y][x]<tileSetRanges[t+1]) {
						mapTiles[y][x]=(byte)(tileSetRanges[t]+(board.random.nextInt()&0xffff)%(tileSetRanges[t+1]-tileSetRanges[t]));
						break;
					}
				}
				if (mapTiles[y][x]>=tileSetRanges[13]) {
					occupancy[y][x]=128-2;
				}
				x++;
				if (x>=board.mapWidth) {
					x-=board.mapWidth;
					y++;
				}
			}
		}
		// Objects are three bytes: index relative to range 14, column and row. Their footprint
		// gets code 126 or 125 and the anchor cell 128 plus the object, which drawCell uses to
		// draw the object once.
		int objectCount=readBigEndian(2);
		for (int i=0;i<objectCount;i++) {
			int objectIndex=readBigEndian(1);
			int x1=readBigEndian(1);
			int y1=readBigEndian(1);
			int object=objectIndex+tileSetRanges[14];
			if (x1>=0&&y1>=0&&x1<board.mapWidth&&y1<board.mapHeight) {
				for (int x2=x1;x2<x1+game.tileData[18][tileSetGroups[object]];x2++) {
					for (int y2=y1;y2<y1+game.tileData[19][tileSetGroups[object]];y2++) {
						occupancy[y2][x2]=(short)(object>=tileSetRanges[13]&&object<tileSetRanges[15]?128-2:128-3);
					}
				}
				occupancy[y1][x1]=(short)(128+object);
			}
		}
		// Passability masks: per row (mapWidth-1)/32+1 big-endian 32-bit words, highest bit first.
		// With width 40 each row has two words; column 0 is bit 31 of the first and column 33 bit
		// 30 of the second. A clear bit turns a cell coded 101 to 1000 back to 0.
		int mask;
		for (int y3=0;y3<board.mapHeight;y3++) {
			for (int k=0;k<(board.mapWidth-1)/32+1;k++) {
				mask=readBigEndian(4);
				for (int x5=k*32;x5<(k+1)*32&&x5<board.mapWidth;x5++) {
					if ((mask&1<<(k+1)*32-1-x5)==0&&(occupancy[y3][x5])>100&&(occupancy[y3][x5])<1001) {
						occupancy[y3][x5]=0;
					}
				}
			}
		}

	}

	//reads a big-endian value of byteCount bytes from the loaded file
	private int readBigEndian(int byteCount)
	{
		// Bytes are masked with 0xff, so the result is unsigned: one byte gives 0 to 255, and
		// callers cast to byte when they need the sign, as the map index does when 255 must read
		// as -1.
		int i = 0;
		for(int j = 0; j < byteCount; j++)
			i += (0xff & game.fileData[j + dataCursor]) << (byteCount - 1 - j) * 8;
		dataCursor += byteCount;
		return i;
	}

	/**
	 * Per-frame update. Timers advance first, then the end-of-battle delay, then key handling for
	 * the current state, and last the key hold counter.
	 */
	final void updateFrame() {
		// At level 0, play on stage 1 stops after 2500 ticks: the game switches to menu screen 29
		// with its back and return targets set, and the frame ends there.
		if(level == 0 && stage == 1 && game.gameTicks >= 2500 && game.gameState == 1)
		{
			game.gameState = 0;
			currentScreen = 0;
			showScreen(29, true);
			backScreen = -7;
			returnScreen = 65;
			backSelection = -1;
			returnSelection = 0;
			messageId = 52;
			redrawMode = 4;
			game.lastKey = - 1;
			return;
		}
		updateTimers();
		// Once the battle result is set, 50 frames pass before finishStage runs; the victory cheat
		// sets resultDelay to 50 to skip the wait.
		if (board.battleResult  != 0 && game.gameState  == 1)
		{
			board.resultDelay ++;
			if (board.resultDelay  >= 50)
			{
				finishStage();
			}
		}
		// Blink slots 10 to 15 serve arrows and soft keys, so they advance in every state.
		for (int i = 10; i < blinkFrames.length; i ++)
		{
			if (blinkFrames[i] < 0)
				continue;
			blinkFrames[i] ++;
			if (blinkFrames[i] >= data[blobOffsets[126] + i])
				blinkFrames[i] = - 1;
		}

		switch(game.gameState)
		{
		// Menu state: the hint animation first, then input for the name entry (screen 46), the
		// gallery (62) or any other menu.
		case 0: // '\0'
			if (hintAnimFrame  != 0)
				updateHintAnimation();
			if (currentScreen  == 46)
				handleTextInput();
			else if (currentScreen  == 62)
				handleGalleryKey();
			else
				handleMenuKey();
			break;
		// Battle state: a pending hint takes over and swallows the key; otherwise keys go to the
		// map or the open panel, but not while a transition animation runs.
		case 1: // '\001'
			updateAnimation();
			if (currentHint  >= 0)
			{
				showPendingHint();
				game.lastKey = - 1;
			} else
			if (currentAnim  < 0)
				if (openPanel  == - 1)
					handleMapKey();
				else
					handlePanelKey();
			break;
		case 2: // '\002'
			handleOverviewKey();
			break;
		}
		// keyHoldFrames counts the frames a key stays down; the key is dropped once released,
		// after the handler above has seen it.
		if (game.lastKey  != - 1)
		{
			game.keyHoldFrames ++;
			if (game.keyReleased )
				game.lastKey = - 1;
		}
	}

	private void updateTimers() {
		// tapState values 1 to 3 count down by one each frame; 0 and 4 stay until a handler
		// changes them.
		if (game.tapState > 0 && game.tapState < 4) {
			game.tapState--;
		}
		// A transition runs until one frame past its length (tileIndex[6] minus tileIndex[5]).
		// When closing animation 271 ends in menu state, play resumes and a suspended panel
		// reopens with the opening animation, restoring targetId and the selection.
		if (currentAnim >= 0) {
			currentAnimFrame++;
			if (currentAnimFrame > game.tileIndex[1+5][currentAnim] - game.tileIndex[1+4][currentAnim]) {
				if (game.gameState == 0 && currentAnim == 271) {
					game.gameState = 1;
					redrawMode = 4;
					if (suspendedPanel >= 0) {
						if (game.animationsEnabled) {
							currentAnim = 270;
							currentAnimFrame = 0;
						}
						openPanel = suspendedPanel;
						suspendedPanel = -1;
						targetId = (short) returnScreen;
						selected = returnSelection;
					}
				}
				currentAnim = -1;
			}
		}
		// The checkpoint is saved every 300 ticks during play, tick 0 included.
		if (game.gameState == 1) {
			if (game.gameTicks % 300 == 0) {
				checkpointTime = game.gameTicks;
				saveCheckpoint();
			}
		}
	}

	/**
	 * Scores the finished battle, advances the campaign, saves, and leaves for the result screen
	 * or a victory hint.
	 */
	private void finishStage() {
		int n;
		if (board.battleResult  == 1)
		{
			// Stat 9 gains ten per point of stat 6 and loses five per point of stat 8; n is that
			// value clamped to the cap.
			game.sideStats[game.playerSide][9] += game.sideStats[game.playerSide][6] * 10 - game.sideStats[game.playerSide][8] * 5;
			n = Battle.clamp(game.sideStats[game.playerSide][9], 0, timeBonusScale >0 ? scoreCapHundreds * 100 : 0x186a0);
			// Time bonus: timeBonusScale*500 minus one per 20 ticks, not below 0, then 10 percent
			// off per reload. Example: scale 2 after 6000 ticks gives 1000-300=700, or 630 after
			// one reload.
			int i = Math.max((timeBonusScale  * 500) - game.gameTicks / 20, 0);
			if (reloadCount  > 0)
			{
				for (int j = 0; j < reloadCount; j ++)
					i = i * 9 / 10;

			}
			// Final score: (bonus + n*(bonus/2)/cap) / (2-missionDifficulty). With bonus 700, n
			// 150 and cap 200 this is 700+150*350/200=962, halved to 481 at difficulty 0 and kept
			// at difficulty 1.
			if (timeBonusScale  > 0)
				game.sideStats[game.playerSide][9] = (short)((i + n * (i / 2) / (scoreCapHundreds  * 100)) / (2 - missionDifficulty));
			else
				game.sideStats[game.playerSide][9] = (short)(n / (2 - missionDifficulty));
			// Campaign wins add to the running total in stat 10; custom map wins record the stage
			// in wonCustomStage and save.
			if (playMode == 0)
				game.sideStats[game.playerSide][10] += game.sideStats[game.playerSide][9];
			else
			if (stage > 6)
			{
				wonCustomStage = stage;
				saveMain();
			}
			checkpointTime = 0;
			reloadCount = 0;
			saveCheckpoint();
		}
		// Campaign progress: stages up to 5 move to the next one, and winning stage 6 sets the
		// campaign stages to -1; bestStage never drops.
		if (board.battleResult  == 1 && playMode == 0)
		{
			if (stage < 6)
			{
				stage ++;
				reachedStage = stage;
				bestStage = Math.max(reachedStage, bestStage);
			} else
			{
				stage = -1;
				savedCampaignStage = -1;
				reachedStage = -1;
			}
			saveMain();
		}
		game.gameState = 0;
		redrawMode = 4;
		currentScreen = -1;
		// A pending victory hint is shown first on screen 18; otherwise the result screen is 25
		// for result 1 and 26 for result 2.
		if (victoryHint >= 0 && board.battleResult  == 1)
		{
			showScreen(18, true);
			hintPage = 0;
			hintAnimFrame = 1;
			currentHint = victoryHint;
			messageId = data[blobOffsets[139] + victoryHint];
			victoryHint= - 1;
		} else
		{
			showScreen(25 + board.battleResult  - 1, true);
		}
		if (game.animationsEnabled)
		{
			currentAnim = 270;
			currentAnimFrame = 0;
		}
		textBoxDirty = true;
	}

	/**
	 * Animation step of the battle state: advances markers and blinks, re-evaluates the target
	 * under the cursor and picks the cursor and target marker sprites.
	 */
	private void updateAnimation() {
		boolean flag;
		if (orderMarkSprite >= 0)
		{
			orderMarkFrame ++;
			if (orderMarkFrame > game.tileIndex[1+5][orderMarkSprite] - game.tileIndex[1+4][orderMarkSprite])
				orderMarkSprite = - 1;
		}
		if (flashTimer >= 0)
		{
			flashTimer ++;
			if (flashTimer >= 5)
				flashTimer = - 1;
		}
		for (int i = 0; i < 10; i ++)
		{
			if (blinkFrames[i] < 0)
				continue;
			blinkFrames[i] ++;
			if (blinkFrames[i] >= data[blobOffsets[126] + i])
				blinkFrames[i] = - 1;
		}

		// When the target mark animation finishes, a static group takes over: the group 4 below
		// the animation for positive ids, and one of two fixed groups otherwise.
		if (targetMarkFrame >= 0 && targetMarkSprite >= 0)
		{
			targetMarkFrame ++;
			if (targetMarkFrame > game.tileIndex[1+5][targetMarkSprite] - game.tileIndex[1+4][targetMarkSprite])
			{
				targetMarkFrame = - 1;
				targetMarkSprite = (short)(targetId > 0 ? targetMarkSprite- 3 -1 : targetMarkSprite==261 ? 625+1362: 625+1370);
			}
		}
		// findTarget only runs in plain cursor mode; in rally, placement or rectangle mode the
		// target stays as it was and the cursor counts as friendly.
		flag = true;
		if (rallyBuilding  == 0 && placementType < 0 && cursorStartCol < 0 && openPanel == - 1)
			flag = findTarget();
		// Cursor sprite: 249 for rally placement, 252 over a hostile target, and elsewhere 251
		// with a selection or 250 without one.
		cursorSprite =  rallyBuilding != 0 ? (short)249 : flag ? selectionGroups[0][50] > 0 ? (short)251 : (short)250 : (short)252;
		// The target marker restarts only when the target changes. Negative ids use 261 or 265 and
		// positive ids 257 or 259, the friendly one first; a positive id whose type bit is not in
		// 0x403f uses the next sprite.
		if (markedTarget != targetId)
		{
			if (targetId != 0 && (flag || selectionGroups[0][50] > 0))
			{
				targetMarkSprite = (short)((targetId > 0 && (0x403f & 1 << unitData[2323 + targetId]) == 0 ? 1 : 0) + (targetId < 0 ? flag ? 261 : 265 : flag ? 257 : 259));
				targetMarkFrame = 0;
			} else
			{
				targetMarkFrame = - 1;
				targetMarkSprite = - 1;
			}
			markedTarget = targetId;
		}
	}

	/**
	 * Works over several frames: first an open panel is closed and kept in suspendedPanel with its
	 * target and selection, and once no panel or animation remains, the game switches to menu
	 * state with hint screen 18 for hints below 50 or screen 17 otherwise.
	 */
	private void showPendingHint() {
		if (currentAnim < 0 && openPanel >= 0) {
			suspendedPanel = openPanel;
			returnScreen = targetId;
			backScreen = returnScreen;
			returnSelection = selected;
			backSelection = returnSelection;
			if (game.animationsEnabled) {
				currentAnim = 271;
				currentAnimFrame = 0;
			}
			openPanel = - 1;
		}
		if (currentAnim < 0 && openPanel < 0) {
			game.gameState = 0;
			currentScreen = -1;
			if (currentHint < 50) {
				showScreen(18, true);
				hintPage = 0;
				hintAnimFrame = 1;
				messageId = data[blobOffsets[139] + currentHint];
			} else {
				showScreen(17, true);
			}
			if (game.animationsEnabled) {
				currentAnim = 270;
				currentAnimFrame = 0;
			}
			textBoxDirty = true;
		}
	}

	/**
	 * Positive hintAnimFrame plays the intro animation 289 once and rests at 0; negative values
	 * count down through animation 285 with -hintAnimFrame-1 as the frame. When that ends, the
	 * next page, a queued hint, the result screen or the return to play follows, in that order.
	 */
	private void updateHintAnimation() {
		if (hintAnimFrame<0) //running virtual knight to a tip
		{
			hintAnimFrame--;
			if (-hintAnimFrame-1>game.tileIndex[1+5][285]-game.tileIndex[1+4][285]) {
				hintPage++;
				// The page count is the gap between this hint's start and the next hint's start in
				// blob table 139.
				if (hintPage<data[blobOffsets[139]+currentHint+1]-data[blobOffsets[139]+currentHint]) {
					hintAnimFrame=1;
					messageId=data[blobOffsets[139]+currentHint]+hintPage;
					textBoxDirty=true;
				} else if (queuedHint>=0) { //move to bonus level
					currentHint=queuedHint;
					queuedHint=-1;
					currentScreen=-1;
					showScreen(17,true);
					textBoxDirty=true;
					hintAnimFrame=0;
				} else if (board.resultDelay>=50) {
					showScreen(25+board.battleResult-1,true);
					currentHint=-1;
					hintAnimFrame=0;
				} else {
					if (game.animationsEnabled) {
						currentAnim=271;
						currentAnimFrame=0;
					} else {
						game.gameState=1;
						redrawMode=4;
						if (suspendedPanel>=0) {
							openPanel=suspendedPanel;
							suspendedPanel=-1;
							targetId=(short)returnScreen;
							selected=returnSelection;
						}
					}
					currentHint=-1;
					hintAnimFrame=0;
				}
			}
		} else
		{
			hintAnimFrame++;
			if (hintAnimFrame-1>game.tileIndex[1+5][289]-game.tileIndex[1+4][289]) //hint text
			{
				hintAnimFrame=0;
			}
		}
	}

	/**
	 * Battle map keys: 10 opens the overview, 1, 3, 7 and 9 work the selection groups, 2, 4, 6 and
	 * 8 move the cursor, 5 acts and 11 cancels.
	 */
	private void handleMapKey() {
		switch(game.lastKey)
		{
		case 10: // '\n'
			game.gameState = 2;
			redrawMode = 4;
			game.lastKey = - 1;
			break;

		case 1: // '\001'
		case 3: // '\003'
		case 7: // '\007'
		case 9: // '\t'
			if (rallyBuilding  != 0 || placementType >= 0 || cursorStartCol >= 0)
			{
				game.tapState = 0;
				game.lastKey = - 1;
				break;
			}
			// With tapState 4 a group key centres on the selection, but only if that group was the
			// last one recalled; blob table 67 maps the key to its group number.
			if (game.tapState  == 4)
			{
				if (recalledGroup  == data[blobOffsets[67] + game.lastKey])
					centerOnUnits();
				game.tapState = 0;
				game.lastKey = - 1;
				break;
			}
			// Holding the key four frames stores the live selection into the group; a shorter
			// press recalls the group when the key is released.
			if (game.keyHoldFrames  >= 4)
			{
				copySelectionGroup(0, data[blobOffsets[67] + game.lastKey]);
				game.lastKey = - 1;
				break;
			}
			if (game.keyReleased )
			{
				copySelectionGroup(data[blobOffsets[67] + game.lastKey], 0);
				game.lastKey = - 1;
			}
			break;

		case 4: // '\004'
			moveCursorLeft();
			countSelected();
			break;

		case 6: // '\006'
			moveCursorRight();
			countSelected();
			break;

		case 2: // '\002'
			moveCursorUp();
			countSelected();
			break;

		case 8: // '\b'
			moveCursorDown();
			countSelected();
			break;

		case 5: // '\005'
			handleFireKey();
			break;

		case 11: // '\013'
			cancelAction();
			game.lastKey = - 1;
			break;

		case - 1:
			return;
		}

		// Moving the cursor while placing rechecks the build range for the new footprint position.
		if (placementType >= 0)
		{
			if (game.lastKey ==4 || game.lastKey ==6 || game.lastKey ==2 || game.lastKey ==8)
				checkBuildRange();
		}
	}

	/**
	 * Sets inBuildRange when any finished own object of a category divisible by 3 lies within
	 * buildRadius of the footprint centre, stopping at the first. Example: radius 20 with offsets
	 * 12 and 16 gives 144+256=400, exactly in range.
	 */
	private void checkBuildRange() {
		int i;
		inBuildRange = false;
		for (i = game.playerSide * 50 + 1; i <= (game.playerSide + 1) * 50 && !inBuildRange; i++)
			if ((unitData[5454 + i] + 1 & 0xff) > 1 && (unitData[6060 + i] & 1) == 0 && data[blobOffsets[94] + unitData[5656 + i]] % 3 == 0) {
			    inBuildRange = (cursorCol + game.tileData[18][placementType] / 2 - (unitData[5252 + i])) * (cursorCol + game.tileData[18][placementType] / 2 - (unitData[5252 + i])) + (cursorRow + game.tileData[19][placementType] / 2 - (unitData[5353 + i])) * (cursorRow + game.tileData[19][placementType] / 2 - (unitData[5353 + i])) <= buildRadius[game.playerSide] * buildRadius[game.playerSide];

			}
	}

	/**
	 * Fire key on the map: select or order in plain mode, set the rally point in rally mode, or
	 * build in placement mode.
	 */
	private void handleFireKey() {

		if(placementType < 0 && rallyBuilding == 0)
		{
			selectOrOrderAtCursor();
			return;
		}
		if(rallyBuilding != 0)
		{
			// The rally point goes into columns 61 and 62 of the building, whose production panel
			// then reopens.
			unitData[6161 + -rallyBuilding] = cursorCol;
			unitData[6262 + -rallyBuilding] = cursorRow;
			targetId = rallyBuilding;
			rallyBuilding = 0;
			openPanel = 135;
			if (game.animationsEnabled) {
				currentAnim = 270;
				currentAnimFrame = 0;
			}
			game.lastKey = - 1;
			return;
		}
		if(placementType >= 0)
		{
			// Types below 15 need the object count (stat 1) under 50. The cost comes from table 6
			// and is paid from stat 4; when funds are short blink slot 5 starts.
			if(game.sideStats[game.playerSide][1] >= 50 && placementType < 15)
			{
				game.lastKey = - 1;
				return;
			}
			if(game.sideStats[game.playerSide][4] >= tableValues[tableOffsets[6] + placementType])
			{
				if(canPlaceAt(cursorCol, cursorRow, placementType))
				{
					game.sideStats[game.playerSide][4] -= tableValues[tableOffsets[6] + placementType];
					if(placementType < 15)
						placeBuilding(placementType, cursorCol, cursorRow, 0, 0, false);
					else
					{
						// Types 15 and up are one-cell pieces coded 1001+side*100 on the cursor
						// cell.
						occupancy[cursorRow][cursorCol] = (short)(1001 + game.playerSide * 100);
						redrawMode = 4;
					}
				}
			} else
			{
				blinkFrames[5] = 0;
			}
		}
		game.lastKey = - 1;
	}

	/**
	 * Cancel in order of priority: leave rally mode back to the production panel, leave placement,
	 * drop the rectangle or selection, and otherwise pause with screen 1.
	 */
	private void cancelAction() {
		if (rallyBuilding != 0) {
			targetId = rallyBuilding;
			rallyBuilding = 0;
			openPanel = 135;
			if (game.animationsEnabled) {
				currentAnim = 270;
				currentAnimFrame = 0;
				return;
			} else {
				return;
			}
		} else if(placementType >= 0)
		{
			placementType = - 1;
			return;
		}
		if(cursorStartCol >= 0 || selectionGroups[0][50] > 0)
		{
			cursorStartCol = - 1;
			clearSelectionGroup(0);
			return;
		} else
		{
			game.gameState = 0;
			currentScreen = -1;
			showScreen(1, true);
			if (game.animationsEnabled)
			{
				currentAnim = 270;
				currentAnimFrame = 0;
			}
			return;
		}
	}

	/**
	 * Pauses only from the battle map; in other states nothing happens.
	 */
	final void openPauseMenu() {
		if (game.gameState  == 1)
		{
			game.gameState = 0;
			currentScreen = -1;
			showScreen(1, true);
		}
	}


    /**
     * The view is 8 columns wide. When the cursor reaches the column beside the left edge, the
     * view scrolls, the 11 by 18 marker grid moves one column right and markers that fall off are
     * freed.
     */
    private void moveCursorLeft()
    {
        if (cursorCol <= 0)
        {
            return;
        }
        cursorCol--;
        if (cursorCol < (board.originX + 1) && board.originX > 0)
        {
            board.originX--;
            // Shift the effect grid along with the view
            for (int i = 10; i > 0; i--)
            {
                for (int j = 0; j < 18; j++)
                {
                    markerHeads[j][i] = markerHeads[j][i - 1];
                }
            }
            for (int i = 0; i < 18; i++)
            {
                markerHeads[i][0] = -1;
            }
            for (int i = 0; i < 50; i++)
            {
                if (markerData[1][i] == -1)
                {
                    continue;
                }
                markerData[2][i]++;
                if (markerData[2][i] >= 11)
                {
                    markerData[6][i] = -1;
                    markerData[1][i] = -1;
                }
            }
            // Fast mode slides the picture by half a cell instead of jumping.
            if (game.fastMode)
            {
                game.scrollShiftX = -15;
            }
            // redrawMode 0 lets drawTiles shift the clean buffer and repaint one strip; if a
            // repaint is already pending a full one (4) is forced.
            redrawMode = redrawMode == -1 ? (byte) 0 : (byte) 4;
        }
        if (game.fastMode)
        {
            cursorSlideX = -15;
        }
    }

    /**
     * While placing, the footprint's right edge must stay on the map, and the view scrolls once
     * that edge reaches originX+7, the next-to-last visible column.
     */
    private void moveCursorRight()
    {
        int offset = placementType >= 0 ? game.tileData[18][placementType] - 1 : 0;
        if ((cursorCol + offset) >= (board.mapWidth - 1))
        {
            return;
        }
        cursorCol++;
        if ((cursorCol + offset) >= ((board.originX + 8) - 1) && (board.originX + 8) < board.mapWidth)
        {
            board.originX++;
            for (int i = 0; i < 10; i++)
            {
                for (int j = 0; j < 18; j++)
                {
                    markerHeads[j][i] = markerHeads[j][i + 1];
                }
            }
            for (int i = 0; i < 18; i++)
            {
                markerHeads[i][10] = -1;
            }
            for (int i = 0; i < 50; i++)
            {
                if (markerData[1][i] == -1)
                {
                    continue;
                }
                markerData[2][i]--;
                if (markerData[2][i] < 0)
                {
                    markerData[6][i] = -1;
                    markerData[1][i] = -1;
                }
            }
            if (game.fastMode)
            {
                game.scrollShiftX = 15;
            }
            redrawMode = redrawMode == -1 ? (byte) 1 : (byte) 4;
        }
        if (game.fastMode)
        {
            cursorSlideX = 15;
        }
    }

    /**
     * Up keeps three rows of margin above the cursor before scrolling; marker rows shift down and
     * row 0 is cleared.
     */
    private void moveCursorUp()
    {
        if (cursorRow <= 0)
        {
            return;
        }
        cursorRow--;
        if (cursorRow < (board.originY + 3) && board.originY > 0)
        {
            board.originY--;
            for (int j = 0; j < 11; j++)
            {
                for (int i = 17; i > 0; i--)
                {
                    markerHeads[i][j] = markerHeads[i - 1][j];
                }
            }
            for (int i = 0; i < 11; i++)
            {
                markerHeads[0][i] = -1;
            }
            for (int i = 0; i < 50; i++)
            {
                if (markerData[1][i] == -1)
                {
                    continue;
                }
                markerData[3][i]++;
                if (markerData[3][i] >= 18)
                {
                    markerData[6][i] = -1;
                    markerData[1][i] = -1;
                }
            }
            if (game.fastMode)
            {
                game.scrollShiftY = -10;
            }
            redrawMode = redrawMode == -1 ? (byte) 2 : (byte) 4;
        }
        if (game.fastMode)
        {
            cursorSlideY = -10;
        }
    }

    /**
     * Down scrolls once the footprint's bottom reaches two rows above the view's bottom edge,
     * originY+mapExtent-2.
     */
    private void moveCursorDown()
    {
        int offset = placementType >= 0 ? game.tileData[19][placementType] - 1 : 0;
        if ((cursorRow + offset) >= (board.mapHeight - 1))
        {
            return;
        }
        cursorRow++;
        if ((cursorRow + offset) >= ((board.originY + board.mapExtent) - 2) && (board.originY + board.mapExtent) < board.mapHeight)
        {
            board.originY++;
            for (int j = 0; j < 11; j++)
            {
                for (int i = 0; i < 17; i++)
                {
                    markerHeads[i][j] = markerHeads[i + 1][j];
                }
            }
            for (int i = 0; i < 11; i++)
            {
                markerHeads[17][i] = -1;
            }
            for (int i = 0; i < 50; i++)
            {
                if (markerData[1][i] == -1)
                {
                    continue;
                }
                markerData[3][i]--;
                if (markerData[3][i] < 0)
                {
                    markerData[6][i] = -1;
                    markerData[1][i] = -1;
                }
            }
            if (game.fastMode)
            {
                game.scrollShiftY = 10;
            }
            redrawMode = redrawMode == -1 ? (byte) 3 : (byte) 4;
        }
        if (game.fastMode)
        {
            cursorSlideY = 10;
        }
    }

    /**
     * Panel keys. keyHoldFrames of 1 or 2 are ignored, so a held key repeats only after a short
     * delay.
     */
    private void handlePanelKey()
    {
        if (game.keyHoldFrames >= 1 && game.keyHoldFrames <= 2)
        {
            return;
        }
        switch (game.lastKey)
        {
        case -1:
            return;

        case 0:
            showEntryDescription();
            game.lastKey = -1;
            return;

        // Key 1 on a production panel starts rally placement for its building and closes the
        // panel.
        case 1:
            if (openPanel == 135)
            {
                rallyBuilding = targetId;
                game.lastKey = -1;
                if (game.animationsEnabled)
                {
                    currentAnim = 271;
                    currentAnimFrame = 0;
                }
                openPanel = -1;
                return;
            }
            break;

        case 3:
        case 7:
        case 9:
            break;

        // Up scrolls description text and raises the selected order count up to the per-level
        // limit in blob table 130.
        case 2:
            if (!painter.atTop)
            {
                painter.scrollOffset--;
            }
            if (openPanel == 135 && orderCounts[selected] < data[blobOffsets[130] + level])
            {
                orderCounts[selected]++;
            }
            blinkFrames[12] = 0;
            return;

        // On the research panel, left moves to the previous unlocked research, but only while the
        // building is not researching (column 68 negative).
        case 4:
            if (openPanel == 137)
            {
                if (unitData[6868 + -targetId] < 0 && nextUnlockedResearch(selected, -1) >= 0)
                {
                    selected = nextUnlockedResearch(selected, -1);
                    textBoxDirty = true;
                }
            } else
            if (selected > 0)
            {
                selected--;
            }
            blinkFrames[10] = 0;
            return;

        // Fire in the order menu runs the entry and then, like key 10, tries placement and commit,
        // closing the panel unless one of them asks to keep it.
        case 5:
            if (openPanel == 145)
            {
                runOrderMenuEntry();
            }
            // fall through

        case 10:
            if (beginBuildPlacement())
            {
                return;
            }
            if (commitPanelOrder())
            {
                return;
            }
            // fall through

        case 11:
            closePanel();
            game.lastKey = -1;
            return;

        case 6:
            if (openPanel == 137)
            {
                if (unitData[6868 + -targetId] < 0 && nextUnlockedResearch(selected, 1) >= 0)
                {
                    selected = nextUnlockedResearch(selected, 1);
                    textBoxDirty = true;
                }
            } else
            if (selected < itemCount - 1)
            {
                selected++;
            }
            blinkFrames[11] = 0;
            return;

        // Down scrolls text and lowers the order count, not below 0.
        case 8:
            if (!painter.atBottom)
            {
                painter.scrollOffset++;
            }
            if (openPanel == 135 && orderCounts[selected] > 0)
            {
                orderCounts[selected]--;
            }
            blinkFrames[13] = 0;
            return;

        default:
            return;
        }
        // Keys 1, 3, 7 and 9 pick an entry of the action menu directly
        if (openPanel == 145 && data[blobOffsets[67] + game.lastKey] <= itemCount)
        {
            selected = data[blobOffsets[67] + game.lastKey] - 1;
            runOrderMenuEntry();
            openPanel = -1;
        }
        game.lastKey = -1;
    }

    /**
     * Opens the description of the selected entry on text screen 2 and suspends the panel. The
     * item comes from blob 96+2c (page starts, indexed by techPages[c]) and blob 95+2c (item ids).
     * Messages are 94+item for production, 85+min(item,8) for build, 101+selected for research;
     * other panels show none.
     */
    private void showEntryDescription()
    {
        messageId = -1;
        byte idx = data[blobOffsets[95 + buildingCategory * 2] + data[blobOffsets[96 + buildingCategory * 2] + techPages[buildingCategory]] + selected];
        switch (openPanel)
        {
        case 135:
            messageId = 94 + idx;
            break;

        case 136:
            messageId = 85 + Math.min(idx, 8);
            break;

        case 137:
            messageId = 101 + selected;
            break;
        }
        currentScreen = -1;
        if (messageId >= 0)
        {
            suspendedPanel = openPanel;
            returnSelection = selected;
            returnScreen = targetId;
            currentScreen = -1;
            textBoxDirty = textPageShown = true;
            showScreen(2, true);
            game.gameState = 0;
        }
    }

    /**
     * Returns true when the key handling must stop. After a limit message has set cancelFlag, the
     * next confirm opens screen 34. On the build panel it refuses with message 30 at the per-level
     * object cap of blob table 131 and message 37 at 50; otherwise it enters placement and returns
     * false so the panel closes.
     */
    private boolean beginBuildPlacement()
    {
        if (cancelFlag)
        {
            cancelFlag = false;
            currentScreen = returnScreen = backScreen = -12;
            game.gameState = 0;
            modeValue = 3;
            holdFrames = level;
            showScreen(34, true);
            redrawMode = 4;
            game.lastKey = -1;
            return true;
        } else
        if (openPanel == 136)
        {
            placementType = board.levelTable[data[blobOffsets[95 + buildingCategory * 2] + data[blobOffsets[96 + buildingCategory * 2] + techPages[buildingCategory]] + selected]];
            if (placementType < 15 && game.sideStats[game.playerSide][1] >= data[blobOffsets[131] + level])
            {
                messageId = 30;
                textBoxDirty = textPageShown = true;
                currentScreen = -1;
                openPanel = 139;
                returnSelection = backSelection = 136;
                cancelFlag = true;
                placementType = -1;
                return true;
            }
            if (placementType < 15 && game.sideStats[game.playerSide][1] >= 50)
            {
                messageId = 37;
                textBoxDirty = textPageShown = true;
                currentScreen = -1;
                openPanel = 139;
                placementType = -1;
                return true;
            }
            unitData[6868 + -targetId] = (byte) selected;
            inBuildRange = true;
            // The cursor is clamped so the whole footprint lies inside the view with a cell of
            // margin.
            cursorCol = (byte) Battle.clamp(cursorCol, board.originX + 1, (board.originX + 8 - game.tileData[18][placementType]) - 1);
            cursorRow = (byte) Battle.clamp(cursorRow, board.originY + 1, (board.originY + board.mapExtent - game.tileData[19][placementType]) - 1);
        }
        return false;
    }

    /**
     * Applies the panel's choice: production orders or a research purchase. Returns true when the
     * panel must stay open.
     */
    private boolean commitPanelOrder()
    {
        if (openPanel == 135)
        {
            // A building's orders form a contiguous run in the board's 60 order entries starting
            // at the index in column 67; the old run is freed by clearing owners while they still
            // match.
            if (unitData[6767 + -targetId] >= 0)
            {
                // Release the order entries this target held before
                int i;
                for (i = unitData[6767 + -targetId]; i < 60 && board.orderOwner[i] == -targetId; i++)
                {
                    board.orderOwner[i] = 0;
                }

                unitData[6767 + -targetId] = -1;
            }
            int count = 0;
            for (int i = 0; i < itemCount; i++)
            {
                if (orderCounts[i] > 0)
                {
                    count++;
                }
            }

            // Each item with a count takes one entry of a new run from findFreeRun; when no run is
            // free the building keeps no orders.
            if (count > 0)
            {
                byte idx;
                if ((idx = board.findFreeRun(count)) >= 0)
                {
                    int p = 0;
                    for (byte i = 0; i < itemCount; i++)
                    {
                        if (orderCounts[i] <= 0)
                        {
                            continue;
                        }
                        board.orderOwner[idx + p] = (byte) (-targetId);
                        board.orderItem[idx + p] = i;
                        board.orderAmount[idx + p] = orderCounts[i];
                        p++;
                    }

                    unitData[6767 + -targetId] = idx;
                }
            } else
            {
                // With no counts, one entry of amount 0 for the current item (column 68) is kept
                // if there is room.
                byte idx;
                if (unitData[6868 + -targetId] >= 0 && (idx = board.findFreeRun(1)) >= 0)
                {
                    board.orderOwner[idx] = (byte) (-targetId);
                    board.orderItem[idx] = unitData[6868 + -targetId];
                    board.orderAmount[idx] = 0;
                    unitData[6767 + -targetId] = idx;
                }
            }
        }
        // Research is refused when already bought, not available, or too costly; otherwise column
        // 68 gets the research, column 67 the total 100, column 65 progress 0, and the cost is
        // paid.
        if (openPanel == 137)
        {
            if ((board.researchMask & 1L << selected) != 0L)
            {
                return true;
            }
            if ((board.researchAvailable & 1L << selected) == 0L)
            {
                return true;
            }
            if (game.sideStats[game.playerSide][4] < tableValues[tableOffsets[7] + selected])
            {
                blinkFrames[5] = 0;
                return true;
            }
            unitData[6868 + -targetId] = (byte) selected;
            unitData[6767 + -targetId] = 100;
            unitData[6565 + -targetId] = 0;
            board.researchMask |= 1L << selected;
            game.sideStats[game.playerSide][4] -= tableValues[tableOffsets[7] + selected];
        }
        return false;
    }

    /**
     * On the research panel with nothing running, the browsed entry is kept in column 65 to reopen
     * there. A suspended panel comes back instead of closing, and the order menu closes without
     * animation.
     */
    private void closePanel()
    {
        cancelFlag = false;
        if (openPanel == 137 && unitData[6868 + -targetId] < 0)
        {
            unitData[6565 + -targetId] = (byte) selected;
        }
        if (suspendedPanel >= 0)
        {
            openPanel = suspendedPanel;
            suspendedPanel = -1;
            textBoxDirty = true;
            game.lastKey = -1;
            return;
        }
        if (openPanel != 145 && game.animationsEnabled)
        {
            currentAnim = 271;
            currentAnimFrame = 0;
        }
        openPanel = -1;
    }

    /**
     * Overview keys: 1 and 3 set the scale, 5 and 10 jump the map view to the overview cursor, 11
     * goes back to the map.
     */
    private void handleOverviewKey()
    {
        switch (game.lastKey)
        {
        case -1:
            break;

        case 1:
        case 3:
            overviewScale = (game.lastKey + 1) / 2;
            redrawMode = 4;
            game.lastKey = -1;
            break;

        case 5:
        case 10:
            // The jump centres the view like recenterView, recounts the rectangle and rechecks the
            // build range, then falls through to leave the overview.
            cursorCol = (byte) overviewCursorCol;
            cursorRow = (byte) overviewCursorRow;
            byte preL = board.originX;
            byte preM = board.originY;
            board.originX = (byte) Battle.clamp(cursorCol - 4, 0, board.mapWidth - 8);
            board.originY = (byte) Battle.clamp(cursorRow - board.mapExtent / 2, 0, board.mapHeight - board.mapExtent);
            shiftEffects(board.originX - preL, board.originY - preM);
            countSelected();
            if (placementType >= 0)
            {
                checkBuildRange();
            }
            // fall through

        case 11:
            redrawMode = 4;
            game.gameState = 1;
            exitRequested = true;
            game.lastKey = -1;
            break;

        // Arrows move one cell, or two while held. When the cursor comes within 5 cells of the
        // window edge the window moves 20 cells and redrawMode names the direction.
        case 2:
            if (overviewCursorRow > 0)
            {
                overviewCursorRow = Math.max(overviewCursorRow - (game.keyHoldFrames != 0 ? 2 : 1), 0);
                if (overviewFirstRow > 0 && overviewCursorRow - overviewFirstRow < 5)
                {
                    overviewFirstRow -= 20;
                    redrawMode = 2;
                }
            }
            break;

        case 4:
            if (overviewCursorCol > 0)
            {
                overviewCursorCol = Math.max(overviewCursorCol - (game.keyHoldFrames != 0 ? 2 : 1), 0);
                if (overviewFirstCol > 0 && overviewCursorCol - overviewFirstCol < 5)
                {
                    overviewFirstCol -= 20;
                    redrawMode = 0;
                }
            }
            break;

        case 6:
            if (overviewCursorCol < board.mapWidth - 1)
            {
                overviewCursorCol = Math.min(overviewCursorCol + (game.keyHoldFrames != 0 ? 2 : 1), board.mapWidth - 1);
                if (overviewFirstCol < board.mapWidth - overviewWidth / overviewScale && (overviewFirstCol + overviewWidth / overviewScale) - overviewCursorCol < 5)
                {
                    overviewFirstCol += 20;
                    redrawMode = 1;
                }
            }
            break;

        case 8:
            if (overviewCursorRow < board.mapHeight - 1)
            {
                overviewCursorRow = Math.min(overviewCursorRow + (game.keyHoldFrames != 0 ? 2 : 1), board.mapHeight - 1);
                if (overviewFirstRow < board.mapHeight - overviewHeight / overviewScale && (overviewFirstRow + overviewHeight / overviewScale) - overviewCursorRow < 5)
                {
                    overviewFirstRow += 20;
                    redrawMode = 3;
                }
            }
            break;
        }
    }

    /**
     * Menu keys, skipped while updateMenuTimers holds input and during the repeat delay. The item
     * id comes from blob table 80 at the screen's start in table 81; a bit in table 89 marks text
     * screens whose up and down keys scroll text instead of moving the selection.
     */
    private void handleMenuKey()
    {
        if (!updateMenuTimers() && (game.keyHoldFrames < 1 || game.keyHoldFrames > 2))
        {
            byte idx = data[blobOffsets[80] + data[blobOffsets[81] + currentScreen] + selected];
            boolean hasOptions = data[blobOffsets[81] + currentScreen + 1] - data[blobOffsets[81] + currentScreen] > 0;
            boolean flag = (data[blobOffsets[89] + (currentScreen >> 3)] & 1 << (currentScreen & 7)) != 0;
            switch (game.lastKey)
            {
            case -1:
                break;

            case 7:
                game.lastKey = -1;
                break;

            case 9:
                game.lastKey = -1;
                break;

            case 3:
                game.lastKey = -1;
                break;

            // Moving the selection keeps it inside the visible rows and sets selectionSlide so
            // smooth scroll draws one frame of motion.
            case 8:
                if (!flag)
                {
                    if (selected < itemCount - 1)
                    {
                        selected++;
                        if (selected >= firstVisible + visibleRows)
                        {
                            firstVisible = selected - visibleRows + 1;
                        }
                        selectionSlide = game.smoothScroll ? -1 : 0;
                    }
                } else
                if (!painter.atBottom)
                {
                    painter.scrollOffset++;
                }
                blinkFrames[13] = 0;
                break;

            case 2:
                if (!flag)
                {
                    if (selected > 0)
                    {
                        selected--;
                        if (selected < firstVisible)
                        {
                            firstVisible = selected;
                        }
                        selectionSlide = game.smoothScroll ? 1 : 0;
                    }
                } else
                if (!painter.atTop)
                {
                    painter.scrollOffset--;
                }
                blinkFrames[12] = 0;
                break;

            // Confirm: a waiting server script runs first, except on screen 52 and on screen 48,
            // which only stores the chosen operator. Then comes screen-specific handling and
            // finally the item's target screen from blob table 83.
            case 5:
            case 10:
                blinkFrames[14] = 0;
                if (!busy && currentScreen != 52)
                {
                    if (currentScreen == 48)
                    {
                        game.operatorIndex = (byte) selected;
                    } else
                    {
                        if (currentScreen == 60)
                        {
                            game.operatorNames = null;
                        }
                        runScript();
                        if (!busy)
                        {
                            return;
                        }
                    }
                }
                if (confirmScreenEntry())
                {
                    return;
                }
                // A negative target, or a screen showScreen refuses, runs an action: codes -18 to
                // -8 go to runMenuAction, -7 and -2 to continueGame, -6 to -3 to runGameAction.
                if (hasOptions && (data[blobOffsets[83] + idx] < 0 || !showScreen(data[blobOffsets[83] + idx], true)))
                {
                    byte i = data[blobOffsets[80] + data[blobOffsets[81] + currentScreen] + selected];
                    switch (data[blobOffsets[83] + i])
                    {
                    case -18:
                    case -17:
                    case -15:
                    case -14:
                    case -13:
                    case -12:
                    case -11:
                    case -10:
                    case -9:
                    case -8:
                        runMenuAction(i);
                        break;

                    case -7:
                    case -2:
                        continueGame(i);
                        break;

                    case -6:
                    case -5:
                    case -4:
                    case -3:
                        runGameAction(i);
                        break;
                    }
                }
                // On hint screen 18, confirm turns the page directly when the next page uses the
                // same picture (equal bytes in table 141); otherwise it starts the leaving
                // animation.
                if (currentScreen == 18)
                {
                    if (hintPage + 1 < data[blobOffsets[139] + currentHint + 1] - data[blobOffsets[139] + currentHint] && data[blobOffsets[141] + data[blobOffsets[139] + currentHint] + hintPage] == data[blobOffsets[141] + data[blobOffsets[139] + currentHint] + hintPage + 1])
                    {
                        hintPage++;
                        messageId = data[blobOffsets[139] + currentHint] + hintPage;
                        textBoxDirty = true;
                    } else
                    {
                        hintAnimFrame = -1;
                    }
                }
                game.lastKey = -1;
                break;

            // Back: a waiting script runs first on screens flagged in table 91, except 53 and 60.
            case 11:
                blinkFrames[15] = 0;
                if (!busy && currentScreen != 53 && currentScreen != 60 && (data[blobOffsets[91] + (currentScreen >> 3)] & 1 << (currentScreen & 7)) != 0)
                {
                    runScript();
                    if (!busy)
                    {
                        return;
                    }
                }
                handleBackKey();
                game.lastKey = -1;
                break;
            }
        }
    }

    /**
     * Returns true when menu input must wait: during the stage intro before step 4, for one frame
     * after a selection slide, during a transition, and while the hint animation plays.
     */
    private boolean updateMenuTimers()
    {
        if (stageIntroFrame >= 0)
        {
            stageIntroFrame++;
            switch (stageIntroStep)
            {
            case 0:
                if (stageIntroFrame > game.tileIndex[6][293] - game.tileIndex[5][293])
                {
                    stageIntroFrame = 0;
                    // Stages 0, 3 and 5 get their own intro piece, stage/2+1 giving steps 1, 2 and
                    // 3; other stages go straight to the looping step 4.
                    if (stage == 0 || stage == 3 || stage == 5)
                    {
                        stageIntroStep = (byte)(stage / 2 + 1);
                    } else
                    {
                        stageIntroStep = 4;
                    }
                    showScreen(16, true);
                }
                break;

            case 1:
            case 2:
            case 3:
                if (stageIntroFrame > game.tileIndex[6][(294 + stageIntroStep) - 1] - game.tileIndex[5][(294 + stageIntroStep) - 1])
                {
                    stageIntroFrame = 0;
                    stageIntroStep = 4;
                }
                break;

            case 4:
                if (stageIntroFrame > game.tileIndex[6][297 + stage] - game.tileIndex[5][297 + stage])
                {
                    stageIntroFrame = 0;
                }
                break;
            }
            if (stageIntroStep < 4)
            {
                game.lastKey = -1;
                return true;
            }
        }
        if (selectionSlide != 0)
        {
            selectionSlide = 0;
            return true;
        }
        if (currentAnim >= 0)
        {
            game.lastKey = -1;
            return true;
        }
        if (currentScreen == 18 && hintAnimFrame != 0)
        {
            game.lastKey = -1;
            return true;
        }
        return false;
    }

    /**
     * Screen-specific confirm handling; returning true ends the key handling. Several branches
     * switch screens themselves and clear the key.
     */
    private boolean confirmScreenEntry()
    {
        if (currentScreen == 28)
        {
            hintsEnabled = true;
            saveMain();
        }
        // Row 0 picks campaign mode when the campaign is finished (reachedStage negative) with a
        // positive total in stat 10; failing that, either row picks custom mode once a custom map
        // was won. With a mode chosen, screen 42 opens.
        if (currentScreen == 65 && selected < 2)
        {
            playMode = -1;
            if (selected == 0 && reachedStage < 0 && game.sideStats[game.playerSide][10] > 0)
            {
                playMode = 0;
            } else
            if (wonCustomStage > 0)
            {
                playMode = 1;
            }
            if (playMode >= 0)
            {
                currentScreen = selected != 0 ? 6 : 4;
                backScreen = 65;
                returnSelection = backSelection = selected;
                returnScreen = 65;
                showScreen(42, true);
                game.lastKey = -1;
                return true;
            }
        }
        if (currentScreen == 57)
        {
            returnSelection = selected;
            returnScreen = 57;
            showScreen(58, true);
            game.lastKey = -1;
            return true;
        }
        // Map list: an id of 0 opens screen 59, otherwise screen 54 for maps not yet stored or 55
        // for stored ones.
        if (currentScreen == 8)
        {
            if (downloadMapIds[selected] == 0)
            {
                showScreen(59, true);
            } else
            {
                returnSelection = backSelection = selected;
                returnScreen = backScreen = 8;
                showScreen(slotFlags[selected] < 2 ? 54 : 55, true);
            }
            game.lastKey = -1;
            return true;
        }
        // Finds the textGrid column of the selected row by counting only entries with a positive
        // flag, then opens screen 34.
        if (currentScreen == 59)
        {
            returnSelection = backSelection = selected;
            returnScreen = 59;
            backScreen = 59;
            holdFrames = 2;
            int idx = 0;
            modeValue = 0;
            // Find the slot of the selected entry among the non-empty ones
            for (; modeValue < 5; modeValue++)
            {
                if (game.textFlags[modeValue] <= 0)
                {
                    continue;
                }
                if (selected == idx)
                {
                    break;
                }
                idx++;
            }

            showScreen(34, true);
            game.lastKey = -1;
            return true;
        }
        // Operator chosen: glyph text from slot 49 is copied to slot 125 and slot 126 starts after
        // it; the operator's text is then read again as pass 2, or requested when no script is
        // waiting.
        if (currentScreen == 48)
        {
            game.operatorIndex = (byte) selected;
            for (int i = 0; i < painter.glyphBounds[1][50] - painter.glyphBounds[1][49]; i++)
            {
                painter.glyphCodes[1][i + painter.glyphBounds[1][125]] = painter.glyphCodes[1][i + painter.glyphBounds[1][49]];
                painter.glyphAttrs[1][i + painter.glyphBounds[1][125]] = painter.glyphAttrs[1][i + painter.glyphBounds[1][49]];
            }

            painter.glyphBounds[1][126] = (short) ((painter.glyphBounds[1][125] + painter.glyphBounds[1][50]) - painter.glyphBounds[1][49]);
            if (!busy)
            {
                mode = 2;
                scriptPos += 5;
                readStateBlock();
                scriptPos -= 5;
            } else
            {
                game.loadTariffData(2);
            }
            showScreen(60, true);
            game.lastKey = -1;
            return true;
        }
        // Operator confirmed: texts are reloaded, two cells may be overwritten for tariff variant
        // 4 with operator 1 or 2 after a fixed instant, and settings are saved; screen 50 appears
        // when loadMain marked the game active.
        if (currentScreen == 60)
        {
            game.operatorNames = null;
            game.loadTariffData(1);
            // Only applies from a fixed point in time on
            if (game.tariffVariant == 4 && (game.operatorIndex == 1 || game.operatorIndex == 2) && System.currentTimeMillis() >= 1241092746184L)
            {
                game.textGrid[0][3] = (new StringBuffer()).append("").append(portA | portB).toString();
                game.textGrid[0][4] = (new StringBuffer()).append("").append(bestLow | bestHigh).toString();
            }
            saveMain();
            if (active)
            {
                showScreen(50, true);
                returnScreen = backScreen = 27;
                active = false;
                game.lastKey = -1;
                return true;
            }
        }
        // Screen 15 pages through the messages of hint 0.
        if (currentScreen == 15 && messageId < data[blobOffsets[139] + 0 + 1] - 1)
        {
            messageId++;
            textBoxDirty = true;
            game.lastKey = -1;
            return true;
        }
        if (currentScreen == 63 && messageId != 51)
        {
            messageId = 51;
            textBoxDirty = true;
            game.lastKey = -1;
            return true;
        }
        // Stage list: rows up to min(bestStage, cap) are campaign stages, later rows count used
        // custom slots. Example: bestStage 3 and cap 6 give 3, so row 5 picks the second used
        // slot, played as slot+7.
        if (currentScreen == 7)
        {
            if (selected > Math.min(bestStage, data[blobOffsets[132] + level]))
            {
                int idx = 0;
                for (stage = 0; stage < MAX_SLOTS; stage++)
                {
                    if (savedMapIds[stage] < 0)
                    {
                        continue;
                    }
                    idx++;
                    if (idx == selected - Math.min(bestStage, data[blobOffsets[132] + level]))
                    {
                        break;
                    }
                }

                stage += 7;
            } else
            {
                stage = selected;
            }
            showScreen(10, true);
            game.lastKey = -1;
            return true;
        }
        // Confirm on screen 9 in the campaign starts the intro; stage 0 returns here so it plays
        // from step 0.
        if (currentScreen == 9 && playMode == 0)
        {
            stageIntroFrame = 0;
            if (stage == 0)
            {
                stageIntroStep = 0;
                game.lastKey = -1;
                return true;
            }
            if (stage == 0)
            {
                stageIntroStep = 1;
            } else
            if (stage == 3)
            {
                stageIntroStep = 2;
            } else
            if (stage == 5)
            {
                stageIntroStep = 3;
            } else
            {
                stageIntroStep = 4;
            }
        }
        if (currentScreen == 27)
        {
            soundEnabled = 1;
            game.startMusic();
        }
        // The difficulty chosen on screen 10 is stored for the current mode and saved.
        if (currentScreen == 10)
        {
            missionDifficulty = selected;
            if (playMode == 0)
            {
                campaignDifficulty = missionDifficulty;
            } else
            {
                customDifficulty = missionDifficulty;
            }
            saveMain();
        }
        // Result screen 12: a finished campaign shows 47 and any custom stage 33; a custom-mode
        // stage of 6 or below returns to the main menu.
        if (currentScreen == 12)
        {
            if (playMode == 0 && stage < 0 || stage > 6)
            {
                currentScreen = 65;
                returnScreen = backScreen = 65;
                returnSelection = backSelection = 0;
                if (playMode == 0)
                {
                    showScreen(47, true);
                } else
                {
                    showScreen(33, true);
                }
                game.lastKey = -1;
                return true;
            }
            if (playMode == 1)
            {
                currentScreen = -1;
                showScreen(65, true);
                game.lastKey = -1;
                return true;
            }
        }
        return false;
    }


    /**
     * Switches to a menu screen; returns false only when screen 16 is refused in custom mode. Some
     * screens trigger work first (53 a server request, 48 tariff data, 40 a score reset), some are
     * redirected (0 to 65, 30 to 31, 4 to 10, 5 to 6, 28 to 9, 7 and 57 to 44), and the selection
     * is remembered or restored.
     */
    final boolean showScreen(int screen, boolean saveSelection)
    {
        // Three game bytes are reloaded from the data blob on every call.
        game.accumulator = data[32];
        game.spareByte = data[33];
        game.phaseByte = data[34];

        // Screen 0 stands for screen 65
        if (screen == 0)
        {
            screen = 65;
        }

        // Screen 53 sends a request whose topic depends on the screen being left.
        if (screen == 53)
        {
            if (currentScreen == 6)
            {
                returnScreen = 6;
                returnSelection = 1;
                serverConnection.requestTopic = 1;
            }
            else if (currentScreen == 54)
            {
                serverConnection.requestTopic = 2;
            }
            else if (currentScreen == 50)
            {
                serverConnection.requestTopic = 3;
            }
            else if (currentScreen == 46)
            {
                serverConnection.requestTopic = 4;
            }
            else if (currentScreen == 34 || currentScreen == 64)
            {
                serverConnection.requestTopic = 6;
                returnScreen = 64;
                returnSelection = 0;
            }
            serverConnection.fetchScript((byte) 2);
        }

        // Load the text data if it isn't loaded yet
        if (screen == 48 && game.operatorNames == null)
        {
            game.loadTariffData(0);
        }

        if (screen == 8)
        {
            itemCount = downloadMapCount;
            visibleRows = 3;
        }

        if (screen == 40)
        {
            wonCustomStage = 0;
            game.sideStats[game.playerSide][10] = 0;
            saveMain();
        }

        if (currentScreen == 13)
        {
            savedCursor = selected;
        }

        // Go to screen 44 if no flag is set
        if ((screen == 7 && bestStage < 0) || screen == 57)
        {
            // The loop stops at the first stored map; reaching MAX_SLOTS means none is stored.
            int i;
            for (i = 0; i < MAX_SLOTS && savedMapIds[i] < 0; i++)
            {
            }
            if (i >= MAX_SLOTS)
            {
                screen = 44;
            }
        }

        if (screen == 30 && currentScreen >= 0 && saveSelection)
        {
            backScreen = returnScreen = currentScreen;
            backSelection = returnSelection = selected;
        }
        if (screen == 30 && level >= 2)
        {
            screen = 31;
        }

        if (screen == 30)
        {
            holdFrames = level;
            modeValue = 3;
        }

        if (screen == 4)
        {
            if (savedCampaignStage < 0 && reachedStage <= 0)
            {
                playMode = 0;
                currentScreen = 23;
                selected = 0;
                screen = 10;
            }
        }
        else if (screen == 16)
        {
            if (playMode == 1)
            {
                currentScreen = 16;
                selected = 0;
                return false;
            }
        }
        else if (screen == 5 && savedCustomStage < 0)
        {
            playMode = 1;
            screen = 6;
        }
        else if (screen == 28 && playMode == 1)
        {
            currentScreen = 28;
            selected = 0;
            screen = 9;
        }

        if (screen == 65)
        {
            stage = 0;
        }

        if (currentScreen == 14)
        {
            messageId = 1 + selected;
            textBoxDirty = true;
        }

        // true remembers where to return and starts the new list at the top; false goes back to
        // the remembered row, or to the default row in blob table 86 when none was kept.
        if (saveSelection)
        {
            // Store the previous menu state unless leaving a screen that isn't returned to
            if ((currentScreen >= 19 && currentScreen != 65 && currentScreen != 1 && currentScreen != 14)
                    || (screen >= 25 && screen < 29)
                )
            {
                previousScreen = -1;
                lastMenuIndex = 0;
            }
            else
            {
                previousScreen = currentScreen;
                previousSelection = selected;
                lastMenuIndex = firstVisible;
            }

            selected = 0;
            firstVisible = 0;
        }
        else
        {
            if (currentScreen != 28)
            {
                // Return to the previous menu row
                selected = (previousSelection >= 0 ? previousSelection : data[blobOffsets[86] + currentScreen]);
                firstVisible = lastMenuIndex;
            }
            else
            {
                firstVisible = 0;
                selected = 0;
            }

            previousSelection = -1;
            previousScreen = -1;
            lastMenuIndex = 0;
        }

        // Force a full redraw unless the new screen is flagged to keep it
        if (currentScreen < 0 ||
            (data[blobOffsets[88] + (screen >> 3)] & (1 << (screen & 0x7))) == 0)
        {
            redrawMode = 4;
        }

        currentScreen = screen;
        listDirty = true;

        if (currentScreen == 4)
        {
            playMode = 0;
        }
        else if (currentScreen == 5)
        {
            playMode = 1;
        }

        if (currentScreen == 9)
        {
            messageId = -1;
        }

        // A screen's message comes from blob table 84: 127 means message 125, and screens from 19
        // up add 12 to the value.
        if (data[blobOffsets[84] + currentScreen] >= 0)
        {
            messageId = (data[blobOffsets[84] + currentScreen] == 127 ? 125 : data[blobOffsets[84] + currentScreen] + (currentScreen >= 19 ? 12 : 0));
            textBoxDirty = true;
        }
        if (currentScreen == 17)
        {
            messageId = data[blobOffsets[139] + stageHintBase + board.scriptDelay];
            textBoxDirty = true;
        }

        return true;
    }

    /**
     * Finds what the cursor points at and returns true when it is friendly or empty, false when
     * hostile. The cell itself is checked first, then the nearest matching unit in the 3 by 3
     * neighbourhood.
     */
    private boolean findTarget()
    {
        targetId = 0;

        // Remember the cursor position as the target position
        targetCol = cursorCol;
        targetRow = cursorRow;

        // The cell must be explored (fog mask 0) for fog modes below 2, lit in the single mask for
        // mode 2, and any cell passes above 2.
        if ((game.fogMode < 2 && ((game.fogMasks[0][cursorCol>>5][cursorRow]>>(cursorCol&0x1f))&1) != 0) ||
            (game.fogMode == 2 && ((game.singleFogMask[cursorCol>>5][cursorRow]>>(cursorCol&0x1f))&1) != 0) ||
            game.fogMode > 2)
        {
            // Codes from -100 to 100 except 0 are objects; a positive code needs unit hit points
            // above 0, a negative one a building slot that is not free or -1.
            if ((-occupancy[cursorRow][cursorCol]) <= 100 && occupancy[cursorRow][cursorCol] <= 100 && occupancy[cursorRow][cursorCol] != 0)
            {
                boolean isEnemy = (occupancy[cursorRow][cursorCol] > 0);
                // Whether the id under the cursor belongs to the current player
                boolean isOwn = isEnemy
                        ? occupancy[cursorRow][cursorCol] > game.playerSide*50 && occupancy[cursorRow][cursorCol] <= (game.playerSide+1)*50
                        : -occupancy[cursorRow][cursorCol] > game.playerSide*50 && -occupancy[cursorRow][cursorCol] <= (game.playerSide+1)*50;
                boolean hasValidTarget = (isEnemy ? (unitData[1616 + occupancy[cursorRow][cursorCol]] > 0) : (((unitData[5454 + -occupancy[cursorRow][cursorCol]]+1)&0xff) > 1));
                if (hasValidTarget)
                {
                    if (game.fogMode >= 2)
                    {
                        targetId = occupancy[cursorRow][cursorCol];
                        return isOwn;
                    }
                    // In fog modes below 2 the object must be in current sight (mask 1), or be a
                    // building already seen.
                    if (((game.fogMasks[1][cursorCol>>5][cursorRow]>>(cursorCol&0x1f))&1) != 0
                            || (!isEnemy && (unitData[6060 + -occupancy[cursorRow][cursorCol]]&2) != 0))
                    {
                        targetId = occupancy[cursorRow][cursorCol];
                        return isOwn;
                    }
                }
            }
            // With units selected, an enemy piece under the cursor is a hostile target.
            if (selectionGroups[0][50] > 0 && occupancy[cursorRow][cursorCol] >= 1001+((game.playerSide^1)*100)
                    && occupancy[cursorRow][cursorCol] < 1001+(((game.playerSide^1)+1)*100))
            {
                targetId = occupancy[cursorRow][cursorCol];
                return false;
            }
        }
        // Otherwise look for the nearest unit around the cursor
        final int targetPlayer = (selectionGroups[0][50] <= 0 ? game.playerSide : game.playerSide^1);

        // Without a selection the search looks for own units, with one for enemy units;
        // targetPlayer holds that side.
        int chosenScore = 10000;
        int chosenCol = 0;
        int chosenRow = 0;
        short chosenTarget = 0;
        for (int i = Math.max(cursorRow-1, 0); i <= Math.min(cursorRow+1, board.mapHeight-1); ++i)
        {
            for (int j = Math.max(cursorCol-1, 0); j <= Math.min(cursorCol+1, board.mapWidth-1); ++j)
            {
                if ((game.fogMode >= 2 || ((game.fogMasks[1][j>>5][i]>>(j&0x1f))&1) != 0)
                        && (game.fogMode != 2 || ((game.singleFogMask[j>>5][i]>>(j&0x1f))&1) != 0)
                        && occupancy[i][j] > targetPlayer*50 && occupancy[i][j] <= (targetPlayer+1)*50
                        && unitData[1616 + occupancy[i][j]] > 0)
                {
                    // Score is the squared pixel distance from the cursor cell to the unit, using
                    // 30 by 20 pixel cells plus the unit's offset within its cell. Example: one
                    // column right with x offset -10 in the same row gives (30-10)^2=400.
                    final int score = ((j-cursorCol)*30+unitData[202 + occupancy[i][j]])*((j-cursorCol)*30+unitData[202 + occupancy[i][j]])
                            + ((i-cursorRow)*20+unitData[303 + occupancy[i][j]])*((i-cursorRow)*20+unitData[303 + occupancy[i][j]]);
                    if (chosenScore > score)
                    {
                        chosenScore = score;
                        chosenTarget = occupancy[i][j];
                        chosenCol = j;
                        chosenRow = i;
                    }
                }
            }
        }

        if (chosenTarget > 0)
        {
            targetId = chosenTarget;
            targetCol = (byte)chosenCol;
            targetRow = (byte)chosenRow;

            if (targetPlayer == game.playerSide)
                return true;
            return false;
        }

        return true;
    }

    /**
     * Replaces selection group 0 with the living own units in the rectangle, in either corner
     * order, setting bit 0 of column 29 on each.
     */
    private void selectUnitsInRect(int col1, int row1, int col2, int row2)
    {
        clearSelectionGroup(0);

        for(int x = Math.min(col1, col2); x <= Math.max(col1, col2); x++)
            for(int y = Math.min(row1, row2); y <= Math.max(row1, row2); y++)
                if(occupancy[y][x] > game.playerSide*50 && occupancy[y][x] <= (game.playerSide+1)*50 &&
                   unitData[1616 + occupancy[y][x]]>0)
                {
                    selectionGroups[0][selectionGroups[0][50]] = (byte)occupancy[y][x];
                    unitData[2929 + occupancy[y][x]] |= 1;
                    selectionGroups[0][50]++;
                }
    }

    /**
     * Copies one selection group to another; group 0 is the live selection, 1 to 4 the stored
     * groups, and bit g of column 29 marks membership. When storing, each unit first leaves any
     * other stored group, so it belongs to at most one. recalledGroup ends as the stored group's
     * number either way.
     */
    private void copySelectionGroup(int fromGroup, int toGroup)
    {
        // Special case: empty selection, do nothing
        if(selectionGroups[fromGroup][50]<=0)
            return;

        clearSelectionGroup(toGroup);

        for(int a = 0; a < selectionGroups[fromGroup][50]; ++a)
        {
            if (toGroup > 0)
            {
                for(int b = 1; b <= 4; ++b)
                {
                    if ((unitData[2929 + selectionGroups[fromGroup][a]] & (1<<b)) != 0)
                    {
                        unitData[2929 + selectionGroups[fromGroup][a]] &= ~(1<<b);
                        // Remove the item from the other selection that holds it
                        for(int c = 0; c < selectionGroups[b][50]; ++c)
                        {
                            if (selectionGroups[b][c] == selectionGroups[fromGroup][a])
                            {
                                for(; c < selectionGroups[b][50]-1; ++c)
                                {
                                    selectionGroups[b][c] = selectionGroups[b][c+1];
                                }

                                selectionGroups[b][50]--;

                                break;
                            }
                        }
                    }
                }

            }
            selectionGroups[toGroup][a] = selectionGroups[fromGroup][a];
            unitData[2929+selectionGroups[toGroup][a]] |= 1<<toGroup;
        }

        selectionGroups[toGroup][50] = selectionGroups[fromGroup][50];
        recalledGroup = Math.max(fromGroup, toGroup);
    }

    /**
     * Empties a group and clears its bit on every member; recalledGroup is reset, so a following
     * double tap does not centre.
     */
    private void clearSelectionGroup(int selectionGroup)
    {
        for(int a = 0; a < selectionGroups[selectionGroup][50]; a++)
        {
            unitData[2929+selectionGroups[selectionGroup][a]] &= ~(1<<selectionGroup);
        }

        selectionGroups[selectionGroup][50] = 0;
        recalledGroup = 0;
    }

    /**
     * Counts the own living units inside the rectangle from the anchor to the cursor, for the
     * number drawn beside the cursor.
     */
    private void countSelected()
    {
        // If no selection needs to be done, do nothing
        if (cursorStartCol < 0)
            return;
        // Count the amount of units selected
        rectUnitCount = 0;
        for (int j = Math.min(cursorCol, cursorStartCol); j <= Math.max(cursorCol, cursorStartCol); ++j)
        {
            for (int i = Math.min(cursorRow, cursorStartRow); i <= Math.max(cursorRow, cursorStartRow); ++i)
            {
                if ((occupancy[i][j] > game.playerSide*50 &&
                     occupancy[i][j] <= (game.playerSide+1)*50) &&
                    (unitData[1616 + occupancy[i][j]]>0))
                {
                    ++rectUnitCount;
                }
            }
        }
    }

    /**
     * Moves the cursor to the selected unit nearest, by Manhattan distance, to the selection's
     * mean cell, then recentres. Example: units in columns 2, 4 and 9 average to 5, so the one in
     * column 4 is chosen.
     */
    private void centerOnUnits()
    {
        // No units
        if (selectionGroups[0][50]<=0)
            return;
        int x = 0;
        int y = 0;
        int d = 1000;
        byte c = 0;

        // Calculate center point
        for (int i=0; i < selectionGroups[0][50]; ++i)
        {
            x += unitData[0 + selectionGroups[0][i]];
            y += unitData[101 + selectionGroups[0][i]];
        }
        int centerX = x / selectionGroups[0][50];
        int centerY = y / selectionGroups[0][50];

        // Get the unit closest to the point
        for (int i=0; i < selectionGroups[0][50]; ++i)
        {
            int d2 = Math.abs(centerX-unitData[0 + selectionGroups[0][i]])+Math.abs(centerY-unitData[101 + selectionGroups[0][i]]);
            if (d2 < d)
            {
                d = d2;
                c = selectionGroups[0][i];
            }
        }

        // Center viewport on the chosen unit
        cursorCol = unitData[0 + c];
        cursorRow = unitData[101 + c];
        recenterView();
    }

    /**
     * Places the cursor near the view's centre: 4 columns from the left and half of mapExtent rows
     * from the top, clamped to the map. Example: a 40-wide map with the cursor in column 38 gives
     * clamp(34, 0, 32)=32.
     */
    final void recenterView()
    {
        // Center view around cursor

        final byte baseX = board.originX;
        final byte baseY = board.originY;
        board.originX = (byte)Battle.clamp(cursorCol-4, 0, board.mapWidth-8);
        board.originY = (byte)Battle.clamp(cursorRow-board.mapExtent/2, 0, board.mapHeight-board.mapExtent);

        // Move the effects in sync with the viewport
        shiftEffects(board.originX-baseX, board.originY-baseY);

        // Force sprite redraw
        redrawMode = 4;
    }

    /**
     * Moves the marker grid by the view change. Loop directions follow the signs of the offsets so
     * each entry is read before it is overwritten; cells with no source become -1.
     */
    private void shiftEffects(int offsetX, int offsetY)
    {
        // Move the effect grid
        for (int x = (offsetX >= 0 ? 0 : 10); (offsetX >= 0 && x < 11) || (offsetX < 0 && x >= 0); x += (offsetX >= 0 ? 1 : -1))
        {
            for (int y = (offsetY >= 0 ? 0 : 17); (offsetY >= 0 && y < 18) || (offsetY < 0 && y >= 0); y += (offsetY >= 0 ? 1 : -1))
            {
                if (x+offsetX >= 0 && y+offsetY >= 0 && x+offsetX < 11 && y+offsetY < 18)
                {
                    markerHeads[y][x] = markerHeads[y+offsetY][x+offsetX];
                }
                else
                {
                    markerHeads[y][x] = -1;
                }
            }
        }

        // Move all effects, freeing those that leave the grid
        for (int i = 0; i < 50; ++i)
        {
            // Non-free effect slot, move current position
            if (markerData[1][i] != -1)
            {
                // Marker positions are relative to the view, so they move opposite to it and are
                // freed once outside the 11 by 18 grid.
                markerData[2][i] -= offsetX;
                markerData[3][i] -= offsetY;
                if (markerData[2][i] < 0 || markerData[3][i] < 0 || markerData[2][i] >= 11 || markerData[3][i] >= 18)
                {
                    markerData[6][i] = markerData[1][i] = -1;
                }
            }
        }
    }

    /**
     * Starts the order marker animation at the last target cell.
     */
    private void showOrderMarker(short markSprite)
    {
        orderMarkSprite = markSprite;

        // Store target position
        orderMarkCol = targetCol;
        orderMarkRow = targetRow;
        orderMarkFrame = 0;
    }

    /**
     * Applies detail level 0, 1 or 2: 2 turns on fast mode and smooth scrolling; 1 and up turn on
     * animations, extra graphics, needSave, the filled selection box and fog mode 0, while level 0
     * uses fog mode 1.
     */
    private void applyDetailLevel(int oldMode, int mode)
    {
        // Set game configuration options
        game.detailLevel = (byte)mode;

        game.fastMode = mode >= 2;
        game.smoothScroll = mode >= 2;
        game.animationsEnabled = mode >= 1;
        game.extraGraphics = mode >= 1;
        game.needSave = mode >= 1;
        game.fillSelectionBox = mode >= 1;
        game.fogMode = (byte)(mode >= 1 ? 0 : 1);

        // Rescale the running effects when switching between modes
        if (previousScreen == 1)
        {
            // Only when previousScreen is 1: switching to level 2 from below doubles the remaining
            // life of live effects and halves their speed, and switching back reverses it.
            // Example: lifetime 10 at age 4 becomes 16, and back to 10.
            if (oldMode <= 1 && mode >= 2)
            {
                for (int i = 0; i < 400; ++i)
                {
                    int diff;
                    if ((diff = board.timeToLive[i]-board.age[i]) > 0)
                    {
                        board.timeToLive[i] += diff;
                        board.velocityX[i] /= 2;
                        board.velocityY[i] /= 2;
                    }
                }
            }
            if (oldMode == 2 && mode <= 1)
            {
                for (int i = 0; i < 400; ++i)
                {
                    int diff;
                    if ((diff = board.timeToLive[i]-board.age[i]) > 0)
                    {
                        board.timeToLive[i] -= diff/2;
                        board.velocityX[i] *= 2;
                        board.velocityY[i] *= 2;
                    }
                }
            }
        }
        // Level 0 shows 16-sideCount rows; higher levels show 16 and clamp originY so the view
        // stays on the map.
        if (mode == 0)
        {
            board.mapExtent = (byte)(16-Battle.sideCount);
        }
        if (mode >= 1)
        {
            board.mapExtent = 16;

            if (previousScreen == 1)
            {
                board.originY = (byte)Math.min(board.originY, board.mapHeight-16);
            }
        }
    }


    /**
     * Draws the battle map: terrain buffer, units and overlays, the selection, then the HUD
     * layouts. fast true skips the copy back into buffer 0 and the frame, and draws the transition
     * or open panel on top.
     */
    final void render(boolean fast)
    {
        redrawing = true;

        if(redrawMode!=-1)
        {
            activeBuffer = 0;
            drawTiles();
        }

        offsetX = 0;
        // Vertical offset: outside fast mode the map starts 15 pixels down, and with the view at
        // the bottom edge it moves up by (20-290%20)%20=10, to 5; in fast mode 320%20 is 0, so it
        // stays 0.
        offsetY = -(board.originY+board.mapExtent == board.mapHeight ? (20-(game.fastMode ? 320 : 290)%20)%20 : 0)+(game.fastMode ? 0 : 15);
        activeBuffer = 1;
        layers[activeBuffer].drawImage(game.bufferImages[0], offsetX, offsetY, 0);

        if(!fast)
        {
            activeBuffer = 0;
            layers[activeBuffer].drawImage(game.bufferImages[1], 0, 0, 0);
        }

        // Draw units above tiles
        drawOverlays();

        drawSelection();

        redrawing = false;

        offsetY = offsetX = 0;

        // HUD layouts 133, 134 and 144 are drawn with the offsets reset to 0.
        drawLayout(0x85, 0, 0, 1, 0);
        drawLayout(0x86, 0, 320, 1, 0);

        // Draw frame
        if(!fast)
            drawGroup(0x839, 0, 0);

        drawLayout(0x90, 0, 320, 1, 0);

        if (currentAnim >= 0 &&
            fast)
        {
            drawFrame(currentAnim, 120, 160, currentAnimFrame, -1);
            return;
        }
        if (openPanel >= 0 &&
            fast)
        {
            drawLayout(openPanel, (openPanel != 145 ? 120 : orderMenuX), (openPanel != 145 ? 160 : orderMenuY), 1, 0);
        }
    }

    /**
     * Repaints the terrain buffer. For a one-cell scroll the old picture is copied shifted by a
     * step from blob table 12 (in 30 by 20 cells) and only the uncovered strip is drawn; mode 4
     * draws the whole view plus a cell of margin.
     */
    private void drawTiles()
    {
        if(redrawMode!=4)
        {
            layers[1].drawImage(game.bufferImages[0], data[blobOffsets[12]+redrawMode*2]*30, data[blobOffsets[12]+redrawMode*2+1]*20, 0);
            layers[0].drawImage(game.bufferImages[1], 0, 0, 0);
        }

        // Strip bounds: scrolling right repaints columns originX+6 to originX+8, scrolling left
        // columns originX-1 and originX; the vertical cases use mapExtent the same way.
        final int left = (redrawMode == 1 ? board.originX+8-2 : board.originX-1);
        final int right = (redrawMode == 0 ? board.originX+1 : board.originX+8+1);
        final int top = (redrawMode == 3 ? board.originY+board.mapExtent-2 : board.originY-1);
        final int bottom = (redrawMode == 2 ? board.originY+1 : board.originY+board.mapExtent+1);

        for(int y = top; y < bottom; y++)
        {
            if(y >= 0 && y < board.mapHeight)
            {
                for(int x = left; x < right; x++)
                {
                    if(x >= 0 && x < board.mapWidth)
                    {
                        // Draw groundwork
                        drawGroup(tileSetGroups[(mapTiles[y][x]&0xff)],((x-board.originX)*30),((y-board.originY)*20));
                    }
                }
            }
        }

        // Actors on each cell are drawn from the linked lists in actorHeads and actorNext, one
        // cell further out than the tiles.
        for(int y = top-1; y < bottom+1; y++)
        {
            if(y < 0 || y >= board.mapHeight)
                continue;
            for(int x = left-1; x < right+1; x++)
            {
                if (x >= 0 && x < board.mapWidth)
                {
                    for(byte obj = actorHeads[y][x]; obj >= 0; obj=actorNext[obj])
                    {
                        drawGroup((board.actorFrameStart(actorData[5][obj])+actorData[6][obj]), (x-board.originX)*30+actorData[2][obj]-90, (y-board.originY)*20+actorData[3][obj]-60);
                    }
                }
            }
        }

        // Background parts of objects start 4 columns and rows before the view, so large objects
        // anchored off screen still show.
        for(int y = board.originY-4; y < board.originY+board.mapExtent+2; y++)
        {
            if(y >= 0 && y < board.mapHeight)
            {
                for(int x = board.originX-4; x < board.originX+8+1; x++)
                {
                    if(x >= 0 && x < board.mapWidth)
                        drawCell(x, y, FIRST_ID);
                }
            }
        }

        // The buffer is now current.
        redrawMode = -1;
    }

    /**
     * Draws the dynamic layer over the copied terrain: units, object overlays, markers,
     * projectiles, fog shading, the build radius in placement mode, and the fog cover.
     */
    private void drawOverlays()
    {
        for(int y = board.originY-4; y < board.originY+board.mapExtent+2; y++)
        {
            if(y >= 0 && y < board.mapHeight)
            {
                for(int x = board.originX-4; x < board.originX+8+1; x++)
                {
                    if(x >= 0 && x < board.mapWidth)
                    {
                        // Fog state of the current cell
                        int state_d = 0;

                        // Fog state per cell: 2 not explored, 1 explored but out of sight, 0 in
                        // sight; cells outside the view plus one stay 0.
                        if(x >= board.originX-1 && y >= board.originY-1 && x < board.originX+8+1 && y < board.originY+board.mapExtent+1)
                        {
                            state_d = (game.fogMode < 2 && ((game.fogMasks[0][x>>5][y]>>(x&0x1f))&1)==0) ||
                               (game.fogMode == 2 && ((game.singleFogMask[x>>5][y]>>(x&0x1f))&1)==0)
                            ? 2 :
                                (game.fogMode < 2 && ((game.fogMasks[1][x>>5][y]>>(x&0x1f))&1)==0)
                                ? 1 : 0;
                        }

                        // Unit on the current cell
                        if(occupancy[y][x]>=1 && occupancy[y][x] <= 100)
                        {
                            if(x >= board.originX-1 && y >= board.originY-1 && x < board.originX+8+1 && y < board.originY+board.mapExtent+1 && (game.fogMode >= 3 || state_d == 0))
                            {
                                drawUnit(occupancy[y][x], (x-board.originX)*30, (y-board.originY)*20);
                            }
                        }
                        else
                        {
                            drawCell(x, y, SECOND_ID);
                        }

                        // Draw effects
                        if (((game.fogMode >= 3 || state_d < 2)) && x >= board.originX-3 && y >= board.originY-2 && x < board.originX+8 && y < board.originY+board.mapExtent)
                        {
                            // Markers live in a grid offset 3 columns and 2 rows from the view
                            // origin, covering originX-3 to originX+7.
                            byte obj;
                            for (obj = markerHeads[y-board.originY+2][x-board.originX+3]; obj >= 0; obj = markerData[6][obj])
                            {
                                drawFrame(markerData[0][obj], (x-board.originX)*30+markerData[4][obj], (y-board.originY)*20+markerData[5][obj], markerData[1][obj], -1);
                            }
                        }

                        if(x >= board.originX-1 && y >= board.originY-1 && x < board.originX+8+1 && y < board.originY+board.mapExtent+1)
                        {
                            if((game.fogMode >= 3 || state_d == 0) && x >= board.originX-1 && y >= board.originY-1 &&
                               x <= board.originX+8 && y <= board.originY+board.mapExtent)
                            {
                                drawProjectiles(x-board.originX,y-board.originY);
                            }

                            // Draw selection indicator
                            if (openPanel == 135 && unitData[6161 + -targetId] == x && unitData[6262 + -targetId] == y)
                            {
                                drawGroup(0x726, (x-board.originX)*30-90, (y-board.originY)*20-60);
                            }

                            // Explored cells out of sight get a shade group chosen by fog mode.
                            if (game.fogMode < 2 && state_d == 1)
                            {
                                drawGroup(0x73c+game.fogMode, (x-board.originX)*30-90, (y-board.originY)*20-60);
                            }
                        }
                    }
                }
            }
        }

        // In placement mode each finished own object of a category divisible by 3 gets a circle of
        // 20 segments; table 8 holds the points for radius 20, scaled by the side's radius/20.
        if (placementType >= 0)
        {
            layers[activeBuffer].setColor(0xff00);
            for (int i = game.playerSide*50+1; i <= (game.playerSide+1)*50; ++i)
            {
                if (((unitData[5454 + i]+1)&0xff) <= 1 || ((unitData[6060 + i]&1) != 0) || (data[blobOffsets[94] + unitData[5656 + i]]%3) != 0)
                    continue;

                for (int k = 0; k < 20; ++k)
                {
                    drawLine(layers[activeBuffer], 15+offsetX+(unitData[5252 + i]-board.originX)*30+tableValues[tableOffsets[8] + k*2]*buildRadius[game.playerSide]/20, 10+offsetY+(unitData[5353 + i]-board.originY)*20+tableValues[tableOffsets[8] + k*2+1]*buildRadius[game.playerSide]/20, 15+offsetX+(unitData[5252 + i]-board.originX)*30+tableValues[tableOffsets[8] + k*2+2]*buildRadius[game.playerSide]/20, 10+offsetY+(unitData[5353 + i]-board.originY)*20+tableValues[tableOffsets[8] + k*2+3]*buildRadius[game.playerSide]/20);
                }
            }
        }

        if (game.fogMode < 3)
        {
            drawFogOfWar();
        }
    }

    /**
     * Draws the fog cover over the view plus a cell of margin, then edge sprites in fog mode 0.
     */
    private void drawFogOfWar()
    {
        int open = 0;
        int start = 0;
        
        // blacken each run of cells hidden in both masks, one rectangle per run
        for(int j = board.originY - 1; j < board.originY + board.mapExtent + 1; j++)
        {
            if(j < 0 || j >= board.mapHeight)
                continue;
            
            for(int i = board.originX - 1; i < board.originX + 8 + 1; i++)
            {
                if(i < 0)
                    continue;
                
                if(i >= board.mapWidth)
                {
                    if(open != 0)
                    {
                        int width = (i - start) + 1;
                        layers[activeBuffer].setColor(0);
                        fillRect(layers[activeBuffer], 15 + offsetX + start * 30 - board.originX * 30, 10 + offsetY + j * 20 - board.originY * 20, width * 30, 20);
                        open = 0;
                    }
                    continue;
                }
                // k is the fog state as in drawOverlays; a run opens at the first unexplored cell.
                int k = game.fogMode < 2 && (game.fogMasks[0][i >> 5][j] >> (i & 0x1f) & 1) == 0 || game.fogMode == 2 && (game.singleFogMask[i >> 5][j] >> (i & 0x1f) & 1) == 0 ? 2 : game.fogMode < 2 && (game.fogMasks[1][i >> 5][j] >> (i & 0x1f) & 1) == 0 ? 1 : 0;
                if(k == 2 && open == 0)
                {
                    open = 1;
                    start = i;
                }
                // A run closes at a cell that is not unexplored, or at the last column, where a
                // still hidden cell is included in the width.
                if(k < 2 || i + 1 >= board.originX + 8 + 1)
                {
                    if(open != 0)
                    {
                        int width = (i - start) + (k != 2 ? 0 : 1);
                        layers[activeBuffer].setColor(0);
                        fillRect(layers[activeBuffer], 15 + offsetX + start * 30 - board.originX * 30, 10 + offsetY + j * 20 - board.originY * 20, width * 30, 20);
                        open = 0;
                    }
                }
            }
        }
        
        // Edge sprites are drawn only in fog mode 0.
        if(game.fogMode != 0)
            return;
        
        // hidden cells next to an uncovered one get an edge sprite
        for(int j = board.originY - 1; j < board.originY + board.mapExtent + 1; j++)
        {
            if(j < 0 || j >= board.mapHeight)
                continue;
            
            for(int l = board.originX - 1; l < board.originX + 8 + 1; l++)
            {
                if(l < 0 || l >= board.mapWidth)
                    continue;
                
                if(((game.fogMasks[0][l >> 5][j] >> (l & 0x1f)) & 1) != 0)
                    continue;
                
                if((l > 0 && ((game.fogMasks[0][(l - 1) >> 5][j] >> ((l - 1) & 0x1f)) & 1) != 0) ||
                   (l < board.mapWidth - 1 && ((game.fogMasks[0][(l + 1) >> 5][j] >> ((l + 1) & 0x1f)) & 1) != 0) ||
                   (j > 0 && ((game.fogMasks[0][l >> 5][j - 1] >> (l & 0x1f)) & 1) != 0) ||
                   (j < board.mapHeight - 1 && ((game.fogMasks[0][l >> 5][j + 1] >> (l & 0x1f)) & 1) != 0))
                    drawGroup(1851,
                              (l - board.originX) * 30 - 90,
                              (j - board.originY) * 20 - 60);
            }
        }
    }

    /**
     * Draws the object part of one cell; tag 0 is the background pass into buffer 0, tag 1 the
     * overlay pass. Buildings and objects are drawn from their anchor cell, while the other
     * footprint cells only decide whether they are visible.
     */
    private void drawCell(int cellCol, int cellRow, int tag)
    {
        boolean isUnit = -occupancy[cellRow][cellCol] >= 1 && -occupancy[cellRow][cellCol] <= 100;
        boolean isLabel = occupancy[cellRow][cellCol] >= 1001 && occupancy[cellRow][cellCol] <= 1200;
        boolean isSprite = occupancy[cellRow][cellCol] >= 128;
        // kind is the building type, 15 or 16 for pieces (by the 50s within the hundred), the
        // object's group for tile-set objects, or -1.
        int kind = isUnit ? unitData[5656 + -occupancy[cellRow][cellCol]] : isLabel ? 15 + (((occupancy[cellRow][cellCol] - 1001) % 100) / 50) : isSprite && occupancy[cellRow][cellCol] - 128 >= tileSetRanges[14] ? tileSetGroups[occupancy[cellRow][cellCol] - 128] : -1;
        boolean hidden;
        if(tag == 1 && (game.fogMode < 2 && (game.fogMasks[0][cellCol >> 5][cellRow] >> (cellCol & 0x1f) & 1) == 0 || game.fogMode == 2 && (game.singleFogMask[cellCol >> 5][cellRow] >> (cellCol & 0x1f) & 1) == 0))
            hidden = true;
        else
            hidden = false;
        
        // Cells left of or above the view are only drawn when the object reaches into the view.
        if(cellCol < board.originX - 1 || cellRow < board.originY - 1 || cellRow >= board.originY + board.mapExtent + 1)
        {
            if(kind < 0 || cellCol < board.originX - game.tileData[18][kind] || cellRow <= board.originY - game.tileData[19][kind])
                return;
        }
        // In the overlay pass an object on an unexplored cell is still drawn if any cell of its
        // footprint is explored; pieces and plain tiles are not.
        if(hidden)
        {
            if(kind < 0 || isLabel)
                return;
            
            for(int dx = 0; dx < game.tileData[18][kind] && hidden; dx++)
            {
                for(int dy = cellRow > 0 ? -tag : 0; dy < game.tileData[19][kind] && hidden; dy++)
                    hidden = game.fogMode < 2 && (game.fogMasks[0][cellCol + dx >> 5][cellRow + dy] >> (cellCol + dx & 0x1f) & 1) == 0 || game.fogMode == 2 && (game.singleFogMask[cellCol + dx >> 5][cellRow + dy] >> (cellCol + dx & 0x1f) & 1) == 0;
                
            }
            
            if(hidden)
                return;
        }
        // A building in sight is drawn into buffer 0 the first time it is seen from a cell other
        // than its background anchor and flagged seen in bit 1 of column 60; from then on it is
        // drawn at its anchor even in fog.
        if(isUnit)
        {
            if(game.fogMode < 2 && (game.fogMasks[1][cellCol >> 5][cellRow] >> (cellCol & 0x1f) & 1) != 0 || game.fogMode == 2 && (game.singleFogMask[cellCol >> 5][cellRow] >> (cellCol & 0x1f) & 1) != 0 || game.fogMode > 2)
            {
                if((unitData[6060 + -occupancy[cellRow][cellCol]] & 2) == 0 && (unitData[6363 + -occupancy[cellRow][cellCol]] != cellCol || unitData[6464 + -occupancy[cellRow][cellCol]] != cellRow || tag != 0))
                {
                    activeBuffer = 0;
                    drawLayout(kind, (unitData[6363 + -occupancy[cellRow][cellCol]] - board.originX) * 30 - offsetX, (unitData[6464 + -occupancy[cellRow][cellCol]] - board.originY) * 20 - offsetY, 0, -occupancy[cellRow][cellCol]);
                    activeBuffer = (byte)tag;
                }
                unitData[6060 + -occupancy[cellRow][cellCol]] |= 2;
            }
            if(unitData[6363 + -occupancy[cellRow][cellCol]] == cellCol && unitData[6464 + -occupancy[cellRow][cellCol]] == cellRow && (unitData[6060 + -occupancy[cellRow][cellCol]] & 2) != 0)
            {
                drawUnit(cellCol, cellRow, tag, kind);
                return;
            }
        } else
        if(isLabel)
            drawLayout(wallLayouts[occupancy[cellRow][cellCol] / 1101] + ((occupancy[cellRow][cellCol] - 1001) % 100) / 20, (cellCol - board.originX) * 30, (cellRow - board.originY) * 20, tag, 0);
        else
        if(isSprite)
        {
            if(occupancy[cellRow][cellCol] - 128 < tileSetRanges[14])
            {
                if(tag == 1)
                    drawGroup(tileSetGroups[occupancy[cellRow][cellCol] - 128], (cellCol - board.originX) * 30, (cellRow - board.originY) * 20);
            } else
            {
                drawLayout(tileSetGroups[occupancy[cellRow][cellCol] - 128], (cellCol - board.originX) * 30, (cellRow - board.originY) * 20, tag, 0);
            }
        }
    }

    /**
     * Draws a building with its bars and markers in the overlay pass.
     */
    private void drawUnit(int i, int j, int tag, int kind)
    {
        drawLayout(kind, (i - board.originX) * 30, (j - board.originY) * 20, tag, -occupancy[j][i]);
        if(tag == 1 && (unitData[5454 + -occupancy[j][i]] + 1 & 0xff) > 1)
        {
            int n = 0;
            // Bar length grows with maximum hit points: 30+((max-100)/35)*10 pixels. Example: max
            // 170 gives 50 pixels, and 85 hit points fill 25 of them.
            int maxLength = 30 + (((data[blobOffsets[59] + kind] & 0xff) - 100) / 35) * 10;
            int segment = game.tileData[3][1399] & 0xff;
            // bars are drawn in pieces of at most one segment width
            if(targetId == occupancy[j][i] && (-occupancy[j][i] - 1) / 50 == game.playerSide || (unitData[6060 + -occupancy[j][i]] & 1) != 0)
            {
                drawGroup(1863 + ((data[blobOffsets[59] + kind] & 0xff) - 100) / 35, (i - board.originX) * 30 + game.tileData[18][kind] * 15 - 90, (j - board.originY) * 20 - 60);
                // Colour shape 1401 while under construction, otherwise 1399 minus 3*(hp-1)/max,
                // so lower health uses 1398 and then 1397.
                barOffset = (unitData[6060 + -occupancy[j][i]] & 1) != 0 ? 1401 : 1399 - (3 * ((unitData[5454 + -occupancy[j][i]] & 0xff) - 1)) / (data[blobOffsets[59] + kind] & 0xff);
                int fill = (maxLength * (unitData[5454 + -occupancy[j][i]] & 0xff)) / (data[blobOffsets[59] + kind] & 0xff);
                barWidth = segment;
                
                // The bar is drawn as whole segments of the base shape's width, then one piece cut
                // to the remainder through barWidth.
                for(; n < fill / segment; n++)
                    drawShape(barOffset, healthBarX + n * barWidth, healthBarY);
                
                barWidth = fill % segment;
                drawShape(barOffset, healthBarX + n * segment, healthBarY);
            }
            
            // Progress bar for own buildings working on an item: progress over build time (table
            // 42 times the category factor over 10), or for types 4 and 12 over the research total
            // in column 67.
            if(unitData[6868 + -occupancy[j][i]] >= 0 && (-occupancy[j][i] - 1) / 50 == game.playerSide && (data[blobOffsets[94] + kind] > 0 || kind == 4 || kind == 12))
            {
                byte statIndex = kind != 4 && kind != 12 ? board.tableSlice[data[blobOffsets[95 + data[blobOffsets[94] + kind] * 2] + data[blobOffsets[96 + data[blobOffsets[94] + kind] * 2] + techPages[data[blobOffsets[94] + kind]]] + unitData[6868 + -occupancy[j][i]]]] : (byte)0;
                drawGroup(1863 + ((data[blobOffsets[59] + kind] & 0xff) - 100) / 35, (i - board.originX) * 30 + game.tileData[18][kind] * 15 - 90, (j - board.originY) * 20 - 60 + 5);
                int fill = (maxLength * unitData[6565 + -occupancy[j][i]]) / (kind != 4 && kind != 12 ? (data[blobOffsets[42] + statIndex] * board.buildTimeFactor[data[blobOffsets[94] + kind]]) / 10 : unitData[6767 + -occupancy[j][i]]);
                barWidth = segment;
                int m;
                for(m = 0; m < fill / segment; m++)
                    drawShape(1400, healthBarX + m * barWidth, healthBarY);
                
                barWidth = fill % segment;
                drawShape(1400, healthBarX + m * segment, healthBarY);
            }
            // Column 71 at 0 shows animation 269 at the building's centre.
            if(unitData[7171 + -occupancy[j][i]] == 0)
                drawFrame(269, (unitData[6363 + -occupancy[j][i]] - board.originX) * 30 + (game.tileData[18][kind] - 1) * 15, (unitData[6464 + -occupancy[j][i]] - board.originY) * 20 + (game.tileData[19][kind] - 1) * 10, game.gameTicks + -occupancy[j][i], -1);
            // Target corners: four sprites at the footprint's corners, animated while the mark
            // plays and static after.
            if(targetId == occupancy[j][i] && targetMarkSprite >= 0)
                if(targetMarkFrame >= 0)
                {
                    drawFrame(targetMarkSprite, (unitData[6363 + -occupancy[j][i]] - board.originX) * 30, (unitData[6464 + -occupancy[j][i]] - board.originY) * 20, targetMarkFrame, -1);
                    drawFrame(targetMarkSprite + 1, ((unitData[6363 + -occupancy[j][i]] + game.tileData[18][kind]) - 1 - board.originX) * 30, (unitData[6464 + -occupancy[j][i]] - board.originY) * 20, targetMarkFrame, -1);
                    drawFrame(targetMarkSprite + 2, (unitData[6363 + -occupancy[j][i]] - board.originX) * 30, ((unitData[6464 + -occupancy[j][i]] + game.tileData[19][kind]) - 1 - board.originY) * 20, targetMarkFrame, -1);
                    drawFrame(targetMarkSprite + 3, ((unitData[6363 + -occupancy[j][i]] + game.tileData[18][kind]) - 1 - board.originX) * 30, ((unitData[6464 + -occupancy[j][i]] + game.tileData[19][kind]) - 1 - board.originY) * 20, targetMarkFrame, -1);
                } else
                {
                    drawGroup(targetMarkSprite, (unitData[6363 + -occupancy[j][i]] - board.originX) * 30, (unitData[6464 + -occupancy[j][i]] - board.originY) * 20);
                    drawGroup(targetMarkSprite + 1, ((unitData[6363 + -occupancy[j][i]] + game.tileData[18][kind]) - 1 - board.originX) * 30, (unitData[6464 + -occupancy[j][i]] - board.originY) * 20);
                    drawGroup(targetMarkSprite + 2, (unitData[6363 + -occupancy[j][i]] - board.originX) * 30, ((unitData[6464 + -occupancy[j][i]] + game.tileData[19][kind]) - 1 - board.originY) * 20);
                    drawGroup(targetMarkSprite + 3, ((unitData[6363 + -occupancy[j][i]] + game.tileData[18][kind]) - 1 - board.originX) * 30, ((unitData[6464 + -occupancy[j][i]] + game.tileData[19][kind]) - 1 - board.originY) * 20);
                }
        }
    }

    /**
     * Draws the order marker and the cursor. In placement mode the footprint shows per cell
     * whether it can be built on, with corner groups and the cost followed by '^'; otherwise the
     * cursor sprite and the selection size. Fast mode offsets by the slide and clears it.
     */
    private void drawSelection()
    {
        if(orderMarkSprite >= 0)
            drawFrame(orderMarkSprite, (orderMarkCol - board.originX) * 30, (orderMarkRow - board.originY) * 20, orderMarkFrame, -1);
        
        if(game.fastMode)
        {
            if(placementType >= 0)
            {
                for(int j = cursorRow; j < cursorRow + game.tileData[19][placementType]; j++)
                {
                    for(int i = cursorCol; i < cursorCol + game.tileData[18][placementType]; i++)
                    {
                        // A cell shows 2016 when empty, in range and visible for the fog mode, and
                        // 2017 otherwise.
                        drawGroup(occupancy[j][i] == 0 && inBuildRange && (game.fogMode >= 2 || (game.fogMasks[0][i >> 5][j] >> (i & 0x1f) & 1) != 0 && (game.fogMasks[1][i >> 5][j] >> (i & 0x1f) & 1) != 0) && (game.fogMode != 2 || (game.singleFogMask[i >> 5][j] >> (i & 0x1f) & 1) != 0) ? 2016 : 2017, (i - board.originX) * 30 - cursorSlideX, (j - board.originY) * 20 - cursorSlideY);
                    }
                    
                }
                
                drawGroup(1991, (cursorCol - board.originX) * 30 - cursorSlideX, (cursorRow - board.originY) * 20 - cursorSlideY);
                drawGroup(1992, ((cursorCol + game.tileData[18][placementType]) - 1 - board.originX) * 30 - cursorSlideX, (cursorRow - board.originY) * 20 - cursorSlideY);
                drawGroup(1993, (cursorCol - board.originX) * 30 - cursorSlideX, ((cursorRow + game.tileData[19][placementType]) - 1 - board.originY) * 20 - cursorSlideY);
                drawGroup(1994, ((cursorCol + game.tileData[18][placementType]) - 1 - board.originX) * 30 - cursorSlideX, ((cursorRow + game.tileData[19][placementType]) - 1 - board.originY) * 20 - cursorSlideY);
                painter.drawText((cursorCol - board.originX) * 30 - cursorSlideX + 2, (cursorRow - 1 - board.originY) * 20 - cursorSlideY + 9, 0, (new StringBuffer()).append("").append(tableValues[tableOffsets[6] + placementType]).append("^").toString(), 0);
                painter.draw(layers[activeBuffer]);
            } else
            {
                drawFrame(cursorSprite, (cursorCol - board.originX) * 30 - cursorSlideX, (cursorRow - board.originY) * 20 - cursorSlideY, game.gameTicks, -1);
                if(selectionGroups[0][50] > 0)
                {
                    painter.drawText(((cursorCol + 1) - board.originX) * 30 - cursorSlideX - 7, ((cursorRow + 1) - board.originY) * 20 - cursorSlideY + 4, 0, (new StringBuffer()).append("").append(selectionGroups[0][50]).toString(), 0);
                    painter.draw(layers[activeBuffer]);
                }
            }
            cursorSlideY = cursorSlideX = 0;
        } else
        if(placementType >= 0)
        {
            for(int j = cursorRow; j < cursorRow + game.tileData[19][placementType]; j++)
            {
                for(int i = cursorCol; i < cursorCol + game.tileData[18][placementType]; i++)
                {
                    drawGroup(occupancy[j][i] == 0 && inBuildRange && (game.fogMode >= 2 || (game.fogMasks[0][i >> 5][j] >> (i & 0x1f) & 1) != 0 && (game.fogMasks[1][i >> 5][j] >> (i & 0x1f) & 1) != 0) && (game.fogMode != 2 || (game.singleFogMask[i >> 5][j] >> (i & 0x1f) & 1) != 0) ? 2016 : 2017, (i - board.originX) * 30, (j - board.originY) * 20);
                }
                
            }
            
            drawGroup(1991, (cursorCol - board.originX) * 30, (cursorRow - board.originY) * 20);
            drawGroup(1992, ((cursorCol + game.tileData[18][placementType]) - 1 - board.originX) * 30, (cursorRow - board.originY) * 20);
            drawGroup(1993, (cursorCol - board.originX) * 30, ((cursorRow + game.tileData[19][placementType]) - 1 - board.originY) * 20);
            drawGroup(1994, ((cursorCol + game.tileData[18][placementType]) - 1 - board.originX) * 30, ((cursorRow + game.tileData[19][placementType]) - 1 - board.originY) * 20);
            painter.drawText((cursorCol - board.originX) * 30 + 2, (cursorRow - 1 - board.originY) * 20 + 9, 0, (new StringBuffer()).append("").append(tableValues[tableOffsets[6] + placementType]).append("^").toString(), 0);
            painter.draw(layers[activeBuffer]);
        } else
        {
            drawFrame(cursorSprite, (cursorCol - board.originX) * 30, (cursorRow - board.originY) * 20, game.gameTicks, -1);
            if(selectionGroups[0][50] > 0)
            {
                painter.drawText(((cursorCol + 1) - board.originX) * 30 - 7, ((cursorRow + 1) - board.originY) * 20 + 4, 0, (new StringBuffer()).append("").append(selectionGroups[0][50]).toString(), 0);
                painter.draw(layers[activeBuffer]);
            }
        }
        // The rectangle selection is clipped to the view plus a cell: optional fill, edges,
        // corners and the unit count.
        if(cursorStartCol >= 0)
        {
            int left = Math.max(board.originX - 1, Math.min(cursorCol, cursorStartCol));
            int right = Math.min(board.originX + 8, Math.max(cursorCol, cursorStartCol));
            int top = Math.max(board.originY - 1, Math.min(cursorRow, cursorStartRow));
            int bottom = Math.min(board.originY + board.mapExtent, Math.max(cursorRow, cursorStartRow));
            if(game.fillSelectionBox)
            {
                for(int col = left; col <= right; col++)
                {
                    for(int row = top; row <= bottom; row++)
                        drawGroup(2015, (col - board.originX) * 30, (row - board.originY) * 20);
                    
                }
                
            }
            for(int col = left; col <= right; col++)
            {
                drawGroup(2011, (col - board.originX) * 30, (Math.min(cursorRow, cursorStartRow) - board.originY) * 20);
                drawGroup(2012, (col - board.originX) * 30, (Math.max(cursorRow, cursorStartRow) - board.originY) * 20);
            }
            
            for(int row = top; row <= bottom; row++)
            {
                drawGroup(2013, (Math.min(cursorCol, cursorStartCol) - board.originX) * 30, (row - board.originY) * 20);
                drawGroup(2014, (Math.max(cursorCol, cursorStartCol) - board.originX) * 30, (row - board.originY) * 20);
            }
            
            drawGroup(1987, (Math.min(cursorCol, cursorStartCol) - board.originX) * 30, (Math.min(cursorRow, cursorStartRow) - board.originY) * 20);
            drawGroup(1988, (Math.max(cursorCol, cursorStartCol) - board.originX) * 30, (Math.min(cursorRow, cursorStartRow) - board.originY) * 20);
            drawGroup(1989, (Math.min(cursorCol, cursorStartCol) - board.originX) * 30, (Math.max(cursorRow, cursorStartRow) - board.originY) * 20);
            drawGroup(1990, (Math.max(cursorCol, cursorStartCol) - board.originX) * 30, (Math.max(cursorRow, cursorStartRow) - board.originY) * 20);
            painter.drawText(((cursorCol + 1) - board.originX) * 30 - 7, ((cursorRow + 1) - board.originY) * 20 + 4, 0, (new StringBuffer()).append("").append(rectUnitCount).toString(), -1);
            painter.draw(layers[activeBuffer]);
        }
    }

    /**
     * Draws the projectiles listed for a view cell; the lists are indexed one cell in from the
     * view edge.
     */
    private void drawProjectiles(int viewCol, int viewRow)
    {
        for(short obj = board.projectileHeads[viewRow + 1][viewCol + 1]; obj >= 0; obj = board.nextLink[obj])
        {
            int k = (viewCol * 30 + board.offsetX[obj] + 15) - 90;
            // Height falls as the projectile ages: arcHeight*(ttl+1-age)/(ttl+1). Example: arc 12,
            // ttl 9 and age 4 lift it 12*6/10=7 pixels.
            int l = (viewRow * 20 + board.offsetY[obj] - (board.arcHeight[obj] * ((board.timeToLive[obj] + 1) - board.age[obj])) / (board.timeToLive[obj] + 1) + 10) - 60 - 10;
            // Blob table 48 picks the style: 0 and 1 directional sprites in 32 directions, 2 a
            // trail, 3 a beam animation.
            switch(data[blobOffsets[48] + board.typeId[obj]])
            {
                case 0:
                    drawGroup(1277 + data[blobOffsets[49] + board.typeId[obj]] * 32 + board.directionCode[obj], k, l);
                    break;
                
                case 1:
                    drawGroup(1341 + data[blobOffsets[49] + board.typeId[obj]] * 32 + board.directionCode[obj], k, l);
                    break;
                
                case 2:
                    int flags = 0;
                    if((flags & 1 << board.typeId[obj]) != 0)
                        l -= data[blobOffsets[50] + 15 - board.timeToLive[obj] + board.age[obj] * 2] - data[blobOffsets[50] + 15 - board.timeToLive[obj]];
                    if(board.trailSteps[1][0][obj] >= 0)
                        drawGroup(1405 + data[blobOffsets[49] + board.typeId[obj]] * 16 + board.directionCode[obj], k, l);
                    int px = k;
                    int py = l;
                    // sample points along the path in sevenths of each leg
                    int step;
                    // Points lie every step sevenths along each of up to four legs, step 4 in fast
                    // mode and 2 otherwise, the remainder carrying into the next leg: in fast mode
                    // 4/7 of leg 0, then 1/7 and 5/7 of leg 1. At most seven points.
                    int pos = step = 4 / (game.fastMode ? 1 : 2);
                    int count = 0;
                    for(int leg = 0; leg < 4 && (board.trailSteps[0][leg][obj] != 0 || board.trailSteps[1][leg][obj] != 0); leg++)
                    {
                        for(; pos < 7 && count < 7; pos += step, count++)
                        {
                            trailPoints[0][count] = (short)(px + (board.trailSteps[0][leg][obj] * pos) / 7);
                            trailPoints[1][count] = (short)(py + (board.trailSteps[1][leg][obj] * pos) / 7);
                        }
                        
                        pos -= 7;
                        px += board.trailSteps[0][leg][obj];
                        py += board.trailSteps[1][leg][obj];
                    }
                    
                    // Points are drawn from the last when the first leg rises (negative y) and
                    // from the first otherwise; the head sprite is drawn after the points in the
                    // rising case and before them otherwise.
                    for(int n = board.trailSteps[1][0][obj] < 0 ? count - 1 : 0; (board.trailSteps[1][0][obj] >= 0 && n < count) || (board.trailSteps[1][0][obj] < 0 && n >= 0); n += board.trailSteps[1][0][obj] < 0 ? -1 : 1)
                        drawGroup(1440 + data[blobOffsets[49] + board.typeId[obj]] * 7 + n, trailPoints[0][n], trailPoints[1][n]);
                    
                    if(board.trailSteps[1][0][obj] < 0)
                        drawGroup(1405 + data[blobOffsets[49] + board.typeId[obj]] * 16 + board.directionCode[obj], k, l);
                    break;
                
                case 3:
                    drawFrame(59, viewCol * 30 + board.offsetX[obj], viewRow * 20 + board.offsetY[obj], board.age[obj] - 1, obj);
                    break;
                
                default:
                    break;
            }
        }
        
    }

   /**
    * Paints dynamic parts of HUD layout 133; id is the entry kind and type its position among
    * consecutive entries of that kind. Kinds 0 to 2 show stats 0, 2/3 and 4 with their blinks, 3
    * is the radar, 4 a plain group and 5 a group picked by needSave.
    */
   private void paintPanelItem(int id, int type, int style, int x, int y) {
      switch (id) {
         case 0:
            switch (type) {
               case 0:
                  if (this.blinkFrames[4] >= 0) {
                     this.drawFrame(style, x, y, this.blinkFrames[4], -1);
                  }
                  break;
               case 1:
                  if (this.blinkFrames[6] >= 0) {
                     this.drawFrame(style, x, y, this.blinkFrames[6], -1);
                  }
                  break;
               default:
                  this.painter.drawText(x, y, 0, this.game.sideStats[this.game.playerSide][0] + "", -1);
            }
            break;
         case 1:
            switch (type) {
               case 0:
                  if (this.game.sideStats[this.game.playerSide][2] > this.game.sideStats[this.game.playerSide][3]) {
                     this.drawGroup(style, x, y);
                  }
                  break;
               case 1:
                  if (this.blinkFrames[8] >= 0) {
                     this.drawFrame(style, x, y, this.blinkFrames[8], -1);
                  }
                  break;
               default:
                  this.painter.drawText(x, y, 0, this.game.sideStats[this.game.playerSide][2] + "/" + this.game.sideStats[this.game.playerSide][3], -1);
            }
            break;
         case 2:
            switch (type) {
               case 0:
                  if (this.blinkFrames[5] >= 0) {
                     this.drawFrame(style, x, y, this.blinkFrames[5], -1);
                  }
                  break;
               case 1:
                  if (this.blinkFrames[7] >= 0) {
                     this.drawFrame(style, x, y, this.blinkFrames[7], -1);
                  }
                  break;
               default:
                  // Stat 4 is drawn in colour 0 during the first two frames of blink slot 5, which
                  // starts when a purchase fails.
                  this.painter.drawText(x, y, 0, this.game.sideStats[this.game.playerSide][4] + "", this.blinkFrames[5] >= 0 && this.blinkFrames[5] <= 1 ? 0 : -1);
            }
            break;
         case 3:
            switch (type) {
               case 0:
                  // The first radar entry gives half its width and height in cells; later entries
                  // draw around the view centre.
                  this.radarHalfCols = x;
                  this.radarHalfRows = y;
                  return;
               case 2:
                  if (this.blinkFrames[9] >= 0) {
                     this.drawFrame(style, x, y, this.blinkFrames[9], -1);
                  }
                  return;
               default:
                  // Radar origin is the view centre minus the half size. Each cell is one pixel,
                  // clipped to the radar box and drawn only where explored.
                  int minC = this.board.originX + 4 - this.radarHalfCols;
                  int minR = this.board.originY + this.board.mapExtent / 2 - this.radarHalfRows;
                  if (this.game.fastMode) {
                     this.setClipRect(this.layers[this.activeBuffer], 15 + this.offsetX - this.game.scrollShiftX, 10 + this.offsetY - this.game.scrollShiftY, x, y);
                  } else {
                     this.setClipRect(this.layers[this.activeBuffer], 15 + this.offsetX, 10 + this.offsetY, x, y);
                  }

                  for (int rowIdx = 0; rowIdx < this.radarHalfRows * 2; rowIdx++) {
                     if (minR + rowIdx >= 0 && minR + rowIdx < this.board.mapHeight) {
                        for (int colIdx = 0; colIdx < this.radarHalfCols * 2; colIdx++) {
                           // a cell is only drawn where the visibility bit masks allow it
                           if (minC + colIdx >= 0 && minC + colIdx < this.board.mapWidth
                              && (this.game.fogMode >= 2 || (this.game.fogMasks[0][minC + colIdx >> 5][minR + rowIdx] >> (minC + colIdx & 31) & 1) != 0)
                              && (this.game.fogMode != 2 || (this.game.singleFogMask[minC + colIdx >> 5][minR + rowIdx] >> (minC + colIdx & 31) & 1) != 0)) {
                              short tileIdx;
                              // Units in sight show a group by class (blob table 57) plus 4 for
                              // side 1, and animation 284 while column 51 is within its length;
                              // seen buildings show at their centre cell.
                              if ((tileIdx = this.occupancy[minR + rowIdx][minC + colIdx]) >= 1 && tileIdx <= 100) {
                                 if (this.game.fogMode >= 2
                                    || (this.game.fogMasks[1][minC + colIdx >> 5][minR + rowIdx] >> (minC + colIdx & 31) & 1) != 0) {
                                    this.drawGroup(2019 + this.data[this.blobOffsets[57] + this.unitData[2323 + tileIdx]] + (tileIdx - 1) / 50 * 4, colIdx - 90, rowIdx - 60);
                                    if (this.unitData[5151 + tileIdx] >= 0 && this.unitData[5151 + tileIdx] <= this.game.tileIndex[6][284] - this.game.tileIndex[5][284]) {
                                       this.drawFrame(284, colIdx, rowIdx, this.unitData[5151 + tileIdx], -1);
                                    }
                                 }
                              } else if (-tileIdx >= 1 && -tileIdx <= 100 && (this.unitData[6060 + -tileIdx] >> 1 & 1) != 0 && this.unitData[5252 + -tileIdx] == minC + colIdx && this.unitData[5353 + -tileIdx] == minR + rowIdx) {
                                 this.drawGroup(2019 + (-tileIdx - 1) / 50 * 4, colIdx - 90, rowIdx - 60);
                              }
                           }
                        }
                     }
                  }

                  // The clip is reset to a large area afterwards.
                  this.setClipRect(this.layers[this.activeBuffer], 0, 0, 500, 500);
                  return;
            }
         case 4:
            this.drawGroup(style, x, y);
            break;
         case 5:
            this.drawGroup(style + (this.game.needSave ? 0 : 1), x, y);
      }
   }

   /**
    * Draws a page group into buffer 2 with the radar cells on it, shifted by the fast-mode scroll,
    * then sets activeBuffer back to 1.
    */
   private void paintMapArea(int page) {
      this.activeBuffer = 2;
      this.drawGroup(page, -15 + (this.game.fastMode ? this.game.scrollShiftX : 0), -10 + (this.game.fastMode ? this.game.scrollShiftY : 0));
      int minC = this.board.originX + 4 - this.radarHalfCols;
      int minR = this.board.originY + this.board.mapExtent / 2 - this.radarHalfRows;

      for (int rowIdx = 0; rowIdx < this.radarHalfCols * 2; rowIdx++) {
         if (minR + rowIdx >= 0 && minR + rowIdx < this.board.mapHeight) {
            for (int colIdx = 0; colIdx < this.radarHalfRows * 2; colIdx++) {
               if (minC + colIdx >= 0 && minC + colIdx < this.board.mapWidth
                  && (this.game.fogMode >= 2 || (this.game.fogMasks[0][minC + colIdx >> 5][minR + rowIdx] >> (minC + colIdx & 31) & 1) != 0)
                  && (this.game.fogMode != 2 || (this.game.singleFogMask[minC + colIdx >> 5][minR + rowIdx] >> (minC + colIdx & 31) & 1) != 0)) {
                  short tileIdx;
                  if ((tileIdx = this.occupancy[minR + rowIdx][minC + colIdx]) >= 1 && tileIdx <= 100) {
                     if (this.game.fogMode >= 2
                        || (this.game.fogMasks[1][minC + colIdx >> 5][minR + rowIdx] >> (minC + colIdx & 31) & 1) != 0) {
                        this.drawGroup(
                           2019 + this.data[this.blobOffsets[57] + this.unitData[2323 + tileIdx]] + (tileIdx - 1) / 50 * 4,
                           colIdx - 90 - 15 + (this.game.fastMode ? this.game.scrollShiftX : 0),
                           rowIdx - 60 - 10 + (this.game.fastMode ? this.game.scrollShiftY : 0)
                        );
                     }
                  } else if (-tileIdx >= 1
                     && -tileIdx <= 100
                     && (this.unitData[6060 + -tileIdx] >> 1 & 1) != 0
                     && this.unitData[5252 + -tileIdx] == minC + colIdx
                     && this.unitData[5353 + -tileIdx] == minR + rowIdx) {
                     this.drawGroup(
                        2019 + (-tileIdx - 1) / 50 * 4,
                        colIdx - 90 - 15 + (this.game.fastMode ? this.game.scrollShiftX : 0),
                        rowIdx - 60 - 10 + (this.game.fastMode ? this.game.scrollShiftY : 0)
                     );
                  }
               }
            }
         }
      }

      this.activeBuffer = 1;
   }

   /**
    * Paints group slots of HUD layout 134. In the overview, ids 3 and 4 show minus and plus with
    * key labels. During play id stands for selection group id-1: a blink, a highlight when it was
    * last recalled, and its size or key label.
    */
   private void paintStatusItem(int id, int type, int style, int x, int y) {
      switch (id) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         default:
            if (this.game.gameState == 2) {
               if (id > 2 && id < 5 && type > 1) {
                  this.painter.drawText(x, y, type == 2 ? 1 : 0, type == 2 ? (id == 3 ? "-" : "+") : "" + this.data[this.blobOffsets[66] + id - 3], type == 2 ? -1 : 1);
               }
               break;
            } else {
               if (type == 1 && this.blinkFrames[0 + id - 2] >= 0) {
                  this.drawFrame(style, x, y, this.blinkFrames[0 + id - 2], -1);
               }

               if (id - 1 == this.recalledGroup) {
                  if (type == 0) {
                     this.drawGroup(style, x, y);
                  } else if (type > 1) {
                     this.painter.drawText(x, y, type == 2 ? 1 : 0, "" + (type == 2 ? this.selectionGroups[id - 1][50] : this.data[this.blobOffsets[66] + id - 2]), type == 2 ? -1 : 2);
                  }
               } else if (type > 1) {
                  this.painter.drawText(x, y, type == 2 ? 1 : 0, "" + (type == 2 ? this.selectionGroups[id - 1][50] : this.data[this.blobOffsets[66] + id - 2]), type == 2 ? -1 : 1);
               }
               break;
            }
         // Id 6 switches its group by needSave; id 15 draws nothing.
         case 6:
            this.drawGroup(style + (this.game.needSave ? 0 : 1), x, y);
            break;
         case 15:
            return;
      }
   }

   /**
    * Paints production panel 135: arrows only where the selection or count can move, the name,
    * icon, count, type stats and price, and the progress of the item being built.
    */
   private void paintProductionItem(int id, int type, int style, int x, int y) {
      byte index = this.data[this.blobOffsets[95 + this.buildingCategory * 2] + this.data[this.blobOffsets[96 + this.buildingCategory * 2] + this.techPages[this.buildingCategory]] + this.selected];
      byte mapIdx = this.board.tableSlice[index];
      switch (id) {
         case 0:
            if (this.selected > 0) {
               if (type == 0) {
                  this.drawGroup(style, x, y);
               } else if (this.blinkFrames[10] >= 0) {
                  this.drawFrame(style, x, y, this.blinkFrames[10], -1);
               }
            }
            break;
         case 1:
            if (this.selected < this.itemCount - 1) {
               if (type == 0) {
                  this.drawGroup(style, x, y);
               } else if (this.blinkFrames[11] >= 0) {
                  this.drawFrame(style, x, y, this.blinkFrames[11], -1);
               }
            }
            break;
         case 2:
            if (this.orderCounts[this.selected] < 50) {
               if (type == 0) {
                  this.drawGroup(style, x, y);
               } else if (this.blinkFrames[12] >= 0) {
                  this.drawFrame(style, x, y, this.blinkFrames[12], -1);
               }
            }
            break;
         case 3:
            if (this.orderCounts[this.selected] > 0) {
               if (type == 0) {
                  this.drawGroup(style, x, y);
               } else if (this.blinkFrames[13] >= 0) {
                  this.drawFrame(style, x, y, this.blinkFrames[13], -1);
               }
            }
            break;
         case 4:
            this.painter.drawStringById(x, y, 1, 50 + index);
            break;
         case 5:
            this.drawGroup(style + this.productionIconOffsets[this.data[this.blobOffsets[95 + this.buildingCategory * 2] + this.data[this.blobOffsets[96 + this.buildingCategory * 2] + this.techPages[this.buildingCategory]] + this.selected]], x, y);
            break;
         case 6:
            this.painter.drawText(x, y, 1, "" + this.orderCounts[this.selected], -1);
            break;
         case 7:
            this.painter.drawText(x, y, 1, "" + this.unitTypeStats[4][mapIdx], -1);
            break;
         case 8:
            this.painter.drawText(x, y, 1, "" + this.unitTypeStats[2][mapIdx], -1);
            break;
         case 9:
            this.painter.drawText(x, y, 1, "" + (10 - this.unitTypeStats[0][mapIdx]), -1);
            break;
         case 10:
            // Price is the table 5 value times priceFactor[0]/10.
            this.painter.drawText(x, y, 1, "" + this.tableValues[this.tableOffsets[5] + mapIdx] * this.board.priceFactor[0] / 10, -1);
            break;
         case 11:
            // Progress bar only for the item being built: 52 pixels times progress over build
            // time, drawn as whole segments plus the remainder.
            if (this.selected == this.unitData[6868 + -this.targetId]) {
               if (type == 0) {
                  this.drawGroup(style, x, y);
               } else {
                  int cl = 0;
                  int rate = this.data[this.blobOffsets[42] + mapIdx]
                     * this.board.buildTimeFactor[this.data[this.blobOffsets[94] + this.unitData[5656 + -this.targetId]]]
                     / 10;
                  int fill = 52 * this.unitData[6565 + -this.targetId] / rate;

                  // the bar is drawn as whole segments followed by the remainder
                  for (; cl < fill / (this.game.tileData[3][1402] & 255); cl++) {
                     this.barWidth = this.game.tileData[3][1402] & 255;
                     this.drawShape(style, x + cl * this.barWidth, y);
                  }

                  this.barWidth = fill % (this.game.tileData[3][1402] & 255);
                  this.drawShape(style, x + cl * (this.game.tileData[3][1402] & 255), y);
               }
            }
      }
   }

   /**
    * Paints build panel 136: arrows, name string 64+index, icon, the cost from table 6 and a value
    * from blob table 61 for the mapped type.
    */
   private void paintBuildItem(int id, int type, int style, int x, int y) {
      byte index = this.data[this.blobOffsets[95 + this.buildingCategory * 2] + this.data[this.blobOffsets[96 + this.buildingCategory * 2] + this.techPages[this.buildingCategory]] + this.selected];
      byte mapIdx = this.data[this.blobOffsets[93] + index];
      switch (id) {
         case 0:
            if (this.selected > 0) {
               if (type == 0) {
                  this.drawGroup(style, x, y);
               } else if (this.blinkFrames[10] >= 0) {
                  this.drawFrame(style, x, y, this.blinkFrames[10], -1);
               }
            }
            break;
         case 1:
            if (this.selected < this.itemCount - 1) {
               if (type == 0) {
                  this.drawGroup(style, x, y);
               } else if (this.blinkFrames[11] >= 0) {
                  this.drawFrame(style, x, y, this.blinkFrames[11], -1);
               }
            }
            break;
         case 2:
            this.painter.drawStringById(x, y, 1, 64 + index);
            break;
         case 3:
            this.drawGroup(style + this.buildIconOffsets[index], x, y);
            break;
         case 4:
            this.painter.drawText(x, y, 1, this.tableValues[this.tableOffsets[6] + mapIdx] + "", -1);
            break;
         case 5:
            this.painter.drawText(x, y, 1, this.data[this.blobOffsets[61] + mapIdx] + "", -1);
      }
   }

   /**
    * Paints research panel 137. Arrows show only when nothing runs and an unlocked research lies
    * that way; the description box spans the two kind 2 entries and is redrawn only when
    * textBoxDirty.
    */
   private void paintResearchItem(
      int id,
      int type,
      int style,
      int x,
      int y
   ) {
      switch (id) {
         case 0:
            if (this.unitData[6868 + -this.targetId] < 0 && this.nextUnlockedResearch(this.selected, -1) >= 0) {
               if (type == 0) {
                  this.drawGroup(style, x, y);
               } else if (this.blinkFrames[10] >= 0) {
                  this.drawFrame(style, x, y, this.blinkFrames[10], -1);
               }
            }
            break;
         case 1:
            if (this.unitData[6868 + -this.targetId] < 0 && this.nextUnlockedResearch(this.selected, 1) >= 0) {
               if (type == 0) {
                  this.drawGroup(style, x, y);
               } else if (this.blinkFrames[11] >= 0) {
                  this.drawFrame(style, x, y, this.blinkFrames[11], -1);
               }
            }
            break;
         case 2:
            if (this.textBoxDirty) {
               if (type == 0) {
                  this.layoutBoxX = x;
                  this.layoutBoxY = y;
               } else {
                  this.layoutBoxWidth = x - this.layoutBoxX;
                  this.layoutBoxHeight = y - this.layoutBoxY;
                  this.painter.drawTextBox(this.layoutBoxX, this.layoutBoxY, this.layoutBoxWidth, this.layoutBoxHeight, 1, 61 + this.selected, 1);
                  this.textBoxDirty = false;
               }
            }

            if (type == 1) {
               this.painter.flushText(this.layers[this.activeBuffer]);
            }
            break;
         case 3:
            // Icon: the research's own picture, then a lock when not available, or a mark when
            // bought and the building is idle.
            if (type == 0) {
               this.drawGroup(style + this.selected, x, y);
            } else if ((this.board.researchAvailable & 1L << this.selected) == 0L) {
               this.drawGroup(style, x, y);
            } else if ((this.board.researchMask & 1L << this.selected) != 0L && this.unitData[6868 + -this.targetId] < 0) {
               this.drawGroup(style + 1, x, y);
            }
            break;
         case 4:
            this.painter.drawText(x, y, 1, this.tableValues[this.tableOffsets[7] + this.selected] + "", -1);
            break;
         case 5:
            if (this.unitData[6868 + -this.targetId] >= 0) {
               if (type == 0) {
                  this.drawGroup(style, x, y);
               } else {
                  // Progress bar of 34 pixels: progress over the total in column 67.
                  this.barWidth = 34 * this.unitData[6565 + -this.targetId] / this.unitData[6767 + -this.targetId];
                  this.drawShape(style, x, y);
               }
            }
      }
   }

   /**
    * Name entry: a pending multi-tap key expires after one second so the same key starts a new
    * character; the cursor blinks every 500 ms.
    */
   private void paintNameEntryItem(int type, int id, int x, int y) {
      switch (type) {
         case 0:
            if (System.currentTimeMillis() - this.multiTapTime > 1000L) {
               this.multiTapTime = 0L;
               this.multiTapKey = -1;
            }

            this.painter.drawStringById(x, y, 1, 48);
            break;
         case 1:
            this.painter.drawChars(x, y + 2, 1, this.nameBuffer, this.nameIndex, -1);
            // blinking cursor
            if ((System.currentTimeMillis() / 500L & 1L) == 0L) {
               this.drawShape(id, this.nameTimer, y);
            }
      }
   }

   /**
    * Prepares a text message with the canvas's message text; takeMessage hands it over later.
    */
   final void sendText(MessageConnection msgConn) {
      this.message = (TextMessage)msgConn.newMessage("text");
      this.message.setPayloadText(this.game.smsText());
   }

   /**
    * Paints text page layout 139: a title chosen from the message, the text box between kinds 1
    * and 2, scroll arrows, and a level picture on screens 30 and 31.
    */
   private void paintTextPageItem(int id, int type, int style, int x, int y) {
      int offsetY = -1;
      // Title: messages 12 to 21 and 61 to 84 use table 82 at message-12+19, 85 to 93 strings from
      // 64 (the ninth 7 further), 94 to 100 strings from 50; screen 17 and messages below 12 use
      // the screen's own title, the rest none.
      if (this.currentScreen != 17 && this.messageId >= 12) {
         if (this.messageId < 101 && (this.messageId < 22 || this.messageId >= 61)) {
            if (this.messageId < 85) {
               offsetY = this.data[this.blobOffsets[82] + this.messageId - 12 + 19];
            } else if (this.messageId < 94) {
               offsetY = 64 + this.messageId - 85 + (this.messageId - 85 == 8 ? 7 : 0);
            } else if (this.messageId < 101) {
               offsetY = 50 + this.messageId - 94;
            }
         }
      } else {
         offsetY = 0 + this.data[this.blobOffsets[82] + this.currentScreen];
      }

      switch (id) {
         case 0:
            if (offsetY >= 0) {
               switch (type) {
                  case 0:
                     this.painter.drawStringById(x, y, 1, offsetY);
                     break;
                  case 1:
                     this.drawGroup(style, x, y);
               }
            }
            break;
         case 1:
            if ((offsetY >= 0 && type == 1 || offsetY < 0 && type == 0) && this.textBoxDirty) {
               this.layoutBoxX = x;
               this.layoutBoxY = y;
            }
            break;
         // The box uses font style 2 on screens 17 and 15 and 1 elsewhere; its last argument is 0
         // on screen 17, 3 for messages 12 to 60 outside screens 30 and 31 and for 125, and 1
         // otherwise.
         case 2:
            if (this.textBoxDirty) {
               this.layoutBoxWidth = x - this.layoutBoxX;
               this.layoutBoxHeight = y - this.layoutBoxY;
               this.painter
                  .drawTextBox(
                     this.layoutBoxX,
                     this.layoutBoxY,
                     this.layoutBoxWidth,
                     this.layoutBoxHeight,
                     this.currentScreen != 17 && this.currentScreen != 15 ? 1 : 2,
                     this.messageId,
                     this.currentScreen == 17
                        ? 0
                        : this.messageId >= 12 && this.messageId < 61 && this.currentScreen != 30 && this.currentScreen != 31 || this.messageId == 125
                        ? 3
                        : 1
                  );
               this.textBoxDirty = false;
            }

            this.painter.flushText(this.layers[this.activeBuffer]);
            break;
         case 3:
            if (!this.painter.atBottom) {
               if (type == 0) {
                  this.drawShape(style, x, y);
               } else if (this.blinkFrames[13] >= 0) {
                  this.drawFrame(style, x, y, this.blinkFrames[13], -1);
               }
            }
            break;
         case 4:
            if (!this.painter.atTop) {
               if (type == 0) {
                  this.drawShape(style, x, y);
               } else if (this.blinkFrames[12] >= 0) {
                  this.drawFrame(style, x, y, this.blinkFrames[12], -1);
               }
            }
            break;
         case 5:
            if (this.currentScreen == 30 || this.currentScreen == 31) {
               this.drawGroup(style + this.level, x, y);
            }
      }
   }


    /**
     * Paints the menu list of layout 139: title, rows and arrows. Kind 1 marks the list top and
     * kind 2 its bottom, where row count and position are worked out once per screen while
     * listDirty is set.
     */
    private void paintMenuListItem(int item, int part, int group, int x, int y) {
        switch(item) {
            case 0:
                if(this.data[this.blobOffsets[82] + this.currentScreen] >= 0) {
                    switch(part) {
                        case 0:
                            this.painter.drawStringById(x, y, 1, 0 + this.data[this.blobOffsets[82] + this.currentScreen]);
                            break;
                        case 1:
                            this.drawGroup(group, x, y);
                    }
                }
                break;
            case 1:
                if(this.listDirty) {
                    if(this.data[this.blobOffsets[82] + this.currentScreen] >= 0 && part == 1 || this.data[this.blobOffsets[82] + this.currentScreen] < 0 && part == 0) {
                        this.layoutBoxY = y;
                    }
                }
                break;
            case 2:
                if(this.listDirty) {
                    this.layoutBoxHeight = y - this.layoutBoxY;
                    if(this.currentScreen == 7) {
                        // Stage list: campaign rows up to min(bestStage, cap) plus one row per
                        // stored custom map.
                        this.itemCount = Math.min(this.bestStage, this.data[this.blobOffsets[132] + this.level]) + 1;

                        for(int i = 0; i < MAX_SLOTS; ++i) {
                            if((this.savedMapIds[i] & '\uffff') < '\u8000') {
                                ++this.itemCount;
                            }
                        }
                    } else if(this.currentScreen == 57) {
                        this.itemCount = 0;

                        for(int i = 0; i < MAX_SLOTS; ++i) {
                            if((this.savedMapIds[i] & '\uffff') < '\u8000') {
                                ++this.itemCount;
                            }
                        }
                    } else if(this.currentScreen == 59) {
                        this.itemCount = 0;

                        for(int i = 0; i < 5; ++i) {
                            if(this.game.textFlags[i] > 0) {
                                ++this.itemCount;
                            }
                        }
                    } else if(this.currentScreen == 48) {
                        this.itemCount = this.game.operatorNames.length;
                    } else {
                        this.itemCount = this.data[this.blobOffsets[81] + this.currentScreen + 1] - this.data[this.blobOffsets[81] + this.currentScreen];
                    }

                    // List height is 12 per row minus 5. If that exceeds the box the list starts
                    // at its top and scrolls; otherwise it is centred. Example: a box 100 high
                    // with 5 rows gives 55, so the list starts 2+45/2=24 below the box top.
                    this.listTop = this.itemCount * 12 + 3 - 8;
                    if(this.listTop > this.layoutBoxHeight) {
                        this.listTop = this.layoutBoxY + 2;
                        this.visibleRows = this.layoutBoxHeight / 12;
                    } else {
                        this.listTop = this.layoutBoxY + 2 + (this.layoutBoxHeight - this.listTop) / 2;
                        this.visibleRows = this.itemCount;
                    }

                    if(this.selected >= this.itemCount) {
                        this.selected = 0;
                    }

                    this.listDirty = false;
                }

                // rowShift starts at 4 and drops by 2 at the selected row and at the row after it,
                // so rows above sit 4 pixels higher and the selected row gets room above and
                // below.
                byte rowShift = 4;
                byte skipped = 0;

                for(int row = 0; row < this.visibleRows; ++row) {
                    // On screen 59 rows without a text flag are skipped by raising skipped and
                    // repeating the row number.
                    if(this.currentScreen != 59 || this.game.textFlags[row + skipped] > 0) {
                        if(this.selected == row + this.firstVisible || this.selected == row + this.firstVisible - 1) {
                            rowShift = (byte)(rowShift - 2);
                        }

                        if(this.currentScreen == 48) {
                            this.painter.drawText(120, this.listTop + 12 * row - rowShift - (this.selectionSlide != 0 && (this.selected == row + this.firstVisible || this.selected + this.selectionSlide == row + this.firstVisible)?this.selectionSlide:0), 1, this.game.operatorNames[row + this.firstVisible], -1);
                        } else if(this.currentScreen != 59) {
                            if(this.currentScreen == 7 && row + this.firstVisible > Math.min(this.bestStage, this.data[this.blobOffsets[132] + this.level]) || this.currentScreen == 57) {
                                int index = this.currentScreen == 7?Math.min(this.bestStage, this.data[this.blobOffsets[132] + this.level]):-1;
                                int slot;

                                // Find the used name slot that belongs to this row
                                for(slot = 0; slot < MAX_SLOTS; ++slot) {
                                    if((this.savedMapIds[slot] & '\uffff') < '\u8000') {
                                        ++index;
                                        if(row + this.firstVisible == index) {
                                            break;
                                        }
                                    }
                                }

                                this.painter.drawText(120, this.listTop + 12 * row - rowShift - (this.selectionSlide != 0 && (this.selected == row + this.firstVisible || this.selected + this.selectionSlide == row + this.firstVisible)?this.selectionSlide:0), 1, this.savedMapNames[slot], -1);
                            } else {
                                this.painter.drawStringById(120, this.listTop + 12 * row - rowShift - (this.selectionSlide != 0 && (this.selected == row + this.firstVisible || this.selected + this.selectionSlide == row + this.firstVisible)?this.selectionSlide:0), 1, (this.currentScreen == 7?88 + row + this.firstVisible:0 + this.data[this.blobOffsets[80] + this.data[this.blobOffsets[81] + this.currentScreen] + row + this.firstVisible]) + (this.currentScreen == 11?(row == 0?this.soundEnabled:this.game.detailLevel):0));
                            }
                        } else {
                            this.painter.drawText(120, this.listTop + 12 * row - rowShift - (this.selectionSlide != 0 && (this.selected == row + this.firstVisible || this.selected + this.selectionSlide == row + this.firstVisible)?this.selectionSlide:0), 1, "" + this.game.textGrid[2][row + this.firstVisible + skipped] + " - " + this.game.textGrid[3][row + this.firstVisible + skipped], -1);
                        }
                        // The selection bar follows the selected text's width, averaged with the
                        // old width during a slide.
                        if(row + this.firstVisible == this.selected) {
                            if(this.selectionSlide != 0) {
                                this.selectedTextWidth = (this.painter.widths[this.painter.font] + this.selectedTextWidth) / 2;
                            } else {
                                this.selectedTextWidth = this.painter.widths[this.painter.font];
                            }
                        }
                    } else {
                        ++skipped;
                        --row;
                    }
                }
                break;
            case 3:
                if(this.firstVisible + this.visibleRows < this.itemCount) {
                    if(part == 0) {
                        this.drawShape(group, x, y);
                    } else if(this.blinkFrames[13] >= 0) {
                        this.drawFrame(group, x, y, this.blinkFrames[13], -1);
                    }
                }
                break;
            case 4:
                if(this.firstVisible > 0) {
                    if(part == 0) {
                        this.drawShape(group, x, y);
                    } else if(this.blinkFrames[12] >= 0) {
                        this.drawFrame(group, x, y, this.blinkFrames[12], -1);
                    }
                }
        }

    }

    /**
     * Adds a blob byte to game.spareByte and returns the message prepared by sendText.
     */
    final TextMessage takeMessage() {
        this.game.spareByte += this.data[this.blobOffsets[0] + 36];
        return this.message;
    }

    /**
     * Paints hint layout 140. frameOffset from blob table 141 picks the picture for the hint page;
     * kind 0 draws it still, leaving or entering according to hintAnimFrame.
     */
    private void paintHintItem(int item, int part, int group, int x, int y) {
        byte frameOffset = this.data[this.blobOffsets[141] + this.data[this.blobOffsets[139] + this.currentHint] + this.hintPage];
        switch(item) {
            case 0:
                if(this.hintAnimFrame == 0 && part == 0) {
                    this.drawGroup(group + frameOffset, x, y);
                } else if(this.hintAnimFrame < 0 && part == 1) {
                    this.drawFrame(group + frameOffset, x, y, -this.hintAnimFrame - 1, -1);
                } else if(this.hintAnimFrame > 1 && part == 2) {
                    this.drawFrame(group + frameOffset, x, y, this.hintAnimFrame - 1, -1);
                }
                break;
            case 1:
                if(this.textBoxDirty) {
                    this.layoutBoxX = x;
                    this.layoutBoxY = y;
                }
                break;
            case 2:
                if(this.textBoxDirty) {
                    this.layoutBoxWidth = x - this.layoutBoxX;
                    this.layoutBoxHeight = y - this.layoutBoxY;
                    this.painter.drawTextBox(this.layoutBoxX, this.layoutBoxY, this.layoutBoxWidth, this.layoutBoxHeight, 2, this.messageId, 0);
                    this.textBoxDirty = false;
                }

                this.painter.flushText(this.layers[this.activeBuffer]);
                break;
            case 3:
                if(!this.painter.atBottom) {
                    if(part == 0) {
                        this.drawShape(group, x, y);
                    } else if(this.blinkFrames[13] >= 0) {
                        this.drawFrame(group, x, y, this.blinkFrames[13], -1);
                    }
                }
                break;
            case 4:
                if(!this.painter.atTop) {
                    if(part == 0) {
                        this.drawShape(group, x, y);
                    } else if(this.blinkFrames[12] >= 0) {
                        this.drawFrame(group, x, y, this.blinkFrames[12], -1);
                    }
                }
                break;
            case 5:
                this.painter.drawStringById(x, y, 0, 98 + frameOffset);
                break;
            case 6:
                this.painter.drawStringById(x, y, 0, 102 + frameOffset);
                break;
            case 7:
                this.painter.drawStringById(x, y, 0, 106 + frameOffset);
        }

    }

  /**
   * Paints stage info layout 141. Kind 6, the stage title, shows on every screen except 12; the
   * other kinds show only on result screen 12.
   */
  private void paintStageInfoItem(int item, int part, int group, int x, int y) {
        if((item != 6 || this.currentScreen != 12) && (item == 6 || this.currentScreen == 12)) {
          switch(item) {
            case 0:
              if (part == 0) {
                painter.drawStringById(x, y, 0, 110);
                return;
              } else {
                if (part == 1) {
                  // A tick counts 100 ms here. Example: 4000 ticks are 400000 ms, shown as
                  // 00:06:40.
                  int secs = game.gameTicks * 100 / 1000 % 60;
                  int mins = game.gameTicks * 100 / 60000 % 60;
                  int hours = game.gameTicks * 100 / 3600000;
                  painter.drawText(x, y, 2,
                      (hours < 10 ? "0" : "") + hours + (mins < 10
                          ? ":0" : ":") + mins + (secs < 10 ? ":0" : ":") + secs, -1);
                  return;
                }
                if (part == 2 || part == 3 || part == 4 || part == 5
                    || part == 6) {
                  if (currentScreen == 12) {
                    this.drawGroup(group, x, y);
                  }
                }
                return;
              }
            case 1:
              if (part == 0) {
                painter.drawStringById(x, y, 1, 111);
                return;
              } else if (part == 1) {
                painter.drawText(x, y, 0, "" + game.sideStats[game.playerSide][5], -1);
              }
              return;
            case 2:
              painter.drawText(x, y, 2, "" + game.sideStats[game.playerSide][6], -1);
              return;
            case 3:
              if (part == 0) {
                painter.drawStringById(x, y, 1, 112);
                return;
              } else if (part == 1) {
                painter.drawText(x, y, 0, "" + game.sideStats[game.playerSide][7], -1);
              }
              return;
            case 4:
              painter.drawText(x, y, 2, "" + game.sideStats[game.playerSide][8], -1);
              return;
            case 5:
              if (part == 0) {
                painter.drawStringById(x, y, 0, 113);
                return;
              } else if (part == 1) {
                painter.drawText(x, y, 2, "" + game.sideStats[game.playerSide][9], -1);
              }
              return;
            case 6:
              if (part == 0) {
                // Mode title string 80+stage in the campaign or 87 for custom maps; the stage name
                // is string 88+stage or the stored map name.
                painter.drawStringById(x, y, 1, 80 + (playMode == 0 ? stage : 7));
                return;
              } else if (part == 1) {
                if (stage <= 6) {
                  painter.drawStringById(x, y, 1, 88 + stage);
                } else {
                  painter.drawText(x, y, 1, savedMapNames[stage-6-1], -1);
                }
              }
              return;
            case 7:
              if (part == 0) {
                painter.drawStringById(x, y, 0, 114);
                return;
              } else if (part == 1) {
                painter.drawText(x, y, 2,
                    "" + game.sideStats[game.playerSide][this.playMode == 0 ? 10 : 9], -1);
              }
              return;
          }
        }
    }

    /**
     * On gallery screen 62, loads image /rNN for the selected entry whenever the list changes,
     * labels holding three strings per entry; elsewhere it draws the stage intro animations.
     */
    private void drawImageItem(int item, int part, int group, int x, int y) {
        if(this.currentScreen == 62) {
            if(this.listDirty) {
                this.itemCount = this.labels.length / 3;

                try {
                    this.image = Image.createImage("/r" + (this.selected < 10?"0":"") + this.selected);
                } catch (Exception ex) {
                }

                this.listDirty = false;
            }

            if(item == 1) {
                switch(part) {
                    case 0:
                       painter.drawText(x, y, 1, labels[selected * 3],
                            -1);
                        break;
                    case 1:
                        drawImageRegion(this.layers[this.activeBuffer], this.image, 0, 0, this.image.getWidth() / 1, this.image.getHeight() / 1, x - this.image.getWidth() / 2 + 15, y - this.image.getHeight() / 2 + 10, 0);
                        break;
                    case 2:
                    case 3:
                        this.drawGroup(group, x, y);
                }
            }
        } else if(item == 0) {
            switch(part) {
                case 0:
                    this.drawGroup(group, x, y);
                    break;
                case 1:
                    switch(this.stageIntroStep) {
                        case 1:
                        case 2:
                        case 3:
                            this.drawFrame(294 + this.stageIntroStep - 1, x, y, this.stageIntroFrame, -1);
                            break;
                        case 4:
                            this.drawFrame(297 + this.stage, x, y, this.stageIntroFrame, -1);
                    }
            }
        }

    }

    /**
     * Paints the downloadable map list of layout 143: three rows, each with a highlight, three
     * text columns and a stored mark; part 3 shows '>' for flag 1 and text for flag 0.
     */
    private void paintMapListItem(int item, int part, int group, int x, int y) {
        switch(item) {
            case 0:
              painter.drawText(x, y, 1, statusText, -1);
                break;
            case 1:
            case 2:
            case 3:
                if(this.itemCount >= item) {
                    switch(part) {
                        case 0:
                            if(this.selected == this.firstVisible + item - 1) {
                                this.drawGroup(group, x, y);
                            }
                            break;
                        case 1:
                        case 2:
                        case 3:
                            if(part == 3 && this.slotFlags[this.firstVisible + item - 1] == 1) {
                                this.painter.drawText(x, y, 2, ">", 0);
                            } else if(part != 3 || this.slotFlags[this.firstVisible + item - 1] == 0) {
                                this.painter.drawText(x, y, part == 1?1:(part == 2?0:2), this.rowTexts[part - 1][this.firstVisible + item - 1], -1);
                            }
                            break;
                        case 4:
                            if(this.slotFlags[this.firstVisible + item - 1] >= 2) {
                                this.drawGroup(group, x, y);
                            }
                    }
                }
                break;
            case 4:
                if(this.firstVisible + this.visibleRows < this.itemCount) {
                    if(part == 0) {
                        this.drawShape(group, x, y);
                    } else if(this.blinkFrames[13] >= 0) {
                        this.drawFrame(group, x, y, this.blinkFrames[13], -1);
                    }
                }
                break;
            case 5:
                if(this.firstVisible > 0) {
                    if(part == 0) {
                        this.drawShape(group, x, y);
                    } else if(this.blinkFrames[12] >= 0) {
                        this.drawFrame(group, x, y, this.blinkFrames[12], -1);
                    }
                }
        }

    }

    /**
     * Paints the two soft keys: shown in play, on screens flagged in blob tables 90 and 91, or for
     * their first part when no menu backdrop is drawn. The right key's alternate picture appears
     * when there is nothing to cancel.
     */
    private void paintSoftKeyItem(int item, int part, int group, int x, int y) {
        switch(item) {
            case 0:
                if(this.game.gameState != 0 || (this.data[this.blobOffsets[90] + (this.currentScreen >> 3)] & 255 & 1 << (this.currentScreen & 7)) != 0 || !this.menuBackdropShown && part <= 0) {
                    if(part == 2) {
                        if(this.blinkFrames[14] >= 0) {
                            this.drawFrame(group, x, y, this.blinkFrames[14], -1);
                        }
                    } else {
                        this.drawGroup(group + (part == 1 && this.openPanel == -1 && this.game.gameState == 1?1:0), x, y);
                    }
                }
                break;
            case 1:
                if(this.game.gameState != 0 || (this.data[this.blobOffsets[91] + (this.currentScreen >> 3)] & 255 & 1 << (this.currentScreen & 7)) != 0 || !this.menuBackdropShown && part <= 0) {
                    if(part == 2) {
                        if(this.blinkFrames[15] >= 0) {
                            this.drawFrame(group, x, y, this.blinkFrames[15], -1);
                        }
                    } else {
                        this.drawGroup(group + (part == 1 && this.placementType < 0 && this.cursorStartCol < 0 && this.rallyBuilding == 0 && this.openPanel == -1 && this.game.gameState == 1 && this.selectionGroups[0][50] == 0?1:0), x, y);
                    }
                }
        }

    }

    /**
     * Paints order menu 145: a background sized by extraOrderCount, then per entry a highlight, an
     * icon (entry 3 shifted by moveDirection) and the key label from blob table 66.
     */
    private void paintOrderMenuItem(int item, int part, int group, int x, int y) {
        if(item != 15) {
            if(item == 0) {
                this.drawGroup(group + this.extraOrderCount, x, y);
            } else if(item <= this.extraOrderCount + 2) {
                switch(part) {
                    case 0:
                        if(item - 1 == this.selected) {
                            this.drawGroup(group, x, y);
                        }
                        break;
                    case 1:
                        this.drawShape(group + (item == 3?this.moveDirection:(byte)0), x, y);
                        break;
                    case 2:
                        this.painter.drawText(x, y, 0, "" + this.data[this.blobOffsets[66] + item - 1], item - 1 == this.selected?2:1);
                        break;
                    default:
                        return;
                }
            }
        }

    }

    /**
     * Paints the overview: the background rebuilt when stale, then the cursor group at its scaled
     * position, clipped to the map window.
     */
    final void drawOverviewScreen() {
        if(this.redrawMode != -1) {
            this.activeBuffer = 0;
            this.renderOverview();
        }

        activeBuffer = 1;
        layers[activeBuffer].drawImage(game.bufferImages[0], 0, 0, 0);
        setClipRect(layers[activeBuffer], 15 + offsetX + overviewLeft, 10 + offsetY + overviewTop, overviewWidth, overviewHeight);
        drawGroup(2034, overviewLeft + (overviewCursorCol - overviewFirstCol) * overviewScale - 200, overviewTop + (overviewCursorRow - overviewFirstRow) * overviewScale - 200);
        setClipRect(layers[activeBuffer], 0, 0, 500, 500);
    }

    /**
     * Builds the overview in buffer 0: the map behind, a frame around a window of at most 200 by
     * 280 pixels centred in 240 by 320, and one filled square per cell.
     */
    private void renderOverview() {
        redrawMode = 4;
        if (redrawMode != 4) {
            layers[1].drawImage(game.bufferImages[0],
                data[blobOffsets[12] + redrawMode * 2] * 20 * 1, data[blobOffsets[12] + redrawMode * 2 + 1] * 20 * 1,
                0);
            layers[0].drawImage(game.bufferImages[1], 0, 0, 0);
        } else {
            render(false);
            redrawMode = 4;
            if (exitRequested) {
                overviewCursorCol = board.originX + 4;
                overviewCursorRow = board.originY + board.mapExtent / 2;
                exitRequested = false;
            }
            // Example: 64 columns at scale 2 take 128 pixels, so the whole width shows and the
            // window starts 56 pixels in; 128 columns take 256, so the window is 200 wide and its
            // first column centres on the cursor, clamped to 0 to 28.
            if (board.mapWidth * overviewScale < 200) {
                overviewWidth = board.mapWidth * overviewScale;
                overviewFirstCol = 0;
            } else {
                overviewWidth = 200;
                overviewFirstCol = Battle.clamp(overviewCursorCol - overviewWidth / 2 / overviewScale, 0, board.mapWidth
                    - overviewWidth / overviewScale);
            }
            if (board.mapHeight * overviewScale < 280) {
                overviewHeight = board.mapHeight * overviewScale;
                overviewFirstRow = 0;
            } else {
                overviewHeight = 280;
                overviewFirstRow = Battle.clamp(overviewCursorRow - overviewHeight / 2 / overviewScale, 0, board.mapHeight
                    - overviewHeight / overviewScale);
            }
            overviewLeft = (240 - overviewWidth) / 2;
            overviewTop = (320 - overviewHeight) / 2;
            // Frame corners, then the frame edges
            drawGroup(2035, overviewLeft - 90, overviewTop - 60);
            drawGroup(2036, overviewLeft + overviewWidth - 90, overviewTop - 60);
            drawGroup(2037, overviewLeft + overviewWidth - 90, overviewTop + overviewHeight - 60);
            drawGroup(2038, overviewLeft - 90, overviewTop + overviewHeight - 60);
            for (int i = 0; i < overviewWidth; i += 20) {
                drawGroup(2039, overviewLeft + i - 90, overviewTop - 60);
            }
            for (int i = 0; i < overviewHeight; i += 20) {
                drawGroup(2040, overviewLeft + overviewWidth - 90, overviewTop + i - 60);
            }
            for (int i = 0; i < overviewWidth; i += 20) {
                drawGroup(2041, overviewLeft + i - 90, overviewTop + overviewHeight - 60);
            }
            for (int i = 0; i < overviewHeight; i += 20) {
                drawGroup(2042, overviewLeft - 90, overviewTop + i - 60);
            }
            layers[activeBuffer].setColor(1825);
            fillRect(layers[activeBuffer], 15 + offsetX + overviewLeft, 10 + offsetY + overviewTop, overviewWidth, overviewHeight);
        }
        setClipRect(layers[activeBuffer], 15 + offsetX + overviewLeft, 10 + offsetY + overviewTop, overviewWidth, overviewHeight);
        int paintStartX = redrawMode == 1 ? overviewLeft + overviewWidth - 20 : overviewLeft;
        int paintEndX = redrawMode == 0 ? overviewLeft + 20 : overviewLeft + overviewWidth;
        int paintStartY = redrawMode == 3 ? overviewTop + overviewHeight - 20 : overviewTop;
        int paintEndY = redrawMode == 2 ? overviewTop + 1 : overviewTop + overviewHeight;
        int drawX = 0;
        int drawLength = 0;
        byte drawPattern = -1;
        int drawType = -1;
        // Cells of the same colour in a row are merged into one filled run
        for (int paintY = paintStartY; paintY < paintEndY; paintY += overviewScale) {
            for (int paintX = paintStartX; paintX < paintEndX; paintX += overviewScale) {
                // Unexplored cells become -101. Explored cells out of sight hide unseen buildings
                // as 0 and use colour set 3 (tables 76 to 78) instead of 73 to 75.
                short tile = occupancy[overviewFirstRow + (paintY - overviewTop) / overviewScale][overviewFirstCol
                    + (paintX - overviewLeft) / overviewScale];
                int fogType = 0;
                if (game.fogMode < 2) {
                    if (((game.fogMasks[0][(overviewFirstCol + (paintX - overviewLeft) / overviewScale) >> 5][overviewFirstRow
                        + (paintY - overviewTop) / overviewScale] >> ((overviewFirstCol + (paintX - overviewLeft) / overviewScale) & 31)) & 1) == 0) {
                        tile = -101;
                    } else if (((game.fogMasks[1][(overviewFirstCol + (paintX - overviewLeft) / overviewScale) >> 5][overviewFirstRow
                        + (paintY - overviewTop) / overviewScale] >> ((overviewFirstCol + (paintX - overviewLeft) / overviewScale) & 31)) & 1) == 0) {
                        if (-tile >= 1 && -tile <= 100 && ((unitData[6060 + -tile] >> 1) & 1) == 0) {
                            tile = 0;
                        }
                        fogType = 3;
                    }
                }
                if (game.fogMode == 2) {
                    if (((game.singleFogMask[(overviewFirstCol + (paintX - overviewLeft) / overviewScale) >> 5][overviewFirstRow
                        + (paintY - overviewTop) / overviewScale] >> ((overviewFirstCol + (paintX - overviewLeft) / overviewScale) & 31)) & 1) == 0) {
                        tile = -101;
                    }
                }
                // The colour class is the first of 15 thresholds in table 3 that the code does not
                // exceed; blob table 79 gives its pattern for run merging.
                for (int i = 0; i < 15; i++) {
                    if (tile <= tableValues[tableOffsets[3] + i]) {
                        // In the last column the run is closed: extended by this cell when it
                        // matches, otherwise flushed with this cell filled alone.
                        if (paintX >= paintEndX - overviewScale) {
                            if (drawPattern == data[blobOffsets[79] + i] && drawType == fogType) {
                                drawLength++;
                                fillRect(layers[activeBuffer], 15 + offsetX + drawX, 10 + offsetY + paintY, drawLength * overviewScale, overviewScale);
                            } else {
                                fillRect(layers[activeBuffer], 15 + offsetX + drawX, 10 + offsetY + paintY, drawLength * overviewScale, overviewScale);
                                layers[activeBuffer].setColor(data[blobOffsets[73 + fogType] + i] & 0xff, data[blobOffsets[74 + fogType] + i] & 0xff,
                                    data[blobOffsets[75 + fogType] + i] & 0xff);
                                fillRect(layers[activeBuffer], 15 + offsetX + paintX, 10 + offsetY + paintY, overviewScale, overviewScale);
                            }
                            drawLength = 0;
                            drawPattern = -1;
                        } else {
                            if (drawPattern == data[blobOffsets[79] + i] && drawType == fogType) {
                                drawLength++;
                            } else {
                                if (drawLength > 0) {
                                    fillRect(layers[activeBuffer], 15 + offsetX + drawX, 10 + offsetY + paintY, drawLength * overviewScale, overviewScale);
                                }
                                drawLength = 1;
                                drawPattern = data[blobOffsets[79] + i];
                                drawX = paintX;
                                drawType = fogType;
                                layers[activeBuffer].setColor(data[blobOffsets[73 + fogType] + i] & 0xff, data[blobOffsets[74 + fogType] + i] & 0xff,
                                    data[blobOffsets[75 + fogType] + i] & 0xff);
                            }
                        }
                        break;
                    }
                }
            }
        }
        // A grid group is laid every 20 pixels, aligned to the first cell shown.
        for (int paintY = paintStartY - overviewFirstRow * overviewScale % 20; paintY < paintEndY; paintY += 20) {
            for (int paintX = paintStartX - overviewFirstCol * overviewScale % 20; paintX < paintEndX; paintX += 20) {
                drawGroup(2043, paintX, paintY);
            }
        }
        setClipRect(layers[activeBuffer], 0, 0, 500, 500);
        redrawMode = -1;
    }

	/**
	 * Draws a menu screen: backdrop group 2106, or the battle map behind screens flagged in blob
	 * table 87 and behind descriptions from message 85 on; then the stage intro, the transition or
	 * the screen's layout, and the soft keys.
	 */
	final void render()
	{
		
		if(redrawMode != -1)
		{
			activeBuffer = 0;
			
			if((data[blobOffsets[87] + (currentScreen >> 3)] & 1 << (currentScreen & 0x07)) == 0 && (currentScreen != 2 || messageId < 85)) 
			{
				drawGroup(2106, 0, 0);
				menuBackdropShown = true;
			} 
			else 
			{
				render(false);
				menuBackdropShown = false;
			}
			
			redrawMode = -1;
		}
		
		activeBuffer = 1;
		layers[activeBuffer].drawImage(game.bufferImages[0], 0, 0, 0);
		

		if(stageIntroFrame >= 0)
			if(stageIntroStep == 0) drawFrame(293, 0, 0, stageIntroFrame, -1);
			else if(stage == 0) drawGroup(2193, 0, 0);
		
		if(currentAnim >= 0) drawFrame(currentAnim, 120, 160, currentAnimFrame, -1);
		else {
			
			if(currentScreen == 12 || currentScreen == 9) drawLayout(141, 120, 160, 1, 0);
			else if(currentScreen == 46) drawLayout(138, 120, 160, 1, 0);
			else if(currentScreen == 62 || currentScreen == 16) drawLayout(142, 120, 160, 1, 0);
            else if(currentScreen == 18) {
                drawLayout(140, 120, 160, 1, 0);
            } else if(currentScreen == 8) {
                drawLayout(143, 120, 160, 1, 0);
            }else if((data[blobOffsets[89] + (currentScreen >> 3)] & 1 << (currentScreen & 0x07)) == 0) 
			{
				textPageShown = false;
                
				drawLayout(139, 120, 160, 1, 0);
                
				// Selection bar group 1887 plus max((width-40)/10, 0), so a 75-pixel item uses
				// 1890; it sits at the selected row and follows the slide by 6 pixels.
				drawGroup(1887 + Math.max((selectedTextWidth - 40) / 10, 0), 30, listTop + (selected - firstVisible) * 12 + 6 * selectionSlide + 3 - 2 - 60);
			}
			else 
			{
				textPageShown = true;
				drawLayout(139, 120, 160, 1, 0);
			}
		}
		
		drawLayout(144, 0, 320, 1, 0);
	}

	
	/**
	 * Every footprint cell must be empty and, in fog modes below 2, explored and in sight (lit in
	 * the single mask for mode 2); inBuildRange from checkBuildRange decides last.
	 */
	private boolean canPlaceAt(int leftCol, int topRow, int typeId) 
	{
		for(int y = topRow; y < topRow + game.tileData[19][typeId]; y++) {
			for(int x = leftCol; x < leftCol + game.tileData[18][typeId]; x++)
            {
                
				if(occupancy[y][x] != 0 || (game.fogMode < 2
                        && ((game.fogMasks[0][x >> 5][y]>>(x & 0x1f)&1)==0
                            || (game.fogMasks[1][x >> 5][y]>>(x & 0x1f)&1)==0))
						|| game.fogMode == 2 && (game.singleFogMask[x >> 5][y]>>(x & 0x1f)&1)==0) return false;
             
            }
        }
		return inBuildRange;
	}

	/**
	 * Creates a building in the first free slot (hit points 0) of the player's 50 ids. Returns
	 * false at 50 objects or when no slot is free.
	 */
	final boolean placeBuilding(byte type, int leftCol, int topRow, int player, int power, boolean fullyBuilt) {
		byte nextUnit;
		
		if(game.sideStats[player][1] >= 50) return false;
		
		for(nextUnit = (byte)(player * 50 + 1); nextUnit <= (player + 1) * 50; nextUnit++)
			if(unitData[5454 + nextUnit] == 0) {
				unitData[6363 + nextUnit] = (byte)leftCol;
				unitData[6464 + nextUnit] = (byte)topRow;
				// Centre and rally cells follow from the footprint: a 3 by 2 building at (10,5)
				// gets centre (11,6) and rally point (12,7), just below its right edge.
				unitData[5252 + nextUnit] = (byte)(leftCol + game.tileData[18][type] / 2);
				unitData[5353 + nextUnit] = (byte)(topRow + game.tileData[19][type] / 2);
				unitData[6161 + nextUnit] = (byte)(unitData[6363 + nextUnit] + game.tileData[18][type] - 1);
				unitData[6262 + nextUnit] = (byte)(unitData[6464 + nextUnit] + game.tileData[19][type]);
				unitData[5656 + nextUnit] = type;
				// Level objects start complete; player builds start at a tenth of maximum hit
				// points with the construction bit set.
				if(fullyBuilt) {
					unitData[5454 + nextUnit] = data[blobOffsets[59] + type];
					unitData[6060 + nextUnit] = 0;
				} else {
					unitData[5454 + nextUnit] = (byte)((data[blobOffsets[59] + type] & 0xff) / 10);
					unitData[6060 + nextUnit] = 1;
				}
				unitData[6565 + nextUnit] = unitData[5959 + nextUnit] = unitData[5757 + nextUnit] = unitData[7070 + nextUnit] = 0;
				unitData[6868 + nextUnit] = unitData[6767 + nextUnit] = -1;
				unitData[6666 + nextUnit] = (byte)power;
				unitData[5858 + nextUnit] = game.nextSerial;
				unitData[6969 + nextUnit] = -1;
				unitData[5555 + nextUnit] = 0;
				game.nextSerial++;
				for(int y2 = topRow; y2 < topRow + game.tileData[19][type]; y2++)
                {
                    
					for(int x2 = leftCol; x2 < leftCol + game.tileData[18][type]; x2++)
                    {
                        
					  // Every footprint cell gets the negative id.
					  occupancy[y2][x2] = (short)(byte)-nextUnit;
                      
                      
                    }
                }
				game.sideStats[player][1]++;
				// The player's own building ends placement mode and, in fog mode 2, lights a
				// circle around it.
				if(player == game.playerSide) {
					placementType = -1;
					if(game.fogMode == 2)
						board.fillCircle(unitData[5252 + nextUnit], unitData[5353 + nextUnit], board.radiusTable[type]);
				}
				board.insertBucket(-nextUnit);
				board.updatePower(player);
				if(player == game.aiSide && data[blobOffsets[94] + type] % 3 == 0) board.handCounts[power]++;
				// A building touching the view forces a full repaint.
				if(leftCol + game.tileData[18][type] > board.originX && topRow + game.tileData[19][type] > board.originY && leftCol < board.originX + 8 && topRow < board.originY + board.mapExtent) redrawMode = 4;
				return true;
			}
		
		return false;
	}

	
	
	
	// Reading script
	final void runScript() // [ size[4] command[1] ... ] x comands
	{
		// Handlers that switch screen clear busy, which stops the loop; scriptCommandIndex and
		// scriptPos are kept, so the next call resumes at the following command.
		busy = true;
		
		
        // With no commands left the response is dropped.
        if(scriptCommandIndex >= scriptCommandCount) { serverConnection.response = null; return; }
		
		while(scriptCommandIndex < scriptCommandCount && busy)
		{
			// Each command starts with a 4-byte length that counts the command byte, then the
			// command byte; the remaining length is skipped after the handler.
			commandLen = // size
				(serverConnection.response[scriptPos++] & 0xff) << 24 | 
				(serverConnection.response[scriptPos++] & 0xff) << 16 | 
				(serverConnection.response[scriptPos++] & 0xff) << 8 | 
				serverConnection.response[scriptPos++] & 0xff;
			
			byte comand = serverConnection.response[scriptPos++]; // comand
			commandLen--;
			
			switch(comand)
			{
			case 0:
				readStateBlock();
				break;
			case 1:
				readServerInfo();
				break;
			case 3:
				setDifficulty();
				break;
			case 4:
				setCounter();
				break;
			case 5:
				readServerText();
				break;
			case 6:
				readScoreTableUrl();
				break;
			case 20:
				readMapList();
				break;
			case 21:
				storeDownloadedMap();
				break;
			}
			
			// command 0 is read twice: first pass with mode 0, then again with mode 1 or 2
			if(comand == 0 && (mode & 1) == 0) {
				mode = (byte)((mode & 1) + 1);
				scriptCommandIndex--;
				scriptPos -= 5;
			} else {
				scriptPos += commandLen;
			}
			scriptCommandIndex++;
		}
		
		if(busy)
		{
			showScreen(returnScreen, false);
			selected = returnSelection;
		}
	}

	private void readMapList()
	{
		int count = serverConnection.response[scriptPos];
		statusText = "";
		for(int i = 0; i < count; i++)
			statusText = statusText + (char)(serverConnection.response[scriptPos + 1 + i] & 0xff);
		count++;
		
		downloadMapCount = Math.min(serverConnection.response[scriptPos + count++], downloadMapIds.length);
		for(int i = 0; i < downloadMapCount; i++) {
			downloadMapIds[i] = (short)((serverConnection.response[scriptPos + count] & 0xff) << 8 | serverConnection.response[scriptPos + count + 1] & 0xff);
			slotFlags[i] = serverConnection.response[scriptPos + count + 2];
			count += 3;
			for(int i2 = 0; i2 < 3; i2++) {
				byte len = serverConnection.response[scriptPos + count++];
				rowTexts[i2][i] = "";
				for(int i3 = 0; i3 < len; i3++)
					rowTexts[i2][i] = rowTexts[i2][i] + (char)(serverConnection.response[scriptPos + count + i3] & 0xff);
				count += len;
			}
			if(slotFlags[i] > 0)
				for(int i2 = 0; i2 < MAX_SLOTS; i2++)
					if(downloadMapIds[i] == savedMapIds[i2]) {
						slotFlags[i]++;
						break;
					}
		}
		
		currentScreen = 6;
		showScreen(8, true);
		busy = false;
	}

	private void storeDownloadedMap()
	{
		short status = (short)(serverConnection.response[scriptPos] << 8 | serverConnection.response[scriptPos + 1] & 0xff);
		String Name = "";
		int len = serverConnection.response[scriptPos + 2];
		for(int i = 0; i < len; i++)
			Name = Name + (char)(serverConnection.response[scriptPos + 3 + i] & 0xff);
		int codeSize = 
			(serverConnection.response[scriptPos + 3 + len] & 0xff) << 24 | 
			(serverConnection.response[scriptPos + 4 + len] & 0xff) << 16 | 
			(serverConnection.response[scriptPos + 5 + len] & 0xff) << 8 | 
			serverConnection.response[scriptPos + 6 + len] & 0xff;
		boolean added = false;
		for(int i = 0; i < MAX_SLOTS; i++)
			if(savedMapIds[i] < 0) {
				added = false;
				try {
					String rsName = i < 10 ? "aow210" + i : "aow21" + i;
					try {
						RecordStore.deleteRecordStore(rsName);
					} catch(Exception e) { }
					recordStore = RecordStore.openRecordStore(rsName, true);
					
					ByteArrayOutputStream bas = new ByteArrayOutputStream();
					output = new DataOutputStream(bas);
					output.writeShort(codeSize);
					for(int i2 = 0; i2 < codeSize; i2++)
						output.writeByte(serverConnection.response[scriptPos + 7 + len + i2]);
					byte buffer[] = bas.toByteArray();
					output.close();
					recordStore.addRecord(buffer, 0, buffer.length);
					
					
					recordStore.closeRecordStore();
					added = true;
				} catch(Exception e) {
					try {
						recordStore.closeRecordStore();
					} catch(Exception notOpen) { }
				}
				if(added) {
					savedMapIds[i] = status;
					savedMapNames[i] = Name;
					saveMain();
					currentScreen = -1;
					showScreen(55, true);
					busy = false;
					return;
				}
				break;
			}
		
		
		currentScreen = -1;
		showScreen(56, true);
		busy = false;
	}

    private void readStateBlock() {
        int dataPointer = 0;

        this.game.tariffVariant = this.serverConnection.response[this.scriptPos + dataPointer++];
        byte textLines = (byte)(this.serverConnection.response[this.scriptPos + dataPointer++] & 255);
        if (this.mode == 0) {
            this.game.operatorNames = new String[textLines];
        }

        for (int i = 0; i < textLines; i++) {
            if (this.mode == 0) {
                this.game.operatorNames[i] = "";
            }

            byte textLength = this.serverConnection.response[this.scriptPos + dataPointer++];

            int matched;
            for (matched = 0; matched < textLength; matched++) {
                if (this.mode == 0) {
                    this.game.operatorNames[i] = this.game.operatorNames[i] + (char)(this.serverConnection.response[this.scriptPos + dataPointer++] & 255);
                } else {
                    ++dataPointer;
                }
            }

            boolean matched1 = this.mode == 1 && i == this.game.operatorIndex;
            if (matched1) {
                for (int j = 0; j < 5; j++) {
                    this.game.textFlags[j] = 0;
                }
            }

            int entryCount = this.serverConnection.response[this.scriptPos + dataPointer++];

            for (int b = 0; b < entryCount; b++) {
                byte slot = this.serverConnection.response[this.scriptPos + dataPointer++];
                boolean slotInRange = matched1 && slot >= 0 && slot < this.game.textFlags.length;

                for (int j = 0; j < 4; j++) {
                    boolean cellInRange = slotInRange && slot < this.game.textGrid[j].length;
                    if (cellInRange) {
                        this.game.textGrid[j][slot] = "";
                    }

                    int partLength = this.serverConnection.response[this.scriptPos + dataPointer++];

                    for (int k = 0; k < partLength; k++) {
                        if (cellInRange) {
                            this.game.textGrid[j][slot] = this.game.textGrid[j][slot] + (char)(this.serverConnection.response[this.scriptPos + dataPointer++] & 0xFF);
                        } else {
                            ++dataPointer;
                        }
                    }
                }

                if (slotInRange) {
                    this.game.textFlags[slot] = this.serverConnection.response[this.scriptPos + dataPointer++];
                } else {
                    ++dataPointer;
                }
            }
        }

        if (this.mode == 2)
        {
            for (int a = 0; a < textLines; a++) {
                boolean matched = a == this.game.operatorIndex;
                int count = ((this.serverConnection.response[this.scriptPos + dataPointer++] & 255) << 8) + (this.serverConnection.response[this.scriptPos + dataPointer++] & 255);
                int room = matched ? this.glyphRoom(this.painter.glyphBounds[1][126]) : 0;

                for (int b = 0; b < count; b++) {
                    if (matched && b < room) {
                        this.painter.glyphCodes[1][b + this.painter.glyphBounds[1][126]] = this.data[this.blobOffsets[133] + (this.serverConnection.response[this.scriptPos + dataPointer] & 255)];
                        this.painter.glyphAttrs[1][b + this.painter.glyphBounds[1][126]] = this.data[this.blobOffsets[134] + (this.serverConnection.response[this.scriptPos + dataPointer++] & 255)];
                    } else {
                        ++dataPointer;
                    }
                }

                if (matched) {
                    this.painter.glyphBounds[1][126] += Math.min(count, room);
                    break;
                }
            }
        }

        if (this.mode == 0) {
            this.currentScreen = -1;
            this.showScreen(52, true);
            this.busy = false;
        } else if (this.mode == 1) {
            this.saveMain();
        }

    }

	private void setDifficulty()
	{
		if(hasFocus) return;
		level = Math.min(Options.getDifficulty() + ((serverConnection.response[scriptPos + 0] >> 6 & 0x01) != 0 ? 2 : (serverConnection.response[scriptPos + 0] >> 7 & 0x01) != 0 ? 1 : 0), 2);
		
		saveMain();
	}

	private void setCounter()
	{
		counterValue = 
			(serverConnection.response[scriptPos + 0] & 0xff) << 24 | 
			(serverConnection.response[scriptPos + 1] & 0xff) << 16 | 
			(serverConnection.response[scriptPos + 2] & 0xff) << 8 | 
			serverConnection.response[scriptPos + 3] & 0xff;
		
		saveMain();
	}

	private void readServerText() 
	{
		int currByte = 0;
		
		nameText = "";
		int textLen = serverConnection.response[scriptPos + 0];
		
		for(int c = 0; c < textLen; c++)
			nameText = nameText + (char)(serverConnection.response[scriptPos + 1 + c] & 0xff);
		
		currByte += textLen + 1;
		
		int dataLen = ((serverConnection.response[scriptPos + currByte] & 0xff) << 8) + (serverConnection.response[scriptPos + currByte + 1] & 0xff);
		
		
		currByte += 2;
		
		int stored = Math.min(dataLen, glyphRoom(painter.glyphBounds[1][125]));
		for(int i = 0; i < stored; i++)
		{
			painter.glyphCodes[1][i + painter.glyphBounds[1][125]] = data[blobOffsets[133] + (serverConnection.response[scriptPos + currByte + i] & 255)];
			painter.glyphAttrs[1][i + painter.glyphBounds[1][125]] = data[blobOffsets[134] + (serverConnection.response[scriptPos + currByte + i] & 255)];
		}
		
		painter.glyphBounds[1][126] = (short)(painter.glyphBounds[1][125] + stored);
		
		
		showScreen(49, true);
		busy = false;
	}

	private void readServerInfo()
	{
		infoText = "";
		
		int currByte = 0;
		
		int dataLen = serverConnection.response[scriptPos + currByte + 0] & 255;
		
		int stored = Math.min(dataLen, glyphRoom(painter.glyphBounds[1][125]));
		for(int i = 0; i < stored; i++)
		{
			painter.glyphCodes[1][i + painter.glyphBounds[1][125]] = data[blobOffsets[133] + (serverConnection.response[scriptPos + currByte + 1 + i] & 255)];
			painter.glyphAttrs[1][i + painter.glyphBounds[1][125]] = data[blobOffsets[134] + (serverConnection.response[scriptPos + currByte + 1 + i] & 255)];
		}
		
		painter.glyphBounds[1][126] = (short)(painter.glyphBounds[1][125] + stored);
		
		
		currByte += 1 + dataLen;
		
		int txtlen = serverConnection.response[scriptPos + currByte] & 255;
		
		currByte++;
		
		
		for(int i = 0; i < txtlen; i++) infoText = infoText + (char)(serverConnection.response[scriptPos + currByte + i] & 255);
		
		
		showScreen(51, true);
		busy = false;
	}

	private int glyphRoom(int start)
	{
		int capacity = Math.min(painter.glyphCodes[1].length, painter.glyphAttrs[1].length);
		return start < 0 ? 0 : Math.max(0, capacity - start);
	}

	private void readScoreTableUrl()
	{
		String readings = "";
		int textLen = serverConnection.response[scriptPos + 0] & 255;
		for(int i = 0; i < textLen; i++)
			readings = readings + (char)(serverConnection.response[scriptPos + 1 + i] & 255);
		scoreTableUrl = readings;
		
		
		showScreen(40, true);
		busy = false;
	}

	private void handleDumpLoad() {
		switch(game.lastKey) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			loadMode = game.lastKey;
			if(serverConnection.state != null) {
				savedCampaignStage = serverConnection.state[0];
				reachedStage = serverConnection.state[1];
				savedCustomStage = serverConnection.state[2];
				level = serverConnection.state[3];
				
				game.detailLevel = serverConnection.state[4];
				campaignDifficulty = serverConnection.state[5];
				customDifficulty = serverConnection.state[6];
				
				applyDetailLevel(-1, game.detailLevel);
			}
			freshStart = false;
			resetLevel();
			loadSaveData();
			game.gameState = 1;
			
			redrawMode = 4;
			
			System.out.println("DUMP LOAD " + loadMode);
			// falls through: the dump is cleared after loading
		case 11:
			loadMode = -2;
			System.out.println("DUMP CLEAR");
			break;
		}
	}

	private void handleBugLoad() {
		switch(game.lastKey) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			bugCode = bugCode * 10 + game.lastKey;
			System.out.println("BUGLOAD ADD TO " + bugCode);
			break;
		case 10:
			System.out.println("BUGLOAD " + bugCode);
			serverConnection.bugMode = 4;
			serverConnection.bugValue = bugCode;
			serverConnection.fetchDump((byte)1);
			
			while(serverConnection.connState == 1) MainCanvas.sleepMillis(10);
			// falls through: the code is cleared once sent
		case 11:
			bugCode = -1;
			game.lastKey = -1;
			System.out.println("BUGLOAD CLEAR");
			break;
		}
	}

	final void checkCheatCode() {
		byte[] keySequence = {3, 7, 9, 7};
		if(keyStep >= keySequence.length) {
			keyStep = 0;
			switch(game.lastKey) {
			case 1:
				game.playerInvulnerable = !game.playerInvulnerable;
				break;
			case 3:
				game.mapRevealed = !game.mapRevealed;
				if(game.fogMode < 2) {
					int y;
					for(y = 0; y < 4; y++) {
						for(int x = 0; x < 128; x++) {
							game.fogMasks[1][y][x] = -1;
							game.fogMasks[0][y][x] = -1;
						}
					}
				}
				if(game.fogMode == 2)
					for(int y = 0; y < 4; y++)
						for(int x = 0; x < 128; x++)
							game.singleFogMask[y][x] = -1;
				break;
			case 7:
				game.sideStats[game.playerSide][4] = (short)Battle.clamp(game.sideStats[game.playerSide][4] + 5000, 0, 30000);
				break;
			case 9:
				board.battleResult = 1;
				board.resultDelay = 50;
				break;
			}
			game.lastKey = -1;
		} else {
			if(keySequence[keyStep] != game.lastKey)
				keyStep = 0;
			if(keySequence[keyStep] == game.lastKey)
				keyStep++;
		}
	}

	private void computeCheck()
	{
		int	flaggie = game.accumulator + game.spareByte + game.phaseByte ^ data[blobOffsets[0] + 38];	
		
		for(int i2 = 0; i2 < 8; i2++)
			flaggie = (flaggie & 1) | flaggie >> 1;
		
		level += 1 - flaggie;
	}

	// writes each value as a numBits-wide field to output
	private void packBits(boolean[] in1, byte[] in2, short[] in3, int[] in4, int numBits, int startPos, int count, int valueOffset) 
	{
		try
		{
			for(bitPos = startPos; bitPos < startPos + count; bitPos++) 
			{
				bitBuffer <<= numBits;
				bitCount += numBits;
				if(in1 != null) 
				{
					if(in1[bitPos]) bitBuffer++;
				}
				else if(in2 != null)
				{
					bitBuffer += in2[bitPos] + valueOffset;
				}
				else if(in3 != null) 
				{
					bitBuffer += in3[bitPos] + valueOffset;
				}
				else if(in4 != null) 
				{
					bitBuffer += in4[bitPos] + valueOffset;
				}
				
				if(bitCount >= 32 || bitPos == startPos + count - 1) 
					while(bitCount >= 8) 
					{
						output.write((int)(bitBuffer >> (bitCount - 8)));
						bitCount -= 8;
					}
			}
		}
		catch(Exception e) 
		{

		}
	}

	// reads numBits-wide fields from input into the given array
	private void unpackBits(boolean[] out1, byte[] out2, short[] out3, int[] out4, int numBits, int startPos, int count, int valueOffset)
	{
		try 
		{
			bitMask = 1;
			for(bitPos = 0; bitPos < numBits; bitPos++) {
				bitMask *= 2;
			}
			bitMask--;
			for(bitPos = startPos; bitPos < startPos + count; bitPos++) {
				
				while(bitCount < numBits) {
					bitBuffer <<= 8;
					bitBuffer += input.read();
					bitCount += 8;
				}
				
				bitValue = (int)(bitBuffer >> (bitCount - numBits) & bitMask);
				bitValue -= valueOffset;
				if(out1 != null) {
					if(bitValue > 0) out1[bitPos] = true;
					else out1[bitPos] = false;
				} else if(out2 != null) {
					out2[bitPos] = (byte)bitValue;
				} else if(out3 != null) {
					out3[bitPos] = (short)bitValue;
				} else if(out4 != null) {
					out4[bitPos] = bitValue;
				}


				bitCount -= numBits;
			}
		} catch(Exception e) {
			return;
		}
	}

	private void loadCustomMap(int slot) {
		try
		{
		
            String rsName = "aow21" + (slot < 10 ? "0" + slot : slot);
            recordStore = RecordStore.openRecordStore(rsName, true); // loadfile
            if(recordStore.getNumRecords() > 0)
                {
                    byte buffer[] = recordStore.getRecord(1);
                    try
                        {
                            ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
                            input = new DataInputStream(bis);
                            short codeSize = input.readShort();
                            for(int i = 0; i < codeSize; i++)
                                game.fileData[i] = input.readByte();
                        } catch(Exception e)
                    {

                    }
                    if(input != null)
                        input.close();
                }
            recordStore.closeRecordStore();
            return;
        } catch(Exception rse) {
            return;
        }
        
    }

    // Saving and loading of the game state to and from record stores.

	// Saves the checkpoint time and the reload count (record store "aow213").
	private void saveCheckpoint() {
		try {
			recordStore = RecordStore.openRecordStore("aow213", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			output = new DataOutputStream(baos);
			output.writeInt(checkpointTime);
			output.writeInt(reloadCount);

			byte data[] = baos.toByteArray();
			output.close();
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, data, 0, data.length);
			} else {
				recordStore.addRecord(data, 0, data.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception notOpen) { /* nothing to do */ }
		}
	}

	private void loadCheckpoint() {
		try {
			boolean flgNotReset = true;
			recordStore = RecordStore.openRecordStore("aow213", true);
			if(recordStore.getNumRecords() > 0) {
				byte data[] = recordStore.getRecord(1);
				try {
					ByteArrayInputStream bais = new ByteArrayInputStream(data);
					input = new DataInputStream(bais);
					checkpointTime = input.readInt();
					reloadCount = input.readInt();
				} catch (Exception e) { flgNotReset = false; }
				if (null != input) {
					input.close();
				}
			} else {
				flgNotReset = false;
			}
			recordStore.closeRecordStore();
			if(flgNotReset == false) {
				checkpointTime = 0;
				reloadCount = 0;
			}
		} catch (Exception e) { /* nothing to do */ }
	}

	//==========================================================
	// Game Save
	//==========================================================
	private void saveMain() {
		try {
			recordStore = RecordStore.openRecordStore("aow212", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			output = new DataOutputStream(baos);
			output.writeInt(counterValue);
			output.writeInt(game.appInfo.keyCode);
			output.writeByte(game.tariffVariant);
			output.writeByte(game.operatorIndex);
			output.writeByte(savedCampaignStage);
			output.writeByte(reachedStage);
			output.writeByte(bestStage);
			output.writeByte(savedCustomStage);
			output.writeByte(level);
			output.writeBoolean(hintsEnabled);

			output.writeByte(game.detailLevel);
			output.writeByte(campaignDifficulty);
			output.writeByte(customDifficulty);
			output.writeShort(game.sideStats[game.playerSide][10]);

			for(int i = 0; i < MAX_SLOTS; i ++) {
				output.writeShort(savedMapIds[i]);
				if(savedMapIds[i] >= 0) {
					output.writeByte(savedMapNames[i].length());
					for(int j = 0; j < savedMapNames[i].length(); j ++) {
						output.writeByte((byte)savedMapNames[i].charAt(j));
					}
				}
			}
			output.write(nameBuffer);
			output.writeByte(nameIndex);
			output.writeLong(timestamp);

			output.writeByte(2); // version

			// text entries, XOR-masked with the salt
			int saveNum = 0;
			{
				for(int j = 0; j < 5; j ++) {
					if(game.textFlags[j] <= 0) continue;
					saveNum ++;
				}
			}

			output.writeByte(saveNum);
			saltOffset = 0;
			for(int j = 0; j < 5; j ++) {
				if(game.textFlags[j] <= 0) continue;
				writeXorByte(j);
				for(int i = 0; i < 4; i ++) {
					writeXorByte(game.textGrid[i][j].length());
					for(int k = 0; k < game.textGrid[i][j].length(); k ++){
						writeXorByte(game.textGrid[i][j].charAt(k));
					}
					writeXorByte(game.textFlags[j]);
				}
			}
			output.writeByte(wonCustomStage);

			output.writeShort(game.sideStats[game.playerSide][9]);
			output.writeInt(game.buildNumber);

			byte data[] = baos.toByteArray();
			output.close();
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, data, 0, data.length);
			} else {
				recordStore.addRecord(data, 0, data.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception notOpen) { /* nothing to do */ }
		}
	}

	private void writeXorByte(int data) {
		try {
			output.writeByte(data ^ salt[saltOffset]);
			saltOffset = (saltOffset + 1) % salt.length;
		} catch (Exception e) { /* nothing to do */ }
	}

	private int readXorByte() {
		int result = 0;
		try {
			result = (input.readByte() ^ salt[saltOffset]);
			saltOffset = (saltOffset + 1) % salt.length;
		} catch (Exception e) { /* nothing to do */ }
		return result;
	}

	//==========================================================
	// Game Load
	//==========================================================
	final void loadMain() {
		try {
			boolean flgNotReset = true;
			int version = 0;
			int savedLevelNumber = 0;
			recordStore = RecordStore.openRecordStore("aow212", true);
			if(recordStore.getNumRecords() > 0) {
				byte data[] = recordStore.getRecord(1);
				try {
					ByteArrayInputStream bais = new ByteArrayInputStream(data);
					input = new DataInputStream(bais);
					counterValue = input.readInt();
					game.appInfo.keyCode = input.readInt();
					game.tariffVariant = input.readByte();
					game.operatorIndex = input.readByte();
					savedCampaignStage = input.readByte();
					reachedStage = input.readByte();
					bestStage = input.readByte();
					savedCustomStage = input.readByte();
					level = input.readByte();
					hintsEnabled = input.readBoolean();

					game.detailLevel = input.readByte();
					campaignDifficulty = input.readByte();
					customDifficulty = input.readByte();
					game.sideStats[game.playerSide][10] = input.readShort();

					for(int i = 0; i < MAX_SLOTS; i ++) {
						savedMapIds[i] = input.readShort();
						if(savedMapIds[i] >= 0) {
							byte len = input.readByte();
							savedMapNames[i] = "";
							for(int j = 0; j < len; j ++) {
								savedMapNames[i] += (char)(input.readByte() & 0xFF);
							}
						}
					}
					input.read(nameBuffer);
					nameIndex = input.readByte();

					timestamp = input.readLong();

					try {
						version = input.readByte();
						if(version >= 1) {
							int saveNum = input.readByte();
							saltOffset = 0;
							for(int i = 0; i < 5; i ++) game.textFlags[i] = 0;
							for(int j = 0; j < saveNum; j ++) {
								int idx = readXorByte();
								int len;
								for(int i = 0; i < 4; i ++) {
									len = readXorByte();
									game.textGrid[i][idx] = "";
									for(int k = 0; k < len; k ++){
										game.textGrid[i][idx] += (char)readXorByte();
									}
									game.textFlags[idx] = (byte)readXorByte();
								}
							}
						}

						wonCustomStage = input.readByte();
						game.sideStats[game.playerSide][9] = input.readShort();
						savedLevelNumber = input.readInt();
					} catch (Exception e) { /* nothing to do */ }
				} catch (Exception e) { flgNotReset = false; }
				if (null != input) {
					input.close();
				}
			} else {
				flgNotReset = false;
			}
			if(flgNotReset == true) {
				flgNotReset = game.appInfo.applyKey(game.appInfo.keyCode);
			}
			recordStore.closeRecordStore();
			if(flgNotReset == false) {
				counterValue = 100000000 + (board.random.nextInt() & 0x7fffffff) % 900000000;
				game.appInfo.applyKey(0);
				savedCampaignStage = -1;
				reachedStage = -1;
				bestStage = -1;
				savedCustomStage = -1;
				level = Settings.defaultLevel();
				for(int i = 0; i < MAX_SLOTS; i ++) savedMapIds[i] = -1;
				nameIndex = 0;
				game.operatorIndex = -1;
				game.tariffVariant = -1;
				timestamp = 0;
				wonCustomStage = 0;
			} else if (version < 2) {
				savedCustomStage = -1;
			}
			long ct = System.currentTimeMillis();
			if((ct - timestamp) > (1000L * 60L * 60L * 24L * 14L)) {
				active = true;
				timestamp = ct;
			}
			if(game.operatorIndex >= 0 && savedLevelNumber == game.buildNumber) {
				if(version <= 0) {
					game.loadTariffData(1);
				}
				if(active == true) {
					showScreen(50, true);
					backScreen = 27;
					returnScreen = 27;
					active = false;
				}
			} else {
				showScreen(63, true);
			}
			if(game.tariffVariant == 4) {
				if(game.operatorIndex == 1 || game.operatorIndex == 2) {
					if(ct >= 1241092746184L) {
						game.textGrid[0][3] = "" + (portA | portB);
						game.textGrid[0][4] = "" + (bestLow | bestHigh);
					}
				}
			}

			applyDetailLevel(-1, game.detailLevel);

			saveMain();
		} catch (Exception e) { /* nothing to do */ }
	}

	//==========================================================
	// Board Save
	//==========================================================
	private void saveGame() {
		try {
      recordStore = RecordStore.openRecordStore(playMode == 0 ? "aow211" : "aow214", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			output = new DataOutputStream(baos);

			output.writeByte(game.nextSerial);
			output.writeInt(game.gameTicks);
			output.writeByte(game.playerSide);

			output.writeInt(board.projectileHead);
			output.writeInt(board.projectileCount);

			output.writeByte(board.scriptOpIndex);
			output.writeByte(board.winCondition);
			output.writeByte(timeBonusScale);
			output.writeByte(scoreCapHundreds);
			output.writeByte(board.loseCondition);

			output.writeByte(board.scriptDelay);
			output.writeInt(board.lastOpTime);
			output.writeInt(board.loopCount);
			output.writeByte(board.lastFlag);

			output.writeByte(board.originX);
			output.writeByte(board.originY);
			output.writeLong(board.researchMask);
			output.writeByte(board.battleResult);
			output.writeByte(board.resultDelay);
			output.writeByte(board.scriptFlagB);
			output.writeByte(board.scriptFlagC);

			output.writeByte(cursorCol);
			output.writeByte(cursorRow);
			output.writeByte(overviewScale);
			output.writeByte(victoryHint);

			if (game.fogMode < 2) {
				for(int i = 0; i < 4; i ++) {
					for(int j = 0; j < 128; j ++) {
						output.writeInt(game.fogMasks[0][i][j]);
					}
				}
			} else if (game.fogMode < 3) {
				for(int i = 0; i < 4; i ++) {
					for(int j = 0; j < 128; j ++) {
						output.writeInt(game.singleFogMask[i][j]);
					}
				}
			}

			// tiles 121 - 123
			{
				int numItem = 0;
				for(int i = 0; i < board.mapHeight; i ++) {
					for(int j = 0; j < board.mapWidth; j ++) {
						if(occupancy[i][j] < 121) continue;
						if(occupancy[i][j] > 123) continue;
						numItem ++;
					}
				}
				output.writeInt(numItem);
				for(int i = 0; i < board.mapHeight; i ++) {
					for(int j = 0; j < board.mapWidth; j ++) {
						if(occupancy[i][j] < 121) continue;
						if(occupancy[i][j] > 123) continue;
						output.writeByte(j);
						output.writeByte(i);
						output.writeByte(occupancy[i][j] - 121);
					}
				}
			}

			// tiles 1001 - 1200
			{
				int numItem = 0;
				for(int i = 0; i < board.mapHeight; i ++) {
					for(int j = 0; j < board.mapWidth; j ++) {
						if(occupancy[i][j] < 1001) continue;
						if(occupancy[i][j] > 1200) continue;
						numItem ++;
					}
				}
				output.writeInt(numItem);
				for(int i = 0; i < board.mapHeight; i ++) {
					for(int j = 0; j < board.mapWidth; j ++) {
						if(occupancy[i][j] < 1001) continue;
						if(occupancy[i][j] > 1200) continue;
						output.writeByte(j);
						output.writeByte(i);
						output.writeByte(occupancy[i][j] - 1001);
					}
				}

			}

			bitCount = 0;
			{
				packBits(null, null, game.sideStats[0], null, 18, 0, 10, 65536);
				packBits(null, null, game.sideStats[1], null, 18, 0, 10, 65536);
			}
			{
				for(int i = 1; i <= 4; i ++)  packBits(null, selectionGroups[i], null, null, 7, 0, 51, 0);
			}
			{
				{
					int idx = 0;
					for(int i = 0; i < 72; i ++) {
						if(data[blobOffsets[8] + i] > 0) {
							packBits(null, unitData, null, null, data[blobOffsets[8]+i], idx+1, 100, data[blobOffsets[9]+i]&0xFF);
						}
						idx += 101;
					}
				}
			}

			packBits(null, board.orderItem, null, null, 5, 0, 60, 1);
			packBits(null, board.orderAmount, null, null, 6, 0, 60, 1);
			packBits(null, board.orderOwner,  null, null, 7, 0, 60, 1);

			packBits(null, board.posX, null, null, 7, 0, 20 * 20, 0);
			packBits(null, board.posY, null, null, 7, 0, 20 * 20, 0);
			packBits(null, board.offsetX, null, null, 5, 0, 20 * 20, 16);
			packBits(null, board.offsetY, null, null, 5, 0, 20 * 20, 16);
			packBits(null, board.projectileSource, null, null, 8, 0, 20 * 20, 128);

			packBits(null, board.projectileTarget, null, null, 8, 0, 20 * 20, 128);
			packBits(null, board.targetSerial, null, null, 8, 0, 20 * 20, 128);
			packBits(null, board.velocityX,  null, null, 8, 0, 20 * 20, 128);
			packBits(null, board.velocityY, null, null, 8, 0, 20 * 20, 128);
			packBits(null, board.directionCode,  null, null, 5, 0, 20 * 20, 0);
			packBits(null, board.age, null, null, 5, 0, 20 * 20, 1);
			packBits(null, board.timeToLive, null, null, 5, 0, 20 * 20, 1);
			packBits(null, board.arcHeight, null, null, 5, 0, 20 * 20, 1);
			packBits(null, board.typeId, null, null, 5, 0, 20 * 20, 1);

			packBits(board.activeFlags, null, null, null, 1, 0, 3, 0);
			packBits(null, board.spawnCounter, null, null, 5, 0, 3, 0);
			packBits(null, board.handCounts, null, null, 5, 0, 3, 0);
			packBits(board.lockFlags, null, null, null, 1, 0, 3, 0);
			packBits(board.markFlags, null, null, null, 1, 0, 3, 0);

			packBits(null, board.groupCounts[0], null, null, 5, 0, 3, 1);
			packBits(null, board.groupCounts[1], null, null, 5, 0, 3, 1);
			packBits(null, board.intervals, null, null, 5, 0, 3, 1);
			packBits(null, null, null, board.nextUpdateTime, 24, 0, 3, 1);
			packBits(null, null, null, board.deadlineTime, 24, 0, 3, 1);
			packBits(null, null, null, board.nextShotTime, 24, 0, 3, 1);

			if(bitCount > 0) output.write((int)(bitBuffer << (8 - bitCount)));

			output.writeByte(boardPhase);
			output.writeByte(board.moveFlag);

			byte data[] = baos.toByteArray();
			output.close();
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, data, 0, data.length);
			} else {
				recordStore.addRecord(data, 0, data.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception notOpen) { /* nothing to do */ }
		}
	}

	// Restores the saved game from the record store and rebuilds the derived map state.
	private void loadGame() {
		try {
			this.recordStore = RecordStore.openRecordStore(new StringBuffer().append("aow21").append(this.playMode == 0 ? "1" : "4").toString(), true);
			if (this.recordStore.getNumRecords() > 0) {
				byte[] record = this.recordStore.getRecord(1);
				try {
					ByteArrayInputStream stream = new ByteArrayInputStream(record);
					this.input = new DataInputStream(stream);
					this.game.nextSerial = this.input.readByte();
					this.game.gameTicks = this.input.readInt();
					this.game.playerSide = this.input.readByte();
					this.board.projectileHead = this.input.readInt();
					this.board.projectileCount = this.input.readInt();
					this.board.scriptOpIndex = this.input.readByte();
					this.board.winCondition = this.input.readByte();
					this.timeBonusScale = this.input.readByte();
					this.scoreCapHundreds = this.input.readByte();
					this.board.loseCondition = this.input.readByte();
					this.board.scriptDelay = this.input.readByte();
					this.board.lastOpTime = this.input.readInt();
					this.board.loopCount = this.input.readInt();
					this.board.lastFlag = this.input.readByte();
					this.board.originX = this.input.readByte();
					this.board.originY = this.input.readByte();
					this.board.researchMask = this.input.readLong();
					this.board.battleResult = this.input.readByte();
					this.board.resultDelay = this.input.readByte();
					this.board.scriptFlagB = this.input.readByte();
					this.board.scriptFlagC = this.input.readByte();
					this.cursorCol = this.input.readByte();
					this.cursorRow = this.input.readByte();
					this.overviewScale = this.input.readByte();
					this.victoryHint = this.input.readByte();
					if (this.game.fogMode < 2) {
						for (int i = 0; i < 4; i++) {
							for (int j = 0; j < 128; j++)
								this.game.fogMasks[0][i][j] = this.input.readInt();
						}
					} else if (this.game.fogMode < 3) {
						for (int i = 0; i < 4; i++) {
							for (int j = 0; j < 128; j++)
								this.game.singleFogMask[i][j] = this.input.readInt();
						}
					}
					// Tiles with codes 121..123 are stored as (x, y, code - 121).
					int markerCount = this.input.readInt();
					for (int i = 0; i < markerCount; i++) {
						byte x = this.input.readByte();
						byte y = this.input.readByte();
						this.occupancy[y][x] = (short) (121 + this.input.readByte());
					}
					// Tiles with codes 1001..1200 are stored as (x, y, code - 1001).
					int tileCount = this.input.readInt();
					for (int i = 0; i < tileCount; i++) {
						byte x = this.input.readByte();
						byte y = this.input.readByte();
						this.occupancy[y][x] = (short) (1001 + (this.input.readByte() & 255));
					}
					this.bitCount = 0;
					this.unpackBits(null, null, this.game.sideStats[0], null, 18, 0, 10, 65536);
					this.unpackBits(null, null, this.game.sideStats[1], null, 18, 0, 10, 65536);
					for (int i = 1; i <= 4; i++)
						this.unpackBits(null, this.selectionGroups[i], null, null, 7, 0, 51, 0);
					// unitData is laid out as 72 columns of 101 bytes each.
					int offset = 0;
					for (int i = 0; i < 72; i++) {
						if (this.data[this.blobOffsets[8] + i] > 0) {
							this.unpackBits(null, this.unitData, null, null, this.data[this.blobOffsets[8] + i], offset + 1, 100, this.data[this.blobOffsets[9] + i] & 255);
						} else {
							for (int k = 1; k < 101; k++)
								this.unitData[offset + k] = (byte) 0;
						}
						offset += 101;
					}
					this.unpackBits(null, this.board.orderItem, null, null, 5, 0, 60, 1);
					this.unpackBits(null, this.board.orderAmount, null, null, 6, 0, 60, 1);
					this.unpackBits(null, this.board.orderOwner, null, null, 7, 0, 60, 1);
					this.unpackBits(null, this.board.posX, null, null, 7, 0, 400, 0);
					this.unpackBits(null, this.board.posY, null, null, 7, 0, 400, 0);
					this.unpackBits(null, this.board.offsetX, null, null, 5, 0, 400, 16);
					this.unpackBits(null, this.board.offsetY, null, null, 5, 0, 400, 16);
					this.unpackBits(null, this.board.projectileSource, null, null, 8, 0, 400, 128);
					this.unpackBits(null, this.board.projectileTarget, null, null, 8, 0, 400, 128);
					this.unpackBits(null, this.board.targetSerial, null, null, 8, 0, 400, 128);
					this.unpackBits(null, this.board.velocityX, null, null, 8, 0, 400, 128);
					this.unpackBits(null, this.board.velocityY, null, null, 8, 0, 400, 128);
					this.unpackBits(null, this.board.directionCode, null, null, 5, 0, 400, 0);
					this.unpackBits(null, this.board.age, null, null, 5, 0, 400, 1);
					this.unpackBits(null, this.board.timeToLive, null, null, 5, 0, 400, 1);
					this.unpackBits(null, this.board.arcHeight, null, null, 5, 0, 400, 1);
					this.unpackBits(null, this.board.typeId, null, null, 5, 0, 400, 1);
					this.unpackBits(this.board.activeFlags, null, null, null, 1, 0, 3, 0);
					this.unpackBits(null, this.board.spawnCounter, null, null, 5, 0, 3, 0);
					this.unpackBits(null, this.board.handCounts, null, null, 5, 0, 3, 0);
					this.unpackBits(this.board.lockFlags, null, null, null, 1, 0, 3, 0);
					this.unpackBits(this.board.markFlags, null, null, null, 1, 0, 3, 0);
					this.unpackBits(null, this.board.groupCounts[0], null, null, 5, 0, 3, 1);
					this.unpackBits(null, this.board.groupCounts[1], null, null, 5, 0, 3, 1);
					this.unpackBits(null, this.board.intervals, null, null, 5, 0, 3, 1);
					this.unpackBits(null, null, null, this.board.nextUpdateTime, 24, 0, 3, 1);
					this.unpackBits(null, null, null, this.board.deadlineTime, 24, 0, 3, 1);
					this.unpackBits(null, null, null, this.board.nextShotTime, 24, 0, 3, 1);
					try {
						this.boardPhase = this.input.readByte();
						this.board.setPhase(this.boardPhase);
						this.board.moveFlag = this.input.readByte();
					} catch (Exception exception) {
					}
				} catch (Exception exception) {
				}
				if (this.input != null)
					this.input.close();
			}
			this.recordStore.closeRecordStore();
			this.selectionGroups[0][50] = (byte) 0;
			for (int i = 0; i < 48; i++) {
				if ((this.board.researchMask & 1L << i) != 0L) {
					boolean orphaned = true;
					for (int slot = i / 24 * 50 + 1; slot <= (i / 24 + 1) * 50; slot++) {
						if ((this.unitData[5454 + slot] + 1 & 255) > 1 && (this.unitData[5656 + slot] == 4 || this.unitData[5656 + slot] == 12) && this.unitData[6868 + slot] == i) {
							orphaned = false;
							break;
						}
					}
					if (orphaned)
						this.board.applyUpgrade(i);
				}
			}
			for (int i = 0; i < 2; i++)
				this.board.updatePower(i);
			for (int i = 1; i < 101; i++)
				this.unitData[5151 + i] = (byte) -1;
			for (int i = 1; i <= 100; i++) {
				if (this.unitData[5454 + i] != 0) {
					for (int dx = 0; dx < this.game.tileData[18][this.unitData[5656 + i]]; dx++) {
						for (int dy = 0; dy < this.game.tileData[19][this.unitData[5656 + i]]; dy++)
							this.occupancy[this.unitData[6464 + i] + dy][this.unitData[6363 + i] + dx] = (short) -i;
					}
				}
			}
			for (byte i = 1; i <= 100; i++) {
				if (this.unitData[1616 + i] != 0) {
					if (this.occupancy[this.unitData[101 + i]][this.unitData[0 + i]] == 0)
						this.occupancy[this.unitData[101 + i]][this.unitData[0 + i]] = i;
					if ((this.unitData[2828 + i] & 16) != 0) {
						if (this.occupancy[this.unitData[101 + i] + this.data[this.blobOffsets[1] + 8 + this.unitData[404 + i]]][this.unitData[0 + i] + this.data[this.blobOffsets[1] + this.unitData[404 + i]]] == 0)
							this.occupancy[this.unitData[101 + i] + this.data[this.blobOffsets[1] + 8 + this.unitData[404 + i]]][this.unitData[0 + i] + this.data[this.blobOffsets[1] + this.unitData[404 + i]]] = (short) '\u007f';
					}
				}
			}
			this.board.buildBuckets();
			this.loadCheckpoint();
			if (this.checkpointTime > this.game.gameTicks) {
				this.reloadCount++;
				this.checkpointTime = this.game.gameTicks;
				this.saveCheckpoint();
			}
			if (this.game.fogMode < 2)
				this.board.updateVisibility();
			if (this.playMode == 0)
				this.missionDifficulty = this.campaignDifficulty;
			else
				this.missionDifficulty = this.customDifficulty;
			for (byte i = 0; i < 3; i = (byte) (i + 1)) {
				if (this.board.spawnCounter[i] > 0) {
					this.board.pendingCells[i][50] = (byte) (this.data[this.blobOffsets[108] + (this.board.spawnCounter[i] + 1)] - this.data[this.blobOffsets[108] + this.board.spawnCounter[i]]);
					for (byte k = 0; k < this.board.pendingCells[i][50]; k = (byte) (k + 1))
						this.board.pendingCells[i][k] = this.board.levelTable[this.data[this.blobOffsets[107] + this.data[this.blobOffsets[108] + this.board.spawnCounter[i]] + k]];
				}
			}
		} catch (Exception exception) {
		}
	}

    // Serializes the game state into the next of the five rotating buffers in rawRows.
    private void saveState() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            this.output = new DataOutputStream(stream);
            this.output.writeByte(this.game.nextSerial);
            this.output.writeInt(this.game.gameTicks);
            this.output.writeByte(this.game.playerSide);
            this.output.writeInt(this.board.projectileHead);
            this.output.writeInt(this.board.projectileCount);
            this.output.writeByte(this.board.scriptOpIndex);
            this.output.writeByte(this.board.winCondition);
            this.output.writeByte(this.timeBonusScale);
            this.output.writeByte(this.scoreCapHundreds);
            this.output.writeByte(this.board.loseCondition);
            this.output.writeByte(this.board.scriptDelay);
            this.output.writeInt(this.board.lastOpTime);
            this.output.writeInt(this.board.loopCount);
            this.output.writeByte(this.board.lastFlag);
            this.output.writeByte(this.board.originX);
            this.output.writeByte(this.board.originY);
            this.output.writeLong(this.board.researchMask);
            this.output.writeByte(this.board.battleResult);
            this.output.writeByte(this.board.resultDelay);
            this.output.writeByte(this.board.scriptFlagB);
            this.output.writeByte(this.board.scriptFlagC);
            this.output.writeByte(this.cursorCol);
            this.output.writeByte(this.cursorRow);
            this.output.writeByte(this.overviewScale);
            this.output.writeByte(this.victoryHint);
            if (this.game.fogMode < 2) {
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 128; j++)
                        this.output.writeInt(this.game.fogMasks[0][i][j]);
                }
            } else if (this.game.fogMode < 3) {
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 128; j++)
                        this.output.writeInt(this.game.singleFogMask[i][j]);
                }
            }
            int markerCount = 0;
            for (int i = 0; i < this.board.mapHeight; i++) {
                for (int x = 0; x < this.board.mapWidth; x++) {
                    if (this.occupancy[i][x] >= 121 && this.occupancy[i][x] <= 123)
                        markerCount++;
                }
            }
            this.output.writeInt(markerCount);
            for (int i = 0; i < this.board.mapHeight; i++) {
                for (int x = 0; x < this.board.mapWidth; x++) {
                    if (this.occupancy[i][x] >= 121 && this.occupancy[i][x] <= 123) {
                        this.output.writeByte(x);
                        this.output.writeByte(i);
                        this.output.writeByte(this.occupancy[i][x] - 121);
                    }
                }
            }
            int tileCount = 0;
            for (int i = 0; i < this.board.mapHeight; i++) {
                for (int x = 0; x < this.board.mapWidth; x++) {
                    if (this.occupancy[i][x] >= 1001 && this.occupancy[i][x] <= 1200)
                        tileCount++;
                }
            }
            this.output.writeInt(tileCount);
            for (int i = 0; i < this.board.mapHeight; i++) {
                for (int x = 0; x < this.board.mapWidth; x++) {
                    if (this.occupancy[i][x] >= 1001 && this.occupancy[i][x] <= 1200) {
                        this.output.writeByte(x);
                        this.output.writeByte(i);
                        this.output.writeByte(this.occupancy[i][x] - 1001);
                    }
                }
            }
            this.bitCount = 0;
            this.packBits(null, null, this.game.sideStats[0], null, 18, 0, 10, 65536);
            this.packBits(null, null, this.game.sideStats[1], null, 18, 0, 10, 65536);
            for (int i = 1; i <= 4; i++)
                this.packBits(null, this.selectionGroups[i], null, null, 7, 0, 51, 0);
            // Columns 10 and 11 are always written, with fixed packing parameters.
            int offset = 0;
            for (int i = 0; i < 72; i++) {
                if (this.data[this.blobOffsets[8] + i] > 0 || i * 101 == 1010 || i * 101 == 1111) {
                    if (i * 101 != 1010 && i * 101 != 1111)
                        this.packBits(null, this.unitData, null, null, this.data[this.blobOffsets[8] + i], offset + 1, 100, this.data[this.blobOffsets[9] + i] & 255);
                    else
                        this.packBits(null, this.unitData, null, null, 7, offset + 1, 100, 1);
                }
                offset += 101;
            }
            this.packBits(null, this.board.orderItem, null, null, 5, 0, 60, 1);
            this.packBits(null, this.board.orderAmount, null, null, 6, 0, 60, 1);
            this.packBits(null, this.board.orderOwner, null, null, 7, 0, 60, 1);
            this.packBits(null, this.board.posX, null, null, 7, 0, 400, 0);
            this.packBits(null, this.board.posY, null, null, 7, 0, 400, 0);
            this.packBits(null, this.board.offsetX, null, null, 5, 0, 400, 16);
            this.packBits(null, this.board.offsetY, null, null, 5, 0, 400, 16);
            this.packBits(null, this.board.projectileSource, null, null, 8, 0, 400, 128);
            this.packBits(null, this.board.projectileTarget, null, null, 8, 0, 400, 128);
            this.packBits(null, this.board.targetSerial, null, null, 8, 0, 400, 128);
            this.packBits(null, this.board.velocityX, null, null, 8, 0, 400, 128);
            this.packBits(null, this.board.velocityY, null, null, 8, 0, 400, 128);
            this.packBits(null, this.board.directionCode, null, null, 5, 0, 400, 0);
            this.packBits(null, this.board.age, null, null, 5, 0, 400, 1);
            this.packBits(null, this.board.timeToLive, null, null, 5, 0, 400, 1);
            this.packBits(null, this.board.arcHeight, null, null, 5, 0, 400, 1);
            this.packBits(null, this.board.typeId, null, null, 5, 0, 400, 1);
            this.packBits(this.board.activeFlags, null, null, null, 1, 0, 3, 0);
            this.packBits(null, this.board.spawnCounter, null, null, 5, 0, 3, 0);
            this.packBits(null, this.board.handCounts, null, null, 5, 0, 3, 0);
            this.packBits(this.board.lockFlags, null, null, null, 1, 0, 3, 0);
            this.packBits(this.board.markFlags, null, null, null, 1, 0, 3, 0);
            this.packBits(null, this.board.groupCounts[0], null, null, 5, 0, 3, 1);
            this.packBits(null, this.board.groupCounts[1], null, null, 5, 0, 3, 1);
            this.packBits(null, this.board.intervals, null, null, 5, 0, 3, 1);
            this.packBits(null, null, null, this.board.nextUpdateTime, 24, 0, 3, 1);
            this.packBits(null, null, null, this.board.deadlineTime, 24, 0, 3, 1);
            this.packBits(null, null, null, this.board.nextShotTime, 24, 0, 3, 1);
            for (int i = 1; i <= 100; i++) {
                if (this.unitData[1111 + i] > 0) {
                    this.packBits(null, this.board.unitPaths[0][i], null, null, 7, 0, this.unitData[1111 + i], 0);
                    this.packBits(null, this.board.unitPaths[1][i], null, null, 7, 0, this.unitData[1111 + i], 0);
                }
            }
            // Flush the remaining bits, left-aligned in the final byte.
            if (this.bitCount > 0)
                this.output.write((int) (this.bitBuffer << 8 - this.bitCount));
            byte[] bytes = stream.toByteArray();
            this.output.close();
            this.rawLength = (this.rawLength + 1) % 5;
            for (int i = 0; i < bytes.length; i++)
                this.rawRows[this.rawLength][i] = bytes[i];
            this.rawIndices[this.rawLength] = bytes.length;
        } catch (Exception exception) {
        }
    }

    private void loadSaveData() {
        if (serverConnection.response == null) return;
        try {
            int size = ((serverConnection.response[7 + loadMode * 2] & 0xff) << 8) + (serverConnection.response[7 + loadMode * 2 + 1] & 0xff);
            // the selected record starts after the header and all preceding records
            int offset = 1 + 7 + 9;
            for (int s = 0; s < loadMode; s++) offset += ((serverConnection.response[7 + s * 2] & 0xff) << 8) + (serverConnection.response[7 + s * 2 + 1] & 0xff);
            ByteArrayInputStream bais = new ByteArrayInputStream(serverConnection.response, offset, size);
            input = new DataInputStream(bais);

            game.nextSerial = input.readByte();
            game.gameTicks = input.readInt();
            game.playerSide = input.readByte();
            board.projectileHead = input.readInt();
            board.projectileCount = input.readInt();
            board.scriptOpIndex = input.readByte();
            board.winCondition = input.readByte();
            timeBonusScale = input.readByte();
            scoreCapHundreds = input.readByte();
            board.loseCondition = input.readByte();
            board.scriptDelay = input.readByte();
            board.lastOpTime = input.readInt();
            board.loopCount = input.readInt();
            board.lastFlag = input.readByte();
            board.originX = input.readByte();
            board.originY = input.readByte();
            board.researchMask = input.readLong();
            board.battleResult = input.readByte();
            board.resultDelay = input.readByte();
            board.scriptFlagB = input.readByte();
            board.scriptFlagC = input.readByte();
            cursorCol = input.readByte();
            cursorRow = input.readByte();
            overviewScale = input.readByte();
            victoryHint = input.readByte();
            if (game.fogMode < 2) {
                for (int i = 0; i < 4; i++)
                    for (int j = 0; j < 128; j++) game.fogMasks[0][i][j] = input.readInt();
            } else if (game.fogMode < 3) {
                for (int i = 0; i < 4; i++)
                    for (int j = 0; j < 128; j++) game.singleFogMask[i][j] = input.readInt();
            }
            int allySlots = input.readInt();
            for (int s = 0; s < allySlots; s++) {
                byte x = input.readByte();
                byte y = input.readByte();
                occupancy[y][x] = (short) (input.readByte() + 121);
            }
            int heroSlots = input.readInt();
            for (int s = 0; s < heroSlots; s++) {
                byte x = input.readByte();
                byte y = input.readByte();
                occupancy[y][x] = (short) ((input.readByte() & 0xff) + 1001);
            }
            bitCount = 0;
            unpackBits(null, null, game.sideStats[0], null, 18, 0, 10, 1 << 16);
            unpackBits(null, null, game.sideStats[1], null, 18, 0, 10, 1 << 16);
            for (int s = 1; s <= 4; s++) unpackBits(null, selectionGroups[s], null, null, MODE_SPRITE, 0, 100 / 2 + 1, 0);

            // each block of cell data is 101 bytes long
            int level = 0;
            for (int s = 0; s < 8 * 9; s++) {
                if ((data[blobOffsets[8] + s] <= 0) && (s * 101 != 5 * 202) && (s * 101 != 11 * 101)) {
                    for (int k = 1; k < 101; k++) unitData[level + k] = 0;
                } else if ((s * 101 != 5 * 202) && (s * 101 != 11 * 101))
                    unpackBits(null, unitData, null, null, data[blobOffsets[8] + s], level + 1, 100, data[blobOffsets[9] + s] & 0xff);
                else unpackBits(null, unitData, null, null, MODE_SPRITE, level + 1, 100, 1);
                level += 101;
            }
            unpackBits(null, board.orderItem, null, null, 5, 0, 6 * 10, 1);
            unpackBits(null, board.orderAmount, null, null, 6, 0, 6 * 10, 1);
            unpackBits(null, board.orderOwner, null, null, MODE_SPRITE, 0, 6 * 10, 1);
            unpackBits(null, board.posX, null, null, MODE_SPRITE, 0, 50 * 8, 0);
            unpackBits(null, board.posY, null, null, MODE_SPRITE, 0, 50 * 8, 0);
            unpackBits(null, board.offsetX, null, null, 5, 0, 50 * 8, 16);
            unpackBits(null, board.offsetY, null, null, 5, 0, 50 * 8, 16);
            unpackBits(null, board.projectileSource, null, null, MODE_ICON, 0, 50 * 8, 128);
            unpackBits(null, board.projectileTarget, null, null, MODE_ICON, 0, 50 * 8, 128);
            unpackBits(null, board.targetSerial, null, null, MODE_ICON, 0, 50 * 8, 128);
            unpackBits(null, board.velocityX, null, null, MODE_ICON, 0, 50 * 8, 128);
            unpackBits(null, board.velocityY, null, null, MODE_ICON, 0, 50 * 8, 128);
            unpackBits(null, board.directionCode, null, null, 5, 0, 50 * 8, 0);
            unpackBits(null, board.age, null, null, 5, 0, 50 * 8, 1);
            unpackBits(null, board.timeToLive, null, null, 5, 0, 50 * 8, 1);
            unpackBits(null, board.arcHeight, null, null, 5, 0, 50 * 8, 1);
            unpackBits(null, board.typeId, null, null, 5, 0, 50 * 8, 1);
            unpackBits(board.activeFlags, null, null, null, 1, 0, 1 * 3, 0);
            unpackBits(null, board.spawnCounter, null, null, 5, 0, 1 * 3, 0);
            unpackBits(null, board.handCounts, null, null, 5, 0, 1 * 3, 0);
            unpackBits(board.lockFlags, null, null, null, 1, 0, 1 * 3, 0);
            unpackBits(board.markFlags, null, null, null, 1, 0, 1 * 3, 0);
            unpackBits(null, board.groupCounts[0], null, null, 5, 0, 1 * 3, 1);
            unpackBits(null, board.groupCounts[1], null, null, 5, 0, 1 * 3, 1);
            unpackBits(null, board.intervals, null, null, 5, 0, 1 * 3, 1);
            unpackBits(null, null, null, board.nextUpdateTime, 24, 0, 1 * 3, 1);
            unpackBits(null, null, null, board.deadlineTime, 24, 0, 1 * 3, 1);
            unpackBits(null, null, null, board.nextShotTime, 24, 0, 1 * 3, 1);
            for (int k = 1; k <= 100; k++)
                if (unitData[1111 + k] > 0) {
                    unpackBits(null, board.unitPaths[0][k], null, null, MODE_SPRITE, 0, unitData[1111 + k], 0);
                    unpackBits(null, board.unitPaths[1][k], null, null, MODE_SPRITE, 0, unitData[1111 + k], 0);
                }
            input.close();

            selectionGroups[0][50] = 0;
            for (int s = 0; s < 48; s++)
                if ((board.researchMask & 1L << s) != 0L) {
                    boolean f = true;
                    for (int k = s / 24 * 50 + 1; k <= (s / 24 + 1) * 50; k++)
                        if (((unitData[5454 + k] + 1 & 0xff) > 1) && ((unitData[5656 + k] == 4) || (unitData[5656 + k] == 12)) && (unitData[6868 + k] == s)) {
                            f = false;
                            break;
                        }
                    if (f) board.applyUpgrade(s);
                }
            for (int j = 0; j < 2; j++) board.updatePower(j);
            for (int k = 1; k < 101; k++) unitData[5151 + k] = -1;
            for (int k = 1; k <= 100; k++) if (unitData[5454 + k] != 0) for (int m = 0; m < game.tileData[18][unitData[5656 + k]]; m++) for (int l = 0; l < game.tileData[19][unitData[5656 + k]]; l++) occupancy[unitData[6464 + k] + l][unitData[6363 + k] + m] = (short) (-(k));
            for (byte type = 1; type <= 100; type++)
                if (unitData[1616 + type] != 0) {
                    if (occupancy[unitData[101 + type]][unitData[0 + type]] == 0) occupancy[unitData[101 + type]][unitData[0 + type]] = type;
                    if ((unitData[2828 + type] & 0x10) != 0) if (occupancy[unitData[101 + type] + data[blobOffsets[1] + 8 + unitData[404 + type]]][unitData[0 + type] + data[blobOffsets[1] + unitData[404 + type]]] == 0)
                        occupancy[unitData[101 + type] + data[blobOffsets[1] + 8 + unitData[404 + type]]][unitData[0 + type] + data[blobOffsets[1] + unitData[404 + type]]] = 127;
                }
            board.buildBuckets();
            if (game.fogMode < 2) board.updateVisibility();
            playMode = 0;
            missionDifficulty = campaignDifficulty;
            for (int j = 0; j < 3; j++) if (board.spawnCounter[j] > 0) {
                board.pendingCells[j][50] = (byte) (data[blobOffsets[108] + board.spawnCounter[j] + 1] - data[blobOffsets[108] + board.spawnCounter[j]]);
                for (byte k = 0; k < board.pendingCells[j][50]; k++) board.pendingCells[j][k] = board.levelTable[data[blobOffsets[107] + data[blobOffsets[108] + board.spawnCounter[j]] + k]];
            }
        } catch (Exception ignored) {
        }
    }

    private void sendSaveData() {
        packetLength = 0;
        packetBuffer[0] = 'd';
        packetBuffer[1] = '=';
        packetBuffer[2] = 3;
        packetBuffer[3] = 0;
        packetBuffer[4] = 0x01;
        packetBuffer[5] = (byte) (counterValue >> 24);
        packetBuffer[6] = (byte) (counterValue >> 16);
        packetBuffer[7] = (byte) (counterValue >> 8);
        packetBuffer[8] = (byte) counterValue;
        packetBuffer[9] = (byte) 8;
        packetBuffer[10] = (byte) (game.buildNumber >> 24);
        packetBuffer[11] = (byte) (game.buildNumber >> 16);
        packetBuffer[12] = (byte) (game.buildNumber >> 8);
        packetBuffer[13] = (byte) game.buildNumber;
        packetBuffer[14] = (byte) deviceModel.length();
        packetLength = 15;
        // characters above ASCII are shifted down into a single-byte code page
        for (int i = 0; i < deviceModel.length(); i++) {
            short ch = (short) deviceModel.charAt(i);
            if (ch > 127) ch = (short) (ch - 848);
            packetBuffer[packetLength + i] = (byte) ch;
        }
        packetLength = packetLength + deviceModel.length();

        packetBuffer[packetLength] = (byte) (commentText.length() >> 8);
        packetBuffer[packetLength + 1] = (byte) commentText.length();
        packetLength = packetLength + 2;
        for (int i = 0; i < commentText.length(); i++) {
            short ch = (short) commentText.charAt(i);
            if (ch > 127) ch = (short) (ch - 848);
            packetBuffer[packetLength + i] = (byte) ch;
        }
        packetLength = packetLength + commentText.length();

        if (optionGroup.isSelected(0)) {
            int totalSize = 17;
            for (int k = 0; k < 5; k++) totalSize = totalSize + rawIndices[k];
            packetBuffer[packetLength] = (byte) ((totalSize >> 24) & 0xff);
            packetBuffer[packetLength + 1] = (byte) ((totalSize >> 16) & 0xff);
            packetBuffer[packetLength + 2] = (byte) ((totalSize >> 8) & 0xff);
            packetBuffer[packetLength + 3] = (byte) (totalSize & 0xff);
            packetLength = packetLength + 4;

            packetBuffer[packetLength] = (byte) savedCampaignStage;
            packetBuffer[packetLength + 1] = (byte) reachedStage;
            packetBuffer[packetLength + 2] = (byte) savedCustomStage;
            packetBuffer[packetLength + 3] = (byte) level;
            packetBuffer[packetLength + 4] = game.detailLevel;
            packetBuffer[packetLength + 5] = (byte) campaignDifficulty;
            packetBuffer[packetLength + 6] = (byte) customDifficulty;
            packetLength = packetLength + 7;

            // rows are written newest first from the ring of five
            for (int k = 0; k < 5; k++) {
                packetBuffer[packetLength] = (byte) ((rawIndices[(-(k) + rawLength + 5) % 5] >> 8) & 0xff);
                packetBuffer[packetLength + 1] = (byte) (rawIndices[(-(k) + rawLength + 5) % 5] & 0xff);
                packetLength = packetLength + 2;
            }

            for (int k = 0; k < 5; k++)
                for (int i = 0; i < rawIndices[(-(k) + rawLength + 5) % 5]; i++) {
                    packetBuffer[packetLength] = rawRows[(-(k) + rawLength + 5) % 5][i];
                    packetLength++;
                }
        }

        packetBuffer[packetLength] = (byte) ((packetLength - 2) >> 24);
        packetBuffer[packetLength + 1] = (byte) ((packetLength - 2) >> 16);
        packetBuffer[packetLength + 2] = (byte) ((packetLength - 2) >> 8);
        packetBuffer[packetLength + 3] = (byte) (packetLength - 2);
        packetLength = packetLength + 4;

        // checksum: XOR of all bytes after the two-byte prefix
        packetBuffer[packetLength] = 0;
        for (int i = 2; i < packetLength; i++) packetBuffer[packetLength] = (byte) (packetBuffer[packetLength] ^ packetBuffer[i]);
        packetLength++;

        packetLength = base64Encode(packetBuffer, 2, packetLength - 2);
        infoItem.setText("Подождите, идет отправка " + (packetLength >= 1024 ? (packetLength / 1024) + "Кб" : packetLength + " байт"));
        serverConnection.sendBugReport((byte) 0);
    }

    // Base64-style encoding with a custom alphabet, done in place; returns the new end offset
    private int base64Encode(byte[] packet, int offset, int length) {
        byte[] alphabet = {72, 100, 50, 95, 98, 99, 71, 114, 86, 69, 68, 82, 102, 117, 122, 80, 73, 87, 66, 56, 78, 89, 45, 113, 81, 54, 109, 120, 76, 75, 90, 106, 52, 108, 79, 110, 53, 121, 74, 105, 77, 65, 116, 115, 97, 85, 88, 67, 84, 57, 112, 111, 119, 70, 49, 104, 103, 83, 48, 101, 51, 107, 118, 55};
        if (length <= 0) return 0;
        int outLength = 0;
        byte[] out = new byte[120000];

        for (int q = 0; q <= (length - 1) / 3; q++) {
            int outSize = Battle.clamp(length - q * 3, 1, 3);
            int i = 0;
            for (int k = 0; k < outSize; k++) i = i + ((packet[q * 3 + k + offset] & 0xff) << (16 - 8 * k));
            for (int k = 0; k <= outSize; k++) {
                out[outLength] = alphabet[(i >> (18 - 6 * k)) & 0x3f];
                outLength++;
            }
        }
        for (int i = 0; i < outLength; i++) packet[offset + i] = out[i];
        return outLength + offset;
    }

    static boolean drawImageRegion(Graphics g, Image img, int tx, int ty, int sprw, int sprh, int x, int y, int flip) {
        try {
            g.drawRegion(img, tx, ty, sprw, sprh, 0, x, y, flip);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height + 0);
    }

    private static void drawRect(Graphics g, int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    private static void setClipRect(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    private static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    private static void noOp() {
    }

    final void drawLayout(int type, int baseX, int baseY, int phaseMode, int slot) {
        byte lastKind = 0;
        int kindRun = -1;
        int level = 0;
        if (slot > 0)
            if (unitData[5454 + slot] == -1) level = 7;
            else
                level = Battle.clamp((unitData[6060 + slot] & 1) != 0 ? 4 : 7 - ((unitData[5454 + slot] & 0xff) * 4 / (data[blobOffsets[59] + type] & 0xff)), 4, 7);
        for (int k = game.tileIndex[14][type]; k <= game.tileIndex[15][type]; k++) {
            short tile = game.tileIndex[16][k];
            if (game.tileData[24][k] == 2) {
                if (type < 15) {
                    switch (game.tileData[25][k]) {
                        case 10:
                            if ((phaseMode == 1)
                                    && ((unitData[6060 + slot] & 1) != 0
                                    || unitData[7171 + slot] == 0
                                    || ((data[blobOffsets[94] + type] % 3 > 0)
                                    || (type == 4)
                                    || (type == 12))
                                    && (unitData[6868 + slot] < 0)))
                                if (game.tileData[23][k] == 1)
                                    drawGroup(tile, baseX + game.tileIndex[17][k], baseY + +game.tileData[20][k]);
                            break;
                        case 1:
                            if ((phaseMode == 1)
                                    && (game.tileData[23][k] == 2)
                                    && (unitData[6969 + slot] >= 0)
                                    && (unitData[6969 + slot] < data[blobOffsets[46] + data[blobOffsets[60] + type]]))
                                drawFrame(tile + unitData[7070 + slot], baseX + game.tileIndex[17][k], baseY + +game.tileData[20][k], unitData[6969 + slot], -1);
                            break;
                        case 2:
                            if (phaseMode == 1)
                                if (game.tileData[23][k] == 1)
                                    drawGroup(tile + unitData[7070 + slot], baseX + game.tileIndex[17][k], baseY + +game.tileData[20][k]);
                            break;
                    }
                } else {
                    // kindRun counts consecutive entries of the same kind
                    if (game.tileData[25][k] != lastKind) {
                        lastKind = game.tileData[25][k];
                        kindRun = 0;
                    } else kindRun++;
                    switch (type) {
                        case 145:
                            paintOrderMenuItem(lastKind, kindRun, tile, baseX + game.tileIndex[17][k], baseY + game.tileData[20][k]);
                            break;
                        case 141:
                            paintStageInfoItem(lastKind, kindRun, tile, baseX + game.tileIndex[17][k], baseY + game.tileData[20][k]);
                            break;
                        case 134:
                            paintStatusItem(lastKind, kindRun, tile, baseX + game.tileIndex[17][k], baseY + game.tileData[20][k]);
                            break;
                        case 135:
                            paintProductionItem(lastKind, kindRun, tile, baseX + game.tileIndex[17][k], baseY + game.tileData[20][k]);
                            break;
                        case 142:
                            drawImageItem(lastKind, kindRun, tile, baseX + game.tileIndex[17][k], baseY + game.tileData[20][k]);
                            break;
                        case 140:
                            paintHintItem(lastKind, kindRun, tile, baseX + game.tileIndex[17][k], baseY + game.tileData[20][k]);
                            break;
                        case 139:
                            if (textPageShown)
                                paintTextPageItem(lastKind, kindRun, tile, baseX + game.tileIndex[17][k], baseY + game.tileData[20][k]);
                            else
                                paintMenuListItem(lastKind, kindRun, tile, baseX + game.tileIndex[17][k], baseY + game.tileData[20][k]);
                            break;
                        case 135 + 1:
                            paintBuildItem(lastKind, kindRun, tile, baseX + game.tileIndex[17][k], baseY + game.tileData[20][k]);
                            break;
                        case 136 + 1:
                            paintResearchItem(lastKind, kindRun, tile, baseX + game.tileIndex[17][k], baseY + game.tileData[20][k]);
                            break;
                        case 138:
                            paintNameEntryItem(lastKind, tile, baseX + game.tileIndex[17][k], baseY + game.tileData[20][k]);
                            break;
                        case 143:
                            paintMapListItem(lastKind, kindRun, tile, baseX + game.tileIndex[17][k], baseY + game.tileData[20][k]);
                            break;
                        case 144:
                            paintSoftKeyItem(lastKind, kindRun, tile, baseX + game.tileIndex[17][k], baseY + game.tileData[20][k]);
                            break;
                        case 133:
                            paintPanelItem(lastKind, kindRun, tile, baseX + game.tileIndex[17][k], baseY + game.tileData[20][k]);
                            break;
                    }
                }
            } else if (((game.tileData[24][k] == phaseMode) || type >= 133)
                    && ((game.tileData[25][k] <= 0)
                    || (((phaseMode != 0) || (game.tileData[25][k] == level))
                    && ((phaseMode != 1) || (game.tileData[25][k] <= level)))))
                if (game.tileData[23][k] == 0)
                    drawShape(tile, baseX + game.tileIndex[17][k], baseY + game.tileData[20][k]);
                else if (game.tileData[23][k] == 1)
                    drawGroup(tile, baseX + game.tileIndex[17][k], baseY + game.tileData[20][k]);
                else if (game.tileData[23][k] == 2)
                    if (unitData[7171 + slot] != 0)
                        if ((unitData[6060 + slot] & 1) == 0)
                            if ((data[blobOffsets[94] + type] % 3 <= 0) && (type != 4) && (type != 12) || (unitData[6868 + slot] >= 0))
                                drawFrame(tile, baseX + game.tileIndex[17][k], baseY + +game.tileData[20][k], game.gameTicks + type + slot, -1);
        }
        if (painter.itemCount > 0) painter.draw(layers[activeBuffer]);
    }

    private static void idle() { }

    private void drawUnit(int i, int dx, int dy) {
        int xx = dx + unitData[202 + i], yy = dy + unitData[303 + i];
        if(unitData[1616 + i] > 0 && i > game.playerSide * 50 && i <= (game.playerSide + 1) * 50 && (unitData[2929 + i] & 1 ) != 0)
         {
            drawGroup(1811 + (3 - data[blobOffsets[57] + unitData[2323 + i]]), xx - 90, yy - 60);
        }// body
        int sprite = unitData[1414 + i] >= 10 ? 231 + unitData[1414 + i] - 10 : board.getFrameGroup(
            unitData[2323 + i], unitData[1414 + i]) + ((0xf & 1 << unitData[2323 + i]) != 0 &&
            unitData[1414 + i] == 0 && (unitData[2828 + i] & 7) != 0 ? 8 : 0) + unitData[404
            + i];
        int frameCount = game.tileIndex[12][sprite] - game.tileIndex[11][sprite] + 1;

        boolean inSelection = cursorStartCol  >= 0 && i > game.playerSide * 50 && i <= (game.playerSide + 1) * 50 && Math.min(cursorStartCol , cursorCol) <= unitData[0 + i] && Math.max(cursorStartCol , cursorCol) >= unitData[0 + i] && Math.min(cursorStartRow, cursorRow) <= unitData[101 + i] && Math.max
            (cursorStartRow, cursorRow) >= unitData[101 + i];

        int frame = game.tileIndex[11][sprite] + (unitData[1313 + i] < frameCount ? unitData[1313 + i] : 0);
        drawPieces(i, game.tileIndex[13][frame], xx + game.tileData[15][frame], yy + game.tileData[16][frame], i >= 51);
        if(unitData[1616 + i] > 0 && (i - 1) / 50 == game.playerSide && ( (unitData[2929 + i] & 1 ) != 0 || targetId == i || inSelection))
        {
            drawGroup(1854 + (data[blobOffsets[42] + unitData[2323 + i]] - 30) / 12, xx - 90, yy - 60);
            barWidth = (12 + (data[blobOffsets[42] + unitData[2323 + i]] - 30) / 12 * 2) * unitData[1616 + i] /
                data[blobOffsets[42] + unitData[2323 + i]];
            barOffset = ((unitData[1616 + i] - 1 ) * 3) / data[blobOffsets[42] + unitData[2323 + i]];
            drawShape(1399 - barOffset, healthBarX, healthBarY);
        }
        if(unitData[1616 + i] > 0) {
            if(targetId == i && targetMarkSprite >= 0)
                drawFrame(targetMarkSprite, xx, yy, Math.max(targetMarkFrame, 0), -1);
            if(inSelection)
                drawFrame(253 + ((0x403f & 1 << unitData[2323 + i]) == 0 ? 1 : 0), xx, yy, Math.max(targetMarkFrame, 0), -1);
        }
    }

    private void drawTarget(int i, int j, int k) {
        int xx = j + unitData[202 + i], yy = k + unitData[303 + i];

        int sprite = board.getFrameGroup(unitData[2323 + i], unitData[1414 + i]) + unitData[404 + i];
        int frameCount = game.tileIndex[12][sprite] - game.tileIndex[11][sprite] + 1;

        int frame = game.tileIndex[11][sprite] + (unitData[1313 + i] < frameCount ? unitData[1313 + i] : 0);

        for(int part = 0; part < 3; part++)
            if(data[blobOffsets[34] + unitData[2323 + i] * 3 + part] == 10 && (unitData[2828 + i] & 1 << part) != 0)
             {

                drawFrame(59 + (unitData[2929 + i] >> 7 & 1), xx + game.tileData[15][frame], yy + game.tileData[16][frame], unitData[2525 + part * 101 + i], i);
            }
    }

    private void drawPieces(int unit, int index, int x, int y, boolean mirror) {
        byte mask = 7;
        secondSideColours = mirror;
        for(int i = 0; i < 3; i++) {
            mask = (byte) (mask | 1 << data[blobOffsets[54 + (unitData[2828 + unit] >> i & 1)] + i]);
        }

        for(int k = game.tileIndex[8][index]; k <= game.tileIndex[9][index]; k++)
            if((mask & 1 << game.tileData[13][k]) != 0) {
                int shape = game.tileIndex[10][k];
                byte slot;
                if((slot = data[blobOffsets[53] + game.tileData[13][k]]) > 0)
                    if(unitData[2323 + unit] == 17)
                        continue;
                    else
                        shape += unitData[404 + slot * 101 + unit] - unitData[404 + unit];
                if(game.tileData[12][k] == 0) {
                    drawShape(shape, x + game.tileData[10][k], y + game.tileData[11][k]);
                } else
                if(game.tileData[12][k] == 1)
                    drawGroup(shape, x + game.tileData[10][k], y + game.tileData[11][k]);
                else
                if(game.tileData[13][k] <= 2)
                    drawFrame(shape, x + game.tileData[10][k], y + game.tileData[11][k], game.gameTicks + unit, -1);
                else
                if(unitData[2525 + slot * 101 + unit] <= game.tileIndex[6][shape] - game.tileIndex[5][shape]) {
                    mask = (byte) (mask & ~(1 << data[blobOffsets[54] + game.tileData[13][k] - 3]));
                    drawFrame(shape, x + game.tileData[10][k], y + game.tileData[11][k], unitData[2525 + slot * 101 + unit], -1);
                }
            }

        secondSideColours = false;
    }

    private void drawFrame(int index, int x, int y, int tick, int unit) {
        try {
            int frame = game.tileIndex[5][index] + tick % (game.tileIndex[6][index] - game.tileIndex[5][index] + 1);
            if(index == 59) {
                beamStartX = x;
                beamDirection = board.directionCode[unit];
            }

            if(game.tileData[9][frame] == 0)
                drawShape(game.tileIndex[7][frame], x + game.tileData[7][frame], y + game.tileData[8][frame]);
            else
                drawGroup(game.tileIndex[7][frame], x + game.tileData[7][frame], y + game.tileData[8][frame]);
            beamStartX = -1000;
        } catch (Exception e) {}
    }

    final void drawGroup(int index, int x, int y) {
        if(!game.extraGraphics && index >= 2229) return;

        for(int i = game.tileIndex[0][index]; i <= game.tileIndex[1][index]; i++) {
            short id = game.tileIndex[2][i];
            if(game.tileData[6][i] == 0)
                drawShape(id, x + game.tileIndex[3][i], y + game.tileIndex[4][i]);
            else {
                drawGroup(id, x + game.tileIndex[3][i], y + game.tileIndex[4][i]);
            }

            if((i == game.tileIndex[0][index]) && (index >= 1854 && index <= 1867))
            {
                healthBarX = x + game.tileIndex[3][i] + 1;
                healthBarY = y + game.tileIndex[4][i] + 1;
            }
        }
    }

    /* Geometry and bitmap drawing */
    private void drawShape(int index, int off_x, int off_y) {
        if(!game.extraGraphics && index >= 2098) return;
        int kind = game.tileData[0][index] & 0xff;
        try {

            int x = off_x, y = off_y;

            if(beamStartX > -1000) {
                y += ((((x - beamStartX) * (data[blobOffsets[14] + 32 + beamDirection]))) / 100) ;
                x = ((((((x - beamStartX -15) + (game.tileData[3][index] & 0xff) / 2) * data[blobOffsets[14] + beamDirection]) / 100)) + beamStartX - (game.tileData[3][index] & 0xff) / 2) + 15;
            }

            x += 15 + offsetX;
            y += 10 + offsetY;

            if(game.fastMode && !redrawing) {
                x -= game.scrollShiftX;
                y -= game.scrollShiftY;
            }
            switch(kind) {
                case 46: // '.'
                    layers[activeBuffer].setColor(Palette.colors[game.tileData[5][index] & 0xff]);

                    drawLine(layers[activeBuffer], x + (game.tileData[1][index] & 0xff), y + (game.tileData[2][index] & 0xff), x + (game.tileData[3][index] & 0xff), y + (game.tileData[4][index] & 0xff));
                     return;

                case 47: // '/'
                    layers[activeBuffer].setColor(Palette.colors[game.tileData[5][index] & 0xff]);

                    drawRect(layers[activeBuffer], x + (game.tileData[1][index] & 0xff), y + (game.tileData[2][index] & 0xff), game.tileData[3][index] & 0xff, game.tileData[4][index] & 0xff);
                    return;

                case 48: // '0'
                    layers[activeBuffer].setColor(Palette.colors[game.tileData[5][index] & 0xff]);
                    fillRect(layers[activeBuffer], x + (game.tileData[1][index] & 0xff), y + (game.tileData[2][index] & 0xff), game.tileData[3][index] & 0xff, game.tileData[4][index] & 0xff);
                    return;

                case 49: // '1'
                    layers[activeBuffer].setColor(Palette.colors[game.tileData[5][index] & 0xff]);
                    drawRect(layers[activeBuffer], x + ((game.tileData[1][index] & 0xff) << 2), y + ((game.tileData[2][index] & 0xff) << 2), ((game.tileData[3][index] & 0xff) << 2), ((game.tileData[4][index] & 0xff) << 2));
                    return;

                default:
                    drawImageRegion(layers[activeBuffer], game.sheetImages[0][kind + (kind == 8 && secondSideColours ? 1 : 0)],

                        game.tileData[1][index] & 0xff, game.tileData[2][index] & 0xff,
                        ((index >= 1397 && index <= 1402) ? barWidth : game.tileData[3][index] & 0xff
                        ), game.tileData[4][index] & 0xff, x, y, Graphics.LEFT | Graphics.TOP);
                    break;
            }
        } catch (Exception e) {}

    }

    // sends the message through a LoginRequest, waits for it and returns its result code
    private int requestAuth(int kind, int envMode)
    {
        int innerTimeOut = 0;
        LoginRequest postRequest;
        (postRequest = new LoginRequest()).recipient = game.textGrid[0][kind];
        if(envMode == 4) {
            pendingText = labels[animFrame * 3 + 2];
        }
        else {
            pendingText = game.textGrid[1][kind] + "41 " + game.appInfo.getInfo()[1] + " " + "aow21" + " " + recordKeys[envMode] + " " + counterValue;
            if(envMode == 3) {
                pendingText += " ";
                for(int i = 0; i < scoreRecordLength; i++) {
                    pendingText += (char)scoreRecord[i];
                }
            }
        }

        postRequest.url = "";
        for(int i = 0; i < 6; i++)
        {
            postRequest.url += (char)addressBytes[i];
        }
        postRequest.url += postRequest.recipient.toString();

        postRequest.start(game);
        while (postRequest.sending)
        {
            Thread.yield();
            MainCanvas.sleepMillis(1000L);
        }

        int reply = loginResult = postRequest.result;

        game.phaseByte = (byte)(data[blobOffsets[0] + 37] ^ reply);

        return reply;
    }

    final void handlePress(int mx, int my)
    {
        pressCol = -1;
        mapPressed = false;
        mapDragged = false;
        pressOutsideMap = true;
        if (mx < touchZones[2][10] && my >= touchZones[1][10])
        {
            game.lastKey = 10;
            return;
        }
        else
        if (mx >= touchZones[0][11] && my >= touchZones[1][11])
        {
            game.lastKey = 11;
            return;
        }
        switch(game.gameState)
        {
            case 0:
                for(byte button = 0; button < 12; button++)
                {
                    if(mx < touchZones[0][button] || mx >= touchZones[0][button] + touchZones[2][button])
                    {
                        continue;
                    }
                    if(my < touchZones[1][button] || my >= touchZones[1][button] + touchZones[3][button])
                    {
                        continue;
                    }
                    game.lastKey = button;
                    break;
                }

                if(currentScreen == 8)
                {
                    switch(game.lastKey)
                    {
                        case 1: // '\001'
                            selected = firstVisible;
                            game.lastKey = 5;
                            return;

                        case 3: // '\003'
                            selected = firstVisible + 1;
                            game.lastKey = 5;
                            return;

                        case 7: // '\007'
                            selected = firstVisible + 2;
                            game.lastKey = 5;
                            break;
                    }
                    return;
                }
                if((data[blobOffsets[89] + (currentScreen >> 3)] & 1 << (currentScreen & 7)) == 0 && my >= listTop && my < listTop + Math.min(visibleRows, itemCount) * 12 &&
                    mx >= 70 && mx < 170)
                {
                    selected = firstVisible + (my - listTop) / 12;
                    game.lastKey = 5;
                    return;
                }
                break;

            case 1:
                if(openPanel == -1)
                {
                    if(my >= 15 && my < 305)
                    {
                        byte prevCol = cursorCol, prevRow = cursorRow;
                        cursorCol = (byte)(mx / 30 + board.originX);
                        cursorRow = (byte)((my + ((board.originY + board.mapExtent) == board.mapHeight ? (20 - (game.fastMode ? 320 : 290) % 20) % 20 : 0) - (game.fastMode ? 0 : 15)) / 20 + board.originY);
                        if(placementType >= 0 && cursorCol >= prevCol && cursorCol < prevCol + game.tileData[18][placementType] && cursorRow >= prevRow && cursorRow < prevRow + game.tileData[19][placementType])
                        {
                            cursorCol = prevCol;
                            cursorRow = prevRow;
                        }
                        if(placementType < 0 && rallyBuilding == 0)
                        {
                            pressCol = cursorCol;
                            pressRow = cursorRow;
                        }
                        if(mx < scrollEdgeLeft)
                        {
                            game.lastKey = 4;
                            break;
                        }
                        if(my < scrollEdgeTop)
                        {
                            game.lastKey = 2;
                            break;
                        }
                        if(mx > scrollEdgeRight)
                        {
                            game.lastKey = 6;
                            break;
                        }
                        if(my > scrollEdgeBottom)
                        {
                            game.lastKey = 8;
                            break;
                        }
                        pressOutsideMap = false;
                        mapPressed = true;
                        focusX = mx;
                        focusY = my;
                        return;
                    }
                    if(my >= 305)
                    {
                        for(int pad = 0; pad < 4; pad++)
                        {
                            if(mx >= touchZones[0][data[blobOffsets[66] + pad]] && mx < touchZones[0][data[blobOffsets[66] + pad]] + touchZones[2][data[blobOffsets[66] + pad]])
                            {
                                game.lastKey = data[blobOffsets[66] + pad];
                                break;
                            }
                        }

                    }
                }
                    else
                    {
                        for(byte button = 0; button < 12; button++)
                        {
                            if(mx < touchZones[0][button] || mx >= touchZones[0][button] + touchZones[2][button])
                            {
                                continue;
                            }
                            if(my < touchZones[1][button] || my >= touchZones[1][button] + touchZones[3][button])
                            {
                                continue;
                            }
                            game.lastKey = button;
                            break;
                        }

                    }
                    break;

                case 2:
                    if(my >= 305)
                    {
                        for(byte button = 0; button < 12; button++)
                            if(mx >= touchZones[0][button] && mx < touchZones[0][button] + touchZones[2][button])
                            {
                                game.lastKey = button;
                                break;
                            }

                    }
                    if(mx >= overviewLeft && mx < overviewLeft + overviewWidth && my >= overviewTop && my < overviewTop + overviewHeight)
                    {
                        overviewCursorCol = overviewFirstCol + (mx - overviewLeft) / overviewScale;
                        overviewCursorRow = overviewFirstRow + (my - overviewTop) / overviewScale;
                        game.lastKey = 5;
                    }
                    break;
                }
    }

    final void handleDrag(int mx, int my)
    {

        if(game.gameState == 1 && mapPressed && openPanel == -1)
        {
            mapDragged = true;
            my = Battle.clamp(my, 15, 304);
            cursorCol = (byte)(mx / 30 + board.originX);
            cursorRow = (byte)((my + ((board.originY + board.mapExtent) == board.mapHeight ? (20 - (game.fastMode ? 320 : 290) % 20) % 20 : 0) - (game.fastMode ? 0 : 15)) / 20 + board.originY);
            if(mx < scrollEdgeLeft)
                game.lastKey = 4;
            else if(my < scrollEdgeTop)
                game.lastKey = 2;
            else if(mx > scrollEdgeRight)
                game.lastKey = 6;
            else if(my > scrollEdgeBottom)
                game.lastKey = 8;
            else
            {
                game.lastKey = -1;
                if(pressCol >= 0 && (Math.abs(focusX - mx) >= 10 || Math.abs(focusY - my) >= 10))
                {
                    cursorStartCol = pressCol;
                    cursorStartRow = pressRow;
                }
            }
            if(placementType >= 0)
            {
                if(cursorCol + game.tileData[18][placementType] - 1 >= board.originX + 8 - 1)
                    game.lastKey = 6;
                else if(cursorRow + game.tileData[19][placementType] - 1>= board.originY + board.mapExtent - 1)
                    game.lastKey = 8;
                cursorCol = (byte) Math.min(cursorCol, board.originX + 8 - game.tileData[18][placementType]);
                cursorRow = (byte) Math.min(cursorRow, board.originY + board.mapExtent - game.tileData[19][placementType]);
            }
        }

    }

    final void handleRelease(int mx, int my)
    {
        if(game.gameState == 1 && openPanel == -1&& !pressOutsideMap)
        {
            my = Battle.clamp(my, 15, 304);
            byte column = cursorCol;
            byte row = cursorRow;
            cursorCol = (byte)(mx / 30 + board.originX);
            cursorRow = (byte)((my + ((board.originY + board.mapExtent) == board.mapHeight ? (20 - (game.fastMode ? 320 : 290) % 20) % 20 : 0) - (game.fastMode ? 0 : 15)) / 20 + board.originY);
            if(placementType >= 0)
            {
                if(!mapDragged && cursorCol >= column && cursorCol < column + game.tileData[18][placementType] && cursorRow >= row && cursorRow < row + game.tileData[19][placementType])
                {
                    cursorCol = column;
                    cursorRow = row;
                }
                else
                {
                    return;
                }
            }
            game.lastKey = 5;
        }
    }

    private void setDropArea(int x, int y, int w, int h, boolean drop)
    {
        byte tmpX = board.originX, tmpY = board.originY;
        if(board.originX + 8 == board.mapWidth)
            tmpX -= 0;
        cursorCol = (byte)(x / 30 + tmpX);
        cursorRow = (byte)((y + ((board.originY + board.mapExtent) == board.mapHeight ? (20 - (game.fastMode ? 320 : 290) % 20) % 20 : 0) - (game.fastMode ? 0 : 15)) / 20 + tmpY);
        x += w;
        if(board.originX + 8 == board.mapWidth)
            tmpX -= 0;
        else
            tmpX = board.originX;
        cursorStartCol = (byte)(x / 30 + tmpX);
        cursorStartRow = (byte)((y + h + ((board.originY + board.mapExtent) == board.mapHeight ? (20 - (game.fastMode ? 320 : 290) % 20) % 20 : 0) - (game.fastMode ? 0 : 15)) / 20 + tmpY);
        if(drop)
        {
            selectUnitsInRect(cursorStartCol, cursorStartRow, cursorCol, cursorRow);
            cursorStartCol = -1;
            game.tapState = 0;
        }
    }

    private void scrollBy(int dir)
    {
        if(dir < 0 && !painter.atTop)
            painter.scrollOffset--;
        if(dir > 0 && !painter.atBottom)
            painter.scrollOffset++;
    }

    // simple scroll+effect shift
    private void scrollMap(int dx, int dy)
    {
        if(dx < 0 && board.originX > 0)
        {
            board.originX--;
            for(int j = 10; j > 0; j--) {
                for(int row = 0; row < 18; row++)
                    markerHeads[row][j] = markerHeads[row][j - 1];

            }

            for(int l = 0; l < 18; l++)
                markerHeads[l][0] = -1;

            for(int slot = 0; slot < 50; slot++) {
                if (markerData[1][slot] != -1) {
                    markerData[2][slot]++;
                    if (markerData[2][slot] >= 11) {
                        markerData[6][slot] = (markerData[1][slot] = -1);
                    }
                }
            }

            if (game.fastMode)
                game.scrollShiftX = -15;
            redrawMode = (byte) (redrawMode == -1 ? 0 : 4);
        }
        if(dx > 0 && board.originX + 8 < board.mapWidth) {
            board.originX++;
            for(int k = 0; k < 10; k++) {
                for(int row = 0; row < 18; row++)
                    markerHeads[row][k] = markerHeads[row][k + 1];

            }
            for(int row = 0; row < 18; row++)
                markerHeads[row][10] = -1;
            for(int slot = 0; slot < 50; slot++) {
                if (markerData[1][slot] != -1) {
                    markerData[2][slot]--;
                    if (markerData[2][slot] < 0) {
                        markerData[6][slot] = (markerData[1][slot] = -1);
                    }
                }
            }

            if (game.fastMode)
                game.scrollShiftX = 15;
            redrawMode = (byte) (redrawMode == -1 ? 1 : 4);
        }
        if(dy < 0 && board.originY > 0) {
            board.originY--;
            for(int col = 0; col < 11; col++)
            {
                for(int row = 17; row > 0; row--)
                    markerHeads[row][col] = markerHeads[row - 1][col];

            }
            for(int col = 0; col < 11; col++)
                markerHeads[0][col] = -1;
            for(int slot = 0; slot < 50; slot++) {
                if (markerData[1][slot] != -1) {
                    markerData[3][slot]++;
                    if (markerData[3][slot] >= 18) {
                        markerData[6][slot] = (markerData[1][slot] = -1);
                    }
                }
            }
            if (game.fastMode)
                game.scrollShiftY = -10;
            redrawMode = (byte) (redrawMode == -1 ? 2 : 4);
        }
        if(dy > 0 && board.originY + board.mapExtent < board.mapHeight) {
            board.originY++;
            for(int col = 0; col < 11; col++) {
                for(int row = 0; row < 17; row++)
                    markerHeads[row][col] = markerHeads[row + 1][col];

            }
            for(int col = 0; col < 11; col++)
                markerHeads[17][col] = -1;
            for(int slot = 0; slot < 50; slot++) {
                if (markerData[1][slot] != -1) {
                    markerData[3][slot]--;
                    if (markerData[3][slot] < 0) {
                        markerData[6][slot] = (markerData[1][slot] = -1);
                    }
                }
            }
            if (game.fastMode)
                game.scrollShiftY = 10;
            redrawMode = (byte) (redrawMode == -1 ? 3 : 4);
        }
    }

	private void runMenuAction(byte itemId) {
		switch (data[blobOffsets[83] + itemId]) {
		case -18:
			try {
				game.midlet.platformRequest("http://wap.studio.example/?p=mtog&l=ru");
			} catch (Exception error) {
			}
			break;
		case -17:
			// find the record slot of the selected visible entry
			int slot = 0;
			int shown = 0;
			for (slot = 0; slot < MAX_SLOTS; slot++) {
				if (savedMapIds[slot] >= 0) {
					if (returnSelection == shown)
						break;
					shown++;
				}
			}

			try {
				RecordStore.deleteRecordStore("aow21" + (slot < 10 ? "0" : "") + slot);
			} catch (Exception error) {
			}

			savedMapIds[slot] = -1;
			if (savedCustomStage == slot + 6 + 1)
				savedCustomStage = -1;
			saveMain();
			currentScreen = 6;
			showScreen(57, true);
			break;
        case -15:
            try {
                this.game.midlet.platformRequest(this.infoText);
            } catch (Exception error) {
            }

            this.currentScreen = -1;
            this.showScreen(this.backScreen, true);
            break;
        case -14:
            if (this.backScreen < 0) {
                this.openPanel = (short)this.backSelection;
                this.game.gameState = 1;
                this.redrawMode = 4;
            } else {
                this.showScreen(this.backScreen, false);
                this.selected = this.backSelection;
            }
            break;
		case -13:
			try {
				if (scoreTableUrl == "" || scoreTableUrl == null)
					scoreTableUrl = "http://studio.example/wap/?p=score&game=0&mid=" + counterValue + "&rating=" + (playMode == 0 ? 0 : (int) savedMapIds[stage - 6 - 1]) + "&page=0&count=25&center=1";
				game.midlet.platformRequest(scoreTableUrl);
			} catch (Exception error) {
			}
			showScreen(returnScreen, false);
			selected = returnSelection;
			break;
		case -12:
			if (returnScreen < 0) {
				openPanel = (short) returnSelection;
				game.gameState = 1;
				redrawMode = 4;
			} else {
				showScreen(returnScreen, false);
				selected = returnSelection;
			}
			break;
		case -11:
			return;
		case -10:
			if (holdFrames == 4) {
				if (requestAuth(modeValue, 4) == 0)
					showScreen(62, true);
				else
					showScreen(36, true);
				break;
			} else if (holdFrames == 2) {
				if (requestAuth(modeValue, 2) == 0)
					showScreen(38, true);
				else
					showScreen(36, true);
				break;
			}
			if (requestAuth(3, level) == 0) {
				if (!hasFocus) {
					computeCheck();
					saveMain();
				}
				showScreen(37, true);
			} else {
				showScreen(35, true);
			}
			break;
		case -9:
			applyDetailLevel(game.detailLevel, (game.detailLevel + 1) % 3);
			saveMain();
			break;
		case -8:
			soundEnabled ^= 1;
			if (soundEnabled == 0)
				game.stopMusic();
			else
				game.loopMusic();
			break;
		}
	}

	private void continueGame(byte menuEntry) {
		switch (data[blobOffsets[83] + menuEntry]) {
		case -7:
			currentHint = -1;
			textBoxDirty = true;
			if (game.animationsEnabled) {
				currentAnim = 271;
				currentAnimFrame = 0;
				break;
			}
			game.gameState = 1;
			redrawMode = 4;
			if (suspendedPanel >= 0) {
				openPanel = suspendedPanel;
				suspendedPanel = -1;
				targetId = (short) returnScreen;
				selected = returnSelection;
			}
			break;
		case -2:
			if (playMode == 0) {
				if (reachedStage > savedCampaignStage) {
					stage = reachedStage;
					if (stage > data[blobOffsets[132] + level]) {
						currentScreen = 65;
						returnScreen = 65;
						returnSelection = 0;
						backScreen = 9;
						backSelection = 0;
						holdFrames = level;
						modeValue = 3;
						showScreen(29, true);
						return;
					}
					messageId = 0;
					showScreen(9, true);
					return;
				}
				stage = savedCampaignStage;
				freshStart = false;
				resetLevel();

				loadGame();
			} else if (savedCustomStage >= 0) {
				stage = savedCustomStage;
				freshStart = false;
				resetLevel();

				loadGame();
			}
			game.gameState = 1;
			redrawMode = 4;
			break;
		}
	}

	private void runGameAction(byte menuEntry) {
		switch (data[blobOffsets[83] + menuEntry]) {
		case -3:
			saveGame();
			if (playMode == 0)
				savedCampaignStage = stage;
			else
				savedCustomStage = stage;
			saveMain();
			showScreen(previousScreen, true);
			break;
		case -6:
			if (playMode == 0) {
				if (stage == 0) {
					checkpointTime = 0;
					reloadCount = 0;
					reachedStage = 0;
					bestStage = Math.max(reachedStage, bestStage);
					savedCampaignStage = -1;
					game.sideStats[game.playerSide][10] = 0;
					saveMain();
					saveCheckpoint();
				} else {
					loadCheckpoint();
					if (checkpointTime > 0) {
						reloadCount++;
						checkpointTime = 0;
						saveCheckpoint();
					}
				}
			} else {
				checkpointTime = 0;
				reloadCount = 0;
				savedCustomStage = -1;
				saveCheckpoint();
			}
			stageIntroFrame = -1;
			freshStart = true;
			resetLevel();
			game.gameState = 1;
			redrawMode = 4;
			break;
		case -5:
			game.quitApp();
			return;
		case -4:
			try {
				if (currentScreen == 65) {
					if ((labels = game.appInfo.readLabels()) != null) {
						showScreen(62, true);
						break;
					}
					game.midlet.platformRequest(game.appInfo.getLinkUrl());
				} else if (currentScreen == 3 && Features.isEnabled())
					game.midlet.platformRequest(game.appInfo.extraUrl);
			} catch (Exception error1) {
			}
			return;
		}
	}

	private void handleBackKey() {
		if (currentScreen == 28) {
			hintsEnabled = false;
			saveMain();
		}
		if (currentScreen == 14 && !menuBackdropShown) {
			previousScreen = 1;
			previousSelection = 5;
		}
		if (data[blobOffsets[85] + currentScreen] == -20) {
			serverConnection.cancelRequest();
			showScreen(61, false);
			selected = 0;
		} else if (data[blobOffsets[85] + currentScreen] == -12) {
			if (returnScreen < 0) {
				openPanel = (short) returnSelection;
				game.gameState = 1;
				redrawMode = 4;
			} else {
				showScreen(returnScreen, false);
				selected = returnSelection;
			}
		} else if (data[blobOffsets[85] + currentScreen] >= -2 && previousScreen >= 0) {
			showScreen(previousScreen, false);
		} else if (data[blobOffsets[85] + currentScreen] == -2) {
			if (queuedHint >= 0) {
				currentHint = queuedHint;
				queuedHint = -1;
				currentScreen = -1;
				showScreen(17, true);
				textBoxDirty = true;
				return;
			}
			if (currentScreen == 18 && board.resultDelay >= 50) {
				showScreen(25 + board.battleResult - 1, true);
			} else {
				if (currentScreen == 2 && messageId >= 85)
					selected = returnSelection;
				if (game.animationsEnabled && (currentScreen != 2 || messageId < 85)) {
					currentAnim = 271;
					currentAnimFrame = 0;
				} else {
					game.gameState = 1;
					redrawMode = 4;
					if (suspendedPanel >= 0) {
						openPanel = suspendedPanel;
						suspendedPanel = -1;
						targetId = (short) returnScreen;
						selected = returnSelection;
					}
				}
				currentHint = -1;
				hintAnimFrame = 0;
				textBoxDirty = true;
			}
		} else if (data[blobOffsets[85] + currentScreen] >= 0) {
			showScreen(data[blobOffsets[85] + currentScreen], false);
		}
	}

	private void buildScoreRecord() {
		if (playMode == 0) {
			scoreRecord[0] = scoreRecord[1] = 0;
			scoreRecord[2] = (byte) (game.sideStats[game.playerSide][10] >> 24);
			scoreRecord[3] = (byte) (game.sideStats[game.playerSide][10] >> 16);
			scoreRecord[4] = (byte) (game.sideStats[game.playerSide][10] >> 8);
			scoreRecord[5] = (byte) game.sideStats[game.playerSide][10];
		} else {
			scoreRecord[0] = 0;
			scoreRecord[1] = (byte) savedMapIds[wonCustomStage - 6 - 1];
			scoreRecord[2] = (byte) (game.sideStats[game.playerSide][9] >> 24);
			scoreRecord[3] = (byte) (game.sideStats[game.playerSide][9] >> 16);
			scoreRecord[4] = (byte) (game.sideStats[game.playerSide][9] >> 8);
			scoreRecord[5] = (byte) game.sideStats[game.playerSide][9];
		}
		scoreRecord[6] = nameIndex;
		for (int i = 0; i < nameIndex; i++)
			scoreRecord[7 + i] = nameBuffer[i];
		scoreRecord[7 + nameIndex] = (byte) reloadCount;
		scoreRecordLength = 8 + nameIndex;
		// trailing XOR checksum over the record bytes
		scoreRecord[scoreRecordLength] = 0;
		for (int i = 0; i < scoreRecordLength; i++)
			scoreRecord[scoreRecordLength] ^= scoreRecord[i];
		scoreRecordLength++;
		scoreRecordLength = base64Encode(scoreRecord, 0, scoreRecordLength);
	}

	private void handleTextInput() {
		switch (game.lastKey) {
		case 11:
			game.lastKey = -1;
			multiTapTime = 0;
			if (multiTapKey >= 0) {
				multiTapKey = -1;
				nameIndex--;
			} else if (nameIndex > 0) {
				nameIndex--;
			}
			break;
		case 10:
			if (nameIndex < 6) {
				showScreen(43, true);
				previousScreen = 46;
			} else {
				saveMain();
				buildScoreRecord();
				if (savedCursor == 0) {
					scoreTableUrl = "";
					showScreen(53, true);
				} else {
					holdFrames = 3;
					modeValue = 0;
					if (requestAuth(modeValue, 3) == 0)
						showScreen(40, true);
					else
						showScreen(41, true);
				}
			}
			game.lastKey = -1;
			break;
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			// multi-tap entry: a new key appends a character, the same key cycles it
			if (multiTapKey != game.lastKey - 0) {
				if (nameIndex < 12) {
					multiTapKey = (byte) (game.lastKey - 0);
					multiTapIndex = 0;
					nameBuffer[nameIndex++] = charTable[charOffsets[multiTapKey]];
					if ((nameIndex <= 1 || (nameBuffer[nameIndex - 2] & 0xff) < 192) && (nameBuffer[nameIndex - 1] & 0xff) >= 224)
						nameBuffer[nameIndex - 1] -= 32;
				}
			} else {
				multiTapIndex = (byte) ((multiTapIndex + 1) % (charOffsets[multiTapKey + 1] - charOffsets[multiTapKey]));
				nameBuffer[nameIndex - 1] = charTable[charOffsets[multiTapKey] + multiTapIndex];
				if ((nameIndex <= 1 || (nameBuffer[nameIndex - 2] & 0xff) < 192) && (nameBuffer[nameIndex - 1] & 0xff) >= 224)
					nameBuffer[nameIndex - 1] -= 32;
			}
			multiTapTime = System.currentTimeMillis();
			game.lastKey = -1;
			break;
		}
	}

	private void handleGalleryKey() {
		switch (game.lastKey) {
		case 4:
			listDirty = true;
			selected = (selected + itemCount - 1) % itemCount;
			game.lastKey = -1;
			break;
		case 6:
			listDirty = true;
			selected = (selected + itemCount + 1) % itemCount;
			game.lastKey = -1;
			break;
		case 5:
		case 10:
			modeValue = 3;
			holdFrames = 4;
			animFrame = selected;
			backScreen = 62;
			returnScreen = 62;
			returnSelection = backSelection = selected;
			showScreen(34, true);
			game.lastKey = -1;
			break;
		case 11:
			showScreen(65, false);
			game.lastKey = -1;
			break;
		}
	}

	private void selectOrOrderAtCursor() {
		if (cursorStartCol == -1 && !game.keyReleased) {
			handleFireHold();
			return;
		}
		if (cursorStartCol != -1) {
			selectUnitsInRect(cursorStartCol, cursorStartRow, cursorCol, cursorRow);
			cursorStartCol = -1;
			game.tapState = 0;
		} else if (targetId > game.playerSide * 50 && targetId <= (game.playerSide + 1) * 50) {
			selectUnitsInRect(targetCol, targetRow, targetCol, targetRow);
			if (targetCol - cursorCol == -1)
				moveCursorLeft();
			else if (targetCol - cursorCol == 1)
				moveCursorRight();
			if (targetRow - cursorRow == -1)
				moveCursorUp();
			else if (targetRow - cursorRow == 1)
				moveCursorDown();
		} else if ((-targetId > game.playerSide * 50 && -targetId <= (game.playerSide + 1) * 50) && (unitData[6060 + -targetId] & 1) == 0
				&& (data[blobOffsets[94] + unitData[5656 + -targetId]] >= 0 || unitData[5656 + -targetId] == 4 || unitData[5656 + -targetId] == 12))
			openBuildingPanel();
		else if (selectionGroups[0][50] > 0)
			orderSelectedUnits();
		if (game.tapState == 4) {
			selectUnitsInRect(board.originX, board.originY, board.originX + 8 - 1, board.originY + board.mapExtent - 1);
			game.tapState = 0;
		}
		game.lastKey = -1;
	}

	private void handleFireHold() {
		if (game.keyHoldFrames == 4) {
			if (selectionGroups[0][50] > 0) {
				openPanel = 145;
				selected = extraOrderCount = 0;
				moveDirection = 1;
				for (int i = 0; i < selectionGroups[0][50]; i++) {
					if (data[blobOffsets[58] + unitData[2323 + selectionGroups[0][i]]] > extraOrderCount)
						extraOrderCount = data[blobOffsets[58] + unitData[2323 + selectionGroups[0][i]]];
					if (data[blobOffsets[52] + unitData[2323 + selectionGroups[0][i]]] >= 0 && data[blobOffsets[52] + unitData[2323 + selectionGroups[0][i]]] > unitData[2323 + selectionGroups[0][i]])
						moveDirection = 0;
				}
				itemCount = extraOrderCount + 2;
				orderMenuX = Battle.clamp((cursorCol - board.originX) * 30, 0, 240 - 27 * (extraOrderCount + 2));
				orderMenuY = Battle.clamp((cursorRow - board.originY + 1) * 20, 0, 299);
			} else {
				cursorStartCol = cursorCol;
				cursorStartRow = cursorRow;
				countSelected();
			}
			game.lastKey = -1;
		}
	}

	private void openBuildingPanel() {
		cursorStartCol = -1;
		if (game.animationsEnabled) {
			currentAnim = 270;
			currentAnimFrame = 0;
		}
		if (unitData[5656 + -targetId] != 4 && unitData[5656 + -targetId] != 12) {
			openPanel = (short) (136 - (unitData[5656 + -targetId] & 7) / 2);
			buildingCategory = data[blobOffsets[94] + unitData[5656 + -targetId]];
			itemCount = data[blobOffsets[96 + buildingCategory * 2] + techPages[buildingCategory] + 1] - data[blobOffsets[96 + buildingCategory * 2] + techPages[buildingCategory]];
			if (openPanel == 135) {
				if (!bonusClaimed && game.sideStats[game.playerSide][0] >= data[blobOffsets[130] + level] && level < 2) {
					textPageShown = true;
					currentScreen = -1;
					openPanel = 139;
					suspendedPanel = 135;
					messageId = 30;
					returnSelection = -1;
					backSelection = -1;
					cancelFlag = true;
					textBoxDirty = true;
					bonusClaimed = true;
				}
				int i = 0;
				for (int j = 0; j < itemCount; j++)
					if (unitData[6767 + -targetId] >= 0 && board.orderItem[unitData[6767 + -targetId] + i] == j && board.orderOwner[unitData[6767 + -targetId] + i] == -targetId) {
						orderCounts[j] = board.orderAmount[unitData[6767 + -targetId] + i];
						i++;
					} else
						orderCounts[j] = 0;

			}
			if (openPanel != 139)
				selected = Math.max(unitData[6868 + -targetId], 0);
		} else {
			openPanel = 137;
			selected = unitData[6868 + -targetId];
			if (selected < 0)
				selected = unitData[6565 + -targetId];
			textBoxDirty = true;
		}
	}

	private void orderSelectedUnits() {
		// 1: other side's unit, 2: other side's building, 3: other side's object range, 0: none
		int i = targetId > (game.playerSide ^ 1) * 50 && targetId <= ((game.playerSide ^ 1) + 1) * 50 ? 1
				: -targetId > (game.playerSide ^ 1) * 50 && -targetId <= ((game.playerSide ^ 1) + 1) * 50 ? 2 : (targetId >= 1001 + (game.playerSide ^ 1) * 100 && targetId < 1001 + ((game.playerSide ^ 1) + 1) * 100) ? 3 : 0;
		for (int k = 0, j = 0; k < selectionGroups[0][50]; k++)
			if ((unitData[2929 + selectionGroups[0][k]] & 0x60) == 0) {
				unitData[1717 + selectionGroups[0][k]] = (byte) (i == 2 ? unitTypeStats[3][unitData[2323 + selectionGroups[0][k]]] > 1 ? unitData[5252 + -targetId]
						: Battle.clamp(unitData[0 + selectionGroups[0][k]], unitData[6363 + -targetId], unitData[6363 + -targetId] + game.tileData[18][unitData[5656 + -targetId]] - 1)
								: targetCol);
				unitData[1818 + selectionGroups[0][k]] = (byte) (i == 2 ? unitTypeStats[3][unitData[2323 + selectionGroups[0][k]]] > 1 ? unitData[5353 + -targetId]
						: Battle.clamp(unitData[101 + selectionGroups[0][k]], unitData[6464 + -targetId], unitData[6464 + -targetId] + game.tileData[19][unitData[5656 + -targetId]] - 1)
								: targetRow);
				unitData[1111 + selectionGroups[0][k]] = unitData[4545 + selectionGroups[0][k]] = 0;
				short s;
				if (game.fogMode < 2)
					s = i <= 0
							|| unitTypeStats[3][unitData[2323 + selectionGroups[0][k]]] <= 0
							|| ((game.fogMasks[1][targetCol >> 5][targetRow] >> (targetCol & 0x1f) & 1) == 0 && ((game.fogMasks[0][targetCol >> 5][targetRow] >> (targetCol & 0x1f) & 1) == 0 || i < 2)) ? (byte) 0
									: i <= 2 ? targetId : (byte) 126;
				else if (game.fogMode == 2)
					s = i <= 0 || unitTypeStats[3][unitData[2323 + selectionGroups[0][k]]] <= 0 || ((game.singleFogMask[targetCol >> 5][targetRow] >> (targetCol & 0x1f) & 1) == 0) ? (byte) 0 : i <= 2 ? targetId : (byte) 126;
				else
					s = i <= 0 || unitTypeStats[3][unitData[2323 + selectionGroups[0][k]]] <= 0 ? (byte) 0 : i <= 2 ? targetId : (byte) 126;
				unitData[1919 + selectionGroups[0][k]] = (byte) s;
				unitData[3131 + selectionGroups[0][k]] = i == 3 ? 0 : (i == 1 ? unitData[3030 + targetId] : unitData[5858 + -targetId]);
				unitData[707 + selectionGroups[0][k]] = unitData[404 + selectionGroups[0][k]];
				unitData[1515 + selectionGroups[0][k]] = 1;
				showOrderMarker((short) (i <= 0 ? 246 : 248));
			}
		game.tapState = 0;
	}

	private void runOrderMenuEntry() {
		switch (selected) {
		case 0:
			clearSelectionGroup(0);
			cursorStartCol = cursorCol;
			cursorStartRow = cursorRow;
			countSelected();
			break;
		case 1:
			// queue the cursor cell as a waypoint, up to five per unit
			for (int m = 0; m < selectionGroups[0][50]; m++)
				if ((unitData[2929 + selectionGroups[0][m]] & 6) == 0) {
					byte b;
					if ((b = unitData[4545 + selectionGroups[0][m]]) < 5) {
						if (b == 0)
							unitData[4646 + selectionGroups[0][m]] = -1;
						unitData[3535 + b * 101 * 2 + selectionGroups[0][m]] = cursorCol;
						unitData[3636 + b * 101 * 2 + selectionGroups[0][m]] = cursorRow;
						unitData[4545 + selectionGroups[0][m]]++;
					}
				}
			showOrderMarker((short) 246);
			break;
		case 2:
			for (int j = 0; j < selectionGroups[0][50]; j++)
				if ((unitData[2929 + selectionGroups[0][j]] & 0x60) == 0
						&& data[blobOffsets[52] + unitData[2323 + selectionGroups[0][j]]] >= 0
						&& ((moveDirection == 0 && data[blobOffsets[52] + unitData[2323 + selectionGroups[0][j]]] > unitData[2323 + selectionGroups[0][j]])
								|| (moveDirection == 1 && data[blobOffsets[52] + unitData[2323 + selectionGroups[0][j]]] < unitData[2323 + selectionGroups[0][j]])))
					unitData[2929 + selectionGroups[0][j]] |= 0x20;
			break;
		case 3:
			for(int g = 0; g < selectionGroups[0][50]; g++) {
				if((unitData[2929 + selectionGroups[0][g]] & 0x60) == 0 && data[blobOffsets[58] + unitData[2323 + selectionGroups[0][g]]] >= 2) {
					unitData[1717 + selectionGroups[0][g]] = cursorCol;
					unitData[1818 + selectionGroups[0][g]] = cursorRow;
					unitData[1919 + selectionGroups[0][g]] = 127;
					unitData[1111 + selectionGroups[0][g]] = unitData[4545 + selectionGroups[0][g]] = 0;
					unitData[707 + selectionGroups[0][g]] = unitData[404 + selectionGroups[0][g]];
					unitData[1515 + selectionGroups[0][g]] = 1;
					showOrderMarker((short) 248);
				}
			}
            break;
		}
		game.lastKey = -1;
	}

	final int nextUnlockedResearch(int start, int dir) {
		for (int i = start + dir; i >= (game.playerSide == 0 ? 0 : 24)
				&& i < (game.playerSide == 0 ? 24 : 48); i += dir)
			if ((board.researchLocked & 1L << i) == 0)
				return i;
		return -1;
	}

}
