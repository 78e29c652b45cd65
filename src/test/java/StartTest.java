import static org.junit.Assert.*;

import org.junit.Test;

// The first start of a new profile (notice 63, operator 48 and its tariff 60, online offer 50,
// sound 27), and the profile in record store aow212 loaded again by a new start of the game.
public class StartTest {
    @Test
    public void firstRunChoosesTheOperatorAndTheProfileSurvivesARestart() throws Exception {
        MainCanvas game = Phone.start("stubs/local.jad");
        GameScreen screen = Phone.screen();
        assertSame(game, Phone.display().getCurrent());
        assertEquals(63, screen.currentScreen);
        // The profile's id; the restart must load the same one.
        int id = screen.counterValue;
        Phone.press('5');
        assertEquals(51, screen.messageId);               // the message shown: how to choose the operator
        Phone.press('5');
        assertEquals(48, screen.currentScreen);
        assertArrayEquals(new String[] {"International", "Test network"}, game.operatorNames);
        // The second operator, Test network, so operatorIndex becomes 1.
        Phone.press('8', '5');
        assertEquals(60, screen.currentScreen);
        assertEquals(1, game.operatorIndex);
        assertEquals("Tariffs: Test prices: credits 0.50 EUR, full version 1.00 EUR per SMS.", Phone.game.painter.text(1, 125));
        Phone.press('5');
        assertEquals(50, screen.currentScreen);
        // Row 0 of textGrid holds SMS numbers; column 3, the licence's, is checked after the
        // restart.
        assertEquals("7002", game.textGrid[0][1]);
        assertEquals("0.50 EUR", game.textGrid[2][1]);
        assertArrayEquals(new byte[] {1, 1, 0, 1, 1}, game.textFlags);
        Phone.press('#');
        assertEquals(27, screen.currentScreen);
        Phone.press('5');
        assertEquals(65, screen.currentScreen);
        assertEquals(1, screen.soundEnabled);

        restart();
        assertEquals(27, Phone.screen().currentScreen);    // no notice, no online offer: only the sound prompt
        assertEquals(id, Phone.screen().counterValue);
        assertEquals(1, Phone.game.operatorIndex);
        assertEquals("7002", Phone.game.textGrid[0][1]);
        assertEquals("7004", Phone.game.textGrid[0][3]);   // the licence's SMS number is kept too
    }

    // Starts the game again as the MIDlet does at launch: a new MainCanvas loads the profile from the record store.
    private static void restart() throws Exception {
        GameMidlet midlet = Phone.game.midlet;
        // Ends the old canvas's loop before a new one starts, so two loops never run at once.
        Phone.game.running = false;
        Phone.frames(2);
        // Cleared so that startApp builds a new MainCanvas instead of reusing the old one.
        midlet.appCore = null;
        midlet.startApp();
        // Phone's helpers act on the new canvas from here on.
        Phone.game = midlet.appCore;
        Phone.frames(3);
    }
}
