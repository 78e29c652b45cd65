import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

// Starts GameMidlet in MicroEmulator without a window (one per JVM; surefire forks one JVM per test class)
// and presses the phone's keys as a player does.
public final class Phone {
    /**
     * Kept for the whole JVM: the emulator starts once, and later calls to start return this same
     * game.
     */
    static MainCanvas game;

    // Starts the game with the MIDlet properties of the given JAD file (stubs/local.jad points it at this machine).
    static MainCanvas start(String jad) throws Exception {
        if (game == null) {
            final String[] args = {"--appclassloader", "system", "GameMidlet", "--propertiesjad", jad};
            // Headless.main runs for as long as the emulator does, so it gets a thread of its own.
            new Thread() {
                public void run() {
                    org.microemu.app.Headless.main(args);
                }
            }.start();
            // Waits at most 30 seconds (300 × 100 ms) for the MIDlet to put its MainCanvas on the
            // display.
            for (int i = 0; i < 300 && !(display() != null && display().getCurrent() instanceof MainCanvas); i++) {
                Thread.sleep(100);
            }
            // If the canvas never came, this line throws rather than leaving game null.
            game = (MainCanvas) display().getCurrent();
            frames(5);
        }
        return game;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static GameScreen screen() {
        return game.screen;
    }

    // Presses and releases a key ('0'..'9', '*' left soft key, '#' right soft key, or a key code), then lets a few
    // frames run.
    static void press(int... keys) throws Exception {
        // One frame with the key down so the game reads it, then three frames for the screen to
        // change before the next key.
        for (int i = 0; i < keys.length; i++) {
            display().keyPressed(keys[i]);
            frames(1);
            display().keyReleased(keys[i]);
            frames(3);
        }
    }

    // Holds a key down for the given number of frames.
    static void hold(char key, int count) throws Exception {
        display().keyPressed(key);
        frames(count);
        display().keyReleased(key);
        frames(3);
    }

    static void frames(int count) throws Exception {
        // A frame is counted as 110 ms of wall time; the game runs on its own thread, and this
        // only waits.
        Thread.sleep(110L * count);
    }

    // Presses keys until the screen shows the given id, at most the given number of presses.
    static void pressUntil(char key, int screenId, int presses) throws Exception {
        // Stops as soon as the screen shows, so no extra press goes past it.
        for (int i = 0; i < presses && screen().currentScreen != screenId; i++) {
            press(key);
        }
    }

    // From the first start of a new profile to the main menu: the first-run notice, the operator and its
    // tariff, no going online, sound on.
    static void mainMenu() throws Exception {
        pressUntil('5', 50, 6);
        press('#');
        pressUntil('5', 65, 2);
    }

    // Lets frames run until the screen shows the given id (a request or the music may hold the game a while); the
    // advisor's hints on the way are closed.
    static void waitFor(int screenId) throws Exception {
        for (int i = 0; i < 100 && screen().currentScreen != screenId; i++) {
            // A hint stops the battle (gameState 0) on screen 17 or 18; # closes it. After 100
            // frames the assert fails.
            if (game.gameState == 0 && (screen().currentScreen == 17 || screen().currentScreen == 18)) {
                press('#');
            }
            frames(1);
        }
        assertEquals(screenId, screen().currentScreen);
    }

    // From the screens before a mission (main menu, difficulty, hints, briefing, intro, objectives) into its battle:
    // OK on each, # on the advisor's hints, no key once the battle runs, until it has run 4 seconds (the advisor's
    // first hint comes at tick 11).
    static void mission() throws Exception {
        // Done once the battle runs past tick 40 with no hint showing; at most 60 rounds.
        for (int i = 0; i < 60 && !(game.gameState == 1 && game.gameTicks > 40 && screen().currentHint < 0); i++) {
            if (game.gameState == 1 || screen().currentAnim >= 0) {
                frames(2);
            } else {
                press(screen().currentScreen == 18 ? '#' : '5');
            }
        }
        assertEquals(1, game.gameState);
    }

    // From the first start into mission 1 without the advisor's tips.
    static void play() throws Exception {
        mainMenu();
        pressUntil('5', 28, 5);
        press('#');
        mission();
    }

    // The game's own key sequence wins the mission at once.
    static void win() throws Exception {
        press('3', '7', '9', '7', '9');
        waitFor(25);
    }

    // From a menu screen back to the main menu, then Custom maps (6; a fresh profile has no saved custom game).
    static void customMaps() throws Exception {
        pressUntil('#', 65, 5);
        waitFor(65);
        press('8', '5');
        waitFor(6);
    }

    // Moves the map cursor one cell per key.
    static void moveTo(int col, int row) throws Exception {
        GameScreen s = screen();
        // Columns first, then rows; at most 40 steps, so a cell the cursor cannot reach ends the
        // loop instead of hanging.
        for (int i = 0; i < 40 && (s.cursorCol != col || s.cursorRow != row); i++) {
            step(s.cursorCol < col ? '6' : s.cursorCol > col ? '4' : s.cursorRow < row ? '8' : '2');
        }
    }

    // A short tap: the key is released before the game's next frame reads it (a held arrow key repeats every frame).
    static void step(char key) throws Exception {
        display().keyPressed(key);
        display().keyReleased(key);
        frames(2);
    }

    static void tap(int x, int y) throws Exception {
        game.pointerPressed(x, y);
        frames(1);
        game.pointerReleased(x, y);
        frames(3);
    }

    static byte[] record(String name) throws Exception {
        // With false, a store that does not exist yet makes this throw; only record 1 is read.
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    static void setRecord(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        store.setRecord(1, data, 0, data.length);
        store.closeRecordStore();
    }
}
