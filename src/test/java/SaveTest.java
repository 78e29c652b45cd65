import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;

// The game saved from the pause menu (39, aow211), the checkpoint every 300 ticks (aow213), and the saved
// game continued from the campaign menu; loading it after a later checkpoint counts one reload (reloadCount).
public class SaveTest {
    @Test
    public void savedGameIsContinuedAndCountsTheReload() throws Exception {
        Phone.start("stubs/local.jad");
        GameScreen screen = Phone.screen();
        Phone.mainMenu();
        Phone.mission();
        Phone.press('#');                                  // pause menu, Save game, Save
        // Three downs reach Save game; OK opens the save screen 39.
        Phone.press('8', '8', '8', '5');
        assertEquals(39, screen.currentScreen);
        Phone.press('5');
        assertEquals(1, screen.currentScreen);
        // The continued game's clock must come back close to this value.
        int saved = Phone.game.gameTicks;
        assertTrue(Phone.record("aow211").length > 0);
        assertEquals(0, Phone.record("aow212")[10]);      // the saved campaign mission

        Phone.press('5');                                  // Resume; play on past the checkpoint at 300 ticks
        // At most 600 frames to reach tick 305, a few ticks past 300, so the checkpoint has been
        // written.
        for (int i = 0; i < 600 && Phone.game.gameTicks < 305; i++) {
            if (Phone.game.gameState == 0) {
                Phone.press('#');                          // close a hint
            }
            Phone.frames(1);
        }
        assertEquals(300, checkpoint()[0]);

        Phone.press('#');                                  // pause menu, Quit to menu, Campaign, Continue
        Phone.press('8', '8', '8', '8', '8', '8', '5');
        assertEquals(65, screen.currentScreen);
        Phone.press('5');
        assertEquals(4, screen.currentScreen);
        Phone.press('5');
        assertEquals(1, Phone.game.gameState);
        assertEquals(0, screen.stage);
        // A few frames run between the load and this read, hence up to 10 ticks past the save.
        assertTrue(Phone.game.gameTicks >= saved && Phone.game.gameTicks < saved + 10);   // the saved game's clock
        assertEquals(1, screen.reloadCount);
        // The load writes the checkpoint again with the saved clock and a reload count of 1.
        assertArrayEquals(new int[] {saved, 1}, checkpoint());
    }

    // The checkpoint record aow213: play time and reload count.
    private static int[] checkpoint() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("aow213")));
        // Two ints in DataInputStream's big-endian order.
        return new int[] {in.readInt(), in.readInt()};
    }
}
