import static org.junit.Assert.*;

import org.junit.ClassRule;
import org.junit.Test;

// By SMS: the score of a won downloaded map, the name typed by multi-tap on screen 46 (a key pressed again within
// a second changes the letter, later it adds one; # deletes), sent by SMS, which ends on the failure screen 41 in
// MicroEmulator; the score stays to be sent.
public class ScoreSmsTest {
    /**
     * true: the rule takes the game to the main menu before the test runs.
     */
    @ClassRule
    public static StandIn standIn = new StandIn(true);

    @Test
    public void typesTheNameAndSendsTheScoreBySms() throws Exception {
        GameScreen s = Phone.screen();
        StandIn.downloadFirstMap();
        StandIn.playFirstMap();
        Phone.win();                                   // the game's own cheat: win at once
        Phone.press('5');
        Phone.waitFor(12);
        Phone.press('5');
        Phone.waitFor(33);                             // send the score?
        Phone.press('5');
        Phone.waitFor(13);
        Phone.press('8', '5');                         // via SMS
        Phone.waitFor(46);
        Phone.press('2', '2');
        assertEquals(1, s.nameIndex);
        assertEquals((byte) 0xC1, s.nameBuffer[0]);    // the second letter of key 2, upper case first
        // Twelve frames, more than a second, so the next 2 adds a letter instead of changing this
        // one.
        Phone.frames(12);
        Phone.press('2');
        assertEquals(2, s.nameIndex);
        assertEquals((byte) 0xE0, s.nameBuffer[1]);    // a second later the key adds a letter
        Phone.press('#');
        // # deleted the last letter, leaving one.
        assertEquals(1, s.nameIndex);
        // The left soft key ends the name and sends it.
        Phone.press('4', '5', '6', '7', '8', '*');
        Phone.waitFor(41);
        assertEquals("\u0411\u0438\u043c\u0440\u0444\u0448", new String(s.nameBuffer, 0, s.nameIndex, "Cp1251"));
        // Only the start of the text is checked, up to the counter value and a space.
        assertTrue(s.pendingText, s.pendingText.startsWith(Phone.game.textGrid[1][0] + "41 0 aow21 score " + s.counterValue + " "));
        Phone.press('5');
        assertEquals(65, s.currentScreen);
        // The score was not sent, so the won map stays recorded.
        assertTrue(s.wonCustomStage > 0);
    }
}
