/*
 * Builds the game at start-up and then drives it. The constructor reads the text-table resources
 * into the data blob, the shared tables and the tile arrays, wires AppInfo, Battle, GameScreen,
 * Painter and Connection together, and only then calls loadMain and shows the canvas. A thread
 * from startThread runs the loop at most ten times a second: GameScreen.updateFrame, then Battle's
 * steps while gameState is 1, then a render that paint copies from bufferImages[1]. Key and
 * pointer events only record state (lastKey, keyHoldFrames, keyReleased, tapState) or pass
 * coordinates to GameScreen, and the loop reads that state on its next pass.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The game's canvas: loads the data tables, holds the run-time arrays shared by GameScreen and Battle,
// runs the game loop and turns the phone's keys into the game's key codes.
public final class MainCanvas extends Canvas implements Runnable {
    GameMidlet midlet;
    AppInfo appInfo;
    Battle battle;
    GameScreen screen;
    Painter painter;
    Player player;
    boolean running;
    boolean suspended;
    int previousKey = -1;

    // Data tables, loaded from the resources
    byte[] dataBlob;
    /**
     * join fills this with the start of each "blob" row, and entries past the last row with the
     * total length, so the table may have at most 143 rows; rows 133 and 134 map a character code
     * (masked to 0..255) to its glyph code and attribute for Painter and loadTariffData.
     */
    short[] blobOffsets = new short[143];
    short[] tableValues;
    /**
     * Same as blobOffsets for the "shorts" table, which may therefore have at most 10 rows.
     */
    short[] tableOffsets = new short[10];
    byte[][] tileData;
    short[][] tileIndex;
    short[][] tileSets;
    short[][] tileRanges;
    Image[][] sheetImages = new Image[1][50];

    // Run-time arrays
    byte[] unitData = new byte[72 * 101];
    byte[][] selectionGroups = new byte[5][51];
    byte[][] markerData = new byte[7][50];
    byte[][] markerHeads = new byte[18][11];
    byte[][] unitTypeStats = new byte[5][19];
    byte[][] weaponStats = new byte[3][25];
    short[][] occupancy = new short[128][128];
    byte[][] actorHeads = new byte[128][128];
    byte[] actorNext = new byte[90];
    byte[][] actorData = new byte[7][90];
    byte[][] mapTiles = new byte[128][128];
    short[][] projectileHeads = new short[18][10];
    short[][] sideStats = new short[2][11];
    int[][][] fogMasks = new int[2][4][128];
    int[][] singleFogMask = new int[4][128];
    byte[] wallArmour = new byte[2];
    /**
     * loadFile writes into this and never clears it, so bytes past a shorter file keep the
     * previous file's values; a file may hold at most 32767 values.
     */
    byte[] fileData = new byte[32767];
    // the SMS entries stay empty until an operator is chosen (a purchase then sends to "sms://" and fails)
    String[][] textGrid = {{"", "", "", "", ""}, {"", "", "", "", ""}, {"", "", "", "", ""}, {"", "", "", "", ""}};
    byte[] textFlags = new byte[5];
    String[] operatorNames;
    Image[] bufferImages = new Image[3];
    Graphics[] bufferGraphics = new Graphics[3];

    // Game state
    byte playerSide;
    byte aiSide = 1;
    int gameState;
    int gameTicks;
    byte nextSerial;
    byte detailLevel;
    byte fogMode;
    boolean fastMode;
    boolean smoothScroll;
    boolean animationsEnabled;
    boolean extraGraphics;
    boolean needSave;
    boolean fillSelectionBox;
    boolean playerInvulnerable;
    boolean mapRevealed;
    int scrollShiftX;
    int scrollShiftY;
    int cameraX;
    int cameraY;
    /**
     * Both stay -1 until loadTariffData reads the variant and an operator is chosen; query sends
     * them to the server as they are.
     */
    byte tariffVariant = -1;
    byte operatorIndex = -1;
    int buildNumber = 1;
    byte accumulator;
    byte spareByte;
    byte phaseByte;

    // Keys
    int lastKey = -1;
    int keyHoldFrames;
    boolean keyReleased;
    int tapState;

    public MainCanvas(GameMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        // Each buffer is 30 by 20 pixels larger than the 240 by 320 area paint shows at (-15,
        // -10), which leaves a 15/10 margin that fast-mode scroll shifts can reveal.
        for (int i = 0; i < 3; i++) {
            bufferImages[i] = Image.createImage(270, 340);
            bufferGraphics[i] = bufferImages[i].getGraphics();
        }
        // Table values are stored as shorts and narrowed to bytes here, keeping the low 8 bits, so
        // 200 becomes -56.
        short[] blob = join(readTable("blob"), blobOffsets);
        dataBlob = new byte[blob.length];
        for (int i = 0; i < blob.length; i++) {
            dataBlob[i] = (byte) blob[i];
        }
        tableValues = join(readTable("shorts"), tableOffsets);
        short[][] rows = readTable("tiledata");
        tileData = new byte[rows.length][];
        for (int r = 0; r < rows.length; r++) {
            tileData[r] = new byte[rows[r].length];
            for (int i = 0; i < rows[r].length; i++) {
                tileData[r][i] = (byte) rows[r][i];
            }
        }
        tileIndex = readTable("tileindex");
        tileSets = readTable("tilesets");
        tileRanges = readTable("tileranges");
        // Painter comes after dataBlob and blobOffsets because its constructor looks glyphs up in
        // blob rows 133 and 134.
        appInfo = new AppInfo(this);
        battle = new Battle(this);
        screen = new GameScreen(this);
        painter = new Painter(this);
        screen.board = battle;
        screen.painter = painter;
        screen.serverConnection = new Connection(screen);
        // Touch zones x, y, w, h of buttons 0..11: the bottom bar's group pads 1/3/7/9 (layout 134) and the soft keys
        // 10/11 (layout 144); the map's edge zones (one 30x20 cell inside the map area 0..240 x 15..305) scroll it.
        screen.touchZones = new int[][] {{0, 48, 0, 86, 0, 0, 0, 124, 0, 162, 0, 200}, {0, 305, 0, 305, 0, 0, 0, 305, 0, 305, 305, 305},
                {0, 33, 0, 33, 0, 0, 0, 33, 0, 33, 40, 40}, {0, 15, 0, 15, 0, 0, 0, 15, 0, 15, 15, 15}};
        screen.scrollEdgeLeft = 30;
        screen.scrollEdgeTop = 35;
        screen.scrollEdgeRight = 210;
        screen.scrollEdgeBottom = 285;
        battle.context = screen;
        // loadMain runs last, once every object and field it can reach is set.
        screen.loadMain();
        midlet.display.setCurrent(this);
    }

    // Reads a plain-text table resource into rows: '#' starts a comment, numbers are separated by white space,
    // "@n" starts row n, "n:" moves to column n of the current row, and a "quoted text" adds the codes of its
    // characters (cp1251 for Russian letters). A row is as long as its highest column written.
    static short[][] readTable(String name) {
        StringBuffer text = new StringBuffer();
        try {
            InputStream in = MainCanvas.class.getResourceAsStream("/" + name);
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.append(new String(buffer, 0, n, "UTF-8"));
            }
            in.close();
        } catch (Exception e) {
            throw new RuntimeException("resource " + name);
        }
        // A "@n" with n of 1024 or more overflows these arrays.
        short[][] rows = new short[1024][];
        int[] lengths = new int[1024];
        int row = 0, column = 0, last = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int value;
            if (c == '#') {
                while (i + 1 < text.length() && text.charAt(i + 1) != '\n') i++;
                continue;
            } else if (c == '"') {
                // A quote without a closing quote runs past the end of the text and throws.
                while (text.charAt(++i) != '"') {
                    char ch = text.charAt(i);
                    // Cyrillic letters come back to cp1251 by subtracting 848, so U+0410 (1040)
                    // becomes 192; column moves on, so numbers after the text continue the row.
                    rows[row] = put(rows[row], column++, (short) (ch > 255 ? ch - 848 : ch));
                    lengths[row] = Math.max(lengths[row], column);
                }
                continue;
            } else if (c <= ' ') {
                continue;
            }
            int start = i;
            while (i + 1 < text.length() && text.charAt(i + 1) > ' ') i++;
            String token = text.toString().substring(start, i + 1);
            if (c == '@') {
                row = Integer.parseInt(token.substring(1));
                column = 0;
                last = Math.max(last, row);
            } else if (token.endsWith(":")) {
                column = Integer.parseInt(token.substring(0, token.length() - 1));
            } else {
                // Values outside the short range wrap when cast.
                rows[row] = put(rows[row], column++, (short) Integer.parseInt(token));
                lengths[row] = Math.max(lengths[row], column);
            }
        }
        // Example: "@2 5 3: 7" gives row 2 = {5, 0, 0, 7} and empty rows 0 and 1; unwritten
        // columns below a row's length read 0 because put grows rows with zeros.
        short[][] table = new short[last + 1][];
        for (int r = 0; r <= last; r++) {
            table[r] = new short[lengths[r]];
            if (rows[r] != null) {
                System.arraycopy(rows[r], 0, table[r], 0, lengths[r]);
            }
        }
        return table;
    }

    private static short[] put(short[] row, int column, short value) {
        if (row == null || column >= row.length) {
            // The new size always exceeds column, e.g. column 20 grows the row to 56.
            short[] grown = new short[column * 2 + 16];
            if (row != null) {
                System.arraycopy(row, 0, grown, 0, row.length);
            }
            row = grown;
        }
        row[column] = value;
        return row;
    }

    // Joins the rows into one array; starts[k] is where row k begins, and starts[rows.length] where the last ends.
    static short[] join(short[][] rows, short[] starts) {
        int length = 0;
        for (int r = 0; r < rows.length; r++) {
            // Starts are shorts, so joined tables must stay under 32768 values; rows of lengths 3,
            // 0, 2 give starts 0, 3, 3, then 5 for every later entry.
            if (starts != null) starts[r] = (short) length;
            length += rows[r].length;
        }
        if (starts != null) {
            for (int r = rows.length; r < starts.length; r++) starts[r] = (short) length;
        }
        short[] all = new short[length];
        length = 0;
        for (int r = 0; r < rows.length; r++) {
            System.arraycopy(rows[r], 0, all, length, rows[r].length);
            length += rows[r].length;
        }
        return all;
    }

    void startThread() {
        running = true;
        new Thread(this).start();
    }

    void pauseGame() {
        // The loop keeps running while suspended but skips updating and drawing.
        suspended = true;
        stopMusic();
        screen.openPauseMenu();
    }

    void resumeGame() {
        suspended = false;
        // Brings the canvas back to the display in case another screen was shown while paused;
        // music restarts only when sound is on.
        midlet.display.setCurrent(this);
        screen.redrawMode = 4;
        if (screen.soundEnabled != 0) {
            loopMusic();
        }
    }

    void quitApp() {
        // The loop ends after its current pass and sleep.
        running = false;
        stopMusic();
        midlet.notifyDestroyed();
    }

    static void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    public void run() {
        while (running) {
            // Each pass aims at 100 ms; the sleep is at least 1 ms even when the frame ran late.
            long start = System.currentTimeMillis();
            if (!suspended) {
                screen.updateFrame();
                if (gameState == 1) {
                    // The camera takes the battle's origin as it was before this tick's update.
                    cameraX = battle.originX;
                    cameraY = battle.originY;
                    battle.update();
                    battle.updateBuildings();
                }
                renderFrame();
                // In fast mode a second simulation step runs 50 ms into the frame with its own
                // render, so the battle advances twice per pass.
                if (fastMode && gameState == 1) {
                    sleepMillis(Math.max(1, start + 50 - System.currentTimeMillis()));
                    // The scroll shift is cleared so the second render and the next frame are not
                    // shifted again.
                    scrollShiftX = scrollShiftY = 0;
                    battle.advanceSimulation(false);
                    battle.rebuildGrid();
                    renderFrame();
                }
                scrollShiftX = scrollShiftY = 0;
            }
            sleepMillis(Math.max(1, start + 100 - System.currentTimeMillis()));
        }
    }

    private void renderFrame() {
        // gameState 0 draws the menus, 1 the battle, any other value the overview screen.
        if (gameState == 0) {
            screen.render();
        } else if (gameState == 1) {
            screen.render(true);
        } else {
            screen.drawOverviewScreen();
        }
        repaint();
        // serviceRepaints waits for paint to finish, so the buffer is not copied while the next
        // frame draws into it.
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        // In fast mode the copy is moved by the scroll shift, which Painter subtracts from texts
        // when not redrawing.
        g.drawImage(bufferImages[1], -15 + (fastMode ? scrollShiftX : 0), -10 + (fastMode ? scrollShiftY : 0), Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int key) {
        // Digits map to 0..9, -6 and star to 10, -7, -8 and pound to 11; other keys go through
        // their game action to the keypad digits 2, 8, 4, 6 and 5, and keys with no action are
        // ignored without touching the key state.
        int code = key >= KEY_NUM0 && key <= KEY_NUM9 ? key - KEY_NUM0 : key == -6 || key == KEY_STAR ? 10 : key == -7 || key == -8 || key == KEY_POUND ? 11 : -1;
        if (code < 0) {
            switch (getGameAction(key)) {
                case UP: code = 2; break;
                case DOWN: code = 8; break;
                case LEFT: code = 4; break;
                case RIGHT: code = 6; break;
                case FIRE: code = 5; break;
                default: return;
            }
        }
        // Pressing the same key again while tapState is 1 to 3 sets 4; e.g. press 5 (0), release
        // (3), press 5 gives 4; any other press resets it to 0.
        tapState = tapState > 0 && tapState < 4 && code == previousKey ? 4 : 0;
        previousKey = code;
        lastKey = code;
        keyHoldFrames = 0;
        keyReleased = false;
        // Called on every accepted key press.
        screen.checkCheatCode();
    }

    protected void keyReleased(int key) {
        keyReleased = true;
        if (tapState == 0) {
            tapState = 3;
        }
    }

    protected void pointerPressed(int x, int y) {
        // A touch resets the hold count and release flag like a key press, but leaves lastKey and
        // tapState alone.
        keyHoldFrames = 0;
        keyReleased = false;
        screen.handlePress(x, y);
    }

    protected void pointerDragged(int x, int y) {
        screen.handleDrag(x, y);
    }

    protected void pointerReleased(int x, int y) {
        keyReleased = true;
        screen.handleRelease(x, y);
    }

    protected void hideNotify() {
        // showNotify is not overridden, so music comes back only through resumeGame or loopMusic.
        stopMusic();
    }

    // Reads resource name into the shared file buffer.
    void loadFile(String name) {
        short[] bytes = join(readTable(name), null);
        for (int i = 0; i < bytes.length; i++) {
            fileData[i] = (byte) bytes[i];
        }
    }

    // Loads the bundled operator/tariff block (the layout GameScreen reads from the server):
    // mode 0 the operator names, 1 the SMS entries of operator operatorIndex, 2 its tariff text as message 125.
    void loadTariffData(int mode) {
        // Block layout: variant, operator count, then per operator a name (length, codes) and its
        // entries, each a slot, four texts (length, codes) and a flag; after all operators, per
        // operator a length and that many character codes of its tariff text.
        short[] block = join(readTable("tariffs"), null);
        int at = 0;
        // tariffVariant is set in every mode, not only when an operator is chosen.
        tariffVariant = (byte) block[at++];
        int count = block[at++];
        if (mode == 0) {
            operatorNames = new String[count];
        }
        for (int i = 0; i < count; i++) {
            String line = "";
            for (int n = block[at++]; n > 0; n--) {
                // Codes become chars unchanged, so the strings hold cp1251 codes, not Unicode.
                line += (char) block[at++];
            }
            if (mode == 0) {
                operatorNames[i] = line;
            }
            if (mode == 1 && i == operatorIndex) {
                // Only the chosen operator's flags are cleared; slots it does not list keep their
                // earlier texts in textGrid. Slots must be 0 to 4.
                for (int j = 0; j < 5; j++) {
                    textFlags[j] = 0;
                }
            }
            for (int entries = block[at++]; entries > 0; entries--) {
                int slot = block[at++];
                for (int j = 0; j < 4; j++) {
                    String part = "";
                    for (int n = block[at++]; n > 0; n--) {
                        part += (char) block[at++];
                    }
                    if (mode == 1 && i == operatorIndex) {
                        textGrid[j][slot] = part;
                    }
                }
                if (mode == 1 && i == operatorIndex) {
                    textFlags[slot] = (byte) block[at];
                }
                // Skips the flag byte in every mode, so the position stays in step with the
                // layout.
                at++;
            }
        }
        for (int i = 0; mode == 2 && i < count; i++) {
            int n = block[at++];
            if (i == operatorIndex) {
                // Codes are appended after the current end of message 125 and its end moves with
                // them; copying stops when the glyph arrays are full.
                for (int k = 0; k < n && painter.glyphBounds[1][126] < painter.glyphCodes[1].length; k++) {
                    painter.glyphCodes[1][painter.glyphBounds[1][126]] = dataBlob[blobOffsets[133] + (block[at + k] & 255)];
                    painter.glyphAttrs[1][painter.glyphBounds[1][126]++] = dataBlob[blobOffsets[134] + (block[at + k] & 255)];
                }
            }
            at += n;
        }
    }

    void loopMusic() {
        try {
            // The player is created once and loops without end; any failure drops it so the next
            // call builds a new one.
            if (player == null) {
                player = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    void stopMusic() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    // Sound was switched on at the start: start the music.
    void startMusic() {
        loopMusic();
    }

    // The text of the SMS GameScreen is sending.
    String smsText() {
        return screen.pendingText;
    }
}
