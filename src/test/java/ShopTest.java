import static org.junit.Assert.*;

import org.junit.ClassRule;
import org.junit.Test;

// The paid items besides the licence, bought by SMS, which ends on the failure screen 36 in MicroEmulator:
// a picture of the gallery (main menu -4 with the pictures of stubs/local.jad: screen 62) and credits from the
// operator's price list 59 (the last row of the stand-in server's map list 8).
public class ShopTest {
    /**
     * false: the test goes through the first-run screens to the main menu itself.
     */
    @ClassRule
    public static StandIn standIn = new StandIn(false);

    @Test
    public void buysAPictureAndCreditsBySms() throws Exception {
        GameScreen s = Phone.screen();
        Phone.mainMenu();
        Phone.press('8', '8', '8', '8', '8', '5');     // Gallery
        assertEquals(62, s.currentScreen);
        // The two pictures come from stubs/local.jad.
        assertEquals(2, s.itemCount);
        Phone.press('6', '5');                         // the second picture, buy
        assertEquals(34, s.currentScreen);
        Phone.press('5');                              // Send SMS
        Phone.waitFor(36);
        assertEquals("AOW PIC 2", s.pendingText);      // the second picture's SMS text
        Phone.press('5');
        assertEquals(62, s.currentScreen);
        // The failed send returns to the gallery with the second picture still chosen.
        assertEquals(1, s.selected);

        // # goes back to the main menu; five ups undo the five downs to Gallery, and one down is
        // Custom maps.
        Phone.press('#', '2', '2', '2', '2', '2', '8', '5');  // main menu, Custom maps
        assertEquals(6, s.currentScreen);
        Phone.press('5');                              // Download maps
        Phone.waitFor(8);
        // Down to the last row, at most 9 presses.
        for (int i = 0; i < 9 && s.selected < s.itemCount - 1; i++) {
            Phone.press('8');                          // the last row: the price list
        }
        Phone.press('5');
        assertEquals(59, s.currentScreen);
        Phone.press('8', '5');                         // the second price
        assertEquals(34, s.currentScreen);
        Phone.press('5');
        Phone.waitFor(36);
        // The text starts with row 1 of textGrid at column modeValue.
        assertEquals(Phone.game.textGrid[1][s.modeValue] + "41 0 aow21 cash " + s.counterValue, s.pendingText);
        Phone.press('5');
        assertEquals(59, s.currentScreen);
    }
}
