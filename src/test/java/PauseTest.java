import static org.junit.Assert.*;

import org.microemu.MIDletBridge;

import org.junit.Test;

// The pause menu (back key on the map, screen 1) and Resume (-7); a phone interruption (pauseApp) stops the
// game on the pause menu, and startApp shows it again.
public class PauseTest {
    @Test
    public void backKeyAndInterruptionPauseTheBattle() throws Exception {
        Phone.start("stubs/local.jad");
        GameScreen screen = Phone.screen();
        Phone.mainMenu();
        Phone.mission();
        Phone.press('#');
        assertEquals(1, screen.currentScreen);
        assertEquals(0, Phone.game.gameState);
        // The clock is read once the pause menu shows, so ticks of the running battle are not
        // counted.
        int clock = Phone.game.gameTicks;
        Phone.frames(5);
        assertEquals(clock, Phone.game.gameTicks);           // the battle stands still
        Phone.press('5');                                  // Resume
        assertEquals(1, Phone.game.gameState);
        Phone.frames(5);
        assertTrue(Phone.game.gameTicks > clock);

        // pauseApp comes from the platform, not from a key; the game must stop on its own.
        MIDletBridge.getMIDletAccess().pauseApp();         // a call comes in
        Phone.frames(2);
        assertTrue(Phone.game.suspended);
        assertEquals(1, screen.currentScreen);
        assertEquals(0, Phone.game.gameState);
        // The clock is read again, since it ran between Resume and pauseApp.
        clock = Phone.game.gameTicks;
        MIDletBridge.getMIDletAccess().startApp();
        Phone.frames(2);
        assertFalse(Phone.game.suspended);
        assertSame(Phone.game, Phone.display().getCurrent());
        assertEquals(1, screen.currentScreen);
        // startApp shows the pause menu again and leaves the clock where it stopped.
        assertEquals(clock, Phone.game.gameTicks);
        Phone.press('5');
        assertEquals(1, Phone.game.gameState);
    }
}
