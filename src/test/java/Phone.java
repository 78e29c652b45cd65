import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

// Starts GameMidlet in MicroEmulator without a window (one per JVM; surefire forks one JVM per test class)
// and presses the phone's keys as a player does.
public final class Phone {
    static MainCanvas game;

    // Starts the game with the MIDlet properties of the given JAD file (stubs/local.jad points it at this machine).
    static MainCanvas start(String jad) throws Exception {
        if (game == null) {
            final String[] args = {"--appclassloader", "system", "GameMidlet", "--propertiesjad", jad};
            new Thread() {
                public void run() {
                    org.microemu.app.Headless.main(args);
                }
            }.start();
            for (int i = 0; i < 300 && !(display() != null && display().getCurrent() instanceof MainCanvas); i++) {
                Thread.sleep(100);
            }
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

    // Presses and releases a key ('0'..'9', '*' left soft key, '#' right soft key), then lets a few frames run.
    static void press(char... keys) throws Exception {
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
        Thread.sleep(110L * count);
    }

    // Presses keys until the screen shows the given id, at most the given number of presses.
    static void pressUntil(char key, int screenId, int presses) throws Exception {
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

    // From the main menu into the first campaign mission, past its briefing and hints, to the map.
    static void mission() throws Exception {
        for (int i = 0; i < 20 && !(game.gameState == 1 && screen().hintX < 0 && screen().currentAnim < 0); i++) {
            press('5');
        }
    }
}
